/*
 * Builds grid listings and counts for a media metadata browser by pairing request methods with
 * parse methods. Each request method either reports an empty result at once, calling the callback
 * synchronously with a null response and code -1, or hands every argument unchanged to the shared
 * MetadataDatabaseDAO. The callback receives the response text, which a caller feeds to the
 * matching parse method. Every parse method reads /theDavidBox/returnValue into slot 0 of a
 * two-slot array. Only when that code's integer value is 0 does it fill slot 1, either with a
 * Double count or with a List of GridViewDataDTO built from repeated XML elements.
 */
package com.cyranex.nmjnavigator.android.service;

import com.cyranex.nmjnavigator.android.App;
import com.cyranex.nmjnavigator.android.dao.MetadataDatabaseDAO;
import com.cyranex.nmjnavigator.android.dto.DeviceDTO;
import com.cyranex.nmjnavigator.android.dto.GridViewDataDTO;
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

public final class GridViewService
{
	/**
	 * Created on the first getInstance call; every later call returns this same object.
	 */
	private static GridViewService instance = null;
	/**
	 * Assigned only in getInstance, next to instance; because the constructor is private, every
	 * instance method runs after this assignment.
	 */
	private static MetadataDatabaseDAO metadataDatabaseDAO = null;

	private GridViewService()
	{
	}

	public static GridViewService getInstance()
	{
		// The DAO is fetched in the same branch, so it is looked up once, when the singleton is
		// first built.
		if (instance == null)
		{
			instance = new GridViewService();
			metadataDatabaseDAO = MetadataDatabaseDAO.getInstance();
		}

		return instance;
	}

	/**
	 * With no media type filter or directory filter, no request is made. The callback is invoked
	 * synchronously with a null response and code -1.
	 */
	public void listAllTotalItem(DeviceDTO host, String mediaTypeFilter, String directoryFilter, String searchString, Object[] dataObjs, LoadURLTask.LoadURLCallback callback)
	{
		if (Util.isNullOrEmpty(mediaTypeFilter) || Util.isNullOrEmpty(directoryFilter))
		{
			// empty
			callback.onload(null, dataObjs, -1);
		}
		else
		{
			// dataObjs and callback pass through untouched, so the callback later gets back the
			// same dataObjs the caller supplied.
			metadataDatabaseDAO.listAllTotalItem(host, mediaTypeFilter, directoryFilter, searchString, dataObjs, callback);
		}
	}

	/**
	 * Returns null for a null or empty response; otherwise returns {returnValue, total_item}, both
	 * as Double, with slot 1 left null when the code is not 0.
	 */
	public Object[] parseListAllTotalItem(String responseText)
	{
		Object[] result = null;

		// Callers must test for a null array before reading the code, since no array is built
		// here.
		if (Util.isNullOrEmpty(responseText))
		{
			result = null;
		}
		else
		{
			// Slot 0 holds the device return code and slot 1 the payload; slot 1 stays null unless
			// the code's integer value is 0.
			result = new Object[2];

			Document doc = Util.getDomElement(responseText);

			XPath xPath = XPathFactory.newInstance().newXPath();

			try
			{
				// An XPath NUMBER result is a Double; a missing element evaluates to NaN rather
				// than failing.
				result[0] = (Double) xPath.evaluate("/theDavidBox/returnValue", doc, XPathConstants.NUMBER);

				// NaN.intValue() is 0, so a response without returnValue takes the success branch;
				// a code of 1 skips it and leaves slot 1 null.
				if (((Double) result[0]).intValue() == 0)
				{
					result[1] = (Double) xPath.evaluate("/theDavidBox/response/All/total_item", doc, XPathConstants.NUMBER);
				}
			}
			catch (Throwable e)
			{
				// Any XPath failure is rethrown unchecked, with the full response text appended to
				// the message.
				throw new RuntimeException("GridViewService.parseListAllTotalItem error :" + responseText, e);
			}
		}
		return result;
	}

