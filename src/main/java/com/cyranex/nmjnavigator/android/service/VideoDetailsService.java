/*
 * Looks up video details for a device and turns the device's XML replies into data objects.
 * getInstance creates the single shared instance and fetches the metadata DAO. getVideoInfo
 * forwards a request to that DAO along with a LoadURLCallback, and the XML text delivered to the
 * callback can then be passed to parseVideoInfoXML or parseEpisodeXML. Each parser returns a
 * two-slot array: slot 0 holds the reply's numeric returnValue as a Double, and slot 1 holds the
 * parsed object only when that value is 0. Any parse failure is rethrown as a RuntimeException
 * that carries the raw reply.
 */
package com.cyranex.nmjnavigator.android.service;

import com.cyranex.nmjnavigator.android.App;
import com.cyranex.nmjnavigator.android.dao.MetadataDatabaseDAO;
import com.cyranex.nmjnavigator.android.dto.CastDTO;
import com.cyranex.nmjnavigator.android.dto.DeviceDTO;
import com.cyranex.nmjnavigator.android.dto.EpisodeDTO;
import com.cyranex.nmjnavigator.android.dto.VideoCategoryDTO;
import com.cyranex.nmjnavigator.android.dto.VideoInfoDTO;
import com.cyranex.nmjnavigator.android.support.LoadURLTask;
import com.cyranex.nmjnavigator.android.support.Util;

import java.util.ArrayList;

