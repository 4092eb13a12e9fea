/*
 * Runs Twitter sign-in and tweet posting in one dialog whose content view is swapped between a
 * login WebView and a composer. onCreateDialog picks the mode from the access pair stored in App,
 * and onResume starts the matching step: startAuthentication for login, preCompose for composing.
 * TwitterUtil tasks report back through onLoad, which moves the flow along: request token, then
 * the verifier read from the callback URL, then an access token saved to App, then the screen
 * name, then the post. The request token is also kept in App.twitterRequestToken so a rebuilt
 * dialog continues the same login; switch user and some failed credential checks or posts clear
 * the stored access and run login again.
 */
package com.cyranex.nmjnavigator.android.fragment;

import android.app.Dialog;
import android.app.DialogFragment;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextWatcher;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.cyranex.nmjnavigator.android.App;
import com.cyranex.nmjnavigator.android.activity.R;
import com.cyranex.nmjnavigator.android.support.TwitterUtil;
import com.cyranex.nmjnavigator.android.support.Util;

import java.net.SocketException;

import twitter4j.TwitterException;
import twitter4j.User;
import twitter4j.auth.AccessToken;
import twitter4j.auth.RequestToken;

/**
 * Dialog that shows either a Twitter OAuth login page in a WebView or a tweet composer. Which one
 * is chosen in onCreateDialog from the stored access token and secret; a login that completes
 * turns it into the composer, and switch user or a lost access turns it back into the login.
 */
public class TwitterComposerFragment extends DialogFragment implements TwitterUtil.OnTwitterCallback, TextWatcher, TextView.OnEditorActionListener, View.OnClickListener, View.OnFocusChangeListener, View.OnTouchListener
{
	//twitter
	private static final int TWITTER_MESSAGE_LIMIT = 140;
	/**
	 * Passed with the request-token call; checkCallbackURL treats any page URL starting with this
	 * prefix as the end of the web login.
	 */
	private static final String CALLBACK_URL = "callback://twitter";
	private static final String TWITTER_CONSUMER_KEY = "YOUR_TWITTER_CONSUMER_KEY";
	private static final String TWITTER_CONSUMER_SECRET = "YOUR_TWITTER_CONSUMER_SECRET";

	// view
	private WebView loginWeb = null;
	private TextView username = null;
	private TextView messageCount = null;
	private EditText messageInput = null;
	private View loadingIcon = null;
	private View clickInterceptor = null;

	/**
	 * Text to prefill into the composer; it survives state saves and a re-login, and startCompose
	 * clears it once it has been put into the input.
	 */
	private String initialText = null;

	//twitter
	private RequestToken requestToken = null;
	/**
	 * Set from the stored pair or from the token exchange; every later TwitterUtil call in compose
	 * mode uses it.
	 */
	private AccessToken accessToken = null;
	/**
	 * Non-null means the web login has finished, so startAuthentication exchanges it for an access
	 * token instead of loading the login page again.
	 */
	private String verifier = null;

	/**
	 * Stays -1 until onCreateDialog sets a mode; onResume branches on it, so with -1 neither step
	 * would start.
	 */
	private int dialogType = -1;
	private static final int DIALOG_TYPE_LOGIN = 0;
	private static final int DIALOG_TYPE_COMPOSE = 1;

	private static final String SAVE_STATE_KEY_VERIFIER = "Twitter.verifier";
	private static final String SAVE_STATE_KEY_INITIAL_TEXT = "Twitter.initText";

