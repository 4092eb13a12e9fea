/*
 * Starts playback of a chosen item on the device, and asks first when something is already
 * playing. startPlayback queries the current video and then the audio; completeChecking either
 * starts the item or shows a yes/no warning that names what plays. Yes sends a key through the
 * service. Once that reply's value is 0, isStopPlayback is set, and three seconds later run
 * repeats the queries, sending the key again while anything still plays and calling startPlay when
 * nothing does. Every step meets in onload, keyed by the first tag, and shares the flags, view and
 * DTOs.
 */
package com.cyranex.nmjnavigator.android.view;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.util.Log;
import android.view.View;

import com.cyranex.nmjnavigator.android.App;
import com.cyranex.nmjnavigator.android.activity.MainActivity;
import com.cyranex.nmjnavigator.android.activity.R;
import com.cyranex.nmjnavigator.android.dto.NowPlayingDTO;
import com.cyranex.nmjnavigator.android.dto.PlaybackDTO;
import com.cyranex.nmjnavigator.android.service.PlaybackService;
import com.cyranex.nmjnavigator.android.support.LoadURLTask;

public class PlaybackDialog implements LoadURLTask.LoadURLCallback, DialogInterface.OnClickListener, Runnable
{
	private PlaybackService playbackService = PlaybackService.getInstance();

	private View view = null;
	
	private PlaybackDTO playbackDTO = null;
	
	private NowPlayingDTO nowPlayingDTO = null;
	
	private boolean isOnVODPlayback = false;
	
	private boolean isOnAODPlayback = false;
	
	/**
	 * Set once a key press is accepted; after that, the playback queries decide whether to press
	 * again or start the new item, instead of building the warning.
	 */
	private boolean isStopPlayback = false;

	public void startPlayback(View v,  PlaybackDTO pDTO)
	{
		// Flags are reset so that a reused instance begins with a fresh check.
		initFlags();
		this.view = v;
		this.playbackDTO = pDTO;
		playbackService.getCurrentVODInfo(App.deviceDTO, new Object[] { "getCurrentVODInfo" }, this);
	}	
	
	private void initFlags()
	{
		isOnVODPlayback = false;
		isOnAODPlayback = false;
		isStopPlayback = false;		
	}

	private void interceptPlayback()
	{
		playbackService.sendKey(App.deviceDTO, new Object[] { "sendKey" }, this);
	}
	
	public void cleanup()
	{
		view = null;
		playbackDTO = null;
		nowPlayingDTO = null;
	}
	
	private void completeChecking()
	{
		if(!isOnVODPlayback && !isOnAODPlayback)
			startPlay();
		else
		{
			// The video message is the default and the audio one replaces it; a video hit goes
			// straight to completeChecking, so only one flag is ever set here.
			String msg = view.getResources().getString(R.string.playback_device_on_playback_vod);
			if(isOnAODPlayback)
				msg = view.getResources().getString(R.string.playback_device_on_playback_aod);
			
			// A blank title falls back to the last path segment, e.g. "/music/a.mp3" gives
			// "a.mp3"; if that is still blank, the message leaves out the quoted name.
			String title = nowPlayingDTO.getTitle();
			if(title == null || title.trim().length() < 1)
			{
				title = nowPlayingDTO.getFullPath();
				title = title.substring(title.lastIndexOf("/")+1);
			}
			if(title != null && title.trim().length() > 0)
				msg += " \"" + title + "\". " + view.getResources().getString(R.string.playback_device_on_playback_intercept);
			else
				msg += ". " + view.getResources().getString(R.string.playback_device_on_playback_intercept);
			
			// This object listens to both buttons, so the answer comes back through onClick.
			new AlertDialog.Builder(view.getContext()).setIcon(android.R.drawable.ic_dialog_alert).setTitle(R.string.warning).setMessage(msg).setPositiveButton(R.string.yes, this).setNegativeButton(R.string.no, this).show();			
		}
	}

	@Override
	public void onClick(DialogInterface dialog, int which)
	{
		if(which == AlertDialog.BUTTON_POSITIVE)
			interceptPlayback();
		else if(which == AlertDialog.BUTTON_NEGATIVE)
			cleanup();
	}
	
	private void startPlay()
	{
		// Module 0 starts video and 1 starts audio; any other value starts nothing and leaves the
		// state as it is.
		if(playbackDTO.getModule() == 0)
			playbackService.startDatabaseVOD(App.deviceDTO, playbackDTO, new Object[] { "startDatabaseVOD" }, this);
		else if(playbackDTO.getModule() == 1)
			playbackService.startDatabaseAOD(App.deviceDTO, playbackDTO, new Object[] { "startDatabaseAOD" }, this);
	}
	
	private void doDelayChecking()
	{
		// Posts on the focused view, or on the main activity view when nothing has focus; the cast
		// needs the view's context to be a MainActivity.
		View focused = ((MainActivity) view.getContext()).getCurrentFocus();
		if (focused == null)
			focused = ((MainActivity) view.getContext()).findViewById(R.id.main_activity_view);
		focused.postDelayed(this, 3000);
	}
	
	@Override
	public void run()
	{
		checkPlaybackStop();
	}
	
	private void checkPlaybackStop()
	{
		playbackService.getCurrentVODInfo(App.deviceDTO, new Object[] { "getCurrentVODInfo" }, this);
	}

	@Override
	public void onload(String data, Object[] tags, int httpStatus)
	{
		try
		{
			if(tags[0] == "getCurrentVODInfo")
			{
				Object[] obj = playbackService.parseGetCurrentVODInfo(data);
				int returnValue = ((Double) obj[0]).intValue();
				if (returnValue == 0)
				{					
					nowPlayingDTO = (NowPlayingDTO) obj[1];
					if(isStopPlayback)
						playbackService.sendKey(App.deviceDTO, new Object[] { "sendKey" }, this);
					else
					{
						isOnVODPlayback = true;
						completeChecking();
					}
				}else
				{
					// While stopping, the video flag is left as it is.
					if(!isStopPlayback)
						isOnVODPlayback = false;
					playbackService.getCurrentAODInfo(App.deviceDTO, new Object[] { "getCurrentAODInfo" }, this);
				}
			}
			else if(tags[0] == "getCurrentAODInfo")
			{
				Object[] obj = playbackService.parseGetCurrentAODInfo(data);
				int returnValue = ((Double) obj[0]).intValue();
				if (returnValue == 0)
				{
					if(isStopPlayback)
						playbackService.sendKey(App.deviceDTO, new Object[] { "sendKey" }, this);
					else
					{
						nowPlayingDTO = (NowPlayingDTO) obj[1];
						isOnAODPlayback = true;
						completeChecking();
					}
				}
				else 
				{
					// After a key press, neither video nor audio plays any more, so the chosen
					// item is started.
					if (isStopPlayback)
					{
						isStopPlayback = false;
						startPlay();
					}
					else
					{
						isOnAODPlayback = false;
						completeChecking();
					}					
				}
			}
			else if(tags[0] == "sendKey")
			{
				int returnValue = playbackService.parseSendKey(data);
				// A non-zero reply ends the chain here.
				if (returnValue == 0)
				{
					isStopPlayback = true;
					doDelayChecking();
				}				
			}
			else if(tags[0] == "startDatabaseVOD" || tags[0] == "startDatabaseAOD")
			{	
				((MainActivity) view.getContext()).onPlaybackStarted();			
				// Either start reply, whatever it contains, tells the activity that playback began
				// before the references are dropped.
				cleanup();
			}
		}
		catch (Throwable e)
		{
			Log.e(this.getClass().getName(), "onload", e);
			cleanup();
		}		
	}
}