	/**
	 * Uses the same two-filter guard as listAllTotalItem; limitIndex, pageSize and sortFilter
	 * reach the DAO unchanged and unvalidated.
	 */
	public void listAllItem(DeviceDTO host, String mediaTypeFilter, String directoryFilter, String searchString, int limitIndex, int pageSize, String sortFilter, Object[] dataObjs, LoadURLTask.LoadURLCallback callback)
	{
		if (Util.isNullOrEmpty(mediaTypeFilter) || Util.isNullOrEmpty(directoryFilter))
		{
			// empty
			callback.onload(null, dataObjs, -1);
		}
		else
		{
			metadataDatabaseDAO.listAllItem(host, mediaTypeFilter, directoryFilter, searchString, limitIndex, pageSize, sortFilter, dataObjs, callback);
		}
	}

	/**
	 * Maps each show element under response/All into one GridViewDataDTO carrying year, id,
	 * parental rating, rating, 3D flag, thumbnail and title.
	 */
	public Object[] parseListAllItemVideo(DeviceDTO host, String responseText)
	{
		Object[] result = null;

		if (Util.isNullOrEmpty(responseText))
		{
			result = null;
		}
		else
		{
			result = new Object[2];

			Document doc = Util.getDomElement(responseText);

			XPath xPath = XPathFactory.newInstance().newXPath();

			List<GridViewDataDTO> list = new ArrayList<GridViewDataDTO>();

			try
			{
				result[0] = (Double) xPath.evaluate("/theDavidBox/returnValue", doc, XPathConstants.NUMBER);

				if (((Double) result[0]).intValue() == 0)
				{
					// show array

					XPathExpression nodeSet = xPath.compile("/theDavidBox/response/All/show");
					// Nodes come back in document order, so the list keeps the server's order; on
					// success with no show elements, slot 1 is an empty list, not null.
					NodeList nodes = (NodeList) nodeSet.evaluate(doc, XPathConstants.NODESET);

					for (int i = 0; i < nodes.getLength(); i++)
					{
						GridViewDataDTO gridViewData = new GridViewDataDTO();

						// These relative paths are evaluated against the current show node; a
						// missing child yields an empty string, not an exception.
						gridViewData.setItemYear((String) xPath.evaluate("date", nodes.item(i), XPathConstants.STRING));
						gridViewData.setItemID((String) xPath.evaluate("id", nodes.item(i), XPathConstants.STRING));
						gridViewData.setItemParentalRating((String) xPath.evaluate("parental_rating", nodes.item(i), XPathConstants.STRING));
						// The rating text goes through Util.parseInt instead of Integer.parseInt.
						gridViewData.setItemRating(Util.parseInt((String) xPath.evaluate("rating", nodes.item(i), XPathConstants.STRING)));

						Double threeD = (Double) xPath.evaluate("three_d", nodes.item(i), XPathConstants.NUMBER);

						// The value is truncated: three_d of 1 or 2 gives true, while 0, 0.5 or a
						// missing element (NaN, whose intValue() is 0) gives false.
						if (threeD.intValue() == 0)
						{
							gridViewData.setIs3D(false);
						}
						else
						{
							gridViewData.setIs3D(true);
						}

						// host is dereferenced once per item, so it must be non-null whenever at
						// least one show is present.
						gridViewData.setItemThumbnail(App.getThumbPath(host.getIp(),(String) xPath.evaluate("thumbnail", nodes.item(i), XPathConstants.STRING)));

						gridViewData.setItemTitle((String) xPath.evaluate("title", nodes.item(i), XPathConstants.STRING));

						list.add(gridViewData);
					}

					// The list is stored only on success; on a nonzero code it is built empty and
					// then discarded.
					result[1] = list;
				}
			}
			catch (Throwable e)
			{
				throw new RuntimeException("GridViewService.parseListAllItemVideo error :" + responseText, e);
			}
		}
		return result;
	}

