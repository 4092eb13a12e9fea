package com.cyranex.nmjnavigator.android.dto;

/**
 * One cast member of a video. Both fields are null until set.
 */
public class CastDTO {
	private String castId = null;
	private String castName = null;

	public String getCastId() {
		return castId;
	}

	public void setCastId(String castId) {
		this.castId = castId;
	}

	public String getCastName() {
		return castName;
	}

	public void setCastName(String castName) {
		this.castName = castName;
	}
}
