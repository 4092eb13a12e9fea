/*
 * Runs Twitter operations through twitter4j off the main thread, covering the OAuth sign-in steps
 * and posting a status. Each public static method builds a fresh TwitterTask and calls one of its
 * setup methods, which stores the callback, the task type and the input, then starts the task with
 * execute. doInBackground makes the network call chosen by the task type. onPostExecute then hands
 * the callback that same type, a one-element result array and any caught error. The usual order is
 * getRequestToken, then verifyRequestToken with the returned RequestToken and a PIN to get an
 * AccessToken, which verifyUserCredential and postUpdate need.
 */
package com.cyranex.nmjnavigator.android.support;

import android.os.AsyncTask;

import twitter4j.Twitter;
import twitter4j.TwitterFactory;
import twitter4j.User;
import twitter4j.auth.AccessToken;
import twitter4j.auth.RequestToken;
import twitter4j.conf.Configuration;
import twitter4j.conf.ConfigurationBuilder;

public class TwitterUtil {
	
	/**
	 * Each starter method returns one of these codes, and the callback receives it again, so one
	 * callback can tell which operation finished.
	 */
	public final static int TASK_TYPE_GET_REQUEST_TOKEN = 0;
	public final static int TASK_TYPE_VERIFY_REQUEST_TOKEN = 1;
	public final static int TASK_TYPE_VERIFY_CREDENTIAL = 100;
	public final static int TASK_TYPE_POST_UPDATE = 200;
	
	/**
	 * On success data holds one object by task type (RequestToken, AccessToken, User or twitter4j
	 * Status) and error is null; on failure data is null and error holds the Throwable.
	 */
	public interface OnTwitterCallback {
		void onLoad(int taskType, Object[] data, Throwable error);
	}
	
	public static int getRequestToken(String consumerKey, String consumerSecret, String callbackURL, OnTwitterCallback callback) {
		TwitterTask task = new TwitterTask(consumerKey, consumerSecret, null, null);
		int taskType = task.getRequestToken(callbackURL, callback);
		// A new task is built for each call because an AsyncTask instance can be executed only
		// once.
		task.execute();
		return taskType;
	}
	
	/**
	 * requestToken must be the one delivered by getRequestToken, and pin is the user's verifier;
	 * the resulting AccessToken arrives through the callback.
	 */
	public static int verifyRequestToken(String consumerKey, String consumerSecret, RequestToken requestToken, String pin, OnTwitterCallback callback) {
		TwitterTask task = new TwitterTask(consumerKey, consumerSecret, requestToken, null);
		int taskType = task.verifyRequestToken(pin, callback);
		task.execute();
		return taskType;
	}
	
	public static int verifyUserCredential(String consumerKey, String consumerSecret, AccessToken accessToken, OnTwitterCallback callback) {
		TwitterTask task = new TwitterTask(consumerKey, consumerSecret, null, accessToken);
		int taskType = task.verifyUserCredential(callback);
		task.execute();
		return taskType;
	}
	
	public static int postUpdate(String consumerKey, String consumerSecret, AccessToken accessToken, String message, OnTwitterCallback callback) {
		TwitterTask task = new TwitterTask(consumerKey, consumerSecret, null, accessToken);
		int taskType = task.postUpdate(message, callback);
		task.execute();
		return taskType;
	}
	
	/**
	 * Single-use worker: one setup method sets taskType and input before execute, and those fields
	 * are then read on the background thread and in onPostExecute.
	 */
	private static class TwitterTask extends AsyncTask<Void, Void, Object[]> {
		
		private OnTwitterCallback callback = null;
		private Twitter twitterClient = null;
		private RequestToken requestToken = null;
		private AccessToken accessToken = null;
		
		/**
		 * -1 matches no case, so executing without a setup method falls to the default branch and
		 * reports an error.
		 */
		private int taskType = -1;
		private Object[] input = null;
		private Throwable exception = null;
		
