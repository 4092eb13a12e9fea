/*
 * Asks a device's playback DAO for the video or audio item now playing and parses the XML reply
 * into a NowPlayingDTO. Each get method passes info and callback through to the DAO, and the
 * caller then hands the response text to the matching parse method. Parse results are {Double
 * returnValue, NowPlayingDTO}, with the DTO present only when the return value is 0. The DAO is
 * looked up once, inside getInstance, alongside the single instance.
 */
package com.cyranex.nmjnavigator.android.service;

import com.cyranex.nmjnavigator.android.dao.PlaybackDAO;
import com.cyranex.nmjnavigator.android.dto.DeviceDTO;
import com.cyranex.nmjnavigator.android.dto.NowPlayingDTO;
import com.cyranex.nmjnavigator.android.support.LoadURLTask;
import com.cyranex.nmjnavigator.android.support.Util;

import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathFactory;

import org.w3c.dom.Document;

public final class NowPlayingService {

	private static NowPlayingService instance = null;
	private static PlaybackDAO playbackDAO = null;
	
	private NowPlayingService() {
	}

	/**
	 * Only the first call creates the instance and fetches PlaybackDAO; later calls reuse both.
	 */
	public static NowPlayingService getInstance() {
		if (instance == null) {
			instance = new NowPlayingService();
			playbackDAO = PlaybackDAO.getInstance();
		}
		return instance;
	}
	
	/**
	 * A null device is reported to the callback at once as null data with status -1, and the DAO
	 * is not called.
	 */
	public void getCurrentVODInfo(DeviceDTO deviceDTO, Object[] info, LoadURLTask.LoadURLCallback callback){
		if(deviceDTO == null){
			callback.onload(null, info, -1);
			return;
		}
		playbackDAO.getCurrentVODInfo(deviceDTO, info, callback);
	}
	
	/**
	 * Returns null for null or empty data. Numeric fields are read as XPath numbers and truncated
	 * with intValue; for example, a totalTime of 5400.7 gives 5400. A missing currentTime or
	 * totalTime evaluates to NaN, which intValue turns into 0. Failures in the XPath step are
	 * rethrown as a RuntimeException carrying the raw response.
	 */
	public Object[] parseGetCurrentVODInfo(String data){
		Object[] result = null;
		if (!Util.isNullOrEmpty(data)) {
			result = new Object[2];
			Document doc = Util.getDomElement(data);

			XPath xpath = XPathFactory.newInstance().newXPath();
			try {
				result[0] = (Double) xpath.evaluate("/theDavidBox/returnValue", doc, XPathConstants.NUMBER);

				// On a nonzero return value, result[1] stays null and no fields are read.
				if (((Double) result[0]).intValue() == 0) {
					NowPlayingDTO nowplayingDTO = new NowPlayingDTO();
					nowplayingDTO.setCurrentStatus((String) xpath.evaluate("/theDavidBox/response/currentStatus", doc, XPathConstants.STRING));
					nowplayingDTO.setCurrentTime(((Double) xpath.evaluate("/theDavidBox/response/currentTime", doc, XPathConstants.NUMBER)).intValue());
					nowplayingDTO.setMediatype((String) xpath.evaluate("/theDavidBox/response/mediatype", doc, XPathConstants.STRING));
					nowplayingDTO.setFullPath((String) xpath.evaluate("/theDavidBox/response/fullPath", doc, XPathConstants.STRING));
					nowplayingDTO.setTitle((String) xpath.evaluate("/theDavidBox/response/title", doc, XPathConstants.STRING));
					nowplayingDTO.setTotalTime(((Double) xpath.evaluate("/theDavidBox/response/totalTime", doc, XPathConstants.NUMBER)).intValue());

					result[1] = nowplayingDTO;
				}
			} catch (Throwable tw) {
				throw new RuntimeException("NowPlayingService.parseGetCurrentVODInfo error :" + data, tw);
			}
		}
		return result;
	}
	
	/**
	 * Follows the same null-device rule as getCurrentVODInfo, but queries audio playback.
	 */
	public void getCurrentAODInfo(DeviceDTO deviceDTO, Object[] info, LoadURLTask.LoadURLCallback callback){
		if(deviceDTO == null){
			callback.onload(null, info, -1);
			return;
		}
		playbackDAO.getCurrentAODInfo(deviceDTO, info, callback);
	}
	
	/**
	 * Reads the same fields as parseGetCurrentVODInfo, from the same response layout, plus album
	 * and artist.
	 */
	public Object[] parseGetCurrentAODInfo(String data){
		Object[] result = null;
		if (!Util.isNullOrEmpty(data)) {
			result = new Object[2];
			Document doc = Util.getDomElement(data);

			XPath xpath = XPathFactory.newInstance().newXPath();
			try {
				result[0] = (Double) xpath.evaluate("/theDavidBox/returnValue", doc, XPathConstants.NUMBER);

				if (((Double) result[0]).intValue() == 0) {
					NowPlayingDTO nowplayingDTO = new NowPlayingDTO();
					nowplayingDTO.setAlbum((String) xpath.evaluate("/theDavidBox/response/album", doc, XPathConstants.STRING));
					nowplayingDTO.setArtist((String) xpath.evaluate("/theDavidBox/response/artist", doc, XPathConstants.STRING));
					nowplayingDTO.setCurrentStatus((String) xpath.evaluate("/theDavidBox/response/currentStatus", doc, XPathConstants.STRING));
					nowplayingDTO.setCurrentTime(((Double)xpath.evaluate("/theDavidBox/response/currentTime", doc, XPathConstants.NUMBER)).intValue());
					nowplayingDTO.setMediatype((String) xpath.evaluate("/theDavidBox/response/mediatype", doc, XPathConstants.STRING));
					nowplayingDTO.setFullPath((String) xpath.evaluate("/theDavidBox/response/fullPath", doc, XPathConstants.STRING));
					nowplayingDTO.setTitle((String) xpath.evaluate("/theDavidBox/response/title", doc, XPathConstants.STRING));
					nowplayingDTO.setTotalTime(((Double) xpath.evaluate("/theDavidBox/response/totalTime", doc, XPathConstants.NUMBER)).intValue());

					result[1] = nowplayingDTO;
				}
			} catch (Throwable tw) {
				throw new RuntimeException("NowPlayingService.parseGetCurrentAODInfo error :" + data, tw);
			}
		}
		return result;
	}
}