	/**
	 * Same contract as parseListAllItemVideo, but it reads music_album elements and fills only
	 * artists, id, thumbnail and title.
	 */
	public Object[] parseListAllItemAudio(DeviceDTO host, String responseText)
	{
		Object[] result = null;

		if (Util.isNullOrEmpty(responseText))
		{
			result = null;
		}
		else
		{
			result = new Object[2];

			Document doc = Util.getDomElement(responseText);

			XPath xPath = XPathFactory.newInstance().newXPath();

			List<GridViewDataDTO> list = new ArrayList<GridViewDataDTO>();

			try
			{
				result[0] = (Double) xPath.evaluate("/theDavidBox/returnValue", doc, XPathConstants.NUMBER);

				if (((Double) result[0]).intValue() == 0)
				{
					// music album array

					XPathExpression nodeSet = xPath.compile("/theDavidBox/response/All/music_album");
					NodeList nodes = (NodeList) nodeSet.evaluate(doc, XPathConstants.NODESET);

					for (int i = 0; i < nodes.getLength(); i++)
					{
						GridViewDataDTO gridViewData = new GridViewDataDTO();

						// The string value of a node set is the text of its first node, so an
						// album with several artist elements keeps only the first.
						gridViewData.setItemArtists((String) xPath.evaluate("artists/artist", nodes.item(i), XPathConstants.STRING));
						gridViewData.setItemID((String) xPath.evaluate("id", nodes.item(i), XPathConstants.STRING));
						gridViewData.setItemThumbnail(App.getThumbPath(host.getIp(),(String) xPath.evaluate("thumbnail", nodes.item(i), XPathConstants.STRING)));

						gridViewData.setItemTitle((String) xPath.evaluate("title", nodes.item(i), XPathConstants.STRING));

						list.add(gridViewData);
					}

					result[1] = list;
				}
			}
			catch (Throwable e)
			{
				throw new RuntimeException("GridViewService.parseListAllItemVideo error :" + responseText, e);
			}
		}
		return result;
	}

	public void listTotalVideoItem(DeviceDTO host, String listType, String filter, Object[] dataObjs, LoadURLTask.LoadURLCallback callback)
	{
		// Only filter is checked; an empty listType still goes to the DAO.
		if (Util.isNullOrEmpty(filter))
		{
			callback.onload(null, dataObjs, -1);
		}
		else
		{
			// An empty or null listType still reaches the DAO, as the guard above allows.
			metadataDatabaseDAO.listTotalVideoItem(host, listType, filter, dataObjs, callback);
		}
	}

	/**
	 * Returns {returnValue, total} as Doubles, with total taken from response/video/total and read
	 * only when the code is 0.
	 */
	public Object[] parseListTotalVideoItem(String responseText)
	{
		Object[] result = null;

		if (Util.isNullOrEmpty(responseText))
		{
			result = null;
		}
		else
		{
			result = new Object[2];

			Document doc = Util.getDomElement(responseText);

			XPath xPath = XPathFactory.newInstance().newXPath();

			try
			{
				result[0] = (Double) xPath.evaluate("/theDavidBox/returnValue", doc, XPathConstants.NUMBER);

				if (((Double) result[0]).intValue() == 0)
				{
					result[1] = (Double) xPath.evaluate("/theDavidBox/response/video/total", doc, XPathConstants.NUMBER);
				}
			}
			catch (Throwable e)
			{
				throw new RuntimeException("GridViewService.parseListTotalVideoItem error :" + responseText, e);
			}
		}
		return result;
	}

	/**
	 * No guard: any searchString, empty or null included, is passed straight to the DAO.
	 */
	public void searchTotalArtist(DeviceDTO host, String searchString, Object[] dataObjs, LoadURLTask.LoadURLCallback callback)
	{
		metadataDatabaseDAO.searchTotalArtist(host, searchString, dataObjs, callback);
	}

