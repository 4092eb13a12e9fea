/*
 * Queries a device, addressed only by IP, for its firmware version, name and board id, and reads
 * each answer from the XML reply. Every getter hands the IP, result array and callback to
 * SystemDAO without checks. Its parse counterpart returns null for an empty reply. Otherwise it
 * returns a two-slot array with returnValue in slot 0 and, only when that value truncates to 0,
 * the requested string in slot 1. getInstance must have been called once so the shared SystemDAO
 * field is set.
 */
package com.cyranex.nmjnavigator.android.service;

import com.cyranex.nmjnavigator.android.dao.SystemDAO;
import com.cyranex.nmjnavigator.android.support.LoadURLTask;
import com.cyranex.nmjnavigator.android.support.Util;

import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathFactory;

import org.w3c.dom.Document;

public final class SelectDeviceService {
	private static SelectDeviceService instance = null;
	private static SystemDAO systemDAO = null;

	private SelectDeviceService() {
		super();
	}

	public static SelectDeviceService getInstance() {
		if (instance == null) {
			instance = new SelectDeviceService();

			systemDAO = SystemDAO.getInstance();
		}

		return instance;
	}

	/**
	 * Takes a bare IP rather than a DeviceDTO and performs no null check before delegating.
	 */
	public void getFirmwareVersion(
			String ip,
			Object[] result,
			LoadURLTask.LoadURLCallback callback) {
		systemDAO.getFirmwareVersion(ip, result, callback);
	}

	/**
	 * Unlike the other parsers, Util.getDomElement runs inside the try here, so anything it throws
	 * is wrapped together with the raw reply text.
	 */
	public Object[] parseGetFirmwareVersion(
			String data) {
		Object[] result = null;

		if (Util.isNullOrEmpty(data)) {
			return result;
		}
		else {
			result = new Object[2];
		}

		Document doc = null;
		XPath xpath = null;

		try {
			doc = Util.getDomElement(data);

			xpath = XPathFactory.newInstance().newXPath();

			// XPath NUMBER results are Doubles, so storing the value as Number and casting it back
			// to Double below succeeds.
			result[0] = (Number)xpath.evaluate(
					"/theDavidBox/returnValue",
					doc,
					XPathConstants.NUMBER);

			if (((Double) result[0]).intValue() == 0) {
				result[1] = (String)xpath.evaluate(
						"/theDavidBox/response/firmwareVersion",
						doc,
						XPathConstants.STRING);
			}
		}
		catch (final Throwable tw) {
			throw new RuntimeException("parseGetFirmwareVersion"+data, tw);
		}

		return result;
	}

	public void getNMTDeviceName(
			String ip,
			Object[] result,
			LoadURLTask.LoadURLCallback callback) {
		systemDAO.getNMTDeviceName(ip, result, callback);
	}

	/**
	 * Same layout as the firmware parser, reading response/name into slot 1 on a 0 code.
	 */
	public Object[] parseGetNMTDeviceName(
			String data) {
		Object[] result = null;

		if (Util.isNullOrEmpty(data)) {
			return result;
		}
		else {
			result = new Object[2];
		}

		Document doc = Util.getDomElement(data);

		XPath xpath = XPathFactory.newInstance().newXPath();

		try {
			result[0] = (Number) xpath.evaluate(
					"/theDavidBox/returnValue",
					doc,
					XPathConstants.NUMBER);

			if (((Double) result[0]).intValue() == 0) {
				result[1] = (String)xpath.evaluate(
						"/theDavidBox/response/name",
						doc,
						XPathConstants.STRING);
			}
		} catch (final Throwable tw) {
			throw new RuntimeException("parseGetFirmwareVersion"+data, tw);
		}

		return result;
	}

	public void getBoardId(
			String ip,
			Object[] result,
			LoadURLTask.LoadURLCallback callback) {
		systemDAO.getBoardId(ip, result, callback);
	}

	/**
	 * Same layout, reading response/boardId; a missing element gives an empty string in slot 1,
	 * not null.
	 */
	public Object[] parseGetBoardId(
			String data) {
		Object[] result = null;

		if (Util.isNullOrEmpty(data)) {
			return result;
		}
		else {
			result = new Object[2];
		}

		Document doc = Util.getDomElement(data);

		XPath xpath = XPathFactory.newInstance().newXPath();

		try {
			result[0] = (Number) xpath.evaluate(
					"/theDavidBox/returnValue",
					doc,
					XPathConstants.NUMBER);

			if (((Double) result[0]).intValue() == 0) {
				result[1] = (String)xpath.evaluate(
						"/theDavidBox/response/boardId",
						doc,
						XPathConstants.STRING);
			}
		} catch (final Throwable tw) {
			throw new RuntimeException("parseGetFirmwareVersion"+data, tw);
		}

		return result;
	}
}
