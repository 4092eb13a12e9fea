/*
 * Builds the navigation menu tree for browsing media on a device, and turns device responses into
 * menu item lists. retrieveMenu routes a parent item in one of two ways: to a fixed list of
 * submenu items, handed straight to the callback under a "readiedData" tag, or to a metadata DAO
 * query tagged with the kind of listing. The callback's data and info array are then passed to
 * convertToMainMenuDataDTO, which uses the tag in info[0] to pick the matching parse method and
 * maps the parsed categories or playlists to MainMenuItemDTO objects. Results travel as
 * two-element arrays holding a Double return value (0 meaning success) and a list. The DAO field
 * is set only inside getInstance, alongside the single instance.
 */
package com.cyranex.nmjnavigator.android.service;

import com.cyranex.nmjnavigator.android.App;
import com.cyranex.nmjnavigator.android.activity.R;
import com.cyranex.nmjnavigator.android.dao.MetadataDatabaseDAO;
import com.cyranex.nmjnavigator.android.dto.DeviceDTO;
import com.cyranex.nmjnavigator.android.dto.MainMenuItemDTO;
import com.cyranex.nmjnavigator.android.dto.MusicCategoryDTO;
import com.cyranex.nmjnavigator.android.dto.VideoCategoryDTO;
import com.cyranex.nmjnavigator.android.support.LoadURLTask;
import com.cyranex.nmjnavigator.android.support.Util;

import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpression;
import javax.xml.xpath.XPathFactory;

import org.w3c.dom.Document;
import org.w3c.dom.NodeList;

public final class MenuService {

	/**
	 * Single instance, created on the first getInstance call together with metadataDatabaseDAO.
	 */
	private static MenuService instance = null;
	private static MetadataDatabaseDAO metadataDatabaseDAO = null;

	private MenuService() {
	}

	/**
	 * Only the first call creates the instance and looks up the DAO; later calls return the same
	 * object.
	 */
	public static MenuService getInstance() {
		if (instance == null) {
			instance = new MenuService();
			metadataDatabaseDAO = MetadataDatabaseDAO.getInstance();
		}
		return instance;
	}

	/**
	 * A null or empty filter skips the DAO and reports to the callback at once with null data and
	 * status -1. info is passed back unchanged, so the caller still sees its tag. Otherwise the
	 * DAO query result arrives through the same callback.
	 */
	public void listVideoCategory(DeviceDTO deviceDTO, String filtering, Object[] info, LoadURLTask.LoadURLCallback callback) {
		if (Util.isNullOrEmpty(filtering)) {
			callback.onload(null, info, -1);
		} else {
			metadataDatabaseDAO.listTotalCategoryVideo(deviceDTO, filtering, info, callback);
		}

	}

	/**
	 * Works like listVideoCategory. childId narrows the query: retrieveArtistList passes an artist
	 * group id here, and getMusicMenuList passes "".
	 */
	public void listMusicCategory(DeviceDTO deviceDTO, String filtering, String childId, Object[] info, LoadURLTask.LoadURLCallback callback) {
		if (Util.isNullOrEmpty(filtering)) {
			callback.onload(null, info, -1);
		} else {
			metadataDatabaseDAO.listTotalCategoryMusic(deviceDTO, filtering, childId, info, callback);
		}
	}

	/**
	 * Playlists take no filter, so the request always goes to the DAO.
	 */
	public void listPlaylist(DeviceDTO deviceDTO, Object[] info, LoadURLTask.LoadURLCallback callback) {
		metadataDatabaseDAO.listAllMusicPlaylist(deviceDTO, info, callback);
	}

