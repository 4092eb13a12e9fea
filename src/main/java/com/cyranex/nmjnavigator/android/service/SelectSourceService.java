/*
 * Wraps the device DAOs in pairs of methods: a request method that hands a DeviceDTO, its
 * parameters, a caller-owned returnObj array and a LoadURLCallback to a DAO, and a parse method
 * that turns the device's XML reply into results. Some request methods check their input first
 * and, if it is missing, call back at once with a null reply and -1 without contacting the device.
 * Every parse method reads /theDavidBox/returnValue. Array-returning parsers give {returnValue as
 * Double, payload}, and the payload slot is filled only when that value truncates to 0. All
 * methods share the static DAO references that getInstance fills.
 */
package com.cyranex.nmjnavigator.android.service;

import com.cyranex.nmjnavigator.android.dao.FileOperationDAO;
import com.cyranex.nmjnavigator.android.dao.MetadataDatabaseDAO;
import com.cyranex.nmjnavigator.android.dao.NetworkBrowseDAO;
import com.cyranex.nmjnavigator.android.dao.PlaybackDAO;
import com.cyranex.nmjnavigator.android.dao.SettingDAO;
import com.cyranex.nmjnavigator.android.dao.SystemDAO;
import com.cyranex.nmjnavigator.android.dto.DeviceDTO;
import com.cyranex.nmjnavigator.android.dto.NowPlayingDTO;
import com.cyranex.nmjnavigator.android.dto.SourceDTO;
import com.cyranex.nmjnavigator.android.support.LoadURLTask;
import com.cyranex.nmjnavigator.android.support.Util;

import java.util.ArrayList;
import java.util.List;

import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpression;
import javax.xml.xpath.XPathFactory;

import org.w3c.dom.Document;
import org.w3c.dom.NodeList;

public final class SelectSourceService {
	/**
	 * Lazily created singleton; the constructor is private, so the first getInstance call is the
	 * only place an instance comes from.
	 */
	private static SelectSourceService instance = null;
	/**
	 * The DAO references are static but are assigned only inside getInstance. Because an instance
	 * can only be obtained from there, they are already set by the time any instance method runs.
	 */
	private static NetworkBrowseDAO networkBrowseDAO = null;
	private static FileOperationDAO fileOperationDAO = null;
	private static MetadataDatabaseDAO metadataDatabaseDAO = null;
	private static PlaybackDAO playbackDAO = null;
	private static SettingDAO settingDAO = null;
	private static SystemDAO systemDAO = null;
	private SelectSourceService() {
	}
	/**
	 * On the first call this creates the instance and fetches each DAO's own singleton. Every
	 * later call returns that same instance without touching the DAO fields again.
	 */
	public static SelectSourceService getInstance() {
		if (instance == null) {
			instance = new SelectSourceService();
			networkBrowseDAO = NetworkBrowseDAO.getInstance();
			fileOperationDAO = FileOperationDAO.getInstance();
			metadataDatabaseDAO = MetadataDatabaseDAO.getInstance();
			playbackDAO = PlaybackDAO.getInstance();
			settingDAO = SettingDAO.getInstance();
			systemDAO = SystemDAO.getInstance();
		}
		return instance;
	}
	
