/*
 * Fetches a URL with an HTTP GET in the background and delivers the body text and the status code
 * to a callback. The execute overloads configure a task, optionally with custom timeouts, and
 * start it. doInBackground reads the whole body. onPostExecute takes the status from the stored
 * response and calls back on the main thread, passing the caller's args through unchanged.
 */
package com.cyranex.nmjnavigator.android.support;

import android.os.AsyncTask;
import android.util.Log;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;

public class LoadURLTask extends AsyncTask<Void, Void, String>{

	public interface LoadURLCallback {
	     void onload(String result, Object[] args, int httpStatus);
	}
	
	private LoadURLCallback callback;
	private Object[] args;
	private String url;
	
	private int timeoutConnection = 30000;
	private int timeoutSocket = 60000;
	
	/**
	 * Written in doInBackground and read in onPostExecute. It stays null when the request threw
	 * before any response arrived, which gives status -1.
	 */
	private HttpResponse httpResponse = null;
	
	private LoadURLTask() {
		
	}
	
	public static void execute(String url, Object[] args, LoadURLCallback callback){

		System.setProperty("http.keepAlive", "false");
		
		LoadURLTask task = new LoadURLTask();
		task.url = url;
		task.args = args;
		task.callback = callback;
		task.execute();
	}
	
	public static void execute(String url, Object[] args, LoadURLCallback callback, int timeoutConnection, int timeoutSocket) {

		System.setProperty("http.keepAlive", "false");

		LoadURLTask task = new LoadURLTask();
		task.url = url;
		task.args = args;
		task.callback = callback;
		task.timeoutConnection = timeoutConnection;
		task.timeoutSocket = timeoutSocket;
		task.execute();
	}

	@Override
	protected String doInBackground(Void... params) {

		Log.v(getClass().getName(), "url: " + url);
		
		String response = null;
		
		HttpGet httpGet = new HttpGet(url);

		HttpParams httpParameters = new BasicHttpParams();

		HttpConnectionParams.setConnectionTimeout(httpParameters, timeoutConnection);
		HttpConnectionParams.setSoTimeout(httpParameters, timeoutSocket);

		DefaultHttpClient client = new DefaultHttpClient(httpParameters);

		InputStream is = null;
		BufferedReader reader = null;
		
		try {
			httpResponse = client.execute(httpGet);
			
			is = httpResponse.getEntity().getContent();
			
			reader = new BufferedReader(new InputStreamReader(is));
			
			// Lines are joined without their line breaks, so a multi-line XML reply becomes a
			// single line.
			response = "";
			
			String line = null;
			while ((line = reader.readLine()) != null) {
				response += line;
			}
		} catch (Throwable tw){
			response = null;
		} finally {
			try {
				if (is != null) {
					is.close();
				}
				
				if (reader != null) {
					reader.close();
				}
			} catch (Throwable tw){}
			// Each task builds and shuts down its own client, so no connection is reused between
			// requests.
			client.getConnectionManager().shutdown();
		}
		
		// Failures are swallowed. The result is null if the request or the reading failed.
		return response;
	}
	
	@Override
    protected void onPostExecute(String result) {
		
		int httpStatus = -1;
		if (httpResponse != null) {
			// A non-2xx reply still has a body, so result can be non-null while the status reports
			// an error.
			httpStatus = httpResponse.getStatusLine().getStatusCode();
		}

		if (callback != null) {
			callback.onload(result, args, httpStatus);
		}
	}
}