	/**
	 * Returns {returnValue, total} as Doubles; total sits directly under response here, not under
	 * All or video.
	 */
	public Object[] parseSearchTotalArtist(String responseText)
	{
		Object[] result = null;

		if (Util.isNullOrEmpty(responseText))
		{
			result = null;
		}
		else
		{
			result = new Object[2];

			Document doc = Util.getDomElement(responseText);

			XPath xPath = XPathFactory.newInstance().newXPath();

			try
			{
				result[0] = (Double) xPath.evaluate("/theDavidBox/returnValue", doc, XPathConstants.NUMBER);

				if (((Double) result[0]).intValue() == 0)
				{
					result[1] = (Double) xPath.evaluate("/theDavidBox/response/total", doc, XPathConstants.NUMBER);
				}
			}
			catch (Throwable e)
			{
				throw new RuntimeException("GridViewService.parseSearchTotalArtist error :" + responseText, e);
			}
		}
		return result;
	}

	/**
	 * No argument is checked; paging values and generate go to the DAO as given.
	 */
	public void searchVideo(DeviceDTO host, String keyword, int limitIndex, int pageSize, int itemLength, String generate, Object[] dataObjs, LoadURLTask.LoadURLCallback callback)
	{
		metadataDatabaseDAO.searchVideo(host, keyword, limitIndex, pageSize, itemLength, generate, dataObjs, callback);
	}

	/**
	 * Reads video elements under response/videos and fills the same fields as
	 * parseListAllItemVideo, with the same 3D truncation and empty-string defaults.
	 */
	public Object[] parseSearchVideo(DeviceDTO host, String responseText)
	{
		Object[] result = null;

		if (Util.isNullOrEmpty(responseText))
		{
			result = null;
		}
		else
		{
			result = new Object[2];

			Document doc = Util.getDomElement(responseText);

			XPath xPath = XPathFactory.newInstance().newXPath();

			List<GridViewDataDTO> list = new ArrayList<GridViewDataDTO>();

			try
			{
				result[0] = (Double) xPath.evaluate("/theDavidBox/returnValue", doc, XPathConstants.NUMBER);

				if (((Double) result[0]).intValue() == 0)
				{
					// video array

					XPathExpression nodeSet = xPath.compile("/theDavidBox/response/videos/video");
					NodeList nodes = (NodeList) nodeSet.evaluate(doc, XPathConstants.NODESET);

					for (int i = 0; i < nodes.getLength(); i++)
					{
						GridViewDataDTO gridViewData = new GridViewDataDTO();

						gridViewData.setItemYear((String) xPath.evaluate("date", nodes.item(i), XPathConstants.STRING));
						gridViewData.setItemID((String) xPath.evaluate("id", nodes.item(i), XPathConstants.STRING));
						gridViewData.setItemParentalRating((String) xPath.evaluate("parental_rating", nodes.item(i), XPathConstants.STRING));
						gridViewData.setItemRating(Util.parseInt((String) xPath.evaluate("rating", nodes.item(i), XPathConstants.STRING)));

						Double threeD = (Double) xPath.evaluate("three_d", nodes.item(i), XPathConstants.NUMBER);

						if (threeD.intValue() == 0)
						{
							gridViewData.setIs3D(false);
						}
						else
						{
							gridViewData.setIs3D(true);
						}

						gridViewData.setItemThumbnail(App.getThumbPath(host.getIp(),(String) xPath.evaluate("thumbnail", nodes.item(i), XPathConstants.STRING)));

						gridViewData.setItemTitle((String) xPath.evaluate("title", nodes.item(i), XPathConstants.STRING));

						list.add(gridViewData);
					}

					result[1] = list;
				}
			}
			catch (Throwable e)
			{
				throw new RuntimeException("GridViewService.parseListAllItemVideo error :" + responseText, e);
			}
		}
		return result;
	}

