/*
 * Holds one album as plain fields behind getters and setters that store what they are given with
 * no checks; the artist and song list setters keep the caller's list object, so later changes to
 * that list show through the getters.
 */
package com.cyranex.nmjnavigator.android.dto;

import java.util.List;

/**
 * One album with its songs. Every field is null until set; totalTrack is the track count as
 * the device sends it, a string.
 */
public class AlbumInfoDTO {
	private String albumId = null;
	private String title = null;
	private String thumbnail = null;
	private String totalTrack = null;
	private String year = null;
	private List<ArtistDTO> artists = null;
	/**
	 * Each entry is a SongInfoDTO, whose own albumTitle starts empty rather than null and is set
	 * only when the song comes from an album.
	 */
	private List<SongInfoDTO> songs = null;

	public String getAlbumId() {
		return albumId;
	}

	public void setAlbumId(String albumId) {
		this.albumId = albumId;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public String getThumbnail() {
		return thumbnail;
	}

	public void setThumbnail(String thumbnail) {
		this.thumbnail = thumbnail;
	}

	public String getTotalTrack() {
		return totalTrack;
	}

	public void setTotalTrack(String totalTrack) {
		this.totalTrack = totalTrack;
	}

	public String getYear() {
		return year;
	}

	public void setYear(String year) {
		this.year = year;
	}

	public List<ArtistDTO> getArtists() {
		return artists;
	}

	public void setArtists(List<ArtistDTO> artists) {
		this.artists = artists;
	}

	public List<SongInfoDTO> getSongs() {
		return songs;
	}

	public void setSongs(List<SongInfoDTO> songs) {
		this.songs = songs;
	}
}