	/**
	 * Passes everything to the DAO unchanged, including the paging window given by startIndex and
	 * range. Unlike checkDatabase, it does no checking of its own.
	 */
	public void listUserStorageFile(DeviceDTO deviceDTO, String path,int startIndex, int range, String mediaType, String target, Object[] returnObj, LoadURLTask.LoadURLCallback callback)
	{
		fileOperationDAO.listUserStorageFile(deviceDTO, path, startIndex, range, mediaType, target, returnObj, callback);
	}
	/**
	 * Builds {returnValue, List of SourceDTO} from a file-list reply, or returns null for a null
	 * or empty reply. Each SourceDTO is tagged with apiType so the caller can tell which listing
	 * call produced it.
	 */
	public Object[] parseListUserStorageFile(int apiType,String xml)
	{
		Object[] returnArray = null;
		if (Util.isNullOrEmpty(xml))
		{
			returnArray = null;
		}else
		{
			// Slot 0 holds the device status and slot 1 the payload; slot 1 stays null when the
			// status is non-zero.
			returnArray = new Object[2];
			Document doc = Util.getDomElement(xml);
			XPath xpath = XPathFactory.newInstance().newXPath();
			try{
				// With XPathConstants.NUMBER, evaluate returns a Double. A missing or non-numeric
				// element yields NaN.
				returnArray[0] = (Double)xpath.evaluate("/theDavidBox/returnValue", doc, XPathConstants.NUMBER);
				// intValue truncates the status, so 0.9 counts as success. NaN also converts to 0,
				// so a reply without returnValue takes this branch.
				if (((Double)returnArray[0]).intValue()==0)
				{
					XPathExpression expr = xpath.compile("/theDavidBox/response/fileList/file");
					NodeList nodes = (NodeList) expr.evaluate(doc, XPathConstants.NODESET);
				    List<SourceDTO> sourceList = new ArrayList<SourceDTO>();
				    // An empty fileList produces an empty list rather than null, so a null slot 1
				    // means a non-zero status, not "no files".
				    for (int index=0;index<nodes.getLength();index++)
				    {
				    	SourceDTO sourceDTO = new SourceDTO();
				    	// STRING evaluation of an absent child element gives an empty string, so
				    	// these setters receive "" rather than null.
				    	sourceDTO.setDeviceType((String) xpath.evaluate("device_type", nodes.item(index), XPathConstants.STRING));
				    	sourceDTO.setName((String) xpath.evaluate("name", nodes.item(index), XPathConstants.STRING));
				    	sourceDTO.setPath((String) xpath.evaluate("path", nodes.item(index), XPathConstants.STRING));
				    	// Only the exact lowercase text "true" sets the flag. "True", "yes" or a
				    	// missing nmj element all give false.
				    	if (((String) xpath.evaluate("nmj", nodes.item(index), XPathConstants.STRING)).equals("true"))
				    	{
				    		sourceDTO.setNmjExist(true);
				    	}else
				    	{
				    		sourceDTO.setNmjExist(false);
				    	}
				    	sourceDTO.setApiType(apiType);
				    	sourceList.add(sourceDTO);
				    }
				    returnArray[1] = sourceList;
				}
			}catch(Throwable tw)
			{
				// Any failure during evaluation, including a ClassCastException from the casts, is
				// rethrown unchecked with the whole reply text attached.
				throw new RuntimeException("SelectSourceService.parseListUserStorageFile error :"+xml,tw);
			}
		}
		return returnArray;
	}

	
	public void checkDatabase(DeviceDTO deviceDTO, String dbFullPath, Object[] returnObj, LoadURLTask.LoadURLCallback callback)
	{
		// If the database path or the device host is empty, the callback receives a null reply and
		// -1 immediately, and the DAO is never called.
		if (Util.isNullOrEmpty(dbFullPath)||Util.isNullOrEmpty(deviceDTO.getHost()))
		{
			callback.onload(null, returnObj, -1);
		}else
		{
			metadataDatabaseDAO.checkDatabase(deviceDTO, dbFullPath, returnObj, callback);
		}
	}
	/**
	 * Returns {returnValue, database_path string}. The path slot is filled only on a zero status,
	 * and the method returns null for an empty reply.
	 */
	public Object[] parseCheckDatabase(String xml)
	{
		Object[] returnArray = null;
		if (Util.isNullOrEmpty(xml))
		{
			returnArray = null;
		}else
		{
			returnArray = new Object[2];
			Document doc = Util.getDomElement(xml);
			XPath xpath = XPathFactory.newInstance().newXPath();
			try{
				returnArray[0] = (Double)xpath.evaluate("/theDavidBox/returnValue", doc, XPathConstants.NUMBER);
				if (((Double)returnArray[0]).intValue()==0)
				{
				    returnArray[1] = (String)xpath.evaluate("/theDavidBox/response/database_path", doc, XPathConstants.STRING);
				}
			}catch(Throwable tw)
			{
				throw new RuntimeException("SelectSourceService.parseCheckDatabase error :"+xml,tw);
			}
		}
		return returnArray;
	}
	public void checkScandir(DeviceDTO deviceDTO, String fullPath, Object[] returnObj, LoadURLTask.LoadURLCallback callback)
	{
		// Same guard as checkDatabase: an empty path or host short-circuits to the callback with
		// -1.
		if (Util.isNullOrEmpty(fullPath)||Util.isNullOrEmpty(deviceDTO.getHost()))
		{
			callback.onload(null, returnObj, -1);
		}else
		{
			metadataDatabaseDAO.checkScandir(deviceDTO, fullPath, returnObj, callback);
		}
	}
	/**
	 * Returns the bare status as an int. An empty reply gives 1 here, while parseSendKey and
	 * parseSetInfo give -1 for the same case, so callers must not compare these results against
	 * one shared failure code.
	 */
	public int parseCheckScandir(String xml)
	{
		int returnValue = -1;
		if (Util.isNullOrEmpty(xml))
		{
			returnValue = 1;
		}else
		{
			Document doc = Util.getDomElement(xml);
			XPath xpath = XPathFactory.newInstance().newXPath();
			try{
				returnValue = ((Double)xpath.evaluate("/theDavidBox/returnValue", doc, XPathConstants.NUMBER)).intValue();
			}catch(Throwable tw)
			{
				throw new RuntimeException("SelectSourceService.parseCheckScandir error :"+xml,tw);
			}
		}
		
		return returnValue;
	}

	
	/**
	 * Forwards to the setting DAO with no input check; the reply is expected to be decoded by
	 * parseListNetworkSharedFolder.
	 */
	public void listNetworkSharedFolder(DeviceDTO deviceDTO, Object[] returnObj, LoadURLTask.LoadURLCallback callback)
	{
		settingDAO.listNetworkSharedFolder(deviceDTO, returnObj, callback);
	}
	/**
	 * Same shape as parseListUserStorageFile, but it reads networkShare nodes. Name comes from
	 * shareName and path from url; device type and the nmj flag are not set here.
	 */
	public Object[] parseListNetworkSharedFolder(int apiType,String xml)
	{
		Object[] returnArray = null;
		if (Util.isNullOrEmpty(xml))
		{
			returnArray = null;
		}else
		{
			returnArray = new Object[2];
			Document doc = Util.getDomElement(xml);
			XPath xpath = XPathFactory.newInstance().newXPath();
			try{
				returnArray[0] = (Double)xpath.evaluate("/theDavidBox/returnValue", doc, XPathConstants.NUMBER);
				if (((Double)returnArray[0]).intValue()==0)
				{
					XPathExpression expr = xpath.compile("/theDavidBox/response/networkShare");
					NodeList nodes = (NodeList) expr.evaluate(doc, XPathConstants.NODESET);
				    List<SourceDTO> sourceList = new ArrayList<SourceDTO>();
				    for (int index=0;index<nodes.getLength();index++)
				    {
				    	SourceDTO sourceDTO = new SourceDTO();
				    	sourceDTO.setName((String) xpath.evaluate("shareName", nodes.item(index), XPathConstants.STRING));
				    	sourceDTO.setPath((String) xpath.evaluate("url", nodes.item(index), XPathConstants.STRING));
				    	sourceDTO.setApiType(apiType);
				    	sourceList.add(sourceDTO);
				    }
				    returnArray[1] = sourceList;
				}
			}catch(Throwable tw)
			{
				throw new RuntimeException("SelectSourceService.parseListUserStorageFile error :"+xml,tw);
			}
		}
		return returnArray;
	}

