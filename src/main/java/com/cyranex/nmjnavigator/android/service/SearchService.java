/*
 * Runs searches against the device's metadata database and turns each XML reply into a list of
 * search results. The four search methods pass their arguments straight to MetadataDatabaseDAO
 * without checks. Each has a parse method that reads /theDavidBox/returnValue from the reply text
 * and, when it truncates to 0, collects one SearchResultDTO per matching element. Results come
 * back as a two-slot array: the return code as a Double in slot 0 and an ArrayList in slot 1.
 * getInstance must run once before any search so that the shared DAO field is set.
 */
package com.cyranex.nmjnavigator.android.service;

import android.util.Log;

import com.cyranex.nmjnavigator.android.dao.MetadataDatabaseDAO;
import com.cyranex.nmjnavigator.android.dto.DeviceDTO;
import com.cyranex.nmjnavigator.android.dto.SearchResultDTO;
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

@SuppressWarnings({"static-method", "static-access"})
public final class SearchService {
	// Values suited to the personType parameters: parseSearchPerson collects every element with
	// that name, e.g. "cast" yields the expression //cast.
	public static final String PERSON_TYPE_CAST = "cast";
	public static final String PERSON_TYPE_DIRECTOR = "director";

	private static SearchService instance = null;
	// Shared by every instance method; null until getInstance has run.
	private static MetadataDatabaseDAO metadataDatabaseDAO = null;

	private SearchService() {
		super();
	}

	public static SearchService getInstance() {
		if (instance == null) {
			instance = new SearchService();

			metadataDatabaseDAO = MetadataDatabaseDAO.getInstance();
		}

		return instance;
	}

	// All arguments are forwarded unchanged; the index range, page size and query source are
	// interpreted by MetadataDatabaseDAO.searchVideo.
	public void searchVideoTitle(
			final DeviceDTO deviceDTO,
			String textInput,
			final int startIndex,
			final int endIndex,
			final int maxItem,
			final String querySource,
			final Object[] result,
			final LoadURLTask.LoadURLCallback callback) {
		metadataDatabaseDAO.searchVideo(
				deviceDTO,
				textInput,
				startIndex,
				endIndex,
				maxItem,
				querySource,
				result,
				callback);
	}

	// personType is passed to the DAO search, and the same value must later be given to
	// parseSearchPerson, which uses it as the element name to collect.
	public void searchPerson(
			final DeviceDTO deviceDTO,
			final String personType,
			String textInput,
			final int startIndex,
			final int endIndex,
			final int maxItem,
			final String querySource,
			final Object[] result,
			final LoadURLTask.LoadURLCallback callback) {
		metadataDatabaseDAO.searchPerson(
				deviceDTO,
				personType,
				textInput,
				startIndex,
				endIndex,
				result,
				callback);
	}

	// Forwards text, index range and page size to MetadataDatabaseDAO.searchMusic; there is no
	// query source for music.
	public void searchMusicTitle(
			final DeviceDTO deviceDTO,
			String textInput,
			final int startIndex,
			final int endIndex,
			final int maxItem,
			final Object[] result,
			final LoadURLTask.LoadURLCallback callback) {
		metadataDatabaseDAO.searchMusic(
				deviceDTO,
				textInput,
				startIndex,
				endIndex,
				maxItem,
				result,
				callback);
	}

	// Forwards the text and index range to MetadataDatabaseDAO.searchArtist.
	public void searchArtist(
			final DeviceDTO deviceDTO,
			String textInput,
			final int startIndex,
			final int endIndex,
			final int maxItem,
			final Object[] result,
			final LoadURLTask.LoadURLCallback callback) {
		metadataDatabaseDAO.searchArtist(
				deviceDTO,
				textInput,
				startIndex,
				endIndex,
				result,
				callback);
	}

	// Returns null for null or empty text. Otherwise slot 1 always receives a list, empty when
	// returnValue is not 0, so callers can iterate it without a null check.
	@SuppressWarnings("boxing")
	public Object[] parseSearchVideoTitle(final String data) {
		Object[] result = new Object[2];

		if (Util.isNullOrEmpty(data)) {
			return null;
		}

		Document doc = Util.getDomElement(data);

		XPath xpath = XPathFactory.newInstance().newXPath();

		ArrayList<SearchResultDTO> list = new ArrayList<SearchResultDTO>();

		try {
			result[0] = (Double) xpath.evaluate(
					"/theDavidBox/returnValue",
					doc,
					XPathConstants.NUMBER);

			if (((Double) result[0]).intValue() == 0) {
				// Each video element under response/videos yields one result; its id and title
				// children are evaluated relative to that node, and a missing child gives an empty
				// string.
				final XPathExpression expr = xpath
						.compile("/theDavidBox/response/videos/video");
				final NodeList nodes = (NodeList) expr.evaluate(
						doc,
						XPathConstants.NODESET);

				Log.v(this.getClass().getName(), "parse search video title length: "+nodes.getLength());

				for (int i = 0; i < nodes.getLength(); i++) {
					Node searchNode = nodes.item(i);

					SearchResultDTO searchResult = new SearchResultDTO();
					searchResult.setItemID((String) xpath.evaluate(
							"id",
							searchNode,
							XPathConstants.STRING));
					searchResult.setItemTitle((String) xpath.evaluate(
							"title",
							searchNode,
							XPathConstants.STRING));

					list.add(searchResult);
				}
			}

			result[1] = list;
		}
		catch (final Throwable tw) {
			throw new RuntimeException("SearchService.parseSearchVideoTitle error :"+data, tw);
		}

		return result;
	}

