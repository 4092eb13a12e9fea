/*
 * Records the player's current playback state as plain fields. currentStatus, currentTime,
 * mediatype and totalTime have setters only, so they can be filled but not read back through this
 * class, while fullPath, title, album and artist have both.
 */
package com.cyranex.nmjnavigator.android.dto;

/**
 * What the device is playing. Every string field is null and every int 0 until set.
 */
public class NowPlayingDTO {
	private String currentStatus = null;
	private int currentTime = 0;
	private String mediatype = null;
	private String fullPath = null;
	private String title = null;
	/**
	 * totalTime, like currentTime, is an int stored as given; nothing here keeps currentTime at or
	 * below it.
	 */
	private int totalTime = 0;
	private String album = null;
	private String artist = null;

	public void setCurrentStatus(String currentStatus) {
		this.currentStatus = currentStatus;
	}

	public void setCurrentTime(int currentTime) {
		this.currentTime = currentTime;
	}

	public void setMediatype(String mediatype) {
		this.mediatype = mediatype;
	}

	public String getFullPath() {
		return fullPath;
	}

	public void setFullPath(String fullPath) {
		this.fullPath = fullPath;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public void setTotalTime(int totalTime) {
		this.totalTime = totalTime;
	}

	public String getAlbum() {
		return album;
	}

	public void setAlbum(String album) {
		this.album = album;
	}

	public String getArtist() {
		return artist;
	}

	public void setArtist(String artist) {
		this.artist = artist;
	}
}