	/**
	 * The credentials are passed to the browse DAO as given; this layer neither checks nor stores
	 * them.
	 */
	public void listNetworkResource(DeviceDTO deviceDTO,String path,String username,String password,Object[] returnObj, LoadURLTask.LoadURLCallback callback)
	{
		networkBrowseDAO.listNetworkResource(deviceDTO, path, username, password, returnObj, callback);
	}
	/**
	 * Same shape again, reading networkResource nodes. Name and path come from the name and url
	 * children, and apiType is stamped on each entry.
	 */
	public Object[] parseListNetworkResource(int apiType,String xml)
	{
		Object[] returnArray = null;
		if (Util.isNullOrEmpty(xml))
		{
			returnArray = null;
		}else
		{
			returnArray = new Object[2];
			Document doc = Util.getDomElement(xml);
			XPath xpath = XPathFactory.newInstance().newXPath();
			try{
				returnArray[0] = (Double)xpath.evaluate("/theDavidBox/returnValue", doc, XPathConstants.NUMBER);
				if (((Double)returnArray[0]).intValue()==0)
				{
					XPathExpression expr = xpath.compile("/theDavidBox/response/networkResource");
					NodeList nodes = (NodeList) expr.evaluate(doc, XPathConstants.NODESET);
				    List<SourceDTO> sourceList = new ArrayList<SourceDTO>();
				    for (int index=0;index<nodes.getLength();index++)
				    {
				    	SourceDTO sourceDTO = new SourceDTO();
				    	sourceDTO.setName((String) xpath.evaluate("name", nodes.item(index), XPathConstants.STRING));
				    	sourceDTO.setPath((String) xpath.evaluate("url", nodes.item(index), XPathConstants.STRING));
				    	sourceDTO.setApiType(apiType);
				    	sourceList.add(sourceDTO);
				    }
				    returnArray[1] = sourceList;
				}
			}catch(Throwable tw)
			{
				throw new RuntimeException("SelectSourceService.parseListUserStorageFile error :"+xml,tw);
			}
		}
		return returnArray;
	}
	
