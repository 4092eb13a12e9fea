package com.cyranex.nmjnavigator.android.dto;

import java.util.List;

/**
 * One song. Strings and lists start null and ints 0 until set, but albumTitle starts empty: only
 * an album sets it, and SongListAdapter shows "-" for an empty one. genres stays null until the
 * song's details are fetched, and artists and composers are set together with it.
 */
public class SongInfoDTO {
	private String songId = null;
	private String title = null;
	private String albumTitle = "";
	private int runtime = 0;
	private int track = 0;
	private int rating = 0;
	private List<ArtistDTO> artists = null;
	private List<GenreDTO> genres = null;
	private List<String> composers = null;

	public String getSongId() {
		return songId;
	}

	public void setSongId(String songId) {
		this.songId = songId;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public String getAlbumTitle() {
		return albumTitle;
	}

	public void setAlbumTitle(String albumTitle) {
		this.albumTitle = albumTitle;
	}

	public int getRuntime() {
		return runtime;
	}

	public void setRuntime(int runtime) {
		this.runtime = runtime;
	}

	public int getTrack() {
		return track;
	}

	public void setTrack(int track) {
		this.track = track;
	}

	public int getRating() {
		return rating;
	}

	public void setRating(int rating) {
		this.rating = rating;
	}

	public List<ArtistDTO> getArtists() {
		return artists;
	}

	public void setArtists(List<ArtistDTO> artists) {
		this.artists = artists;
	}

	public List<GenreDTO> getGenres() {
		return genres;
	}

	public void setGenres(List<GenreDTO> genres) {
		this.genres = genres;
	}

	public List<String> getComposers() {
		return composers;
	}

	public void setComposers(List<String> composers) {
		this.composers = composers;
	}
}
