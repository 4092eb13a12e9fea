/*
 * Carries the fields for one item shown in a grid: an ID, thumbnail, title, year, rating, parental
 * rating, artists and a 3D flag. The string fields start null, so readers must handle unset
 * values, while is3D starts false and itemRating starts at 0.
 */
package com.cyranex.nmjnavigator.android.dto;

public class GridViewDataDTO {
	private String itemID = null;
	private boolean is3D = false;
	private String itemThumbnail = null;
	private String itemTitle = null;
	private String itemYear = null;
	/**
	 * Unlike the year, the rating is an int, so an unset rating reads as 0 and cannot be told
	 * apart from an explicit rating of 0.
	 */
	private int itemRating = 0;
	private String itemParentalRating = null;
	private String itemArtists = null;

	public String getItemID() {
		return itemID;
	}

	public void setItemID(String itemID) {
		this.itemID = itemID;
	}

	public boolean isIs3D() {
		return is3D;
	}

	public void setIs3D(boolean is3d) {
		is3D = is3d;
	}

	public String getItemThumbnail() {
		return itemThumbnail;
	}

	public void setItemThumbnail(String itemThumbnail) {
		this.itemThumbnail = itemThumbnail;
	}

	public String getItemTitle() {
		return itemTitle;
	}

	public void setItemTitle(String itemTitle) {
		this.itemTitle = itemTitle;
	}

	public String getItemYear() {
		return itemYear;
	}

	public void setItemYear(String itemYear) {
		this.itemYear = itemYear;
	}

	public int getItemRating() {
		return itemRating;
	}

	public void setItemRating(int itemRating) {
		this.itemRating = itemRating;
	}

	public String getItemParentalRating() {
		return itemParentalRating;
	}

	public void setItemParentalRating(String itemParentalRating) {
		this.itemParentalRating = itemParentalRating;
	}

	public String getItemArtists() {
		return itemArtists;
	}

	public void setItemArtists(String itemArtists) {
		this.itemArtists = itemArtists;
	}
}
