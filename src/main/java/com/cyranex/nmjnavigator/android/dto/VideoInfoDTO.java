/*
 * Carries one video's details as plain fields behind getters and setters. Every setter overwrites
 * its field with no checks, and the list setters keep the caller's list object, so later changes
 * to it show through the getter. Nothing here ties fields to each other, such as episodes to
 * videoType or lastWatchedPoint to runtime.
 */
package com.cyranex.nmjnavigator.android.dto;

import java.util.List;

/**
 * Details of one video. Strings and lists start null, ints 0 and is3D false until set.
 * episodes is set only for TV shows and multiple movies.
 */
public class VideoInfoDTO {
	private String videoId = null;
	private String title = null;
	/**
	 * posterUrl and thumbnailUrl are separate fields, so either may be null while the other is
	 * set.
	 */
	private String posterUrl = null;
	private String thumbnailUrl = null;
	private String fileFormat = null;
	private String dimension = null;
	/**
	 * The video's synopsis; each EpisodeDTO in episodes carries its own, which stays null until
	 * fetched.
	 */
	private String synopsis = null;
	/**
	 * Kept as the string it was given; nothing here parses or checks its format.
	 */
	private String date = null;
	private String parentalRating = null;
	private String filePath = null;
	private String contentID = null;
	private String ttid = null;
	private String videoType = null;
	private int runtime = 0;
	private int rating = 0;
	/**
	 * watchStatus is an int with no fixed set of values checked here; EpisodeDTO keeps its own per
	 * episode.
	 */
	private int watchStatus = 0;
	/**
	 * Read through isIs3D, the getter name built from the field name is3D.
	 */
	private boolean is3D = false;
	private String lastWatchedTitle = null;
	private String lastWatchedUrl = null;
	private int lastWatchedPoint = 0;
	/**
	 * Spelt lastWatchItem, without the "ed" the other last-watched fields have; its getter and
	 * setter follow that spelling.
	 */
	private int lastWatchItem = 0;
	private List<CastDTO> casts = null;
	/**
	 * Genres reuse VideoCategoryDTO, which has no setter for totalItem, so each entry here carries
	 * only an id and name and its totalItem stays 0.
	 */
	private List<VideoCategoryDTO> genre = null;
	private List<String> directors = null;
	private List<String> subtitles = null;
	/**
	 * Each EpisodeDTO starts with episodeNumber -1, so code reading this list must treat -1 as no
	 * number rather than as an index.
	 */
	private List<EpisodeDTO> episodes = null;

	public String getVideoId() {
		return videoId;
	}

	public void setVideoId(String videoId) {
		this.videoId = videoId;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public String getPosterUrl() {
		return posterUrl;
	}

	public void setPosterUrl(String posterUrl) {
		this.posterUrl = posterUrl;
	}

	public String getThumbnailUrl() {
		return thumbnailUrl;
	}

	public void setThumbnailUrl(String thumbnailUrl) {
		this.thumbnailUrl = thumbnailUrl;
	}

	public String getFileFormat() {
		return fileFormat;
	}

	public void setFileFormat(String fileFormat) {
		this.fileFormat = fileFormat;
	}

	public String getDimension() {
		return dimension;
	}

	public void setDimension(String dimension) {
		this.dimension = dimension;
	}

	public String getSynopsis() {
		return synopsis;
	}

	public void setSynopsis(String synopsis) {
		this.synopsis = synopsis;
	}

	public String getDate() {
		return date;
	}

	public void setDate(String date) {
		this.date = date;
	}

	public String getParentalRating() {
		return parentalRating;
	}

	public void setParentalRating(String parentalRating) {
		this.parentalRating = parentalRating;
	}

	public String getFilePath() {
		return filePath;
	}

	public void setFilePath(String filePath) {
		this.filePath = filePath;
	}

	public String getContentID() {
		return contentID;
	}

	public void setContentID(String contentID) {
		this.contentID = contentID;
	}

	public String getTtid() {
		return ttid;
	}

	public void setTtid(String ttid) {
		this.ttid = ttid;
	}

	public String getVideoType() {
		return videoType;
	}

	public void setVideoType(String videoType) {
		this.videoType = videoType;
	}

	public int getRuntime() {
		return runtime;
	}

	public void setRuntime(int runtime) {
		this.runtime = runtime;
	}

	public int getRating() {
		return rating;
	}

	public void setRating(int rating) {
		this.rating = rating;
	}

	public int getWatchStatus() {
		return watchStatus;
	}

	public void setWatchStatus(int watchStatus) {
		this.watchStatus = watchStatus;
	}

	public boolean isIs3D() {
		return is3D;
	}

	public void setIs3D(boolean is3d) {
		// The parameter is3d differs from the field is3D only in letter case, so this plain
		// assignment reaches the field without this.
		is3D = is3d;
	}

	public String getLastWatchedTitle() {
		return lastWatchedTitle;
	}

	public void setLastWatchedTitle(String lastWatchedTitle) {
		this.lastWatchedTitle = lastWatchedTitle;
	}

	public String getLastWatchedUrl() {
		return lastWatchedUrl;
	}

	public void setLastWatchedUrl(String lastWatchedUrl) {
		this.lastWatchedUrl = lastWatchedUrl;
	}

	public int getLastWatchedPoint() {
		return lastWatchedPoint;
	}

	public void setLastWatchedPoint(int lastWatchedPoint) {
		this.lastWatchedPoint = lastWatchedPoint;
	}

	public int getLastWatchItem() {
		return lastWatchItem;
	}

	public void setLastWatchItem(int lastWatchItem) {
		this.lastWatchItem = lastWatchItem;
	}

	public List<CastDTO> getCasts() {
		return casts;
	}

	public void setCasts(List<CastDTO> casts) {
		this.casts = casts;
	}

	public List<VideoCategoryDTO> getGenre() {
		return genre;
	}

	public void setGenre(List<VideoCategoryDTO> genre) {
		this.genre = genre;
	}

	public List<String> getDirectors() {
		return directors;
	}

	public void setDirectors(List<String> directors) {
		this.directors = directors;
	}

	public List<String> getSubtitles() {
		return subtitles;
	}

	public void setSubtitles(List<String> subtitles) {
		this.subtitles = subtitles;
	}

	public List<EpisodeDTO> getEpisodes() {
		return episodes;
	}

	public void setEpisodes(List<EpisodeDTO> episodes) {
		this.episodes = episodes;
	}
}
