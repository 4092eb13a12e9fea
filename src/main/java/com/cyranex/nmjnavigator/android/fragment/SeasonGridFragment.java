/*
 * Shows the entries of the season group named by App.seasonParam as a horizontal row of thumbnails
 * over a dimmed full-screen close button. On a fresh start, or when no data is cached, it requests
 * video info from SeasonGroupService and builds the row in onload. Otherwise it rebuilds the row
 * from App.seasonData. msgOption records the message currently shown (-1 for none) and is saved
 * with the title across recreation. Tapping an item opens its details through MainActivity, while
 * tapping the background button, whose tag is null, closes the fragment.
 */
package com.cyranex.nmjnavigator.android.fragment;

import android.app.Fragment;
import android.content.Context;
import android.graphics.Point;
import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.cyranex.nmjnavigator.android.App;
import com.cyranex.nmjnavigator.android.activity.MainActivity;
import com.cyranex.nmjnavigator.android.activity.R;
import com.cyranex.nmjnavigator.android.dto.GridViewDataDTO;
import com.cyranex.nmjnavigator.android.service.SeasonGroupService;
import com.cyranex.nmjnavigator.android.support.ImageLoader;
import com.cyranex.nmjnavigator.android.support.LoadURLTask;
import com.cyranex.nmjnavigator.android.support.Util;
import com.cyranex.nmjnavigator.android.view.ClickToTapConverter;

import java.util.List;

public class SeasonGridFragment extends Fragment implements LoadURLTask.LoadURLCallback, View.OnClickListener, View.OnLayoutChangeListener{
	private SeasonGroupService seasonGroupService = SeasonGroupService.getInstance();
	private ImageLoader imageLoader = new ImageLoader(true);
	/**
	 * Set from the size of the parsed item list.
	 */
	private int totalItem = 0;
	private String title = null;
	private ClickToTapConverter closeListener = null;
	/**
	 * -1 means no message; 1, 2, 3 and 11 map to error strings in showDisplayMsg.
	 */
	private int msgOption = -1;

	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		try{
			View view = inflater.inflate(R.layout.layout_season_grid, container, false);
			HorizontalScrollView horizontalScrollView = (HorizontalScrollView)view.findViewById(R.id.horizontalScrollView);
			TextView titleTxt = (TextView)view.findViewById(R.id.title);

            configureCloseBtn(view);
			
			// ARGB black with alpha 0xAA, so the screen underneath stays partly visible.
			view.setBackgroundColor(0xAA000000);
			
			((MainActivity)getActivity()).showLoadMoreToast(true, view);	
			
			horizontalScrollView.setBackgroundResource(R.drawable.seasonlist_videos_details_pane);
			
			title = App.seasonParam.getItemTitle();
			titleTxt.setText(title);
			
			// The "getVideoInfo" tag sent with the request is matched in onload to choose the
			// parser.
			if(savedInstanceState == null || App.seasonData == null){
				msgOption = -1;
				
				seasonGroupService.getVideoInfo(App.deviceDTO, App.seasonParam.getItemID(), new Object[]{"getVideoInfo"}, this);			
			}else{
				if(savedInstanceState != null){
					// The saved title goes only into the field; the label keeps the text set from
					// App.seasonParam above.
					title = savedInstanceState.getString("titleTxt");
					msgOption = savedInstanceState.getInt("msgOption");
				}
				
				if(App.seasonData != null){
					populateUI(App.seasonData, view);
					
					// Builds a new converter for the same button and replaces closeListener.
					configureCloseBtn(view);
				}
			}
			
			// Restores a saved message; on the fetch path msgOption is -1, so nothing is shown
			// yet.
			if(msgOption != -1){
				showDisplayMsg(msgOption, view);
			}
			
			return view;	
			
		}catch(Throwable tw){
			Log.e(getClass().getName(), "onCreateView", tw);
		}