	/**
	 * A null device gets a null reply and -1 through the callback, and the return stops the DAO
	 * call from receiving null.
	 */
	public void getCurrentVODInfo(DeviceDTO deviceDTO, Object[] returnObj, LoadURLTask.LoadURLCallback callback)
	{
		if (deviceDTO == null)
		{
			callback.onload(null, returnObj, -1);
			return;
		}
		playbackDAO.getCurrentVODInfo(deviceDTO, returnObj, callback);
	}
	/**
	 * Fills a NowPlayingDTO for video from the response fields when the status is 0. Time fields
	 * are read as numbers and truncated, so a currentTime of 125.7 becomes 125, and an absent
	 * element becomes 0 via NaN.
	 */
	public Object[] parseGetCurrentVODInfo(String xml)
	{
		Object[] returnArray = null;
		if ( Util.isNullOrEmpty(xml))
		{
			returnArray = null;
		}else
		{
			returnArray = new Object[2];
			Document doc = Util.getDomElement(xml);
			XPath xpath = XPathFactory.newInstance().newXPath();
			try {
				returnArray[0] = (Double) xpath.evaluate("/theDavidBox/returnValue",doc, XPathConstants.NUMBER);
				if (((Double) returnArray[0]).intValue() == 0) {
					NowPlayingDTO nowplayingDTO = new NowPlayingDTO();
					nowplayingDTO.setCurrentStatus((String) xpath.evaluate("/theDavidBox/response/currentStatus", doc,XPathConstants.STRING));
					nowplayingDTO.setCurrentTime(((Double) xpath.evaluate("/theDavidBox/response/currentTime", doc, XPathConstants.NUMBER)).intValue());
					nowplayingDTO.setMediatype((String) xpath.evaluate("/theDavidBox/response/mediatype", doc,XPathConstants.STRING));
					nowplayingDTO.setFullPath((String) xpath.evaluate("/theDavidBox/response/fullPath", doc,XPathConstants.STRING));
					nowplayingDTO.setTitle((String) xpath.evaluate("/theDavidBox/response/title", doc,XPathConstants.STRING));
					nowplayingDTO.setTotalTime(((Double) xpath.evaluate("/theDavidBox/response/totalTime", doc,XPathConstants.NUMBER)).intValue());
					returnArray[1] = nowplayingDTO;
				}
			} catch (Throwable tw) {
				throw new RuntimeException("NowPlayingService.parseGetCurrentVODInfo error :" + xml, tw);
			}
		}
		
		return returnArray;
	}
	
	
	public void getCurrentAODInfo(DeviceDTO deviceDTO, Object[] returnObj, LoadURLTask.LoadURLCallback callback)
	{
		if (deviceDTO == null)
		{
			callback.onload(null, returnObj, -1);
			return;
		}
		playbackDAO.getCurrentAODInfo(deviceDTO, returnObj, callback);
	}
	/**
	 * Same as parseGetCurrentVODInfo, with album and artist added; the time fields follow the same
	 * truncation rules.
	 */
	public Object[] parseGetCurrentAODInfo(String xml)
	{
		Object[] returnArray = null;
		if ( Util.isNullOrEmpty(xml))
		{
			returnArray = null;
		}else
		{
			returnArray = new Object[2];
			Document doc = Util.getDomElement(xml);
			XPath xpath = XPathFactory.newInstance().newXPath();
			try {
				returnArray[0] = (Double) xpath.evaluate("/theDavidBox/returnValue",doc, XPathConstants.NUMBER);
				if (((Double) returnArray[0]).intValue() == 0) {
					NowPlayingDTO nowplayingDTO = new NowPlayingDTO();
					nowplayingDTO.setAlbum((String) xpath.evaluate("/theDavidBox/response/album", doc,XPathConstants.STRING));
					nowplayingDTO.setArtist((String) xpath.evaluate("/theDavidBox/response/artist", doc,XPathConstants.STRING));
					nowplayingDTO.setCurrentStatus((String) xpath.evaluate("/theDavidBox/response/currentStatus", doc,XPathConstants.STRING));
					nowplayingDTO.setCurrentTime(((Double) xpath.evaluate("/theDavidBox/response/currentTime", doc, XPathConstants.NUMBER)).intValue());
					nowplayingDTO.setMediatype((String) xpath.evaluate("/theDavidBox/response/mediatype", doc,XPathConstants.STRING));
					nowplayingDTO.setFullPath((String) xpath.evaluate("/theDavidBox/response/fullPath", doc,XPathConstants.STRING));
					nowplayingDTO.setTitle((String) xpath.evaluate("/theDavidBox/response/title", doc,XPathConstants.STRING));
					nowplayingDTO.setTotalTime(((Double) xpath.evaluate("/theDavidBox/response/totalTime", doc,XPathConstants.NUMBER)).intValue());
					returnArray[1] = nowplayingDTO;
				}
			} catch (Throwable tw) {
				throw new RuntimeException("NowPlayingService.parseGetCurrentAODInfo error :" + xml, tw);
			}
		}
		return returnArray;
	}
	
