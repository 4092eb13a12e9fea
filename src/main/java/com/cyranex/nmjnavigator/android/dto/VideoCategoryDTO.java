package com.cyranex.nmjnavigator.android.dto;

/**
 * One video category or genre. Strings start null and totalItem 0; nothing sets totalItem.
 */
public class VideoCategoryDTO {
	private String categoryId = null;
	private String categoryName = null;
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
}
