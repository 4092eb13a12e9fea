/*
 * Pairs an artist's id with its name; both setters store any value given, null included, with no
 * checks.
 */
package com.cyranex.nmjnavigator.android.dto;

/**
 * One artist. Both fields are null until set.
 */
public class ArtistDTO {
	private String artistId = null;
	private String artistName = null;

	public String getArtistId() {
		return artistId;
	}

	public void setArtistId(String artistId) {
		this.artistId = artistId;
	}

	public String getArtistName() {
		return artistName;
	}

	public void setArtistName(String artistName) {
		this.artistName = artistName;
	}
}
