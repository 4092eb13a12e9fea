/*
 * Bridges playback requests for one device to the DAO layer and turns the XML replies into plain
 * values. Each request method checks its arguments. When a required one is null it reports -1
 * through the callback with no data; otherwise it hands the device, the caller's result array and
 * the callback to PlaybackDAO or SystemDAO. The matching parse method receives the reply text,
 * reads /theDavidBox/returnValue with XPath and fills further values only when that code truncates
 * to 0. Both DAO references are static fields set only by the first getInstance call, so
 * getInstance must run before any request method.
 */
package com.cyranex.nmjnavigator.android.service;

import com.cyranex.nmjnavigator.android.dao.PlaybackDAO;
import com.cyranex.nmjnavigator.android.dao.SystemDAO;
import com.cyranex.nmjnavigator.android.dto.DeviceDTO;
import com.cyranex.nmjnavigator.android.dto.NowPlayingDTO;
import com.cyranex.nmjnavigator.android.dto.PlaybackDTO;
import com.cyranex.nmjnavigator.android.support.LoadURLTask;
import com.cyranex.nmjnavigator.android.support.Util;

import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathFactory;

import org.w3c.dom.Document;

public final class PlaybackService {
	private static PlaybackService instance = null;
	/**
	 * Null until getInstance has run; the request methods dereference them without a check.
	 */
	private static PlaybackDAO playbackDAO = null;
	private static SystemDAO systemDAO = null;

	private PlaybackService() {
		super();
	}

	/**
	 * The first call builds the service and fetches both DAO singletons; later calls return that
	 * same object and leave the DAO fields alone.
	 */
	public static PlaybackService getInstance() {
		if (instance == null) {
			instance = new PlaybackService();

			playbackDAO = PlaybackDAO.getInstance();
			systemDAO = SystemDAO.getInstance();
		}

		return instance;
	}

	public void getCurrentVODInfo(DeviceDTO deviceDTO,
			final Object[] result,
			final LoadURLTask.LoadURLCallback callback) {
		// A null device short-circuits: the callback gets null data, the untouched result array
		// and -1, and no request is made.
		if (deviceDTO == null) {
			callback.onload(null, result, -1);
			return;
		}

		playbackDAO.getCurrentVODInfo(deviceDTO, result, callback);
	}

	/**
	 * Returns null for null or empty text. Otherwise it returns a two-slot array: returnValue as a
	 * Double in slot 0 and, only when that value truncates to 0, a NowPlayingDTO in slot 1; for
	 * any other code slot 1 stays null. Failures while evaluating are rethrown as a
	 * RuntimeException carrying the raw reply.
	 */
	@SuppressWarnings("boxing")
	public Object[] parseGetCurrentVODInfo(final String data) {
		Object[] result = null;

		if (Util.isNullOrEmpty(data)) {
			return result;
		}
		else {
			result = new Object[2];
		}

		final Document doc = Util.getDomElement(data);

		final XPath xpath = XPathFactory.newInstance().newXPath();

		try {
			// An absent returnValue evaluates to NaN, and NaN.intValue() is 0, so such a reply
			// takes the same branch as code 0.
			result[0] = (Double) xpath.evaluate(
					"/theDavidBox/returnValue",
					doc,
					XPathConstants.NUMBER);

			if (((Double) result[0]).intValue() == 0) {
				final NowPlayingDTO nowplayingDTO = new NowPlayingDTO();

				nowplayingDTO.setCurrentStatus((String) xpath.evaluate(
						"/theDavidBox/response/currentStatus",
						doc,
						XPathConstants.STRING));

				// Numbers are read as Double and truncated, e.g. a currentTime of 125.9 becomes
				// 125; a missing element gives NaN and so 0, while missing string fields become
				// empty strings.
				nowplayingDTO.setCurrentTime(((Double) xpath.evaluate(
						"/theDavidBox/response/currentTime",
						doc,
						XPathConstants.NUMBER)).intValue());

				nowplayingDTO.setMediatype((String) xpath.evaluate(
						"/theDavidBox/response/mediatype",
						doc,
						XPathConstants.STRING));

				nowplayingDTO.setFullPath((String) xpath.evaluate(
						"/theDavidBox/response/fullPath",
						doc,
						XPathConstants.STRING));

				nowplayingDTO.setTitle((String) xpath.evaluate(
						"/theDavidBox/response/title",
						doc,
						XPathConstants.STRING));

				nowplayingDTO.setTotalTime(((Double) xpath.evaluate(
						"/theDavidBox/response/totalTime",
						doc,
						XPathConstants.NUMBER)).intValue());

				result[1] = nowplayingDTO;
			}
		}
		catch (final Throwable tw) {
			throw new RuntimeException("PlaybackService.parseGetCurrentVODInfo error :"+data, tw);
		}

		return result;
	}