	/**
	 * Returns null for null or empty data. Otherwise it returns {returnValue as Double,
	 * List<VideoCategoryDTO>}, where the list slot stays null unless the return value is 0. Each
	 * category node yields one DTO built from its id and name children, in document order.
	 */
	public Object[] parseListVideoCategory(String data) {
		Object[] result = null;
		if (!Util.isNullOrEmpty(data)) {
			result = new Object[2];
			Document doc = Util.getDomElement(data);

			XPath xpath = XPathFactory.newInstance().newXPath();
			List<VideoCategoryDTO> items = new ArrayList<VideoCategoryDTO>();
			try {
				// The return value is read first; a nonzero value ends parsing with result[1] left
				// null.
				result[0] = (Double) xpath.evaluate("/theDavidBox/returnValue", doc, XPathConstants.NUMBER);

				if (((Double) result[0]).intValue() == 0) {
					XPathExpression expr = xpath.compile("/theDavidBox/response/all_categories/category");
					NodeList nodes = (NodeList) expr.evaluate(doc, XPathConstants.NODESET);

					for (int i = 0; i < nodes.getLength(); i++) {
						VideoCategoryDTO item = new VideoCategoryDTO();
						item.setCategoryId((String) xpath.evaluate("id", nodes.item(i), XPathConstants.STRING));
						item.setCategoryName((String) xpath.evaluate("name", nodes.item(i), XPathConstants.STRING));

						items.add(item);
					}

					result[1] = items;
				}
			} catch (Throwable tw) {
				throw new RuntimeException("MenuService.parseListVideoCategory error :" + data, tw);
			}
		}
		return result;
	}

	/**
	 * Uses the same response layout and result shape as parseListVideoCategory, producing
	 * MusicCategoryDTO items.
	 */
	public Object[] parseListMusicCategory(String data) {
		Object[] result = null;
		if (!Util.isNullOrEmpty(data)) {
			result = new Object[2];
			Document doc = Util.getDomElement(data);

			XPath xpath = XPathFactory.newInstance().newXPath();
			List<MusicCategoryDTO> items = new ArrayList<MusicCategoryDTO>();
			try {
				result[0] = (Double) xpath.evaluate("/theDavidBox/returnValue", doc, XPathConstants.NUMBER);

				if (((Double) result[0]).intValue() == 0) {
					XPathExpression expr = xpath.compile("/theDavidBox/response/all_categories/category");
					NodeList nodes = (NodeList) expr.evaluate(doc, XPathConstants.NODESET);

					for (int i = 0; i < nodes.getLength(); i++) {
						MusicCategoryDTO item = new MusicCategoryDTO();
						item.setCategoryId((String) xpath.evaluate("id", nodes.item(i), XPathConstants.STRING));
						item.setCategoryName((String) xpath.evaluate("name", nodes.item(i), XPathConstants.STRING));

						items.add(item);
					}

					result[1] = items;
				}
			} catch (Throwable tw) {
				throw new RuntimeException("MenuService.parseListMusicCategory error :" + data, tw);
			}
		}
		return result;
	}

	/**
	 * Reads playlist nodes under response/music instead of the category list. The title supplies
	 * the name, and total, parsed by Util.parseInt, supplies the item count, so playlists reuse
	 * MusicCategoryDTO.
	 */
	public Object[] parseListPlaylist(String data) {
		Object[] result = null;
		if (!Util.isNullOrEmpty(data)) {
			result = new Object[2];
			Document doc = Util.getDomElement(data);

			XPath xpath = XPathFactory.newInstance().newXPath();
			List<MusicCategoryDTO> items = new ArrayList<MusicCategoryDTO>();
			try {
				result[0] = (Double) xpath.evaluate("/theDavidBox/returnValue", doc, XPathConstants.NUMBER);

				if (((Double) result[0]).intValue() == 0) {
					XPathExpression expr = xpath.compile("/theDavidBox/response/music/playlist");
					NodeList nodes = (NodeList) expr.evaluate(doc, XPathConstants.NODESET);

					for (int i = 0; i < nodes.getLength(); i++) {
						MusicCategoryDTO item = new MusicCategoryDTO();
						item.setCategoryId((String) xpath.evaluate("id", nodes.item(i), XPathConstants.STRING));
						item.setCategoryName((String) xpath.evaluate("title", nodes.item(i), XPathConstants.STRING));
						item.setTotalItem(Util.parseInt((String) xpath.evaluate("total", nodes.item(i), XPathConstants.STRING)));

						items.add(item);
					}

					result[1] = items;
				}
			} catch (Throwable tw) {
				throw new RuntimeException("MenuService.parseListPlaylist error :" + data, tw);
			}
		}
		return result;
	}

