/*
 * Probes the 255 addresses built from a prefix for TCP connections on port 8008 and reports the
 * reachable ones to a callback. execute fills a task with the prefix and callback and starts it.
 * doInBackground tries each address in turn, and onPostExecute hands the list to the callback on
 * the main thread.
 */
package com.cyranex.nmjnavigator.android.support;

import android.os.AsyncTask;

import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketAddress;
import java.util.ArrayList;
import java.util.List;

public class DetectPortTask extends AsyncTask<Void, Void, List<String>>{

	public interface DetectPortCallback {
	     void onDetectDone(List<String> availableList);
	}
	
	private DetectPortCallback callback = null;
	
	private String ipPrefix = null;
	
	private DetectPortTask() {
		
	}
	
	/**
	 * ipPrefix is joined to 1..255 as text, so it must end with the dot before the last octet.
	 */
	public static void execute(String ipPrefix, DetectPortCallback callback){

		System.setProperty("http.keepAlive", "false");
		
		DetectPortTask task = new DetectPortTask();
		task.ipPrefix = ipPrefix;
		task.callback = callback;
		task.execute();
	}
	
	@Override
	protected List<String> doInBackground(Void... params) {
		
		List<String> ipList = new ArrayList<String>();
		
		// Addresses are tried one at a time with a 30 ms connect timeout, so a range with no hosts
		// takes about 255 × 30 ms ≈ 7.7 s. The list comes out in ascending order of the last
		// octet.
		for (int i = 1; i < 256; i++) {

			Socket socket = new Socket();
			
			String ip = ipPrefix + i;
			
			SocketAddress socketAddress = new InetSocketAddress(ip, 8008);
			
			try {
				socket.connect(socketAddress, 30);
				
				ipList.add(ip);
				
			} catch (Throwable t) {
				//ip failed
			} finally {
				try {
					if (socket != null) {
						socket.close();
					}
				} catch (Throwable t) {
					//close socket error
				}
			}
		}
		
		return ipList;
	}
	
	@Override
    protected void onPostExecute(List<String> result) {
		
		callback.onDetectDone(result);
	}
}