	public void getCurrentAODInfo(
			final DeviceDTO deviceDTO,
			final Object[] result,
			final LoadURLTask.LoadURLCallback callback) {
		// Same null-device guard as the video request.
		if (deviceDTO == null) {
			callback.onload(null, result, -1);
			return;
		}

		playbackDAO.getCurrentAODInfo(deviceDTO, result, callback);
	}

	/**
	 * Reads the same reply layout as parseGetCurrentVODInfo plus album and artist; null on empty
	 * input, the slot layout and the 0 test are identical.
	 */
	@SuppressWarnings("boxing")
	public Object[] parseGetCurrentAODInfo(final String data) {
		Object[] result = null;

		if (Util.isNullOrEmpty(data)) {
			return result;
		}
		else {
			result = new Object[2];
		}

		final Document doc = Util.getDomElement(data);

		final XPath xpath = XPathFactory.newInstance().newXPath();

		try {
			result[0] = (Double) xpath.evaluate(
					"/theDavidBox/returnValue",
					doc,
					XPathConstants.NUMBER);

			if (((Double) result[0]).intValue() == 0) {
				final NowPlayingDTO nowplayingDTO = new NowPlayingDTO();

				nowplayingDTO.setAlbum((String) xpath.evaluate(
						"/theDavidBox/response/album",
						doc,
						XPathConstants.STRING));

				nowplayingDTO.setArtist((String) xpath.evaluate(
						"/theDavidBox/response/artist",
						doc,
						XPathConstants.STRING));

				nowplayingDTO.setCurrentStatus((String) xpath.evaluate(
						"/theDavidBox/response/currentStatus",
						doc,
						XPathConstants.STRING));

				nowplayingDTO.setCurrentTime(((Double) xpath.evaluate(
						"/theDavidBox/response/currentTime",
						doc, XPathConstants.NUMBER)).intValue());

				nowplayingDTO.setMediatype((String) xpath.evaluate(
						"/theDavidBox/response/mediatype",
						doc,
						XPathConstants.STRING));

				nowplayingDTO.setFullPath((String) xpath.evaluate(
						"/theDavidBox/response/fullPath",
						doc,
						XPathConstants.STRING));

				nowplayingDTO.setTitle((String) xpath.evaluate(
						"/theDavidBox/response/title",
						doc,
						XPathConstants.STRING));

				nowplayingDTO.setTotalTime(((Double) xpath.evaluate(
						"/theDavidBox/response/totalTime",
						doc,
						XPathConstants.NUMBER)).intValue());

				result[1] = nowplayingDTO;
			}
		} catch (final Throwable tw) {
			throw new RuntimeException("PlaybackService.parseGetCurrentAODInfo error :"+data, tw);
		}

		return result;
	}

	/**
	 * The key sent is always "stop"; RemoteControlService.sendKey is the variant that takes the
	 * key as a parameter.
	 */
	public void sendKey(
			final DeviceDTO deviceDTO,
			final Object[] result,
			final LoadURLTask.LoadURLCallback callback) {
		if (deviceDTO == null) {
			callback.onload(null, result, -1);
			return;
		}

		systemDAO.sendKey(deviceDTO, "stop", result, callback);
	}

	/**
	 * Returns -1 for null or empty text, otherwise returnValue truncated to int, e.g. 0 for a
	 * reply whose returnValue is 0.
	 */
	@SuppressWarnings("boxing")
	public int parseSendKey(final String data) {
		int result;

		if (Util.isNullOrEmpty(data)) {
			return -1;
		}

		final Document doc = Util.getDomElement(data);

		final XPath xpath = XPathFactory.newInstance().newXPath();

		try {
			result = ((Double) xpath.evaluate(
					"/theDavidBox/returnValue",
					doc,
					XPathConstants.NUMBER)).intValue();
		}
		catch (final Throwable tw) {
			throw new RuntimeException("PlaybackService.parseSendKey error :"+data, tw);
		}

		return result;
	}

	public void startDatabaseVOD(
			final DeviceDTO deviceDTO,
			final PlaybackDTO playbackDTO,
			final Object[] result,
			final LoadURLTask.LoadURLCallback callback) {
		// Both the device and the playback description are required; if either is null the
		// callback gets -1 and nothing is sent.
		if (deviceDTO == null || playbackDTO == null) {
			callback.onload(null, result, -1);
			return;
		}

		playbackDAO.startDatabaseVOD(deviceDTO, playbackDTO, result, callback);
	}

	public void startDatabaseAOD(
			final DeviceDTO deviceDTO,
			final PlaybackDTO playbackDTO,
			final Object[] result,
			final LoadURLTask.LoadURLCallback callback) {
		// Same two-argument guard as the video start, then delegates to
		// PlaybackDAO.startDatabaseAOD.
		if (deviceDTO == null || playbackDTO == null) {
			callback.onload(null, result, -1);
			return;
		}

		playbackDAO.startDatabaseAOD(deviceDTO, playbackDTO, result, callback);
	}

}
