/*
 * Shows the last-watched panel of a video detail screen: the stopped position as a time, a still
 * image and, for tv_show items, the episode title and number. Data arrives through populateData,
 * which stores the item in the inherited videoInfoDTO. If the view does not exist yet, it only
 * stores the item, and onResume fills the views later. Tapping the panel forwards to the
 * VideoDetailFragment tagged MainDepth.depth_2.
 */
package com.cyranex.nmjnavigator.android.fragment;

import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.cyranex.nmjnavigator.android.activity.R;
import com.cyranex.nmjnavigator.android.dto.VideoInfoDTO;
import com.cyranex.nmjnavigator.android.support.LoadImageTask;
import com.cyranex.nmjnavigator.android.support.Util;

public class LastWatchedFragment extends AbstractVideoInfoDetailFragment implements View.OnClickListener{
	private ImageView lastWatchedImg = null;
	private TextView duration = null;
	private TextView episode = null;
	private TextView title = null;
	private View lastWatchGroup = null;
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
    	super.onCreate(savedInstanceState);
    }

	
	@Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		
		View result = inflater.inflate(R.layout.layout_last_watched_fragment, container, false);
		
		duration = (TextView)result.findViewById(R.id.movieinfo_last_watched_duration_text);
		title = (TextView)result.findViewById(R.id.movieinfo_last_watched_title_text);
		episode = (TextView)result.findViewById(R.id.movieinfo_last_watched_episode_text);
		lastWatchedImg = (ImageView) result.findViewById(R.id.movieinfo_last_watched_image);
		lastWatchGroup = result.findViewById(R.id.movieinfo_last_watched_group);
		lastWatchGroup.setOnClickListener(this);
		
		return result;
		
	}
	
	@Override
	public void onResume() {
		
		super.onResume();
		
		// Fills the views with data that arrived before the view existed.
		if (videoInfoDTO != null) {
			
			populateData(videoInfoDTO);
			
		}
		
	}
	
	@Override
    public void onDetach() {
		
		// Releases the bitmap and the click listener, and empties the group, before the references
		// are dropped.
		lastWatchedImg.removeCallbacks(null);
		lastWatchedImg.setImageBitmap(null);
		lastWatchGroup.setOnClickListener(null);
		((ViewGroup) lastWatchGroup).removeAllViews();
		
		lastWatchedImg = null;
		lastWatchGroup = null;
		
		super.onDetach();
		System.gc();
		
	}
	
	@Override
	public void populateData(VideoInfoDTO dataDTO) {
		
		try {
			
			videoInfoDTO = dataDTO;
			
			// Without a view, only the item is stored, and onResume shows it later.
			if (getView() != null && dataDTO != null) {
				
				// The position is in seconds. Zero or less shows a blank space, so the row keeps
				// its layout.
				if(dataDTO.getLastWatchedPoint() > 0){
					duration.setText(Util.convertSecondToDigitalFormat(dataDTO.getLastWatchedPoint()));
				}else{
					duration.setText(" ");
				}				
				
				// The image is fetched only for a non-empty URL; otherwise the current image
				// stays.
				if(dataDTO.getLastWatchedUrl() != null && dataDTO.getLastWatchedUrl().length() > 0){
					LoadImageTask.execute(lastWatchedImg, dataDTO.getLastWatchedUrl(), false, false);
				}

				// The video type must not be null. Only tv_show items fill the title and episode
				// rows.
				if(dataDTO.getVideoType().equals("tv_show")){
					
					if(dataDTO.getLastWatchedTitle() != null && dataDTO.getLastWatchedTitle().length() > 0){
						title.setText(dataDTO.getLastWatchedTitle());
					}else{
						title.setText(" ");
					}
					
					// The episode text is set only for a positive number; otherwise its previous
					// text stays.
					if (dataDTO.getLastWatchItem() > 0) {
						
						episode.setText(getString(R.string.video_info_episode_number_label, dataDTO.getLastWatchItem()));

					}
					
				}
				
			}
			
		} catch (Throwable tw) {
			
			Log.e(this.getClass().getName(), "populateData", tw);
			
		}
		
	}

	@Override
	public void onClick(View v) {
		try{
			// The fragment at this tag must be a VideoDetailFragment. Any other type, or none,
			// ends in the logged catch.
			VideoDetailFragment parent = (VideoDetailFragment)getFragmentManager().findFragmentByTag("MainDepth.depth_2");
			parent.playLastWatched(v);
		}catch(Throwable tw){
			Log.e(getClass().getName(), "onClick", tw);
		}
	}
}