	/**
	 * Returns {Double returnValue, LinkedList<MainMenuItemDTO> or null}. info is the array built
	 * by the request methods: info[0] is the listing tag, info[1] is the filter or a prebuilt
	 * list, and info[2] is the parent menu. Example: info {"listMusicCategory", "artist_group",
	 * menu} with returnValue 0 and two categories gives {0.0, [two audio items marked as having
	 * children]}. Any exception is caught and gives {-1.0, null}; a tag that matches no branch
	 * gives {null, null}.
	 */
	public Object[] convertToMainMenuDataDTO(String data, Object[] info, int httpStatus) {
		Object[] returnObject = new Object[2];

		try {

			LinkedList<MainMenuItemDTO> returnList = new LinkedList<MainMenuItemDTO>();
			Object[] obj;

			if (info[0] == "listVideoCategory") {
				obj = parseListVideoCategory(data);

				// obj is null when data was null or empty, so this dereference throws and ends in
				// the catch below with {-1.0, null}.
				int returnValue = ((Double) obj[0]).intValue();
				returnObject[0] = obj[0];
				if (returnValue == 0) {
					// noError
					// obj[1] = List<VideoCategoryDTO>
					List<VideoCategoryDTO> items = (List<VideoCategoryDTO>) obj[1];

					int size = items.size();
					for (int i = 0; i < size; i++) {
						VideoCategoryDTO dto = items.get(i);
						MainMenuItemDTO temp = new MainMenuItemDTO();
						// Video categories are leaves. The child count comes from getTotalItem,
						// which parseListVideoCategory does not fill.
						temp.setHasChild(false);
						temp.setItemID(dto.getCategoryId());
						temp.setItemTitle(dto.getCategoryName());
						temp.setMediaType(MainMenuItemDTO.MENU_MEDIA_TYPE_VIDEO);
						temp.setChildItemCount(dto.getTotalItem());

						returnList.add(temp);
					}
					returnObject[1] = returnList;
				} else {
					returnObject[1] = null;
				}

				return returnObject;
			}

			// Music categories and playlists share one mapping because both parse into
			// MusicCategoryDTO.
			if (info[0] == "listMusicCategory" || info[0] == "listPlaylist") {

				if (info[0] == "listMusicCategory") {
					obj = parseListMusicCategory(data);
				} else {
					obj = parseListPlaylist(data);
				}
				int returnValue = ((Double) obj[0]).intValue();
				returnObject[0] = obj[0];
				if (returnValue == 0) {
					// noError
					// obj[1] = List<MusicCategoryDTO>
					List<MusicCategoryDTO> items = (List<MusicCategoryDTO>) obj[1];

					int size = items.size();
					for (int i = 0; i < size; i++) {
						MusicCategoryDTO dto = items.get(i);
						MainMenuItemDTO temp = new MainMenuItemDTO();
						// Only the artist_group listing produces items with children.
						// retrieveArtistList later passes those item ids as childId to list the
						// artists in each group.
						temp.setHasChild(info[1] == "artist_group");
						temp.setItemID(dto.getCategoryId());
						temp.setItemTitle(dto.getCategoryName());
						temp.setMediaType(MainMenuItemDTO.MENU_MEDIA_TYPE_AUDIO);
						temp.setChildItemCount(dto.getTotalItem());

						returnList.add(temp);
					}
					returnObject[1] = returnList;
				} else {
					returnObject[1] = null;
				}
				return returnObject;
			}

			// Fixed menus built locally already hold their MainMenuItemDTO list in info[1], so
			// that list is passed through with a success value and data is ignored.
			if (info[0] == "readiedData") {
				returnObject[0] = 0d;
				returnObject[1] = info[1];
			}
		} catch (Throwable e) {
			returnObject[0] = -1d;
			returnObject[1] = null;
		}

		return returnObject;
	}

	/**
	 * Root of the tree; retrieveMenu treats its id "main" as a request for the top-level list.
	 */
	public MainMenuItemDTO getRootMenuItem() {
		MainMenuItemDTO result = new MainMenuItemDTO();
		result.setItemID("main");
		result.setItemTitleKey(R.string.main_menu);
		result.setHasChild(true);
		result.setMediaType(MainMenuItemDTO.MENU_MEDIA_TYPE_DEFAULT);

		return result;
	}