	/**
	 * No guard; searchCategory and searchName go to the DAO unchanged.
	 */
	public void searchPerson(DeviceDTO host, String searchCategory, String searchName, int limitIndex, int pageSize, Object[] dataObjs, LoadURLTask.LoadURLCallback callback)
	{
		metadataDatabaseDAO.searchPerson(host, searchCategory, searchName, limitIndex, pageSize, dataObjs, callback);
	}

	/**
	 * Flattens the shows of every director element into one list; the children use show_ prefixes,
	 * and a show listed under two directors yields two entries.
	 */
	public Object[] parseSearchDirector(DeviceDTO host, String responseText)
	{
		Object[] result = null;

		if (Util.isNullOrEmpty(responseText))
		{
			result = null;
		}
		else
		{
			result = new Object[2];

			Document doc = Util.getDomElement(responseText);

			XPath xPath = XPathFactory.newInstance().newXPath();

			List<GridViewDataDTO> list = new ArrayList<GridViewDataDTO>();

			try
			{
				result[0] = (Double) xPath.evaluate("/theDavidBox/returnValue", doc, XPathConstants.NUMBER);

				if (((Double) result[0]).intValue() == 0)
				{
					// show array

					XPathExpression nodeSet = xPath.compile("/theDavidBox/response/directors/director/shows/show");
					NodeList nodes = (NodeList) nodeSet.evaluate(doc, XPathConstants.NODESET);

					for (int i = 0; i < nodes.getLength(); i++)
					{
						GridViewDataDTO gridViewData = new GridViewDataDTO();

						gridViewData.setItemYear((String) xPath.evaluate("date", nodes.item(i), XPathConstants.STRING));
						gridViewData.setItemID((String) xPath.evaluate("show_id", nodes.item(i), XPathConstants.STRING));
						gridViewData.setItemParentalRating((String) xPath.evaluate("parental_rating", nodes.item(i), XPathConstants.STRING));
						gridViewData.setItemRating(Util.parseInt((String) xPath.evaluate("rating", nodes.item(i), XPathConstants.STRING)));

						Double threeD = (Double) xPath.evaluate("three_d", nodes.item(i), XPathConstants.NUMBER);

						if (threeD.intValue() == 0)
						{
							gridViewData.setIs3D(false);
						}
						else
						{
							gridViewData.setIs3D(true);
						}

						gridViewData.setItemThumbnail(App.getThumbPath(host.getIp(),(String) xPath.evaluate("show_thumbnail", nodes.item(i), XPathConstants.STRING)));

						gridViewData.setItemTitle((String) xPath.evaluate("show_title", nodes.item(i), XPathConstants.STRING));

						list.add(gridViewData);
					}

					result[1] = list;
				}
			}
			catch (Throwable e)
			{
				throw new RuntimeException("GridViewService.parseListAllItemVideo error :" + responseText, e);
			}
		}
		return result;
	}

