/*
 * Holds what the app knows about one device: its IP, firmware version, board ID, database and
 * storage paths and display name, each null until set. The host field has no setter and is derived
 * only inside setIp.
 */
package com.cyranex.nmjnavigator.android.dto;

public class DeviceDTO {
	private String ip = null;
	
	private String host = null;
	private String firmwareVersion = null;
	private String boardId = null;
	private String dbPath = null;
	private String storagePath = null;
	private String deviceName = null;
	
	public String getDeviceName() {
		return deviceName;
	}

	public void setDeviceName(String deviceName) {
		this.deviceName = deviceName;
	}

	public String getStoragePath() {
		return storagePath;
	}

	public void setStoragePath(String storagePath) {
		this.storagePath = storagePath;
	}

	public String getHost() {
		return host;
	}

	public String getIp() {
		return ip;
	}

	public void setIp(String ip) {
		this.ip = ip;
		this.host = "http://" + ip + ":8008/";
	}

	public String getFirmwareVersion() {
		return firmwareVersion;
	}

	public void setFirmwareVersion(String firmwareVersion) {
		this.firmwareVersion = firmwareVersion;
	}

	public String getBoardId() {
		return boardId;
	}

	public void setBoardId(String boardId) {
		this.boardId = boardId;
	}

	public String getDbPath() {
		return dbPath;
	}

	public void setDbPath(String dbPath) {
		this.dbPath = dbPath;
	}
}
