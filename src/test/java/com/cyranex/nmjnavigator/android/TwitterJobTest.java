package com.cyranex.nmjnavigator.android;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.AsyncTask;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.TextView;

import com.cyranex.nmjnavigator.android.activity.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import standin.TwitterStandIn;

/** J20: sharing on Twitter from the video detail and album screens, against the Twitter stand-in. */
public class TwitterJobTest extends JobTestBase
{
    private TwitterStandIn twitter;

    @Before
    public void startTwitter() throws Exception
    {
        twitter = TwitterStandIn.start();
    }

    @After
    public void stopTwitter()
    {
        twitter.stop();
    }

    @Test
    public void tweetFromVideoDetailSignsInPostsAndSwitchesUser() throws Exception
    {
        launch();
        pickPlayerAndHardDisk();
        clickItem("Borderline");
        clickText("Tweet");
        signIn();
        String text = "Watching Borderline on my Living Room Player";
        waitForText("standin_user");
        assertEquals(text, this.<TextView>view(R.id.twitter_status_text).getText().toString());
        assertEquals("" + (140 - text.length()), this.<TextView>view(R.id.twitter_count_text).getText().toString());
        post();
        assertEquals(Arrays.asList(text), twitter.statuses());

        // The access is saved: the composer opens at once; switch user signs in again.
        clickText("Tweet");
        waitForText("standin_user");
        twitter.setScreenName("second_user");
        view(R.id.twitter_switch_button).performClick();
        signIn();
        waitForText("second_user");
        post();
        assertEquals(Arrays.asList(text, text), twitter.statuses());
    }

    @Test
    public void postWithRevokedAccessFromAlbumSignsInAgain() throws Exception
    {
        launch();
        pickPlayerAndHardDisk();
        clickText("Menu");
        clickItem("Music");
        clickItem("By Album");
        clickItem("Brass and Bones");
        clickText("Tweet");
        signIn();
        waitForText("standin_user");
        String text = this.<TextView>view(R.id.twitter_status_text).getText().toString();
        assertEquals("Listening to Brass and Bones on my Living Room Player", text);
        twitter.revokeAll();
        view(R.id.twitter_composer_button).performClick();
        finishTasks();
        assertEquals(Collections.emptyList(), twitter.statuses());
        signIn();
        waitForText("standin_user");
        assertEquals(text, this.<TextView>view(R.id.twitter_status_text).getText().toString());
        post();
        assertEquals(Arrays.asList(text), twitter.statuses());
    }

    private void pickPlayerAndHardDisk()
    {
        // The player is entered by its IP: the scan's 30 ms probes can miss it on a loaded machine.
        waitForText("Rescan");
        TextView ip = view(R.id.input_ip_text);
        ip.setText(PLAYER_IP);
        ip.onEditorAction(EditorInfo.IME_ACTION_DONE);
        waitUntil("player picked", () -> text("Rescan") == null);
        clickText("Local Media");
        clickText("HARD_DISK");
    }

    /** Acts as the user on the login page the dialog loaded; the page redirects to the callback. */
    private void signIn() throws Exception
    {
        finishTasks();
        WebView web = view(R.id.twitter_verify_web_view);
        String callback = twitter.signIn(shadowOf(web).getLastLoadedUrl());
        shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, callback);
        idle();
    }

    private void post()
    {
        ShadowToast.reset();
        view(R.id.twitter_composer_button).performClick();
        waitUntil("tweet posted", () -> "Tweet posted.".equals(ShadowToast.getTextOfLatestToast()));
    }

    /** Waits until every AsyncTask started so far has delivered its result (they run one by one). */
    private void finishTasks()
    {
        boolean[] done = { false };
        new AsyncTask<Void, Void, Void>()
        {
            @Override
            protected Void doInBackground(Void... params)
            {
                return null;
            }

            @Override
            protected void onPostExecute(Void result)
            {
                done[0] = true;
            }
        }.execute();
        waitUntil("pending tasks", () -> done[0]);
    }

    /** The shown view with this id in the topmost window that has one. */
    @SuppressWarnings("unchecked")
    private <T extends View> T view(int id)
    {
        List<View> windows = windows();
        Collections.reverse(windows);
        for (View root : windows)
        {
            View view = root.findViewById(id);
            if (view != null && view.isShown())
                return (T) view;
        }
        return null;
    }

    private void clickItem(String text)
    {
        waitForText(text);
        View view = text(text);
        while (!(view.getParent() instanceof AdapterView))
            view = (View) view.getParent();
        AdapterView<?> list = (AdapterView<?>) view.getParent();
        int position = list.getPositionForView(view);
        list.performItemClick(view, position, list.getItemIdAtPosition(position));
        idle();
    }
}