	/**
	 * Same mapping as parseSearchDirector, but it walks casts/cast/shows/show, so shows of every
	 * cast entry land in one flat list.
	 */
	public Object[] parseSearchPerson(DeviceDTO host, String responseText)
	{
		Object[] result = null;

		if (Util.isNullOrEmpty(responseText))
		{
			result = null;
		}
		else
		{
			result = new Object[2];

			Document doc = Util.getDomElement(responseText);

			XPath xPath = XPathFactory.newInstance().newXPath();

			List<GridViewDataDTO> list = new ArrayList<GridViewDataDTO>();

			try
			{
				result[0] = (Double) xPath.evaluate("/theDavidBox/returnValue", doc, XPathConstants.NUMBER);

				if (((Double) result[0]).intValue() == 0)
				{
					// show array

					XPathExpression nodeSet = xPath.compile("/theDavidBox/response/casts/cast/shows/show");
					NodeList nodes = (NodeList) nodeSet.evaluate(doc, XPathConstants.NODESET);

					for (int i = 0; i < nodes.getLength(); i++)
					{
						GridViewDataDTO gridViewData = new GridViewDataDTO();

						gridViewData.setItemYear((String) xPath.evaluate("date", nodes.item(i), XPathConstants.STRING));
						gridViewData.setItemID((String) xPath.evaluate("show_id", nodes.item(i), XPathConstants.STRING));
						gridViewData.setItemParentalRating((String) xPath.evaluate("parental_rating", nodes.item(i), XPathConstants.STRING));
						gridViewData.setItemRating(Util.parseInt((String) xPath.evaluate("rating", nodes.item(i), XPathConstants.STRING)));

						Double threeD = (Double) xPath.evaluate("three_d", nodes.item(i), XPathConstants.NUMBER);

						if (threeD.intValue() == 0)
						{
							gridViewData.setIs3D(false);
						}
						else
						{
							gridViewData.setIs3D(true);
						}

						gridViewData.setItemThumbnail(App.getThumbPath(host.getIp(),(String) xPath.evaluate("show_thumbnail", nodes.item(i), XPathConstants.STRING)));

						gridViewData.setItemTitle((String) xPath.evaluate("show_title", nodes.item(i), XPathConstants.STRING));

						list.add(gridViewData);
					}

					result[1] = list;
				}
			}
			catch (Throwable e)
			{
				throw new RuntimeException("GridViewService.parseListAllItemVideo error :" + responseText, e);
			}
		}
		return result;
	}

	/**
	 * No guard; searchName and the paging values are forwarded unchanged.
	 */
	public void searchArtist(DeviceDTO host, String searchName, int limitIndex, int pageSize, Object[] dataObjs, LoadURLTask.LoadURLCallback callback)
	{
		metadataDatabaseDAO.searchArtist(host, searchName, limitIndex, pageSize, dataObjs, callback);

	}

	/**
	 * Flattens albums of every artist into one list, each entry tagged with the name of the artist
	 * element that contains it.
	 */
	public Object[] parseSearchArtist(DeviceDTO host, String responseText)
	{
		Object[] result = null;

		if (Util.isNullOrEmpty(responseText))
		{
			result = null;
		}
		else
		{
			result = new Object[2];

			Document doc = Util.getDomElement(responseText);

			XPath xPath = XPathFactory.newInstance().newXPath();

			List<GridViewDataDTO> list = new ArrayList<GridViewDataDTO>();

			try
			{
				result[0] = (Double) xPath.evaluate("/theDavidBox/returnValue", doc, XPathConstants.NUMBER);

				if (((Double) result[0]).intValue() == 0)
				{
					// album array

					XPathExpression nodeSet = xPath.compile("/theDavidBox/response/artists/artist/albums/album");
					NodeList nodes = (NodeList) nodeSet.evaluate(doc, XPathConstants.NODESET);

					for (int i = 0; i < nodes.getLength(); i++)
					{
						GridViewDataDTO gridViewData = new GridViewDataDTO();
						// The name of the artist element that lists this album.
						String artist = (String) xPath.evaluate("../../artist_name", nodes.item(i), XPathConstants.STRING);

						// With two artist elements holding one album each, the result has two
						// entries, each carrying its own artist's name instead of the first
						// artist's name.
						gridViewData.setItemArtists(artist);
						gridViewData.setItemID((String) xPath.evaluate("album_id", nodes.item(i), XPathConstants.STRING));
						gridViewData.setItemThumbnail(App.getThumbPath(host.getIp(),(String) xPath.evaluate("album_thumbnail", nodes.item(i), XPathConstants.STRING)));
						gridViewData.setItemTitle((String) xPath.evaluate("album_title", nodes.item(i), XPathConstants.STRING));

						list.add(gridViewData);
					}

					result[1] = list;
				}
			}
			catch (Throwable e)
			{
				throw new RuntimeException("GridViewService.parseListAllItemVideo error :" + responseText, e);
			}
		}
		return result;
	}

}
