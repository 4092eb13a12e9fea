/*
 * Pairs a season title with that season's GridViewDataDTO items; both start null and setSeasonList
 * stores the list reference.
 */
package com.cyranex.nmjnavigator.android.dto;

import java.util.List;

public class SeasonDTO {
	private String seasonTitle = null;
	private List<GridViewDataDTO> seasonList = null;
	
	public String getSeasonTitle() {
		return seasonTitle;
	}

	public void setSeasonTitle(String seasonTitle) {
		this.seasonTitle = seasonTitle;
	}

	public List<GridViewDataDTO> getSeasonList() {
		return seasonList;
	}

	public void setSeasonList(List<GridViewDataDTO> seasonList) {
		this.seasonList = seasonList;
	}

}
