/*
 * Shows a brief popup at the bottom of a given view that describes what the device is playing.
 * showNowPlaying asks the now-playing service for the current video. onload receives each reply,
 * falls back to an audio query when the video return value is not 0, stores the result in status
 * and nowPlayingDTO, and calls showPopup. showPopup picks a video, audio or empty panel, shows the
 * window and posts this object as a Runnable that hides it after five seconds. The shared isShow
 * flag blocks a second request until the popup is hidden or the check ends without one.
 */
package com.cyranex.nmjnavigator.android.view;

import android.content.Context;
import android.graphics.drawable.AnimationDrawable;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.cyranex.nmjnavigator.android.App;
import com.cyranex.nmjnavigator.android.activity.R;
import com.cyranex.nmjnavigator.android.dto.NowPlayingDTO;
import com.cyranex.nmjnavigator.android.service.NowPlayingService;
import com.cyranex.nmjnavigator.android.support.LoadURLTask;

public class NowPlayingPopupWindow extends PopupWindow implements LoadURLTask.LoadURLCallback, Runnable
{
	/**
	 * Values of status: CHECKING while queries run, VIDEO or AUDIO when that query returned 0,
	 * NULL when the video and then the audio query both returned something else.
	 */
	private static final int IS_PLAYBACK_CHECKING = 0;
	private static final int IS_PLAYBACK_VIDEO = 1;
	private static final int IS_PLAYBACK_AUDIO = 2;
	private static final int IS_PLAYBACK_NULL = 3;
	
	/**
	 * Set before the device query starts and cleared on hide or when nothing is shown, so repeated
	 * calls do nothing while a check is pending or the popup is up.
	 */
	public boolean isShow = false;
	
	private int status = IS_PLAYBACK_CHECKING;
	
	private NowPlayingDTO nowPlayingDTO = null;
	
	private NowPlayingService nowPlayingService = NowPlayingService.getInstance();
	
	private View view = null;
	
	/**
	 * When true, a check that finds no playback shows nothing instead of the "no playback started"
	 * panel.
	 */
	private boolean ignoreEmptyTitle = false;
	
	public NowPlayingPopupWindow(Context context)
	{
		super(context);
		setAnimationStyle(R.style.animation_now_playing);
	}

	/**
	 * The chain is started only when no check or popup is pending; the view becomes both the
	 * popup's anchor and the poster of the delayed hide.
	 */
	public void showNowPlaying(View view, boolean ignoreEmptyTitle)
	{
		if(!isShow)
		{
			this.ignoreEmptyTitle = ignoreEmptyTitle;
			status = IS_PLAYBACK_CHECKING;
			this.view = view;
			this.isShow = true;
			// The tag array is passed back to onload, which uses its first element to tell which
			// query answered.
			nowPlayingService.getCurrentVODInfo(App.deviceDTO, new Object[] {"getCurrentVODInfo"}, this);
		}
	}
	
	private void cleanup()
	{
		view = null;
		nowPlayingDTO = null;
	}
	
	/**
	 * When called as a dismiss listener, resets isShow and drops the stored view and DTO.
	 */
	PopupWindow.OnDismissListener onDismissListener = new PopupWindow.OnDismissListener() {
		
		@Override
		public void onDismiss()
		{
			isShow = false;
			cleanup();
		}
	};
	
	private void showPopup()
	{
		try
		{
			if (status == IS_PLAYBACK_VIDEO)
				showVideoPanel();
			else if (status == IS_PLAYBACK_AUDIO)
				showAudioPanel();
			else
			{
				// Returning here skips both showAtLocation and the delayed hide, so isShow is
				// cleared first to let a later call check again.
				if(ignoreEmptyTitle)
				{
					isShow = false;
					return;
				}
				else
					showNullPanel();				
			}			
			// Anchored to the stored view's window at the bottom with no offset; the hide is
			// scheduled only after the window is shown.
			showAtLocation(view, Gravity.BOTTOM, 0, 0);
			doDelayHide();
		}
		catch (Throwable tw)
		{
			// Failures are rethrown unchecked; because showPopup runs inside onload's try, that
			// catch then clears isShow and the references.
			throw new RuntimeException("NowPlayingPopupWindow.showPopup error :", tw);
		}
	}
	
	private void doDelayHide()
	{
		// Posts this object, so after 5000 ms the view's handler calls run, which hides the popup.
		view.postDelayed(this, 5000);
	}
	
	@Override
	public void run()
	{
		hidePopup();
	}
	
	private void hidePopup()
	{
		try
		{
			// Dismisses only if the window is up and isShow is still set; errors are swallowed so
			// that cleanup still runs.
			if(isShowing() && isShow)
				dismiss();
			isShow = false;
		}
		catch (Throwable e){}
		cleanup();
	}

	private void showVideoPanel()
	{
		setContentView(View.inflate(view.getContext(), R.layout.layout_now_playing_small, null));
		setHeight(view.getResources().getDimensionPixelSize(R.dimen.now_playing_small_height));
		setWidth(view.getResources().getDimensionPixelSize(R.dimen.now_playing_small_width));
		setBackgroundDrawable(view.getContext().getResources().getDrawable(R.drawable.nowplaying_small));
		TextView title = (TextView) getContentView().findViewById(R.id.title);
		String t = nowPlayingDTO.getTitle();
		// A null or blank title falls back to the last path segment, e.g. "/share/Movies/a.mkv"
		// gives "a.mkv"; a path with no "/" is kept whole because lastIndexOf returns -1 and the
		// substring starts at 0.
		if(t == null || t.trim().length() < 1)
		{
			t = nowPlayingDTO.getFullPath();
			t = t.substring(t.lastIndexOf("/")+1);
		}		
		title.setText(t);
	}
	
