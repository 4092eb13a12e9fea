/*
 * Holds one search result, a title and an ID, and implements Android's Parcelable so it can travel
 * in an Intent or Bundle. writeToParcel writes both strings, and CREATOR rebuilds an instance
 * through the private Parcel constructor. The SEARCH_TYPE constants name kinds of search, and no
 * field in this class holds one.
 */
package com.cyranex.nmjnavigator.android.dto;

import android.os.Parcel;
import android.os.Parcelable;

public class SearchResultDTO implements Parcelable {
	public static final String SEARCH_TYPE_VIDEO_TITLE			= "searchType_videoTitle";
	public static final String SEARCH_TYPE_VIDEO_GENRE			= "searchType_videoGenre";
	public static final String SEARCH_TYPE_CAST					= "searchType_cast";
	public static final String SEARCH_TYPE_DIRECTOR				= "searchType_director";
	public static final String SEARCH_TYPE_AUDIO_TITLE			= "searchType_audioTitle";
	public static final String SEARCH_TYPE_AUDIO_GENRE			= "searchType_audioGenre";
	public static final String SEARCH_TYPE_ARTIST				= "searchType_artist";
	
	private String itemTitle				= null;
	private String itemID					= null;
	
	public SearchResultDTO() {

	}
	
	/**
	 * Reads in the order writeToParcel writes, title then ID; changing one order without the other
	 * swaps the two fields.
	 */
	private SearchResultDTO(Parcel in) {
		setItemTitle( in.readString() );
		setItemID( in.readString() );
	}
	
	public static final Parcelable.Creator<SearchResultDTO> CREATOR = new Parcelable.Creator<SearchResultDTO>() {
        public SearchResultDTO createFromParcel(Parcel in) {
            return new SearchResultDTO(in);
        }

        // Returns an array of the given size filled with nulls.
        public SearchResultDTO[] newArray(int size) {
            return new SearchResultDTO[size];
        }
    };
    
    /**
     * Returns 0 because no file descriptors are written to the parcel.
     */
    public int describeContents() {
        return 0;
    }

    public void writeToParcel(Parcel out, int flags) {
        out.writeString(itemTitle);
        out.writeString(itemID);
    }
    
    
    public String getItemTitle() {
		return itemTitle;
	}
    
    public String getItemID() {
		return itemID;
	}
    
    public void setItemTitle(String itemTitle) {
		this.itemTitle = itemTitle;
	}
    
    public void setItemID(String itemID) {
		this.itemID = itemID;
	}

}
