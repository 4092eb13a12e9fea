/*
 * Holds a playlist's ID, its title, a total count that is set on its own and its SongInfoDTO
 * items.
 */
package com.cyranex.nmjnavigator.android.dto;

import java.util.List;

public class PlaylistItemDTO {
	private int totalItem								= 0;
	private List<SongInfoDTO> items						= null;
	private String title								= null;
	private String id									= null;
	
	public void setId(String id) {
		this.id = id;
	}
	
	public void setTitle(String title) {
		this.title = title;
	}
	
	public void setTotalItem( int totalItem ) {
		this.totalItem = totalItem;
	}
	
	public void setItems(List<SongInfoDTO> items) {
		this.items = items;
	}
	
	public void appendItems(List<SongInfoDTO> items) {
		// Adds items only after setItems has stored a list, and until then the call does nothing.
		// After that it grows the list object that was passed to setItems.
		if( this.items != null ) {
			this.items.addAll(items);
		}
	}
	
	public String getTitle() {
		return this.title;
	}
	
	public int getTotalItem() {
		return this.totalItem;
	}
	
	public List<SongInfoDTO> getItems() {
		return this.items;
	}
	
	public String getId() {
		return this.id;
	}
}
