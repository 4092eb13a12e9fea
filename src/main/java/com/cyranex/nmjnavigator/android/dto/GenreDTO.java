package com.cyranex.nmjnavigator.android.dto;

/**
 * One music genre. Both fields are null until set.
 */
public class GenreDTO {
	private String genreId = null;
	private String genreName = null;

	public String getGenreId() {
		return genreId;
	}

	public void setGenreId(String genreId) {
		this.genreId = genreId;
	}

	public String getGenreName() {
		return genreName;
	}

	public void setGenreName(String genreName) {
		this.genreName = genreName;
	}
}
