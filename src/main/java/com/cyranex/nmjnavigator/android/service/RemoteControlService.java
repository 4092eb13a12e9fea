/*
 * Forwards an arbitrary remote-control key to a device through SystemDAO and reads the numeric
 * returnValue from the reply. getInstance must be called first, because it is the only place the
 * static SystemDAO reference is set.
 */
package com.cyranex.nmjnavigator.android.service;

import com.cyranex.nmjnavigator.android.dao.SystemDAO;
import com.cyranex.nmjnavigator.android.dto.DeviceDTO;
import com.cyranex.nmjnavigator.android.support.LoadURLTask;
import com.cyranex.nmjnavigator.android.support.Util;

import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathFactory;

import org.w3c.dom.Document;

public final class RemoteControlService {
	private static RemoteControlService instance = null;
	private static SystemDAO systemDAO = null;

	private RemoteControlService() {
		super();
	}

	public static RemoteControlService getInstance() {
		if (instance == null) {
			instance = new RemoteControlService();

			systemDAO = SystemDAO.getInstance();
		}

		return instance;
	}

	/**
	 * The key comes from actionKey and is passed through unchanged; a null device yields -1
	 * through the callback instead of a request.
	 */
	public void sendKey(
			DeviceDTO deviceDTO,
			String actionKey,
			Object[] result,
			LoadURLTask.LoadURLCallback callback) {
		if (deviceDTO == null) {
			callback.onload(null, result, -1);
			return;
		}

		systemDAO.sendKey(deviceDTO, actionKey, result, callback);
	}

	/**
	 * Returns -1 for null or empty text, else returnValue truncated to int; a reply lacking
	 * returnValue gives NaN and therefore 0.
	 */
	@SuppressWarnings("boxing")
	public int parseSendKey(String data) {
		int result;

		if (Util.isNullOrEmpty(data)) {
			return -1;
		}

		Document doc = Util.getDomElement(data);

		XPath xpath = XPathFactory.newInstance().newXPath();

		try {
			result = ((Double) xpath.evaluate(
					"/theDavidBox/returnValue",
					doc,
					XPathConstants.NUMBER)).intValue();
		}
		catch (Throwable tw) {
			throw new RuntimeException("PlaybackService.parseSendKey error :"+data, tw);
		}

		return result;
	}

}