	/**
	 * A null parent or the root id yields the top-level menu. Other parents are routed by media
	 * type; a parent of default media type, such as source or now_playing, gets no callback at
	 * all.
	 */
	public void retrieveMenu(MainMenuItemDTO parentMenu, LoadURLTask.LoadURLCallback callback) {
		if (parentMenu != null && parentMenu.getItemID() != "main") {
			if (parentMenu.getMediaType() == MainMenuItemDTO.MENU_MEDIA_TYPE_VIDEO) {
				getVideoMenuList(parentMenu, callback);
			} else if (parentMenu.getMediaType() == MainMenuItemDTO.MENU_MEDIA_TYPE_AUDIO) {
				getMusicMenuList(parentMenu, callback);
			}
		} else {
			getMainMenuList(parentMenu, callback);
		}
	}

	/**
	 * Items from this call carry info[1] "artist" rather than "artist_group", so
	 * convertToMainMenuDataDTO marks the artists as leaves.
	 */
	public void retrieveArtistList(MainMenuItemDTO artistGroup, LoadURLTask.LoadURLCallback callback) {
		listMusicCategory(App.deviceDTO, "artist", artistGroup.getItemID(), new Object[] { "listMusicCategory", "artist", artistGroup }, callback);
	}

	private void getMainMenuList(MainMenuItemDTO menu, LoadURLTask.LoadURLCallback callback) {
		LinkedList<MainMenuItemDTO> returnList = new LinkedList<MainMenuItemDTO>();
		returnList.add(new MainMenuItemDTO("video", null, MainMenuItemDTO.MENU_MEDIA_TYPE_VIDEO, R.string.video, true));
		returnList.add(new MainMenuItemDTO("audio", null, MainMenuItemDTO.MENU_MEDIA_TYPE_AUDIO, R.string.music, true));
		returnList.add(new MainMenuItemDTO("source", null, MainMenuItemDTO.MENU_MEDIA_TYPE_DEFAULT, R.string.source, false));
		returnList.add(new MainMenuItemDTO("remote_control", null, MainMenuItemDTO.MENU_MEDIA_TYPE_DEFAULT, R.string.remote_control, false));
		returnList.add(new MainMenuItemDTO("now_playing", null, MainMenuItemDTO.MENU_MEDIA_TYPE_DEFAULT, R.string.now_playing, false));
		// The callback runs synchronously here with empty data and HTTP_OK, so the caller handles
		// fixed menus and device-loaded menus through one path.
		callback.onload("", new Object[] { "readiedData", returnList, menu }, HttpURLConnection.HTTP_OK);
	}

	private void getVideoMenuList(MainMenuItemDTO menu, LoadURLTask.LoadURLCallback callback) {
		String id = menu.getItemID();

		if (id.equalsIgnoreCase("video")) {
			LinkedList<MainMenuItemDTO> returnList = new LinkedList<MainMenuItemDTO>();
			returnList.add(new MainMenuItemDTO("movie", null, MainMenuItemDTO.MENU_MEDIA_TYPE_VIDEO, R.string.movie, false));
			returnList.add(new MainMenuItemDTO("tv_series", null, MainMenuItemDTO.MENU_MEDIA_TYPE_VIDEO, R.string.tv_series, false));
			returnList.add(new MainMenuItemDTO("by_genre", null, MainMenuItemDTO.MENU_MEDIA_TYPE_VIDEO, R.string.by_genre, true));
			returnList.add(new MainMenuItemDTO("by_year", null, MainMenuItemDTO.MENU_MEDIA_TYPE_VIDEO, R.string.by_year, true));
			returnList.add(new MainMenuItemDTO("by_rating", null, MainMenuItemDTO.MENU_MEDIA_TYPE_VIDEO, R.string.by_rating, true));
			callback.onload("", new Object[] { "readiedData", returnList, menu }, HttpURLConnection.HTTP_OK);
		} else {
			// Ids with no mapping, such as movie and tv_series, leave the filter empty, so
			// listVideoCategory answers at once with status -1.
			String filter = "";
			if (id.equalsIgnoreCase("by_genre")) {
				filter = "genre";
			} else if (id.equalsIgnoreCase("by_year")) {
				filter = "year";
			} else if (id.equalsIgnoreCase("by_rating")) {
				filter = "rating";
			}
			listVideoCategory(App.deviceDTO, filter, new Object[] { "listVideoCategory", filter, menu }, callback);
		}

	}

