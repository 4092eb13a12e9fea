/*
 * Parameters for a video info request: a video ID and a mode meant to be MODE_FULL or
 * MODE_EPISODE, both null until set.
 */
package com.cyranex.nmjnavigator.android.dto;

public class VideoInfoParamDTO {
	public static final String MODE_FULL		= "full";
	public static final String MODE_EPISODE		= "episode";
	
	private String videoId			= null;
	private String mode				= null;
	
	
	public String getVideoId() {
		return videoId;
	}
	public void setVideoId(String videoId) {
		this.videoId = videoId;
	}
	public String getMode() {
		return mode;
	}
	public void setMode(String mode) {
		this.mode = mode;
	}
}
