/*
 * Stateless static helpers: parsing XML text into a DOM, string checks and encoding, formatting
 * durations, checking an IPv4 address's shape and reading the device's Wi-Fi address. Most
 * failures are logged or turned into a fallback value rather than thrown.
 */
package com.cyranex.nmjnavigator.android.support;

import android.content.Context;
import android.net.wifi.WifiManager;
import android.text.format.Formatter;
import android.util.Log;

import java.io.StringReader;
import java.net.URLEncoder;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.xml.sax.InputSource;

public class Util {
	
	/**
	 * Returns null when building or parsing fails, after logging the error, so callers must check
	 * for null.
	 */
	public static Document getDomElement(String xml){
        Document doc = null;
        DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
        dbf.setNamespaceAware(true);
        // block external entities where the parser supports it
        try {
            dbf.setFeature("http://xml.org/sax/features/external-general-entities", false);
            dbf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
        } catch (Throwable tw) {
        }
        try {
 
            DocumentBuilder db = dbf.newDocumentBuilder();
 
            InputSource is = new InputSource();
            is.setCharacterStream(new StringReader(xml));
            doc = db.parse(is); 
            // normalize merges adjacent text nodes so element text can be read as one node.
            doc.getDocumentElement().normalize();
 
            } catch (Throwable tw) {
            	Log.e("Util", "getDomElement", tw);
            }
        return doc;
    }
	
	public static boolean isNullOrEmpty(String str) {
		if(str != null && !str.isEmpty())
			return false;
		return true;
	}
	
	/**
	 * URLEncoder turns spaces into '+', which is then rewritten to %20, for example "a b+c"
	 * becomes "a+b%2Bc" and then "a%20b%2Bc". If encoding throws, the error is logged and the
	 * input is returned unchanged.
	 */
	public static String urlEncode(String str) {
		try {
			str = URLEncoder.encode(str);
			str = str.replaceAll("\\+", "%20");
		}
		catch (Throwable tw) {
			Log.e("Util", "urlEncode", tw);
		}
		return str;
	}

	/**
	 * Splits into hours, minutes and seconds and drops the hour field when it is zero: 3725 gives
	 * "01:02:05", and 125 gives "02:05".
	 */
	public static String convertSecondToDigitalFormat(int second) {
		int tempValue = second;
		int hour = tempValue / 3600;
		tempValue = tempValue % 3600;
		int min = tempValue / 60;
		int sec = tempValue % 60;

        String text = "";
        if (hour > 0)
        {
            text = String.format("%02d:", hour);
        }
        text += String.format("%02d:", min) + String.format("%02d", sec);
        return text;
	}

	public static boolean validateIpAddress(String ip){
		String expression = "^([0-9]{1,3})\\.([0-9]{1,3})\\.([0-9]{1,3})\\.([0-9]{1,3})$";
		Pattern pattern = Pattern.compile(expression);
		Matcher matcher = pattern.matcher(ip);  
	    if(matcher.matches()){
	        return true;
	    }else{
	        return false;
	    }
	}

	public static String getLocalIpAddress(Context context) {
    	WifiManager wifimanager = (WifiManager)context.getSystemService(Context.WIFI_SERVICE);
    	// Formatter.formatIpAddress turns the int address of the current Wi-Fi connection into
    	// dotted-decimal text.
    	return Formatter.formatIpAddress(wifimanager.getConnectionInfo().getIpAddress());
	}
	
	/**
	 * Returns 0 for anything Integer.parseInt rejects, including null and out-of-range numbers.
	 */
	public static int parseInt(String value) {
        int iRet = 0;
        try {
        	iRet = Integer.parseInt(value);
        }
        catch (Throwable tw){
        }
        return iRet;
	}

	/**
	 * An empty string returns true because the loop never runs, and Character.isDigit also accepts
	 * non-ASCII digits.
	 */
	public static boolean isNumeric(String str) {
        for (char c : str.toCharArray())
        {
            if (!Character.isDigit(c)) return false;
        }
        return true;
	}	
}