	// Same slot layout as parseSearchVideoTitle; personType must match the value passed to
	// searchPerson.
	@SuppressWarnings("boxing")
	public Object[] parseSearchPerson(final String data, final String personType) {
		Object[] result = new Object[2];

		if (Util.isNullOrEmpty(data)) {
			return null;
		}

		final Document doc = Util.getDomElement(data);

		XPath xpath = XPathFactory.newInstance().newXPath();

		ArrayList<SearchResultDTO> list = new ArrayList<SearchResultDTO>();

		try {
			result[0] = (Double) xpath.evaluate(
					"/theDavidBox/returnValue",
					doc,
					XPathConstants.NUMBER);

			if (((Double) result[0]).intValue() == 0) {
				// Builds "//" + personType, e.g. //director, which matches such elements at any
				// depth of the reply, not only under response; a personType that is not a valid
				// name makes compile throw, rethrown below as RuntimeException.
				final XPathExpression expr = xpath
						.compile("//" + personType);
				final NodeList nodes = (NodeList) expr.evaluate(
						doc,
						XPathConstants.NODESET);

				Log.v(this.getClass().getName(), "parse search person length: "+nodes.getLength());

				for (int i = 0; i < nodes.getLength(); i++) {
					Node searchNode = nodes.item(i);

					SearchResultDTO searchResult = new SearchResultDTO();
					// Only the name is taken; setItemID is not called for people.
					searchResult.setItemTitle((String) xpath.evaluate(
							"person_name",
							searchNode,
							XPathConstants.STRING));

					list.add(searchResult);
				}
			}

			result[1] = list;
		}
		catch (final Throwable tw) {
			throw new RuntimeException("SearchService.parseSearchPerson error :"+data, tw);
		}

		return result;
	}

	// Mirrors the video parser, reading id and title from each music element under
	// response/musics.
	@SuppressWarnings("boxing")
	public Object[] parseSearchMusicTitle(final String data) {
		Object[] result = new Object[2];

		if (Util.isNullOrEmpty(data)) {
			return null;
		}

		final Document doc = Util.getDomElement(data);

		XPath xpath = XPathFactory.newInstance().newXPath();

		ArrayList<SearchResultDTO> list = new ArrayList<SearchResultDTO>();

		try {
			result[0] = (Double) xpath.evaluate(
					"/theDavidBox/returnValue",
					doc,
					XPathConstants.NUMBER);

			if (((Double) result[0]).intValue() == 0) {
				final XPathExpression expr = xpath
						.compile("/theDavidBox/response/musics/music");
				final NodeList nodes = (NodeList) expr.evaluate(
						doc,
						XPathConstants.NODESET);

				Log.v(this.getClass().getName(), "parse search music title length: "+nodes.getLength());

				for (int i = 0; i < nodes.getLength(); i++) {
					Node searchNode = nodes.item(i);

					SearchResultDTO searchResult = new SearchResultDTO();
					searchResult.setItemID((String) xpath.evaluate(
							"id",
							searchNode,
							XPathConstants.STRING));
					searchResult.setItemTitle((String) xpath.evaluate(
							"title",
							searchNode,
							XPathConstants.STRING));

					list.add(searchResult);
				}
			}

			result[1] = list;
		}
		catch (final Throwable tw) {
			throw new RuntimeException("SearchService.parseSearchMusicTitle error :"+data, tw);
		}

		return result;
	}

	// Artist elements carry artist_id and artist_name rather than id and title, so those are the
	// children read for each entry.
	@SuppressWarnings("boxing")
	public Object[] parseSearchArtist(final String data) {
		Object[] result = new Object[2];

		if (Util.isNullOrEmpty(data)) {
			return null;
		}

		final Document doc = Util.getDomElement(data);

		XPath xpath = XPathFactory.newInstance().newXPath();

		ArrayList<SearchResultDTO> list = new ArrayList<SearchResultDTO>();

		try {
			result[0] = (Double) xpath.evaluate(
					"/theDavidBox/returnValue",
					doc,
					XPathConstants.NUMBER);

			if (((Double) result[0]).intValue() == 0) {
				final XPathExpression expr = xpath
						.compile("/theDavidBox/response/artists/artist");
				final NodeList nodes = (NodeList) expr.evaluate(
						doc,
						XPathConstants.NODESET);

				Log.v(this.getClass().getName(), "parse search artist length: "+nodes.getLength());

				for (int i = 0; i < nodes.getLength(); i++) {
					Node searchNode = nodes.item(i);

					SearchResultDTO searchResult = new SearchResultDTO();
					searchResult.setItemID((String) xpath.evaluate(
							"artist_id",
							searchNode,
							XPathConstants.STRING));
					searchResult.setItemTitle((String) xpath.evaluate(
							"artist_name",
							searchNode,
							XPathConstants.STRING));

					list.add(searchResult);
				}
			}

			// Assigned even when returnValue is not 0, so slot 1 is never null on a normal return.
			result[1] = list;
		}
		catch (final Throwable tw) {
			throw new RuntimeException("SearchService.parseSearchArtist error :"+data, tw);
		}

		return result;
	}

}
