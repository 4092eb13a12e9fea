package com.cyranex.nmjnavigator.android.dto;

/**
 * One episode of a series. Strings start null and ints 0, except episodeNumber, which
 * starts at -1 for "no episode number". synopsis stays null until it is fetched.
 */
public class EpisodeDTO {
	private String episodeId = null;
	private String episodeTitle = null;
	private int episodeNumber = -1;
	private int duration = 0;
	private String playPath = null;
	private int watchStatus = 0;
	private String synopsis = null;

	public String getEpisodeId() {
		return episodeId;
	}

	public void setEpisodeId(String episodeId) {
		this.episodeId = episodeId;
	}

	public String getEpisodeTitle() {
		return episodeTitle;
	}

	public void setEpisodeTitle(String episodeTitle) {
		this.episodeTitle = episodeTitle;
	}

	public int getEpisodeNumber() {
		return episodeNumber;
	}

	public void setEpisodeNumber(int episodeNumber) {
		this.episodeNumber = episodeNumber;
	}

	public int getDuration() {
		return duration;
	}

	public void setDuration(int duration) {
		this.duration = duration;
	}

	public void setPlayPath(String playPath) {
		this.playPath = playPath;
	}

	public int getWatchStatus() {
		return watchStatus;
	}

	public void setWatchStatus(int watchStatus) {
		this.watchStatus = watchStatus;
	}

	public String getSynopsis() {
		return synopsis;
	}

	public void setSynopsis(String synopsis) {
		this.synopsis = synopsis;
	}
}
