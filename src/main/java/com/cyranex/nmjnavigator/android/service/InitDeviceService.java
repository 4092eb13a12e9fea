/*
 * Runs the device start-up checks: it reads the firmware version and board id through SystemDAO,
 * then checks a database path and a scan directory through MetadataDatabaseDAO. Each request
 * method either calls the callback synchronously with a null response and code -1, or delegates to
 * a DAO that later delivers the response text. The matching parse method reads
 * /theDavidBox/returnValue. Slot 1 is filled only when that code's integer value is 0.
 * parseCheckScandir returns just the code.
 */
package com.cyranex.nmjnavigator.android.service;

import com.cyranex.nmjnavigator.android.dao.MetadataDatabaseDAO;
import com.cyranex.nmjnavigator.android.dao.SystemDAO;
import com.cyranex.nmjnavigator.android.dto.DeviceDTO;
import com.cyranex.nmjnavigator.android.support.LoadURLTask;
import com.cyranex.nmjnavigator.android.support.Util;

import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathFactory;

import org.w3c.dom.Document;

public final class InitDeviceService
{
	private static InitDeviceService instance = null;
	private static MetadataDatabaseDAO metadataDatabaseDAO = null;
	/**
	 * Set only in getInstance, together with the other DAO, so both exist before any instance
	 * method can run.
	 */
	private static SystemDAO systemDAO = null;

	private InitDeviceService()
	{
	}

	public static InitDeviceService getInstance()
	{
		if (instance == null)
		{
			instance = new InitDeviceService();
			metadataDatabaseDAO = MetadataDatabaseDAO.getInstance();
			systemDAO = SystemDAO.getInstance();
		}

		return instance;
	}

	public void getFirmwareVersion(DeviceDTO host, String myIpAddress, Object[] dataObjs, LoadURLTask.LoadURLCallback callback)
	{
		String url;

		if (Util.isNullOrEmpty(myIpAddress))
		{
			url = host.getHost();
		}
		else
		{
			url = "http://" + myIpAddress + ":8008/";
		}

		// Reached only when myIpAddress is empty and the host itself has no host string.
		if (Util.isNullOrEmpty(url))
		{
			// empty
			callback.onload(null, dataObjs, -1);
		}
		else
		{
			systemDAO.getFirmwareVersion(url, dataObjs, callback);
		}
	}

	/**
	 * Returns null for an empty response; otherwise {returnValue as Double, firmwareVersion as
	 * String}, with slot 1 null on a nonzero code.
	 */
	public Object[] parseGetFirmwareVersion(String responseText)
	{
		Object[] result = null;

		if (Util.isNullOrEmpty(responseText))
		{
			result = null;
		}
		else
		{
			result = new Object[2];

			Document doc = Util.getDomElement(responseText); // getting DOM
			// element

			XPath xPath = XPathFactory.newInstance().newXPath();

			try
			{
				// The cast is to Number, but the XPath NUMBER result is a Double, so the Double
				// cast below succeeds.
				result[0] = (Number) xPath.evaluate("/theDavidBox/returnValue", doc, XPathConstants.NUMBER);

				if (((Double) result[0]).intValue() == 0)
				{
					result[1] = (String) xPath.evaluate("/theDavidBox/response/firmwareVersion", doc, XPathConstants.STRING);
				}
			}
			catch (Throwable e)
			{
				throw new RuntimeException("InitDeviceService.parseGetFirmwareVersion error :" + responseText, e);
			}
		}
		return result;
	}

	/**
	 * Chooses the request address by the same rule as getFirmwareVersion, then asks SystemDAO for
	 * the board id.
	 */
	public void getBoardId(DeviceDTO host, String myIpAddress, Object[] dataObjs, LoadURLTask.LoadURLCallback callback)
	{
		String url;

		if (Util.isNullOrEmpty(myIpAddress))
		{
			url = host.getHost();
		}
		else
		{
			url = "http://" + myIpAddress + ":8008/";
		}

		if (Util.isNullOrEmpty(url))
		{
			// empty
			callback.onload(null, dataObjs, -1);
		}
		else
		{
			systemDAO.getBoardId(url, dataObjs, callback);
		}
	}

