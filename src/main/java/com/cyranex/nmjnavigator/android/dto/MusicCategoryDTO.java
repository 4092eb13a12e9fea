/*
 * Holds a music category's id, name and item count; each setter overwrites its field with no
 * checks.
 */
package com.cyranex.nmjnavigator.android.dto;

/**
 * One music category or playlist. Strings start null and totalItem 0 until set.
 */
public class MusicCategoryDTO {
	private String categoryId = null;
	private String categoryName = null;
	/**
	 * Kept as an int, unlike AlbumInfoDTO's string totalTrack; nothing here rejects a negative
	 * count.
	 */
	private int totalItem = 0;

	public String getCategoryId() {
		return categoryId;
	}

	public void setCategoryId(String categoryId) {
		this.categoryId = categoryId;
	}

	public String getCategoryName() {
		return categoryName;
	}

	public void setCategoryName(String categoryName) {
		this.categoryName = categoryName;
	}

	public int getTotalItem() {
		return totalItem;
	}

	public void setTotalItem(int totalItem) {
		this.totalItem = totalItem;
	}
}