		/**
		 * If either consumer value is null, the factory keeps twitter4j's default configuration. A
		 * non-null access token is attached here so verifyCredentials and updateStatus run as that
		 * user.
		 */
		public TwitterTask(String consumerKey, String consumerSecret, RequestToken requestToken, AccessToken accessToken) {
			TwitterFactory factory = new TwitterFactory();
			if (consumerKey != null && consumerSecret != null) {
				ConfigurationBuilder builder = new ConfigurationBuilder();
				builder.setOAuthConsumerKey(consumerKey);
				builder.setOAuthConsumerSecret(consumerSecret);
				Configuration configuration = builder.build();
				factory = new TwitterFactory(configuration);
			}
			twitterClient = factory.getInstance();
			this.accessToken = accessToken;
			this.requestToken = requestToken;
			if (accessToken != null) {
				twitterClient.setOAuthAccessToken(accessToken);
			}
		}
		
		public int getRequestToken(String url, OnTwitterCallback callback) {
			this.callback = callback;
			taskType = TASK_TYPE_GET_REQUEST_TOKEN;
			input = new Object[] { url };
			return taskType;
		}
		
		public int verifyRequestToken(String pin, OnTwitterCallback callback) {
			this.callback = callback;
			taskType = TASK_TYPE_VERIFY_REQUEST_TOKEN;
			input = new Object[] { pin };
			return taskType;
		}
		
		/**
		 * A null requestToken keeps the one passed to the constructor.
		 */
		public int verifyRequestToken(RequestToken requestToken, String pin, OnTwitterCallback callback) {
			if (requestToken != null) {
				this.requestToken = requestToken;
			}
			return verifyRequestToken(pin, callback);
		}
		
		public int verifyUserCredential(OnTwitterCallback callback) {
			this.callback = callback;
			taskType = TASK_TYPE_VERIFY_CREDENTIAL;
			input = null;
			return taskType;
		}
		
		/**
		 * A null accessToken keeps whatever token the constructor attached.
		 */
		public int verifyUserCredential(AccessToken accessToken, OnTwitterCallback callback) {
			if (accessToken != null) {
				this.accessToken = accessToken;
				twitterClient.setOAuthAccessToken(this.accessToken);
			}
			return verifyUserCredential(callback);
		}
		
		public int postUpdate(String message, OnTwitterCallback callback) {
			this.callback = callback;
			taskType = TASK_TYPE_POST_UPDATE;
			input = new Object[] { message };
			return taskType;
		}
		
		/**
		 * Every Throwable, including the no-task RuntimeException, is stored in exception, and
		 * result stays null because the assignment after the failing call never runs.
		 */
		@Override
		protected Object[] doInBackground(Void... params) {
			Object[] result = null;
			try {
				switch (taskType) {
				case TASK_TYPE_GET_REQUEST_TOKEN:
					RequestToken newRequestToken = twitterClient.getOAuthRequestToken((String)(input[0]));
					result = new Object[] { newRequestToken };
					break;
				case TASK_TYPE_VERIFY_REQUEST_TOKEN:
					AccessToken newAccessToken = twitterClient.getOAuthAccessToken(this.requestToken, (String)(input[0]));
					result = new Object[] { newAccessToken };
					break;
				case TASK_TYPE_VERIFY_CREDENTIAL:
					User user = twitterClient.verifyCredentials();
					result = new Object[] { user };
					break;
				case TASK_TYPE_POST_UPDATE:
					twitter4j.Status status = twitterClient.updateStatus((String)(input[0]));
					result = new Object[] { status };
					break;
				default:
					throw new RuntimeException("TwitterTask Error: no task is specified. Please call a task method before 'execute'.");
				}
				
			}
			catch (Throwable tw) {
				exception = tw;
			}
			return result;
		}
		
		/**
		 * Runs on the main thread; with a null callback the outcome is dropped.
		 */
		@Override
		protected void onPostExecute(Object[] result) {
			if (callback != null) {
				callback.onLoad(taskType, result, exception);
			}
		}
		
	}

}