	public Object[] parseGetBoardId(String responseText)
	{
		Object[] result = null;

		if (Util.isNullOrEmpty(responseText))
		{
			result = null;
		}
		else
		{
			result = new Object[2];

			Document doc = Util.getDomElement(responseText); // getting DOM
			// element

			XPath xPath = XPathFactory.newInstance().newXPath();

			try
			{
				result[0] = (Double) xPath.evaluate("/theDavidBox/returnValue", doc, XPathConstants.NUMBER);

				if (((Double) result[0]).intValue() == 0)
				{
					result[1] = (String) xPath.evaluate("/theDavidBox/response/boardId", doc, XPathConstants.STRING);
				}
			}
			catch (Throwable e)
			{
				throw new RuntimeException("InitDeviceService.parseGetBoardId error :" + responseText, e);
			}
		}
		return result;
	}

	public void checkDatabase(DeviceDTO host, String dbPath, Object[] dataObjs, LoadURLTask.LoadURLCallback callback)
	{
		// Both the path and the device host must be non-empty; otherwise the callback fires at
		// once with code -1.
		if (Util.isNullOrEmpty(dbPath) || Util.isNullOrEmpty(host.getHost()))
		{
			// empty
			callback.onload(null, dataObjs, -1);
		}
		else
		{
			metadataDatabaseDAO.checkDatabase(host, dbPath, dataObjs, callback);
		}
	}

	/**
	 * Returns {returnValue as Double, database_path as String}; the path is read only when the
	 * code is 0.
	 */
	public Object[] parseCheckDatabase(String responseText)
	{
		Object[] result = null;

		if (Util.isNullOrEmpty(responseText))
		{
			result = null;
		}
		else
		{
			result = new Object[2];

			Document doc = Util.getDomElement(responseText); // getting DOM
			// element

			XPath xPath = XPathFactory.newInstance().newXPath();

			try
			{
				result[0] = (Double) xPath.evaluate("/theDavidBox/returnValue", doc, XPathConstants.NUMBER);

				if (((Double) result[0]).intValue() == 0)
				{
					result[1] = (String) xPath.evaluate("/theDavidBox/response/database_path", doc, XPathConstants.STRING);
				}
			}
			catch (Throwable e)
			{
				throw new RuntimeException("InitDeviceService.parseCheckDatabase error :" + responseText, e);
			}
		}
		return result;
	}

	public void checkScandir(DeviceDTO host, String scandir, Object[] dataObjs, LoadURLTask.LoadURLCallback callback)
	{
		if (Util.isNullOrEmpty(scandir) || Util.isNullOrEmpty(host.getHost()))
		{
			// empty
			callback.onload(null, dataObjs, -1);
		}
		else
		{
			metadataDatabaseDAO.checkScandir(host, scandir, dataObjs, callback);
		}
	}

	/**
	 * Returns an int code rather than an array: 1 for an empty response, otherwise the integer
	 * part of returnValue.
	 */
	public int parseCheckScandir(String responseText)
	{
		int result = -1;

		if (Util.isNullOrEmpty(responseText))
		{
			// An empty response reports 1, the same value a returnValue of 1 produces, so callers
			// cannot tell the two apart.
			result = 1;
		}
		else
		{
			Document doc = Util.getDomElement(responseText); // getting DOM
			// element

			XPath xPath = XPathFactory.newInstance().newXPath();

			try
			{
				// A missing returnValue evaluates to NaN and intValue() turns it into 0, the
				// success code.
				result = ((Double) xPath.evaluate("/theDavidBox/returnValue", doc, XPathConstants.NUMBER)).intValue();
			}
			catch (Throwable e)
			{
				throw new RuntimeException("InitDeviceService.parseCheckScandir error :" + responseText, e);
			}
		}
		return result;
	}
}