	/**
	 * The key is fixed to "stop", so this request always asks the device to stop, whatever the
	 * caller intends.
	 */
	public void sendKey(DeviceDTO deviceDTO, Object[] returnObj, LoadURLTask.LoadURLCallback callback)
	{
		if (deviceDTO == null)
		{
			callback.onload(null, returnObj, -1);
			return;
		}
		systemDAO.sendKey(deviceDTO, "stop", returnObj, callback);
	}
	/**
	 * Returns the device status as an int, or -1 when the reply is null or empty.
	 */
	public int parseSendKey(String xml)
	{
		int returnValue = -1;
		if (Util.isNullOrEmpty(xml))
		{
			returnValue = -1;
		}else
		{
			Document doc = Util.getDomElement(xml);
			XPath xpath = XPathFactory.newInstance().newXPath();
			try{
				returnValue = ((Double)xpath.evaluate("/theDavidBox/returnValue", doc, XPathConstants.NUMBER)).intValue();
			}catch(Throwable tw)
			{
				throw new RuntimeException("PlaybackService.parseSendKey error :"+xml,tw);
			}
		}
		return returnValue;
	}
	public void checkScannerStatus(DeviceDTO deviceDTO, Object[] returnObj, LoadURLTask.LoadURLCallback callback)
	{
		metadataDatabaseDAO.checkScannerStatus(deviceDTO, returnObj, callback);
	}
	/**
	 * Returns {returnValue, status text}, with the text present only on a zero status and null for
	 * an empty reply.
	 */
	public Object[] parseCheckScannerStatus(String xml)
	{
		Object[] returnArray = null;
		if ( Util.isNullOrEmpty(xml))
		{
			returnArray = null;
		}else
		{
			returnArray = new Object[2];
			Document doc = Util.getDomElement(xml);
			XPath xpath = XPathFactory.newInstance().newXPath();
			try {
				returnArray[0] = (Double) xpath.evaluate("/theDavidBox/returnValue",doc, XPathConstants.NUMBER);
				if (((Double) returnArray[0]).intValue() == 0) {
					returnArray[1] = (String) xpath.evaluate("/theDavidBox/response/status", doc,XPathConstants.STRING);
				}
			} catch (Throwable tw) {
				throw new RuntimeException("NowPlayingService.parseGetCurrentAODInfo error :" + xml, tw);
			}
		}
		return returnArray;
	}
	public void setInfo(DeviceDTO deviceDTO, String nodeName, Object[] returnObj, LoadURLTask.LoadURLCallback callback)
	{
		// Only nodeName is checked; a null deviceDTO is passed straight through to the DAO.
		if (Util.isNullOrEmpty(nodeName))
		{
			callback.onload(null, returnObj, -1);
		}else
		{
			systemDAO.setInfo(deviceDTO, nodeName, returnObj, callback);
		}
	}
	/**
	 * Decoded exactly like parseSendKey: the status as an int, or -1 for an empty reply.
	 */
	public int parseSetInfo(String xml)
	{
		int returnValue = -1;
		if (Util.isNullOrEmpty(xml))
		{
			returnValue = -1;
		}else
		{
			Document doc = Util.getDomElement(xml);
			XPath xpath = XPathFactory.newInstance().newXPath();
			try{
				returnValue = ((Double)xpath.evaluate("/theDavidBox/returnValue", doc, XPathConstants.NUMBER)).intValue();
			}catch(Throwable tw)
			{
				throw new RuntimeException("PlaybackService.parseSendKey error :"+xml,tw);
			}
		}
		return returnValue;
	}
	/**
	 * Forwards with no check of its own; the caller's callback handles the reply, and no parse
	 * method for it exists in this class.
	 */
	public void launchJukeboxManager(DeviceDTO deviceDTO, Object[] returnObj, LoadURLTask.LoadURLCallback callback)
	{
		systemDAO.launchJukeboxManager(deviceDTO, returnObj, callback);
	}
}