		// Any failure is logged and the method returns no view.
		return null;
	}
	
	@Override
	public void onSaveInstanceState(Bundle savedInstanceState)
	{
		super.onSaveInstanceState(savedInstanceState);
		
		savedInstanceState.putString("titleTxt", title);
		savedInstanceState.putInt("msgOption", msgOption);
	}

	@Override
	public void onDetach(){
		if(closeListener != null){
			closeListener.clearListener();
			closeListener = null;
		}
		
		// The cached season data is dropped only when the fragment is being removed, not when it
		// is detached for recreation.
		if(isRemoving()){
			App.seasonData = null;
		}
		
		((MainActivity)getActivity()).showLoadMoreToast(false, null);
		
		super.onDetach();
		System.gc();
	}
	
	private void configureCloseBtn(View view){
		// The close button covers the whole device size, so taps outside the row reach it; its
		// null tag tells onClick to close.
		Point size = App.app.getDeviceSize();
		int w = size.x;
		int h = size.y;
        Button closeBtn = (Button)view.findViewById(R.id.buttonClose);
        closeBtn.setHeight(h);
        closeBtn.setWidth(w);
        closeBtn.setTag(null);
        closeListener = new ClickToTapConverter(closeBtn, this);
	}
	
	/**
	 * A null view does nothing, and an option outside 1, 2, 3 and 11 shows an empty message.
	 */
	private void showDisplayMsg(int option, View view){	
		if(view != null){
			try{
				((MainActivity)getActivity()).showLoadMoreToast(false, view);
				String msg = "";			
				
				if(option == 1){
					msg = view.getResources().getString(R.string.error_no_data_found);	
				}else if(option == 2){
					msg = view.getResources().getString(R.string.error_no_connection);
				}else if(option == 3){
					msg = view.getResources().getString(R.string.error_unknown);
				}else if(option == 11){
					msg = view.getResources().getString(R.string.error_database_not_found);
				}
										
				TextView textView = (TextView)view.findViewById(R.id.displayMsg);
				textView.setText(msg);
				// Recorded so onSaveInstanceState can restore the same message.
				msgOption = option;

			}catch(Throwable tw){
				Log.e(getClass().getName(), "showDisplayMsg", tw);
			}
		}
	}

	private void populateUI(List<GridViewDataDTO> data, View view){
		try{
			// Clears any message and caches the data in App, so a recreated view can rebuild
			// without a request.
			msgOption = -1;
			App.seasonData = data;
			((MainActivity)getActivity()).showLoadMoreToast(false, view);
			
			LinearLayout scrollLinearLayout = (LinearLayout)view.findViewById(R.id.scrollLinearLayout);
			
			if(scrollLinearLayout == null){
				showDisplayMsg(3, getView());										
			}else{		
				// The row stays hidden until onLayoutChange has centered it, then becomes visible.
				scrollLinearLayout.setVisibility(View.INVISIBLE);						
				
				LayoutInflater viewInflater = (LayoutInflater)view.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
						LinearLayout.LayoutParams.WRAP_CONTENT, 
						LinearLayout.LayoutParams.WRAP_CONTENT);
				// One params object with these pixel margins is shared by every item added below.
				params.leftMargin = 10;
				params.rightMargin = 10;
				params.gravity = Gravity.CENTER_VERTICAL;
				
				int len = data.size();		
				
				for(int i = 0; i < len; i++){
					GridViewDataDTO item = data.get(i);
					View gridItem = viewInflater.inflate(R.layout.layout_season_grid_item, scrollLinearLayout, false);
					
					TextView title = (TextView)gridItem.findViewById(R.id.gridItemTitle);		
					ImageView thumb = (ImageView)gridItem.findViewById(R.id.gridItemThumb);
					TextView year = (TextView)gridItem.findViewById(R.id.gridItemYear);						
					
					title.setText(item.getItemTitle());	
					year.setText(item.getItemYear());				
					// A placeholder is shown until the image loader fills the thumbnail from the
					// queue.
					thumb.setImageResource(R.drawable.seasonlist_default_thumb);
					imageLoader.insertImageQueue(thumb, item.getItemThumbnail());
					
					// The item tag lets onClick tell grid items from the close button.
					gridItem.setTag(item);	
					gridItem.setOnClickListener(this);
					
					scrollLinearLayout.addView(gridItem, params);
				}	
				
				scrollLinearLayout.addOnLayoutChangeListener(this);			
			}
			
		}catch(Throwable tw){
    		Log.e(getClass().getName(), "populateUI", tw);
    	}
	}
	
	public void closeSeasonGrid(View view) {
		// Removes this fragment, then pops the back stack.
		getActivity().getFragmentManager().beginTransaction().remove(this).commit();
		getFragmentManager().popBackStack();
	}

	@Override
	public void onLayoutChange(View v, int left, int top,
			int right, int bottom, int oldLeft,
			int oldTop, int oldRight, int oldBottom) {
		Point point = App.app.getDeviceSize();
		int w = point.x;
		
		FrameLayout.LayoutParams params = (FrameLayout.LayoutParams)v.getLayoutParams();
		
		// A row narrower than the screen gets horizontal centering; a wider row keeps its gravity
		// and scrolls.
		if(v.getWidth() < w){
			params.gravity = params.gravity | Gravity.CENTER_HORIZONTAL;
			v.setLayoutParams(params);					
		}
		
		// v is the row itself, and findViewById also matches the view it is called on.
		LinearLayout scrollLinearLayout = (LinearLayout)v.findViewById(R.id.scrollLinearLayout);
    	scrollLinearLayout.setVisibility(View.VISIBLE);
	}

	@Override
	public void onload(String data, Object[] o, int httpStatus) {
		// Replies after detach are ignored; null or empty data shows the no-connection message.
		if(getActivity() != null){
			if(Util.isNullOrEmpty(data)){
				showDisplayMsg(2, getView());
			}else{		
				try {							
					String command = (String)o[0];
					
					if(command.equals("getVideoInfo")){
						Object[] obj = seasonGroupService.parseGetVideoInfo(App.deviceDTO, data);
						// The first parsed element is a Double status, where 0 means success.
						int returnValue = ((Double)obj[0]).intValue();
						
						if(returnValue == 0){
							List<GridViewDataDTO> items = (List<GridViewDataDTO>)obj[1];
							totalItem = items.size();
							// Zero items shows the no-data message instead of an empty row.
							if(totalItem > 0){
								populateUI(items, getView());														
							}else{		
								showDisplayMsg(1, getView());
							}
						}else if(returnValue == 11){
							// Code 11 is passed through because showDisplayMsg uses the same
							// number.
							showDisplayMsg(returnValue, getView());
						}else{
							showDisplayMsg(3, getView());		                                
						}
					}
				} catch (Throwable e) {
					showDisplayMsg(3, getView());	
				}
			}	
		}
	}

	@Override
	public void onClick(View view) {
		try{
			GridViewDataDTO item = (GridViewDataDTO)view.getTag();
			
			if(item == null){
				closeSeasonGrid(view);
			}else{
				((MainActivity)getActivity()).startVideoDetailFragment(item);
			}			
		}catch(Throwable tw){
			Log.e(getClass().getName(), "onClick", tw);
		}
	}
}
