/*
 * Describes one media source entry: device type, name, path, an nmjExist flag, an int iconPath and
 * an apiType taken from the API constants. Every field is a plain get and set with no checks.
 */
package com.cyranex.nmjnavigator.android.dto;

public class SourceDTO {
	public static final int API_TYPE_LOCAL							= 0;
	public static final int API_SHARED_FOLDER						= 1;
	public static final int API_NETWORK_BROWSER						= 2;
	public static final int API_NETWORK_BROWSER_GROUP				= 3;
	public static final int API_NETWORK_BROWSER_PC					= 4;
	public static final int API_NETWORK_BROWSER_FOLDER				= 5;
	
	private String deviceType	= null;
	private String name			= null;
	private String path			= null;
	private boolean nmjExist	= false;
	private int iconPath		= 0;
	/**
	 * Starts at -1, which matches none of the constants 0 to 5, so an unset type differs from
	 * API_TYPE_LOCAL.
	 */
	private int apiType			= -1;
	
	public int getApiType() {
		return apiType;
	}
	public void setApiType(int apiType) {
		this.apiType = apiType;
	}
	public int getIconPath() {
		return iconPath;
	}
	public void setIconPath(int iconPath) {
		this.iconPath = iconPath;
	}
	public boolean isNmjExist() {
		return nmjExist;
	}
	public void setNmjExist(boolean nmjExist) {
		this.nmjExist = nmjExist;
	}
	public String getDeviceType() {
		return deviceType;
	}
	public void setDeviceType(String deviceType) {
		this.deviceType = deviceType;
	}
	public String getName() {
		return name;
	}
	public void setName(String name) {
		this.name = name;
	}
	public String getPath() {
		return path;
	}
	public void setPath(String path) {
		this.path = path;
	}
}
