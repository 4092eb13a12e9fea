/*
 * Loads images into views through LoadImageTask one download at a time, queuing later requests per
 * view. insertImageQueue starts a load when idle, or otherwise queues the view with its path.
 * onload runs when a download ends: it applies the bitmap unless the view was queued again or
 * marked skipped, then starts the next queued view or clears isLoading.
 */
package com.cyranex.nmjnavigator.android.support;

import android.graphics.Bitmap;
import android.widget.ImageView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ImageLoader implements LoadImageTask.LoadImageCallback{
	
	private List<ImageView> viewList = new ArrayList<ImageView>();
	private Map<ImageView, String> queueList = new HashMap<ImageView, String>();
	private Map<ImageView, String> skipList = new HashMap<ImageView, String>();
	
	private boolean isLoading = false;
	
	private boolean aspectRatio = false;
	
	public ImageLoader(boolean aspectRatio) {
		this.aspectRatio = aspectRatio;
	}
	
	/**
	 * Queuing a view again removes its skip mark and its older pending path, so only the newest
	 * path is loaded for it.
	 */
	public void insertImageQueue(ImageView image, String path) {

		if (skipList.containsKey(image)) {
			skipList.remove(image);
		}
		
		if (viewList.contains(image)) {
			viewList.remove(image);
			queueList.remove(image);
		}
		
		if (!isLoading) {
			isLoading = true;
			LoadImageTask.execute(image, path, this, aspectRatio, true);
		} else {
			viewList.add(image);
			queueList.put(image, path);
		}
	}
	
	public void skipImageQueueItem(ImageView image) {
		skipList.put(image, "skip");
	}
	
	@Override
	public void onload(ImageView image, Bitmap img) {
		
		boolean isSkip = skipList.containsKey(image);
		
		if (!isSkip) {
		
			// A view still in viewList was queued again while this load ran, so this stale result
			// is not applied.
			if (!viewList.contains(image)) {
				
				queueList.remove(image);
				
				if (img != null) {
					
					Bitmap bitmap = img;
					
					if (image != null) {
						bitmap = LoadImageTask.scaleBitmap(img, image, aspectRatio);
					}
					
					image.setImageBitmap(bitmap);
				}
			}
		} else {
			viewList.remove(image);
			queueList.remove(image);
		}
		
		// A failed load comes back with a null view and a null bitmap and still advances the
		// queue.
		if (viewList.size() > 0 )  {
			ImageView view = viewList.remove(0);
			String path = queueList.get(view);
			
			LoadImageTask.execute(view, path, this, aspectRatio, true);
			viewList.remove(view);
		} else {
			isLoading = false;
		}
	}
}