	/**
	 * The view is built before saved state is read because loginWeb.restoreState needs the WebView
	 * that getLoginView creates; in compose mode loginWeb is null and nothing is restored into it.
	 */
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState)
	{
		// get view
		View view;

		// check credential
		String[] accessString = App.app.getTwitterAccess();
		String accessToken = accessString[0];
		String accessSecret = accessString[1];

		// Either half missing counts as signed out, so a stored token with a null secret still
		// opens the login view.
		if (accessToken == null || accessSecret == null)
		{
			dialogType = DIALOG_TYPE_LOGIN;
			view = getLoginView();
		}
		else
		{
			this.accessToken = new AccessToken(accessToken, accessSecret);
			dialogType = DIALOG_TYPE_COMPOSE;
			view = getComposeView();
		}

		if (savedInstanceState != null)
		{

			if (loginWeb != null) loginWeb.restoreState(savedInstanceState);
			verifier = savedInstanceState.getString(SAVE_STATE_KEY_VERIFIER, null);
			initialText = savedInstanceState.getString(SAVE_STATE_KEY_INITIAL_TEXT, null);
		}

		// Taking the token from App lets a dialog rebuilt mid-login keep the token whose
		// authentication page is already open, instead of requesting a new one.
		if (App.twitterRequestToken != null)
		{
			this.requestToken = App.twitterRequestToken;
		}

		view.setBackgroundColor(Color.TRANSPARENT);

		Dialog dialog = new Dialog(getActivity(), R.style.transparentDialog);
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dialog.setContentView(view);

		return dialog;
	}

	@Override
	public void onStart()
	{
		super.onStart();
	}

	@Override
	public void onResume()
	{
		super.onResume();
		getDialog().getWindow().setBackgroundDrawableResource(R.drawable.twitter_popup_box);

		// Clearing these window flags lets the login page's text fields take focus and receive
		// keyboard input.
		if (loginWeb != null) getDialog().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM);

		// This runs on every resume, so coming back to the dialog restarts the step for the
		// current mode; a restored verifier sends login straight to the token exchange.
		if (dialogType == DIALOG_TYPE_LOGIN)
		{
			startAuthentication();
		}
		else if (dialogType == DIALOG_TYPE_COMPOSE)
		{
			preCompose();
		}
	}

	@Override
	public void onSaveInstanceState(Bundle outState)
	{
		// WebView history and the verifier are saved so a configuration change during login keeps
		// the callback result.
		if (loginWeb != null) loginWeb.saveState(outState);

		if (verifier != null) outState.putString(SAVE_STATE_KEY_VERIFIER, verifier);
		if (initialText != null) outState.putString(SAVE_STATE_KEY_INITIAL_TEXT, initialText);

		super.onSaveInstanceState(outState);
	}

	/**
	 * Only stores the text; startCompose applies it after the screen name is loaded or was already
	 * shown.
	 */
	public void setInitialText(String text)
	{
		initialText = text;
	}

	private View getLoginView()
	{
		View view = getActivity().getLayoutInflater().inflate(R.layout.layout_twitter_web_view, null);

		loginWeb = (WebView) view.findViewById(R.id.twitter_verify_web_view);
		loginWeb.getSettings().setBuiltInZoomControls(true);
		loadingIcon = view.findViewById(R.id.twitter_web_loading_icon);

		loginWeb.setWebViewClient(new WebViewClient()
		{
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url)
			{
				// A callback URL is not a page to show, so the WebView is hidden while it loads;
				// returning false still leaves the load to the WebView.
				boolean isCallbackURL = checkCallbackURL(url);
				if (isCallbackURL)
				{
					view.setVisibility(View.INVISIBLE);
				}
				else
				{
					view.setVisibility(View.VISIBLE);
				}
				return false;
			}

			@Override
			public void onPageFinished(WebView view, String url)
			{
				// This also catches a callback URL that reaches here while verifier is still
				// empty; then login finishes from this call and the spinner stays on for the token
				// exchange. After verifier is set the check returns false and the spinner is
				// hidden.
				if (!checkCallbackURL(url))
				{
					// loading finished
					showLoading(false);
				}
			}

			@Override
			public void onPageStarted(WebView view, String url, Bitmap favicon)
			{
				// we start loading
				showLoading(true);
			}
		});

		View closeButton = view.findViewById(R.id.twitter_authorize_close_button);
		closeButton.setOnClickListener(this);

		loginWeb.getSettings().setSaveFormData(false);
		loginWeb.getSettings().setSupportZoom(true);
		loginWeb.getSettings().setDomStorageEnabled(true);
		loginWeb.getSettings().setJavaScriptEnabled(true);

		return view;
	}

	private View getComposeView()
	{
		View view = getActivity().getLayoutInflater().inflate(R.layout.layout_twitter_composer, null);

		messageCount = (TextView) view.findViewById(R.id.twitter_count_text);
		messageInput = (EditText) view.findViewById(R.id.twitter_status_text);
		username = (TextView) view.findViewById(R.id.twitter_user_name_text);
		loadingIcon = view.findViewById(R.id.twitter_composer_loading_icon);
		clickInterceptor = view.findViewById(R.id.twitter_composer_interceptor);

		messageInput.setOnEditorActionListener(this);
		messageInput.addTextChangedListener(this);
		// limit twitter message to 140
		InputFilter FilterArray[] = new InputFilter[1];
		// The length filter stops input beyond 140 characters, so the remaining count shown by
		// afterTextChanged does not go below zero.
		FilterArray[0] = new InputFilter.LengthFilter(TWITTER_MESSAGE_LIMIT);
		messageInput.setFilters(FilterArray);

		// buttons
		Button composeButton = (Button) view.findViewById(R.id.twitter_composer_button);
		Button cancelButton = (Button) view.findViewById(R.id.twitter_cancel_button);
		Button switchButton = (Button) view.findViewById(R.id.twitter_switch_button);

		// defaults
		username.setText(" ");
		// The single space marks the screen name as not yet loaded; preCompose fetches it when the
		// text is shorter than 2 characters.
		messageCount.setText("" + TWITTER_MESSAGE_LIMIT);

		// catch events
		messageInput.setOnFocusChangeListener(this);
		messageInput.setOnTouchListener(this);
		composeButton.setOnClickListener(this);
		cancelButton.setOnClickListener(this);
		switchButton.setOnClickListener(this);

		return view;
	}

	/**
	 * Clears the stored access and all WebView cookies so the login page asks for credentials
	 * again rather than reusing the signed-in session, then swaps the existing dialog's view to
	 * the login WebView and starts login. Any failure is only logged.
	 */
	private void clearCredentialAndReauthenticate()
	{
		try
		{
			// clear credential
			App.app.clearTwitterAccess();
			accessToken = null;
			clickInterceptor = null;
			verifier = null;
			dialogType = DIALOG_TYPE_LOGIN;

			CookieSyncManager.createInstance(getActivity());
			CookieManager cookieManager = CookieManager.getInstance();
			cookieManager.removeAllCookie();

			// recreate dialog
			Dialog dialog = getDialog();
			dialog.setContentView(getLoginView());
			dialog.getWindow().setBackgroundDrawableResource(R.drawable.twitter_popup_box);

			// An unsent tweet is carried through the login so startCompose can put it back; a
			// prefill that has not been applied yet takes priority.
			if (initialText == null)
				initialText = messageInput.getText().toString();

			startAuthentication();
		}
		catch (Throwable tw)
		{
			Log.e(getClass().getName(), "clearCredentialAndReauthenticate", tw);
		}
	}

	/**
	 * Chooses one of three steps: with a request token and a verifier it exchanges them for an
	 * access token; with only a token it loads the authentication URL; with no token it requests
	 * one, and onLoad calls this method again once it arrives.
	 */
	private void startAuthentication()
	{
		try
		{
			// enable full size on dialog
			getDialog().getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT);

			// setup web view
			if (requestToken != null)
			{
				// after login

				if (verifier != null)
				{
					// verified, request access token
					TwitterUtil.verifyRequestToken(TWITTER_CONSUMER_KEY, TWITTER_CONSUMER_SECRET, requestToken, verifier, this);
					// The spinner stays on until onLoad replaces the whole view with the composer.
					showLoading(true);
				}
				else
				{
					// the seconds-ish time we try to login
					loginWeb.loadUrl(requestToken.getAuthenticationURL());
				}
			}
			else
			{
				// the first time we try to login, lets request one

				TwitterUtil.getRequestToken(TWITTER_CONSUMER_KEY, TWITTER_CONSUMER_SECRET, CALLBACK_URL, this);
			}
		}
		catch (Throwable tw)
		{
			Log.e(getClass().getName(), "startAuthentication", tw);
		}
	}

	// resize dialog
	private void preCompose()
	{
		// Sizes the window from dimension resources, then fetches the screen name only when it is
		// not shown yet, so a resume after it has loaded goes straight to startCompose.
		try
		{
			Resources resource = getResources();
			getDialog().getWindow().setLayout(resource.getDimensionPixelSize(R.dimen.twitter_composer_width), resource.getDimensionPixelSize(R.dimen.twitter_composer_height));

			// For example the default " " has length 1, so verifyUserCredential runs and its
			// result reaches onLoad as TASK_TYPE_VERIFY_CREDENTIAL.
			if (username.getText().length() < 2)
			{
				// get screen user name
				TwitterUtil.verifyUserCredential(TWITTER_CONSUMER_KEY, TWITTER_CONSUMER_SECRET, accessToken, this);
			}
			else
			{
				// skip loading on user screen name
				startCompose();
			}
		}
		catch (Throwable tw)
		{
			Log.e(getClass().getName(), "preCompose", tw);
		}
	}

	private void startCompose()
	{
		if (initialText != null)
		{
			messageInput.setText("");
			messageInput.append(initialText);
			// Cleared after use so a later resume does not overwrite what the user has typed
			// since.
			initialText = null;
		}

		// Null after clearCredentialAndReauthenticate until a new composer view is built;
		// compose() makes it visible again while a post is in progress.
		if (clickInterceptor != null)
		{
			clickInterceptor.setVisibility(View.INVISIBLE);
		}

		// update view
		showLoading(false);
	}

	private void showLoading(boolean loading)
	{
		if (loading)
		{
			// Null-checked because loadingIcon points into whichever view was built last, login or
			// composer.
			if (loadingIcon != null) loadingIcon.setVisibility(View.VISIBLE);
		}
		else
		{
			if (loadingIcon != null) loadingIcon.setVisibility(View.INVISIBLE);
		}
	}

	// implement network callback
	@Override
	public void onLoad(int taskType, Object[] returnObject, Throwable exception)
	{
		// One callback serves every TwitterUtil task: taskType selects the step and
		// returnObject[0] holds its result.
		try
		{
			if (exception == null)
			{
				if (taskType == TwitterUtil.TASK_TYPE_GET_REQUEST_TOKEN)
				{
					// we get request token
					requestToken = (RequestToken) returnObject[0];
					App.twitterRequestToken = requestToken;
					// With requestToken set and no verifier yet, this call loads the token's
					// authentication URL.
					startAuthentication();
				}
				else if (taskType == TwitterUtil.TASK_TYPE_VERIFY_REQUEST_TOKEN)
				{
					// we get access token
					requestToken = null;
					// The used request token is removed from both places so the next login
					// requests a fresh one.
					App.twitterRequestToken = null;
					accessToken = (AccessToken) returnObject[0];
					// Saving the pair means the next onCreateDialog opens straight in compose
					// mode.
					App.app.saveTwitterAccess(accessToken.getToken(), accessToken.getTokenSecret());
					dialogType = DIALOG_TYPE_COMPOSE;

					Dialog dialog = getDialog();
					// The view is swapped inside the existing dialog; preCompose then shrinks the
					// window from full screen to the composer size.
					dialog.setContentView(getComposeView());
					dialog.getWindow().setBackgroundDrawableResource(R.drawable.twitter_popup_box);

					preCompose();
				}
				else if (taskType == TwitterUtil.TASK_TYPE_VERIFY_CREDENTIAL)
				{
					// we get user screen name
					User user = (User) returnObject[0];

					if (username != null) username.setText(user.getScreenName());

					startCompose();
				}
				else if (taskType == TwitterUtil.TASK_TYPE_POST_UPDATE)
				{
					// we manage to update status
					// show message
					Toast toast = Toast.makeText(getActivity(), R.string.twitter_tweet_complete, Toast.LENGTH_LONG);
					toast.setGravity(Gravity.CENTER, 0, 0);
					toast.show();

					dismiss();
				}
			}
			else
			{
				Log.e(getClass().getName(), "message: " + exception.getMessage() + ", task : " + taskType);

				// check for client errors
				if (exception instanceof TwitterException)
				{
					TwitterException te = (TwitterException) exception;
					int statusCode = te.getStatusCode();

					// update view
					if (te.isErrorMessageAvailable())
					{
						Log.e(getClass().getName(), "error message: " + te.getErrorMessage());

						Toast toast = Toast.makeText(getActivity(), te.getErrorMessage(), Toast.LENGTH_LONG);
						toast.setGravity(Gravity.CENTER, 0, 0);
						toast.show();
					}
					else
					{
						Toast toast = Toast.makeText(getActivity(), te.getMessage(), Toast.LENGTH_LONG);
						toast.setGravity(Gravity.CENTER, 0, 0);
						toast.show();
					}

					// Only credential checks and posts can trigger a re-login. For example, a 401
					// lies inside the exclusive range 400–499, so access is cleared and login runs
					// again; 400, 499 or 500, or a negative status caused by a SocketException,
					// just closes the dialog.
					if ((taskType == TwitterUtil.TASK_TYPE_VERIFY_CREDENTIAL || taskType == TwitterUtil.TASK_TYPE_POST_UPDATE) && ((statusCode > 400 && statusCode < 499) || (statusCode < 0 && !(te.getCause() instanceof SocketException))))
					{
						clearCredentialAndReauthenticate();
					}
					else
					{
						// close dialog
						dismiss();
					}
				}
				else
				{
					// update view
					Toast toast = Toast.makeText(getActivity(), R.string.error_unknown, Toast.LENGTH_LONG);
					toast.setGravity(Gravity.CENTER, 0, 0);
					toast.show();

					// close dialog
					dismiss();
				}
			}
		}
		catch (Throwable tw)
		{
			// Anything thrown while handling a result is logged only, and the dialog stays in its
			// current state.
			Log.e(getClass().getName(), "onLoad", tw);
		}

	}

	// implement TextWatcher
	@Override
	public void beforeTextChanged(CharSequence s, int start, int count, int after)
	{
	}

	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count)
	{
	}

	@Override
	public void afterTextChanged(Editable s)
	{
		if (messageCount != null)
		{
			// For example, 25 characters typed leaves 115.
			int remaining = TWITTER_MESSAGE_LIMIT - s.length();

			messageCount.setText("" + remaining);
		}
	}

	// implement OnEditorActionListener
	@Override
	public boolean onEditorAction(TextView v, int actionId, KeyEvent event)
	{
		if (actionId == EditorInfo.IME_ACTION_SEND)
		{
			// send tweet
			compose();
		}

		// Returning false keeps the editor's default handling of the action.
		return false;
	}

	private void compose()
	{
		showLoading(true);
		// Shown for the length of the post; on success onLoad dismisses the dialog, and on failure
		// it either dismisses or rebuilds the login view.
		clickInterceptor.setVisibility(View.VISIBLE);

		String update = messageInput.getText().toString();

		TwitterUtil.postUpdate(TWITTER_CONSUMER_KEY, TWITTER_CONSUMER_SECRET, accessToken, update, this);
	}

	private void cancel()
	{
		// close dialog
		dismiss();
	}

	private void switchUser()
	{
		clearCredentialAndReauthenticate();
	}

	/**
	 * Acts only while Util.isNullOrEmpty(verifier) holds, so once a verifier is taken, repeated
	 * callback URLs return false. The verifier comes from the oauth_verifier query parameter and
	 * is exchanged at once; if that parameter is missing, verifier stays null.
	 */
	private boolean checkCallbackURL(String url)
	{
		boolean callbackFound = false;
		if (url.startsWith(CALLBACK_URL) && Util.isNullOrEmpty(verifier))
		{
			Uri uri = Uri.parse(url);
			verifier = uri.getQueryParameter("oauth_verifier");
			callbackFound = true;

			startAuthentication();
		}

		return callbackFound;
	}

	// implement OnClickListener
	@Override
	public void onClick(View v)
	{
		try
		{

			int id = v.getId();

			switch (id)
			{
				case R.id.twitter_composer_button :
				{
					compose();
					break;
				}

				case R.id.twitter_cancel_button :
				{
					cancel();
					break;
				}

				case R.id.twitter_switch_button :
				{
					switchUser();
					break;
				}

				case R.id.twitter_authorize_close_button :
				{
					dismiss();
					break;
				}
			}
		}
		catch (Throwable tw)
		{
			Log.e(getClass().getName(), "onClick", tw);
		}

	}

	// implement OnFocusChangeListener
	@Override
	public void onFocusChange(View v, boolean hasFocus)
	{
		// toggle soft keyboard on dialog
		try
		{
			// Losing focus hides the soft keyboard and gaining it forces the keyboard shown for
			// this dialog's window.
			if (!hasFocus)
			{
				getDialog().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
			}
			else
			{
				getDialog().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
			}
		}
		catch (Throwable tw)
		{
			Log.e(getClass().getName(), "onFocusChange", tw);
		}

	}

	// implement OnTouchListener
	@Override
	public boolean onTouch(View v, MotionEvent event)
	{
		// toggle soft keyboard
		try
		{
			InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
			// A tap brings down, move and up events; the keyboard is toggled once, on the up.
			if (imm != null && event.getAction() == MotionEvent.ACTION_UP)
			{
				imm.toggleSoftInput(0, InputMethodManager.HIDE_IMPLICIT_ONLY);
			}
		}
		catch (Throwable tw)
		{
			Log.e(getClass().getName(), "onTouch", tw);
		}

		// Returning false lets the EditText still handle the touch, so focus and cursor placement
		// work as usual.
		return false;
	}
}