	private void showAudioPanel()
	{
		String t = nowPlayingDTO.getTitle();
		if(t == null || t.trim().length() < 1)
		{
			t = nowPlayingDTO.getFullPath();
			t = t.substring(t.lastIndexOf("/")+1);
		}		
		String album = nowPlayingDTO.getAlbum();
		String artist = nowPlayingDTO.getArtist();
		// With neither album nor artist, the small panel shows only the title; otherwise the big
		// panel adds a subtitle line, and both get the equalizer.
		if(album.length() <= 0 && artist.length() <= 0)
		{
			setContentView(View.inflate(view.getContext(), R.layout.layout_now_playing_small, null));
			setBackgroundDrawable(view.getContext().getResources().getDrawable(R.drawable.nowplaying_small));
			setHeight(view.getResources().getDimensionPixelSize(R.dimen.now_playing_small_height));
			setWidth(view.getResources().getDimensionPixelSize(R.dimen.now_playing_small_width));
			TextView title = (TextView) getContentView().findViewById(R.id.title);
			title.setText(t);
		}else{
			setContentView(View.inflate(view.getContext(), R.layout.layout_now_playing_big, null));
			setBackgroundDrawable(view.getContext().getResources().getDrawable(R.drawable.nowplaying_big));
			setHeight(view.getResources().getDimensionPixelSize(R.dimen.now_playing_big_height));
			setWidth(view.getResources().getDimensionPixelSize(R.dimen.now_playing_big_width));
			TextView title = (TextView) getContentView().findViewById(R.id.title);
			title.setText(t);
			
			String subtitle = "";
			// e.g. artist "X" and album "Y" give "X - Y"; when only one is non-empty, it appears
			// alone.
			if(album.length() > 0 && artist.length() > 0)
				subtitle = artist + " - " + album;
			else if(artist.length() > 0)
				subtitle = artist;
			else if(album.length() > 0)
				subtitle = album;
			
			TextView extra = (TextView) getContentView().findViewById(R.id.extra);
			extra.setText(subtitle);
		}	
		createEqualizer();
	}
	
	private void createEqualizer()
	{
		ImageView imgView = (ImageView) getContentView().findViewById(R.id.nowPlayingEqualizer);
		imgView.setVisibility(View.VISIBLE);
		imgView.setBackgroundResource(R.drawable.transition_equalizer);
		// The frame animation is the background just set; stopping before starting makes it run
		// again from its first frame.
		AnimationDrawable frameAnimation = (AnimationDrawable) imgView.getBackground();
		frameAnimation.stop();
		frameAnimation.start();
	}

	private void showNullPanel()
	{
		setContentView(View.inflate(view.getContext(), R.layout.layout_now_playing_small, null));
		setHeight(view.getResources().getDimensionPixelSize(R.dimen.now_playing_small_height));
		setWidth(view.getResources().getDimensionPixelSize(R.dimen.now_playing_small_width));
		setBackgroundDrawable(view.getContext().getResources().getDrawable(R.drawable.nowplaying_small));
		TextView title = (TextView) getContentView().findViewById(R.id.title);
		// Reached when both queries report no playback and ignoreEmptyTitle is false.
		title.setText(R.string.now_playing_no_playback_started);	
	}

	@Override
	public void onload(String data, Object[] tags, int httpStatus)
	{
		try
		{
			// Video is checked first, and only a non-zero video return value triggers the audio
			// query, so both replies come through this method in turn.
			if(tags[0] == "getCurrentVODInfo")
			{
				Object[] obj = nowPlayingService.parseGetCurrentVODInfo(data);
				// The parser gives a Double return value in slot 0; slot 1 is read as the DTO only
				// when that value is 0.
				int returnValue = ((Double) obj[0]).intValue();
				if (returnValue == 0)
				{
					status = IS_PLAYBACK_VIDEO;
					nowPlayingDTO = (NowPlayingDTO) obj[1];
					showPopup();
				}
				else 
					nowPlayingService.getCurrentAODInfo(App.deviceDTO, new Object[] {"getCurrentAODInfo"}, this);
			}
			else if(tags[0] == "getCurrentAODInfo")
			{
				Object[] obj = nowPlayingService.parseGetCurrentAODInfo(data);
				int returnValue = ((Double) obj[0]).intValue();
				if (returnValue == 0)
				{
					status = IS_PLAYBACK_AUDIO;
					nowPlayingDTO = (NowPlayingDTO) obj[1];
					showPopup();
				}
				else
				{
					status = IS_PLAYBACK_NULL;
					showPopup();
				}
			}
		}
		catch (Throwable e)
		{
			// A parse or display failure drops the view and DTO and shows no popup; isShow is
			// cleared so that a later call can show one.
			isShow = false;
			cleanup();
		}		
	}
}
