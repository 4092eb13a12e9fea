/*
 * Shows a web page in a dialog with back, forward and close buttons. A URL given to loadURL before
 * the dialog's views exist is held and loaded in onStart; after that it loads at once. Page start
 * and finish events update the loading icon and enable each navigation button only when the
 * WebView's history allows that move.
 */
package com.cyranex.nmjnavigator.android.fragment;

import android.app.Dialog;
import android.app.DialogFragment;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.ImageButton;

import com.cyranex.nmjnavigator.android.activity.R;

public class WebBrowserFragment extends DialogFragment implements View.OnClickListener
{
	private Button closeButton = null;
	private ImageButton prevButton = null;
	private ImageButton nextButton = null;
	private WebView webView = null;
	private View loadingIcon = null;

	/**
	 * URL waiting for the WebView; null once it has been loaded or when nothing is waiting.
	 */
	private String url = null;

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState)
	{
		// get view
		View view = getActivity().getLayoutInflater().inflate(R.layout.layout_web_view_dialog, null);
		closeButton = (Button) view.findViewById(R.id.web_view_close_button);
		nextButton = (ImageButton) view.findViewById(R.id.web_view_next_button);
		prevButton = (ImageButton) view.findViewById(R.id.web_view_prev_button);
		webView = (WebView) view.findViewById(R.id.web_view_web);
		loadingIcon = view.findViewById(R.id.web_view_loading_icon);

		webView.getSettings().setJavaScriptEnabled(true);
		webView.getSettings().setBuiltInZoomControls(true);

		webView.setWebViewClient(new WebViewClient()
		{
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url)
			{
				return false;
			}

			@Override
			public void onPageFinished(WebView view, String url)
			{
				// loading finished
				showLoading(false);
				toggleNavigationButton();
			}

			@Override
			public void onPageStarted(WebView view, String url, Bitmap favicon)
			{
				// we start loading
				showLoading(true);
				toggleNavigationButton();
			}
		});

		closeButton.setOnClickListener(this);
		nextButton.setOnClickListener(this);
		prevButton.setOnClickListener(this);

		if (savedInstanceState != null)
		{
			// Restores the back and forward history saved by onSaveInstanceState.
			webView.restoreState(savedInstanceState);
		}

		view.setBackgroundColor(Color.TRANSPARENT);

		Dialog dialog = new Dialog(getActivity(), R.style.transparentDialog);
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dialog.setContentView(view);
		dialog.getWindow().setBackgroundDrawableResource(R.drawable.twitter_popup_box);

		// Sets the buttons from the restored history, or disables both on a fresh WebView with no
		// history.
		toggleNavigationButton();

		return dialog;
	}

	@Override
	public void onStart()
	{
		super.onStart();

		// Loads a URL queued by loadURL; loadURL clears it, so a later onStart does not reload it.
		if (url != null) loadURL(url);
	}

	@Override
	public void onDetach()
	{
		// Detaching the client and click listeners stops page events and taps from reaching this
		// fragment after detach.
		webView.setWebViewClient(null);
		closeButton.setOnClickListener(null);
		nextButton.setOnClickListener(null);
		prevButton.setOnClickListener(null);

		super.onDetach();
	}

	@Override
	public void onSaveInstanceState(Bundle outState)
	{
		webView.saveState(outState);
		super.onSaveInstanceState(outState);
	}

	/**
	 * For example, a call made right after constructing the fragment finds webView null and only
	 * stores the link; once the view exists, the link loads immediately and any queued URL is
	 * dropped.
	 */
	public void loadURL(String link)
	{
		if (webView == null)
		{
			// the nature of this call may act before we create dialog
			url = link;
		}
		else
		{
			webView.loadUrl(link);
			url = null;
		}
	}

	private void showLoading(boolean loading)
	{
		if (loading)
		{
			loadingIcon.setVisibility(View.VISIBLE);
		}
		else
		{
			loadingIcon.setVisibility(View.INVISIBLE);
		}
	}

	private void toggleNavigationButton()
	{
		if (webView.canGoBack())
		{
			prevButton.setEnabled(true);
		}
		else
		{
			prevButton.setEnabled(false);
		}

		if (webView.canGoForward())
		{
			nextButton.setEnabled(true);
		}
		else
		{
			nextButton.setEnabled(false);
		}
	}

	private void navigateBack()
	{
		// Checked again because a tap can arrive before toggleNavigationButton has updated the
		// enabled state.
		if (webView != null && webView.canGoBack()) webView.goBack();
	}

	private void navigateForward()
	{
		if (webView != null && webView.canGoForward()) webView.goForward();
	}

	private void closeDialog()
	{
		// close dialog
		dismiss();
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
				case R.id.web_view_close_button :
				{
					closeDialog();
					break;
				}

				case R.id.web_view_prev_button :
				{
					navigateBack();
					break;
				}

				case R.id.web_view_next_button :
				{
					navigateForward();
					break;
				}
			}
		}
		catch (Throwable tw)
		{
			Log.e(getClass().getName(), "onClick", tw);
		}

	}
}
