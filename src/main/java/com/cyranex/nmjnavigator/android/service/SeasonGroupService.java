/*
 * Loads the season list of a video from the device's metadata database and converts it into grid
 * items with thumbnail paths. getVideoInfo requests full video info for an item id through
 * MetadataDatabaseDAO. parseGetVideoInfo then turns the reply into GridViewDataDTO entries, using
 * the device passed to it for the IP in each thumbnail path. getInstance must be called first so
 * the shared DAO field is set.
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

@SuppressWarnings({"static-method", "static-access"})
public final class SeasonGroupService {
	private static SeasonGroupService instance = null;
	private static MetadataDatabaseDAO metadataDatabaseDAO = null;

	private SeasonGroupService() {
		super();
	}

	public static SeasonGroupService getInstance() {
		if (instance == null) {
			instance = new SeasonGroupService();

			metadataDatabaseDAO = MetadataDatabaseDAO.getInstance();
		}

		return instance;
	}

	// A null or empty itemId reports -1 through the callback and sends nothing; the device itself
	// is not checked. The detail level is fixed to "full".
	public void getVideoInfo(DeviceDTO deviceDTO,
							String itemId,
							Object[] result,
							LoadURLTask.LoadURLCallback callback) {
		if (Util.isNullOrEmpty(itemId)) {
			callback.onload(null, result, -1);
		}
		else {
			metadataDatabaseDAO.getVideoInfo(
					deviceDTO,
					itemId,
					"full",
					result,
					callback);
		}
	}

	// Slot 0 holds returnValue; slot 1 gets the list only when it truncates to 0, so unlike the
	// search parsers slot 1 is null on a non-zero code. deviceDTO must be non-null whenever the
	// reply contains season items, since its IP is read for every thumbnail.
	@SuppressWarnings("boxing")
	public Object[] parseGetVideoInfo(DeviceDTO deviceDTO, String data) {
		Object[] result = null;

		if (Util.isNullOrEmpty(data)) {
			return result;
		}
		else {
			result = new Object[2];
		}

		Document doc = Util.getDomElement(data);

		XPath xpath = XPathFactory.newInstance().newXPath();

		List<GridViewDataDTO> items = new ArrayList<GridViewDataDTO>();

		try {
			result[0] = (Double) xpath.evaluate(
					"/theDavidBox/returnValue",
					doc,
					XPathConstants.NUMBER);

			if (((Double) result[0]).intValue() == 0) {
				final XPathExpression expr = xpath
						.compile("/theDavidBox/response/video_info/season_list/item");
				final NodeList nodes = (NodeList) expr.evaluate(
						doc,
						XPathConstants.NODESET);

				for (int i = 0; i < nodes.getLength(); i++) {
					GridViewDataDTO item = new GridViewDataDTO();
					// date is stored as the raw string in the year field, and the rating text is
					// converted by Util.parseInt.
					item.setItemYear((String) xpath.evaluate(
							"date",
							nodes.item(i),
							XPathConstants.STRING));
					item.setItemID((String) xpath.evaluate(
							"id",
							nodes.item(i),
							XPathConstants.STRING));
					item.setItemRating(Util.parseInt((String) xpath.evaluate(
							"rating",
							nodes.item(i),
							XPathConstants.STRING)));
					// The thumbnail path is built by App.getThumbPath from the device IP and the
					// item's thumbnail text.
					item.setItemThumbnail(App.getThumbPath(
							deviceDTO.getIp(),
							(String) xpath.evaluate(
									"thumbnail",
									nodes.item(i),
									XPathConstants.STRING)));
					item.setItemTitle((String) xpath.evaluate(
							"title",
							nodes.item(i),
							XPathConstants.STRING));

					items.add(item);
				}

				result[1] = items;
			}
		}
		catch (final Throwable tw) {
			throw new RuntimeException("GridViewService.parseListAllItemVideo error :"+data, tw);
		}

		return result;
	}

}
