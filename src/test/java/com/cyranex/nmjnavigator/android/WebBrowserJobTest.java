/*
 * Opens the web page dialog through loadURL called before show, then checks the loaded URL, the
 * prev and next buttons following the web view's history, moving back and forward, and closing.
 * Robolectric's shadow WebView supplies the last loaded URL and the history entries.
 */
package com.cyranex.nmjnavigator.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.webkit.WebView;

import com.cyranex.nmjnavigator.android.activity.R;
import com.cyranex.nmjnavigator.android.fragment.WebBrowserFragment;

import org.junit.Test;

/** J21: the web page dialog, opened through its public loadURL. */
public class WebBrowserJobTest extends JobTestBase
{
    @Test
    public void pageLoadsNavigatesHistoryAndCloses()
    {
        launch();
        String first = "http://" + PLAYER_IP + ":8883/drives/HARD_DISK/poster.jpg";
        String second = "http://" + PLAYER_IP + ":8008/system?arg0=get_firmware_version";
        WebBrowserFragment browser = new WebBrowserFragment();
        browser.loadURL(first);
        browser.show(activity.getFragmentManager(), "web");
        idle();
        Dialog dialog = browser.getDialog();
        assertTrue(dialog.isShowing());
        WebView web = (WebView) dialog.findViewById(R.id.web_view_web);
        assertEquals(first, shadowOf(web).getLastLoadedUrl());
        // With no history yet, going back is disabled.
        assertFalse(dialog.findViewById(R.id.web_view_prev_button).isEnabled());

        // The shadow WebView keeps no history by itself: the pages enter it as a WebView's would.
        shadowOf(web).pushEntryToHistory(first);
        shadowOf(web).pushEntryToHistory(second);
        // Runs the client's page-load callbacks so the fragment can read the new back and forward
        // state.
        shadowOf(web).performSuccessfulPageLoadClientCallbacks();
        browser.loadURL(second);
        idle();
        assertEquals(second, shadowOf(web).getLastLoadedUrl());
        assertTrue(dialog.findViewById(R.id.web_view_prev_button).isEnabled());
        // The second page is the last history entry, so going forward stays disabled.
        assertFalse(dialog.findViewById(R.id.web_view_next_button).isEnabled());

        dialog.findViewById(R.id.web_view_prev_button).performClick();
        assertEquals(first, web.getUrl());
        dialog.findViewById(R.id.web_view_next_button).performClick();
        assertEquals(second, web.getUrl());

        dialog.findViewById(R.id.web_view_close_button).performClick();
        idle();
        assertFalse(dialog.isShowing());
        // Closing dismisses the dialog and removes the fragment from the manager, so its tag finds
        // nothing.
        assertNull(activity.getFragmentManager().findFragmentByTag("web"));
    }
}
