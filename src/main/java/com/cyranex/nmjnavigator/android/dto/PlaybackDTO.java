/*
 * Gathers the parameters of one playback request: module, media ID, mode, display, cache, chapter,
 * quantity, filtering, category ID and start point. The string constants are the values meant for
 * mode, display, cache, quantity and filtering, but the setters take any string. Every field
 * except module starts null.
 */
package com.cyranex.nmjnavigator.android.dto;

public class PlaybackDTO {
	/**
	 * These match the module numbers in GridViewParamDTO: 0 for video and 1 for audio.
	 */
	public static final int MODULE_VIDEO						= 0;
	public static final int MODULE_AUDIO						= 1;
	
	public static final String PLAYBACK_MODE_NEW				= "new";
	/**
	 * Both this and PLAYBACK_DISPLAY_NULL are the empty string, so a mode or display of "" equals
	 * the chapter mode or the null display, whichever constant a caller compares against.
	 */
	public static final String PLAYBACK_MODE_CHAPTER			= "";
	public static final String PLAYBACK_MODE_ALBUM				= "album";
	public static final String PLAYBACK_MODE_SONG				= "song";
	public static final String PLAYBACK_MODE_PLAYLIST			= "playlist";
	public static final String PLAYBACK_MODE_BOOKMARK			= "bookmark";
	
	public static final String PLAYBACK_DISPLAY_NULL			= "";
	public static final String PLAYBACK_DISPLAY_SHOW			= "show";
	public static final String PLAYBACK_DISPLAY_MARQUEE			= "marquee";
	
	public static final String PLAYBACK_CACHE_DISABLE			= "disable";
	public static final String PLAYBACK_CACHE_ENABLE			= "enable";
	
	public static final String PLAYBACK_QUANTITY_SINGLE			= "single";
	public static final String PLAYBACK_QUANTITY_ALL			= "all";
	
	/**
	 * "album" and "playlist" are spelled the same here as in the mode constants, so one string
	 * value fits both mode and filtering, and equals cannot tell which constant supplied it.
	 */
	public static final String PLAYBACK_FILTERING_ALBUM			= "album";
	public static final String PLAYBACK_FILTERING_PLAYLIST		= "playlist";
	public static final String PLAYBACK_FILTERING_GENRE			= "genre";
	public static final String PLAYBACK_FILTERING_YEAR			= "year";
	public static final String PLAYBACK_FILTERING_ARTIST		= "artist";
	
	private int module							= MODULE_VIDEO;
	private String mediaId						= null;
	private String mode							= null;
	private String display						= null;
	private String cache						= null;
	private String chapter						= null;
	private String quantity						= null;
	private String filtering					= null;
	private String categoryId					= null;
	/**
	 * startFrom and chapter are held as strings; no numeric check happens here.
	 */
	private String startFrom					= null;
	
	public int getModule() {
		return module;
	}
	public void setModule(int module) {
		this.module = module;
	}
	public String getMediaId() {
		return mediaId;
	}
	public void setMediaId(String mediaId) {
		this.mediaId = mediaId;
	}
	public String getMode() {
		return mode;
	}
	public void setMode(String mode) {
		this.mode = mode;
	}
	public String getDisplay() {
		return display;
	}
	public void setDisplay(String display) {
		this.display = display;
	}
	public String getCache() {
		return cache;
	}
	public void setCache(String cache) {
		this.cache = cache;
	}
	public String getChapter() {
		return chapter;
	}
	public void setChapter(String chapter) {
		this.chapter = chapter;
	}
	public String getQuantity() {
		return quantity;
	}
	public void setQuantity(String quantity) {
		this.quantity = quantity;
	}
	public String getFiltering() {
		return filtering;
	}
	public void setFiltering(String filtering) {
		this.filtering = filtering;
	}
	public String getCategoryId() {
		return categoryId;
	}
	public void setCategoryId(String categoryId) {
		this.categoryId = categoryId;
	}
	public String getStartFrom() {
		return startFrom;
	}
	public void setStartFrom(String startFrom) {
		this.startFrom = startFrom;
	}
}