	private void getMusicMenuList(MainMenuItemDTO menu, LoadURLTask.LoadURLCallback callback) {
		String id = menu.getItemID();

		if (id.equalsIgnoreCase("audio")) {
			LinkedList<MainMenuItemDTO> returnList = new LinkedList<MainMenuItemDTO>();
			returnList.add(new MainMenuItemDTO("by_album", null, MainMenuItemDTO.MENU_MEDIA_TYPE_AUDIO, R.string.by_album, false));
			returnList.add(new MainMenuItemDTO("by_playlist", null, MainMenuItemDTO.MENU_MEDIA_TYPE_AUDIO, R.string.by_playlist, true));
			returnList.add(new MainMenuItemDTO("by_song", null, MainMenuItemDTO.MENU_MEDIA_TYPE_AUDIO, R.string.by_song, true));
			returnList.add(new MainMenuItemDTO("by_genre", null, MainMenuItemDTO.MENU_MEDIA_TYPE_AUDIO, R.string.by_genre, true));
			returnList.add(new MainMenuItemDTO("by_artist", null, MainMenuItemDTO.MENU_MEDIA_TYPE_AUDIO, R.string.by_artist, true));
			returnList.add(new MainMenuItemDTO("by_year", null, MainMenuItemDTO.MENU_MEDIA_TYPE_AUDIO, R.string.by_year, true));
			returnList.add(new MainMenuItemDTO("by_rating", null, MainMenuItemDTO.MENU_MEDIA_TYPE_AUDIO, R.string.by_rating, true));
			callback.onload("", new Object[] { "readiedData", returnList, menu }, HttpURLConnection.HTTP_OK);
		} else if (id.equalsIgnoreCase("by_playlist")) {
			// Playlists use their own DAO query and parser, selected by the listPlaylist tag.
			listPlaylist(App.deviceDTO, new Object[] { "listPlaylist", "playlist", menu }, callback);
		} else {
			// Unmapped ids, including by_album, leave the filter empty, so listMusicCategory
			// answers at once with status -1.
			String filter = "";
			if (id.equalsIgnoreCase("by_genre")) {
				filter = "genre";
			} else if (id.equalsIgnoreCase("by_year")) {
				filter = "year";
			} else if (id.equalsIgnoreCase("by_rating")) {
				filter = "rating";
			} else if (id.equalsIgnoreCase("by_song")) {
				filter = "song";
			} else if (id.equalsIgnoreCase("by_artist")) {
				// by_artist first lists artist groups; the individual artists come from
				// retrieveArtistList.
				filter = "artist_group";
			}
			listMusicCategory(App.deviceDTO, filter, "", new Object[] { "listMusicCategory", filter, menu }, callback);
		}
	}

	/**
	 * Fixed chain from the video menu to two of its entries. It uses the same ids as
	 * getMainMenuList and getVideoMenuList, so each entry can be passed back to retrieveMenu.
	 */
	public MainMenuItemDTO[] getFirstLaunchMenuSet() {
		return new MainMenuItemDTO[] { new MainMenuItemDTO("video", null, MainMenuItemDTO.MENU_MEDIA_TYPE_VIDEO, R.string.video, true), new MainMenuItemDTO("movie", null, MainMenuItemDTO.MENU_MEDIA_TYPE_VIDEO, R.string.movie, false),
						new MainMenuItemDTO("tv_series", null, MainMenuItemDTO.MENU_MEDIA_TYPE_VIDEO, R.string.tv_series, false) };
	}

	/**
	 * The audio root followed by its by_album entry, with ids matching getMainMenuList and
	 * getMusicMenuList.
	 */
	public MainMenuItemDTO[] getPlaylistBaseMenuSet() {
		return new MainMenuItemDTO[] { new MainMenuItemDTO("audio", null, MainMenuItemDTO.MENU_MEDIA_TYPE_AUDIO, R.string.music, true), new MainMenuItemDTO("by_album", null, MainMenuItemDTO.MENU_MEDIA_TYPE_AUDIO, R.string.by_album, false) };
	}
}
