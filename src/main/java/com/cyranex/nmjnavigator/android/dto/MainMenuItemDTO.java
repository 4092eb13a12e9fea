/*
 * Models one main-menu entry (ID, title, title key, media type, child flag and child count),
 * writes it to a JSON string, reads it back, and orders entries by title. outputToJSONString and
 * readFromJSON use the same six private key names, so a string written by one can be read by the
 * other. compareTo relies on Util.isNumeric to split titles into numeric and non-numeric groups.
 */
package com.cyranex.nmjnavigator.android.dto;

import com.cyranex.nmjnavigator.android.support.Util;

import org.json.JSONException;
import org.json.JSONObject;

public class MainMenuItemDTO implements Comparable<MainMenuItemDTO> {
	// Video Module
	public static final String MENU_ID_MAIN					= "main";
	public static final String MENU_ID_VIDEO				= "video";
	public static final String MENU_ID_MOVIE				= "movie";
	public static final String MENU_ID_TV_SERIES			= "tv_series";
	public static final String MENU_ID_SOURCE				= "source";
	
	// Audio Module
	public static final String MENU_ID_AUDIO				= "audio";
	public static final String MENU_ID_ARTIST				= "by_artist";
	public static final String MENU_ID_ALBUM				= "by_album";
	public static final String MENU_ID_SONG					= "by_song";
	public static final String MENU_ID_GENRE				= "by_genre";
	public static final String MENU_ID_YEAR					= "by_year";
	public static final String MENU_ID_RATING				= "by_rating";
	public static final String MENU_ID_PLAYLIST				= "by_playlist";
	                  
	// Others
	public static final String MENU_ID_NOW_PLAYING			= "now_playing";
	public static final String MENU_ID_REMOTE_CONTROL		= "remote_control";
	
	public static final int MENU_MEDIA_TYPE_DEFAULT			= -1;
	public static final int MENU_MEDIA_TYPE_VIDEO			= 0;
	public static final int MENU_MEDIA_TYPE_AUDIO			= 1;
	
	// For JSON Object
	private static final String FIELD_MEDIA_TYPE			= "mediaType";
	private static final String FIELD_ITEM_TITLE			= "itemTitle";
	private static final String FIELD_ITEM_ID				= "itemID";
	private static final String FIELD_HAS_CHILD				= "hasChild";
	private static final String FIELD_ITEM_TITLE_KEY		= "itemTitleKey";
	private static final String FIELD_CHILD_ITEM_COUNT		= "childItemCount";
	
	private int mediaType				= MENU_MEDIA_TYPE_DEFAULT;
	private String itemTitle			= "";
	private String itemID				= "";
	private boolean hasChild			= false;
	/**
	 * The five-argument constructor never sets childItemCount, so it stays -1 until
	 * setChildItemCount or readFromJSON sets it.
	 */
	private int itemTitleKey			= -1;
	private int childItemCount			= -1;
	
	/**
	 * Leaves every field at its default, so the title and ID are empty strings rather than null.
	 */
	public MainMenuItemDTO() {}
	
	public MainMenuItemDTO(String itemID, String itemTitle, int mediaType, 
			int itemTitleKey, boolean hasChild) {
		
		this.hasChild		= hasChild;
		this.mediaType		= mediaType;
		this.itemID			= itemID;
		
		// A null title is ignored and the default empty string is kept.
		if(itemTitle != null) {
			this.itemTitle	= itemTitle;
		}
		
		// Only a positive key is stored; 0 or a negative key leaves itemTitleKey at -1.
		if(itemTitleKey > 0) {
			this.itemTitleKey = itemTitleKey;
		}
	}
	
	public String outputToJSONString() throws JSONException {
		JSONObject obj		= new JSONObject();
		
		obj.put(FIELD_MEDIA_TYPE, getMediaType());
		obj.put(FIELD_ITEM_TITLE, getItemTitle());
		obj.put(FIELD_ITEM_ID, getItemID());
		obj.put(FIELD_HAS_CHILD, getHasChild());
		obj.put(FIELD_ITEM_TITLE_KEY, getItemTitleKey());
		obj.put(FIELD_CHILD_ITEM_COUNT, getChildItemCount());
		
		return obj.toString();
	}
	
	public void readFromJSON(String jsonString) throws JSONException {
		
		// Null or empty input throws an unchecked RuntimeException, not a JSONException, so a
		// caller that catches only JSONException will not catch it.
		if(jsonString == null || jsonString.length() == 0) {
			throw new RuntimeException("MainMenuItemDTO.readFromJSON error :" + jsonString);
		}
		
		JSONObject obj		= new JSONObject(jsonString);
		
		// Each org.json getter throws JSONException when its key is missing or has the wrong type,
		// and any fields set before the failing key keep their new values.
		setMediaType(obj.getInt(FIELD_MEDIA_TYPE));
		setItemID(obj.getString(FIELD_ITEM_ID));
		setItemTitle(obj.getString(FIELD_ITEM_TITLE));
		setHasChild(obj.getBoolean(FIELD_HAS_CHILD));
		setItemTitleKey(obj.getInt(FIELD_ITEM_TITLE_KEY));
		setChildItemCount(obj.getInt(FIELD_CHILD_ITEM_COUNT));
		
	}
	
	public void setMediaType(int mediaType) {
		this.mediaType = mediaType;
	}
	
	public void setItemTitle(String itemTitle) {
		this.itemTitle = itemTitle;
	}
	
	public void setItemID(String itemID) {
		this.itemID = itemID;
	}
	
	public void setItemTitleKey(int itemTitleKey) {
		this.itemTitleKey =itemTitleKey;
	}
	
	public void setHasChild(boolean hasChild) {
		this.hasChild = hasChild;
	}
	
	public void setChildItemCount(int childItemCount) {
		this.childItemCount = childItemCount;
	}
	
	public int getMediaType() {
		return this.mediaType;
	}

	
	public int getItemTitleKey() {
		return this.itemTitleKey;
	}

	
	public String getItemTitle() {
		return this.itemTitle;
	}

	
	public String getItemID() {
		return this.itemID;
	}

	
	public boolean getHasChild() {
		return hasChild;
	}
	
	public int getChildItemCount() {
		return this.childItemCount;
	}

	/**
	 * Two numeric titles compare in reverse string order: for "2010" against "2009" this returns
	 * -1, so "2010" comes first. A numeric title sorts before a non-numeric one. Two non-numeric
	 * titles compare as equal, so a stable sort keeps them in their existing order.
	 */
	@Override
	public int compareTo(MainMenuItemDTO menuItem) {
		int ret								= -1;
		// Both titles are upper-cased before the tests and comparisons, so letter case never
		// changes the result.
		String menuItemTitle				= menuItem.getItemTitle().toUpperCase();
		String thisItemTitle				= getItemTitle().toUpperCase();
		
		if( Util.isNumeric( thisItemTitle ) && Util.isNumeric(menuItemTitle) ) {
			if( thisItemTitle.compareTo(menuItemTitle) > 0 ) {
				ret = -1;
			}
			else if( thisItemTitle.compareTo(menuItemTitle) < 0 ) {
				ret = 1;
			}
			else {
				ret = 0;
			}
		} 
		else if( ! Util.isNumeric( thisItemTitle ) && ! Util.isNumeric(menuItemTitle) ) {
			ret = 0;
		}
		else if( ! Util.isNumeric(thisItemTitle) ) {
			ret = 1;
		}
		else {
			ret = -1;
		}
		
		return ret;
	}
	
}
