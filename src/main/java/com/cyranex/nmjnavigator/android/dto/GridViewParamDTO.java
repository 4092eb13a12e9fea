/*
 * Describes one grid query: the module (video or audio), the API call, a media type, a filtering
 * mode and an optional keyword. The int constants are the values meant for module and apiType, and
 * the string constants are the values meant for mediaType and filtering. The setters accept any
 * value without checking it.
 */
package com.cyranex.nmjnavigator.android.dto;

public class GridViewParamDTO {
	public static final int MODULE_VIDEO = 0;
	public static final int MODULE_AUDIO = 1;
	
	public static final int API_LIST_ALL_ITEM = 0;
	public static final int API_SEARCH_VIDEO = 1;
	public static final int API_SEARCH_PERSON = 2;
	public static final int API_SEARCH_ARTIST = 3;
	
	public static final String MEDIA_TYPE_SHOW = "show";
	public static final String MEDIA_TYPE_MUSIC_ALBUM = "music_album";
	
	public static final String FILTERING_ALL = "all";
	public static final String FILTERING_ARTIST = "artist";
	public static final String FILTERING_MOVIE = "movie";
	public static final String FILTERING_TV_SHOW = "tv_show";
	public static final String FILTERING_GENRE = "genre";
	public static final String FILTERING_YEAR = "year";
	public static final String FILTERING_DIRECTOR = "director";
	public static final String FILTERING_CAST = "cast";
	public static final String FILTERING_RATING = "rating";
	public static final String FILTERING_SEARCH_INDEX = "search_index";

	
	/**
	 * A new instance with neither setter called asks for the video module and the list-all-items
	 * API, both 0.
	 */
	private int module = MODULE_VIDEO;
	/**
	 * mediaType, filtering and keyword stay null until they are set.
	 */
	private String mediaType = null;
	private String filtering = null; 
	private String keyword = null;
	private int apiType = API_LIST_ALL_ITEM;
	
	public int getModule() {
		return module;
	}
	public void setModule(int module) {
		this.module = module;
	}
	public String getMediaType() {
		return mediaType;
	}
	public void setMediaType(String mediaType) {
		this.mediaType = mediaType;
	}
	public String getFiltering() {
		return filtering;
	}
	public void setFiltering(String filtering) {
		this.filtering = filtering;
	}
	public String getKeyword() {
		return keyword;
	}
	public void setKeyword(String keyword) {
		this.keyword = keyword;
	}
	public int getApiType() {
		return apiType;
	}
	public void setApiType(int apiType) {
		this.apiType = apiType;
	}
	
}