import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpression;
import javax.xml.xpath.XPathFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public final class VideoDetailsService {

  	public static final String INFO_MODE_SUMMARY = "summary";
  	public static final String INFO_MODE_FULL = "full";
  	public static final String INFO_MODE_EPISODE = "episode";
  
  	/**
  	 * These video_type values make parseVideoInfoXML also read the video_list items as episodes.
  	 * The comparison is exact and case-sensitive, and any other type leaves the episode list
  	 * unset.
  	 */
  	public static final String VIDEO_TYPE_TV_SHOW = "tv_show";
  	public static final String VIDEO_TYPE_MULTIPLE_MOVIE = "multiple_movie";
  	
	private static VideoDetailsService instance = null;
	
	/**
	 * Assigned only in getInstance, in the same branch that creates the instance, so it is set
	 * before any instance method can run.
	 */
	private static MetadataDatabaseDAO metadataDatabaseDAO = null;
	
	private VideoDetailsService() {
		
	}
	
	/**
	 * Returns one shared instance, created on the first call and reused after that.
	 */
	public static VideoDetailsService getInstance() {
		if (instance == null) {
			instance = new VideoDetailsService();
			
			// initialize dependent objects
			metadataDatabaseDAO = MetadataDatabaseDAO.getInstance();
		}
		
		return instance;
	}
	
	/**
	 * A null or empty videoId short-circuits. The callback fires at once on the calling thread
	 * with a null result, the caller's infoTypeList as args and status -1.
	 */
	public void getVideoInfo(DeviceDTO device, String videoId, String infoMode, Object[] infoTypeList, LoadURLTask.LoadURLCallback callback) {

		if (Util.isNullOrEmpty(videoId)) {
			callback.onload(null, infoTypeList,-1);
		} else {
			metadataDatabaseDAO.getVideoInfo(device, videoId, infoMode, infoTypeList, callback);
		}
	}
	
	/**
	 * Returns null, not an array, for null or empty input. Slot 1 holds a VideoInfoDTO only when
	 * returnValue is 0 and a video_info element with child nodes exists; otherwise it stays null.
	 */
	public Object[] parseVideoInfoXML(String result, DeviceDTO device) {

		Object[] returnData = null;
		
		if (Util.isNullOrEmpty(result)) {
			
		} else {

			returnData = new Object[2];
			
			Document doc = Util.getDomElement(result);
	  		XPath xpath = XPathFactory.newInstance().newXPath();
	  		
	  		VideoInfoDTO videoInfo = null;
	  		
	  		// A missing or non-numeric returnValue evaluates to NaN, and NaN's intValue() is 0, so
	  		// such a reply takes the success branch.
	  		try {	  			
	  			
	  			//return object 1 - returnValue
	  			returnData[0] = (Double)xpath.evaluate("/theDavidBox/returnValue", doc, XPathConstants.NUMBER);
	  			
	  			//return object 2 - videodetail
	  			if (((Double)returnData[0]).intValue() == 0) {
	  			
	  				XPathExpression expr = xpath.compile("/theDavidBox/response/video_info");
	  		  		
			  		NodeList list = (NodeList)expr.evaluate(doc, XPathConstants.NODESET);
	
		  			// Only the first video_info element is read, and it must have child nodes.
		  			if ((list.getLength() > 0) && (list.item(0).hasChildNodes())){
	
		  				Node node = list.item(0);
	
		  				String lastWatchVideoID = null;
		  				
		  				videoInfo = new VideoInfoDTO();
		  				
		  				//set basic data
		  				videoInfo.setTitle((String)xpath.evaluate("title", node, XPathConstants.STRING));
		  				// These relative paths are evaluated under the video_info node. A missing
		  				// child element gives an empty string, not null.
		  				videoInfo.setVideoId((String)xpath.evaluate("id", node, XPathConstants.STRING));
		  				// The wallpaper value feeds the poster URL and the poster value feeds the
		  				// thumbnail URL; both go through App.getThumbPath with the device IP.
		  				videoInfo.setPosterUrl(App.getThumbPath(device.getIp(),(String)xpath.evaluate("wallpaper", node, XPathConstants.STRING)));
		  				videoInfo.setThumbnailUrl(App.getThumbPath(device.getIp(),(String)xpath.evaluate("poster", node, XPathConstants.STRING)));
		  				videoInfo.setFileFormat((String)xpath.evaluate("format", node, XPathConstants.STRING));
		  				videoInfo.setDimension((String)xpath.evaluate("resolution", node, XPathConstants.STRING));
		  				videoInfo.setSynopsis((String)xpath.evaluate("synopsis", node, XPathConstants.STRING));
		  				videoInfo.setDate((String)xpath.evaluate("date", node, XPathConstants.STRING));
		  				videoInfo.setParentalRating((String)xpath.evaluate("parental_rating", node, XPathConstants.STRING));
		  				videoInfo.setFilePath((String)xpath.evaluate("path", node, XPathConstants.STRING));
		  				videoInfo.setContentID((String)xpath.evaluate("content_ttid", node, XPathConstants.STRING));
		  				videoInfo.setTtid((String)xpath.evaluate("ttid", node, XPathConstants.STRING));
		  				videoInfo.setVideoType((String)xpath.evaluate("video_type", node, XPathConstants.STRING));
	
		  				videoInfo.setRuntime(Util.parseInt((String)xpath.evaluate("runtime", node, XPathConstants.STRING)));
		  				videoInfo.setRating(Util.parseInt((String)xpath.evaluate("rating", node, XPathConstants.STRING)));
		  				videoInfo.setWatchStatus(Util.parseInt((String)xpath.evaluate("watch_status", node, XPathConstants.STRING)));
		  				// three_d counts as 3D only when it parses to exactly 1.
		  				videoInfo.setIs3D((Util.parseInt((String)xpath.evaluate("three_d", node, XPathConstants.STRING))==1));
		  				
		  				//set Last Watched Info
		  				
		  				expr = xpath.compile("//video_info/lastwatchscene");
		  				// A path beginning with // searches from the document root whatever the
		  				// context node is. This and the later // lookups therefore match across
		  				// the whole reply, not only inside node.
		  				NodeList innerList = (NodeList)expr.evaluate(node, XPathConstants.NODESET);
		  		  		
		  		  		// Only the first lastwatchscene is used. Its video_id is kept so the
		  		  		// matching episode can be found later.
		  		  		if ((innerList.getLength() > 0) && (innerList.item(0).hasChildNodes())){
		  		  			
		  		  			Node innerNode = innerList.item(0);
			  				
			  				videoInfo.setLastWatchedTitle((String)xpath.evaluate("title", innerNode, XPathConstants.STRING));
			  				videoInfo.setLastWatchedUrl(App.getThumbPath(device.getIp(), (String)xpath.evaluate("thumbnail", innerNode, XPathConstants.STRING)));
			  				videoInfo.setLastWatchedPoint(Util.parseInt((String)xpath.evaluate("lastwatchpoint", innerNode, XPathConstants.STRING)));
			  				
			  				lastWatchVideoID = (String)xpath.evaluate("video_id", innerNode, XPathConstants.STRING);
			  				
		  		  		}
			  				
		  		  		// set cast
		  		  		expr = xpath.compile("//video_info/casts/cast");
		  				innerList = (NodeList)expr.evaluate(node, XPathConstants.NODESET);
		  		  		
		  				// Each cast element becomes one CastDTO in document order. With no matches
		  				// the list is empty, never null.
		  				ArrayList<CastDTO> castList = new ArrayList<CastDTO>();
		  				
		  				for (int j = 0; j < innerList.getLength(); j++){
		  		  			
		  		  			Node innerNode = innerList.item(j);
		  		  			
		  		  			CastDTO castInfo = new CastDTO();
		  		  			
		  		  			castInfo.setCastId((String)xpath.evaluate("id", innerNode, XPathConstants.STRING));
		  		  			castInfo.setCastName((String)xpath.evaluate("name", innerNode, XPathConstants.STRING));
		  		  					  		  		
		  		  			castList.add(castInfo);
		  		  		}
		  		  		
		  				videoInfo.setCasts(castList);
		  		  		
		  		  		// set genre
		  		  		expr = xpath.compile("//video_info/genres/genre");
		  				innerList = (NodeList)expr.evaluate(node, XPathConstants.NODESET);
		  		  		
		  				ArrayList<VideoCategoryDTO> genreList = new ArrayList<VideoCategoryDTO>();
		  				
		  				for (int j = 0; j < innerList.getLength(); j++){
		  		  			
		  		  			Node innerNode = innerList.item(j);
		  		  			
		  		  			VideoCategoryDTO genreInfo = new VideoCategoryDTO();
		  		  			
		  		  			genreInfo.setCategoryId((String)xpath.evaluate("id", innerNode, XPathConstants.STRING));
		  		  			genreInfo.setCategoryName((String)xpath.evaluate("name", innerNode, XPathConstants.STRING));
		  		  					  		  		
		  		  			genreList.add(genreInfo);
		  		  		}
			  				
		  				videoInfo.setGenre(genreList);
		  				
		  				// set director
		  				expr = xpath.compile("//video_info/directors/director");
		  				innerList = (NodeList)expr.evaluate(node, XPathConstants.NODESET);
		  		  		
		  				ArrayList<String> directorList = new ArrayList<String>();
		  				
		  				for (int j = 0; j < innerList.getLength(); j++){
		  		  			
		  		  			Node innerNode = innerList.item(j);
		  		  			
		  		  			// A director is kept only when its first child node has a value, and
		  		  			// only that first child's text is taken, so empty elements are
		  		  			// skipped.
		  		  			if (innerNode != null && innerNode.getFirstChild() != null && innerNode.getFirstChild().getNodeValue() != null) {
		  		  				
		  		  				String directorInfo = innerNode.getFirstChild().getNodeValue().toString();

		  		  				directorList.add(directorInfo);
		  		  			}
		  		  		}
	  				
		  				videoInfo.setDirectors(directorList);
		  	
		  				// set subtitle
	  				expr = xpath.compile("//video_info/subtitles/subtitle");
	  				innerList = (NodeList)expr.evaluate(node, XPathConstants.NODESET);
	  		  		
	  				ArrayList<String> subtitleList = new ArrayList<String>();
	  				
	  				for (int j = 0; j < innerList.getLength(); j++) {
	  		  			
	  		  			Node innerNode = innerList.item(j);
	  		  			
	  		  			// Same rule as for directors: subtitle elements without a first-child
	  		  			// value are dropped.
	  		  			if (innerNode != null && innerNode.getFirstChild() != null && innerNode.getFirstChild().getNodeValue() != null) {
	  		  				
	  		  				String subtitleInfo = innerNode.getFirstChild().getNodeValue().toString();

	  		  				subtitleList.add(subtitleInfo);
	  		  			}
	  		  		}
  				
	  				videoInfo.setSubtitles(subtitleList);		  				
			  		
				  	//set TV Show episodes
				  	if (videoInfo.getVideoType().equals(VIDEO_TYPE_TV_SHOW) || videoInfo.getVideoType().equals(VIDEO_TYPE_MULTIPLE_MOVIE)) {
				  	
				  		expr = xpath.compile("//video_info/video_list/item");
				  		innerList = (NodeList)expr.evaluate(node, XPathConstants.NODESET);
					  	
					  	ArrayList<EpisodeDTO> episodeList = new ArrayList<EpisodeDTO>();
					  	
					  	for (int j = 0; j < innerList.getLength(); j++) {
						  	
					  		Node innerNode = innerList.item(j);
					  		
					  		EpisodeDTO episode = new EpisodeDTO();
					  		
					  		episode.setEpisodeId((String)xpath.evaluate("video_id", innerNode, XPathConstants.STRING));
					  		episode.setEpisodeTitle((String)xpath.evaluate("item_title", innerNode, XPathConstants.STRING));
					  		// runtime and watch_status are read as NUMBER. A missing or
					  		// non-numeric value gives NaN, which intValue turns into 0.
					  		episode.setDuration(((Double)xpath.evaluate("runtime", innerNode, XPathConstants.NUMBER)).intValue());
					  		episode.setPlayPath((String)xpath.evaluate("original_path", innerNode, XPathConstants.STRING));
					  		episode.setWatchStatus(((Double)xpath.evaluate("watch_status", innerNode, XPathConstants.NUMBER)).intValue());
					  		String episodeNo = (String)xpath.evaluate("item_no", innerNode, XPathConstants.STRING); 
					  		// Without item_no the episode number is never set, so EpisodeDTO keeps
					  		// whatever it held before.
					  		if (episodeNo != null && episodeNo.length() > 0) {
					  			episode.setEpisodeNumber(Util.parseInt(episodeNo));
					  		}
					  		
					  		episodeList.add(episode);
					  		
					  		// When an item's video_id equals the last-watched video_id, that
					  		// item's episode number becomes lastWatchItem. If several items match,
					  		// the last one wins.
					  		if (lastWatchVideoID != null) {
					  			if (episode.getEpisodeId().equals(lastWatchVideoID)) {
					  				videoInfo.setLastWatchItem(episode.getEpisodeNumber());
					  			}
					  		}
					  	}
					  	videoInfo.setEpisodes(episodeList);
				  	}

	  			}
	  		
	  			// Runs only when returnValue is 0. For other codes slot 1 keeps its initial null.
	  			returnData[1] = videoInfo;
	  			
	  		  }	  		   
	  		   	  		   
		} catch(Throwable tw){
			// Every failure, including cast and XPath errors, is rethrown unchecked with the full
			// reply text in the message.
			throw new RuntimeException("VideoDetailService.parseVideoInfoXML error :" + result, tw);
		}
		}
		
		return returnData;
	}

	/**
	 * Reads the text of the first synopsis under video_episode_info. Returns null for empty input;
	 * otherwise slot 0 holds returnValue and slot 1 holds the synopsis or null.
	 */
	public Object[] parseEpisodeXML(String result) {

		Object[] returnData = null;
		
		if (Util.isNullOrEmpty(result)) {
			
		} else {

			returnData = new Object[2];
			
			Document doc = Util.getDomElement(result);
	  		XPath xpath = XPathFactory.newInstance().newXPath();
	  		
	  		String episodeSynopsis = null;
	  		
	  		try {	  			
	  			
	  			//return object 1 - returnValue
	  			returnData[0] = (Double)xpath.evaluate("/theDavidBox/returnValue", doc, XPathConstants.NUMBER);
	  			
	  			//return object 2 - episode synopsis
	  			if (((Double)returnData[0]).intValue() == 0) {
	  			
	  				XPathExpression expr = xpath.compile("/theDavidBox/response/video_episode_info/synopsis");
	  		  		
			  		NodeList list = (NodeList)expr.evaluate(doc, XPathConstants.NODESET);
	
		  			if ((list.getLength() > 0)) {
	
		  				Node node = list.item(0);
	
		  				// If the synopsis element holds several child nodes, only the first one's
		  				// value is used.
		  				if (node != null && node.getFirstChild() != null && node.getFirstChild().getNodeValue() != null) {
		  		  			
		  					episodeSynopsis = node.getFirstChild().getNodeValue().toString();
	  		  			}
		  			}
		  		}
	  			
	  			returnData[1] = episodeSynopsis;
		  			
		  	} catch(Throwable tw){
		  		throw new RuntimeException("VideoDetailService.parseEpisodeXML error :" + result, tw);
		  	}
		  }	  		   
	  		   	  		   
		
		return returnData;
	}
}
