/*
 * Downloads one image over HTTP in the background and either shows it in a view or hands it to a
 * callback. The static execute overloads fill a task and start it; -1 keeps the 30 s connect and
 * 60 s read timeouts. With keepCache, doInBackground reads from App.cache first and stores new
 * downloads there. onPostExecute runs on the main thread, and ImageLoader also calls scaleBitmap
 * to fit bitmaps to their views.
 */
package com.cyranex.nmjnavigator.android.support;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.view.View;
import android.widget.ImageView;

import com.cyranex.nmjnavigator.android.App;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class LoadImageTask extends AsyncTask<Void, Void, Bitmap> {

	public interface LoadImageCallback {
	     void onload(ImageView image, Bitmap bmp);
	}
	
	private ImageView bmImage = null;
	private String url = null;
	private LoadImageCallback callback = null;
	
	/**
	 * Kept as a field so onCancelled can close a stream that is still being read.
	 */
	private InputStream in = null;
	
	private boolean aspectRatio = false;
	
	private int timeoutConnection = 30000;
	private int timeoutSocket = 60000;
	
	private boolean keepCache = false;
	
	private LoadImageTask() {}
	
	public static LoadImageTask execute (ImageView bmImage, String url, boolean aspectRatio, boolean keepCache) {
		return execute(bmImage, url, null, -1, -1, aspectRatio, keepCache);
	}
	
	public static LoadImageTask execute (ImageView bmImage, String url, LoadImageCallback callback, boolean aspectRatio, boolean keepCache) {
		return execute(bmImage, url, callback, -1, -1, aspectRatio, keepCache);
	}
	
	public static LoadImageTask execute (ImageView bmImage, String url, LoadImageCallback callback, int timeoutConnection, int timeoutSocket, boolean aspectRatio, boolean keepCache) {

		// Sets the process-wide property that turns off persistent connections for
		// HttpURLConnection, which affects every later connection.
		System.setProperty("http.keepAlive", "false");
		
		LoadImageTask task = new LoadImageTask();
		
		task.bmImage = bmImage;
		task.url = url;
		task.aspectRatio = aspectRatio;
		task.callback = callback;
		task.keepCache = keepCache;

		if (timeoutConnection > -1) {
			task.timeoutConnection = timeoutConnection;
		}
		
		if (timeoutSocket > -1) {
			task.timeoutSocket = timeoutSocket;
		}
		
		task.execute();
		
		return task;
	}
	
	@Override
	protected Bitmap doInBackground(Void... params) {
		
		Bitmap bmImg = null;
		
		// With keepCache, a cached bitmap is returned without network access. Without keepCache
		// the image is always downloaded and never stored.
		if (keepCache && App.cache.getBitmapFromDiskCache(url) != null) {
			bmImg = App.cache.getBitmapFromDiskCache(url);
		} else {
	    
			HttpURLConnection connection = null;
	    
			try {
	
				connection = (HttpURLConnection) new URL(this.url).openConnection();
		        connection.setUseCaches(true);
		        connection.setConnectTimeout(timeoutConnection);
		        connection.setReadTimeout(timeoutSocket);
		        connection.connect();
		        in = connection.getInputStream();
		      
		        if (in != null) {
		
		        	// decodeStream returns null for data it cannot decode, and that null then
		        	// reaches onPostExecute as a failure.
		        	bmImg = BitmapFactory.decodeStream(in);
		        	
		        	if (keepCache && App.cache.getBitmapFromDiskCache(url) == null) {
		        		App.cache.addBitmapToCache(url, bmImg);
		        	}
		        }
			} catch (Throwable tw) {
				// The null result reaches the callback in onPostExecute.
			} finally {
				try {
					if (connection != null) {
						connection.disconnect();
					}
					
					if (in != null) {
						in.close();
						in = null;
					}
				} catch (Throwable tw){}
			}
			
		}
    
		return bmImg;
	}
	
	@Override
    protected void onPostExecute(Bitmap result) {
		
		// With no callback, the scaled bitmap is set on the view directly. With a callback, the
		// view and the unscaled bitmap go to the callback. On failure the callback gets a null
		// view, so it cannot tell which request failed.
		if (result != null)
		{
			if (callback == null)
			{
				Bitmap bitmap = result;
				
				if (bmImage != null) {
					bitmap = scaleBitmap(result, bmImage, aspectRatio);
				}
				
				bmImage.setImageBitmap(bitmap);
			}
			else
				callback.onload(bmImage, result);
		}
		else
		{
			if (callback != null) 
				callback.onload(null, result);
		}
		
	}
	
	 @Override
	 protected void onCancelled(Bitmap result){
	 
		 try {
			 if (in != null) {
				 in.close();
			 }
		 } catch(Throwable tw){}
		 
	 	 onCancelled();
	 }
	 
	 public static Bitmap scaleBitmap(Bitmap bitmap, View container, boolean aspectRatio) {
		
		 Bitmap bmp = bitmap;
		 
		 // A view that has not been laid out yet reports a width or height of 0, and then the
		 // bitmap is returned unscaled.
		 if (container.getWidth() !=0 && container.getHeight() != 0) {
			 
		 	float maxContainerWidth = container.getWidth();
		 	float maxContainerHeight = container.getHeight();
		 	float scaledRatio = 0;

		 	int scaledWidth = 0;
		 	int scaledHeight = 0;
		 	
		 	// Only shrinks. Example: a 200x100 container and a 400x400 bitmap give ratios 0.5 and
		 	// 0.25. The larger, 0.5, is applied to the bitmap size, giving 200x200. If the
		 	// chosen ratio exceeds 1 the bitmap is returned as is.
		 	if (aspectRatio) {	
		 		float actualWidth = bitmap.getWidth();
		 		float actualHeight = bitmap.getHeight();
		 		
		 		float resizedWidth = maxContainerWidth / actualWidth;
		 		float resizedHeight = maxContainerHeight / actualHeight;
		        
		 		if (resizedWidth >= resizedHeight && resizedWidth <=1) {
		 			scaledRatio = resizedWidth;
		 			scaledWidth = (int)(scaledRatio * actualWidth);
		 			scaledHeight = (int)(scaledRatio * actualHeight);
		 		} else if (resizedWidth < resizedHeight && resizedHeight <=1) {
		 			scaledRatio = resizedHeight;
		 			scaledWidth = (int)(scaledRatio * actualWidth);
		 			scaledHeight = (int)(scaledRatio * actualHeight);
		 		} else {
		 			return bmp;
		 		}
		 	} else {
		 		// Without aspectRatio the bitmap is stretched to exactly the container size; for
		 		// example, 400x400 into a 200x100 view becomes 200x100.
		 		scaledWidth = (int)maxContainerWidth;
		 		scaledHeight = (int)maxContainerHeight;
		 	}
		 	
		 	try {
		 		bmp = Bitmap.createScaledBitmap(bitmap, scaledWidth, scaledHeight, true);
		 	} catch (Throwable tw) {
		 		// scaling failed, keep the unscaled bitmap
		 	}
		 }
		 
		 return bmp;
	}
}
