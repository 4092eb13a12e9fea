/*
 * Runs the share-on-Twitter flow from a video screen and an album screen against a local service
 * object that is started before each test and stopped after it. signIn finishes the pending tasks,
 * takes the URL the login web view loaded, lets the service approve it, and hands the returned
 * callback to the web view client as if the page had redirected. post clicks send and waits for
 * the success toast, while finishTasks waits for every earlier AsyncTask to deliver its result.
 * The tests check the composed text, the remaining-character count, the posts after a user switch,
 * revoked access and leaving the app, and the statuses the service received.
 */
package com.cyranex.nmjnavigator.android;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.AsyncTask;
import android.webkit.WebView;
import android.widget.TextView;

import com.cyranex.nmjnavigator.android.activity.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;
import java.util.Collections;

import standin.TwitterStandIn;

/** J20: sharing on Twitter from the video detail and album screens, against the Twitter stand-in. */
public class TwitterJobTest extends JobTestBase
{
    /**
     * A new service instance for each test, set in startTwitter and stopped in stopTwitter.
     */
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
        pickPlayerByIp();
        chooseLocalSource("HARD_DISK");
        clickText("Borderline");
        clickText("Tweet");
        signIn();
        String text = "Watching Borderline on my Living Room Player";
        waitForText("standin_user");
        assertEquals(text, this.<TextView>shown(R.id.twitter_status_text).getText().toString());
        // The text is 44 characters long, so the counter shows 140 - 44 = 96.
        assertEquals("" + (140 - text.length()), this.<TextView>shown(R.id.twitter_count_text).getText().toString());
        post();
        // The service holds exactly the one status that was posted.
        assertEquals(Arrays.asList(text), twitter.statuses());

        // The access is saved: the composer opens at once; switch user signs in again.
        clickText("Tweet");
        waitForText("standin_user");
        // The screen name changes before the switch, so the new sign-in returns a different user.
        twitter.setScreenName("second_user");
        shown(R.id.twitter_switch_button).performClick();
        signIn();
        waitForText("second_user");
        post();
        assertEquals(Arrays.asList(text, text), twitter.statuses());
    }

    @Test
    public void postWithRevokedAccessFromAlbumSignsInAgain() throws Exception
    {
        pickPlayerByIp();
        chooseLocalSource("HARD_DISK");
        clickText("Menu");
        clickText("Music");
        clickText("By Album");
        clickText("Brass and Bones");
        clickText("Tweet");
        signIn();
        waitForText("standin_user");
        String text = this.<TextView>shown(R.id.twitter_status_text).getText().toString();
        assertEquals("Listening to Brass and Bones on my Living Room Player", text);
        // With access revoked the post fails and nothing is stored; the app then asks to sign in
        // again and keeps the text.
        twitter.revokeAll();
        shown(R.id.twitter_composer_button).performClick();
        finishTasks();
        assertEquals(Collections.emptyList(), twitter.statuses());
        signIn();
        waitForText("standin_user");
        assertEquals(text, this.<TextView>shown(R.id.twitter_status_text).getText().toString());
        post();
        assertEquals(Arrays.asList(text), twitter.statuses());
    }

    @Test
    public void composerKeepsItsTextWhenTheAppComesBackAfterSignInOrSwitchUser() throws Exception
    {
        pickPlayerByIp();
        chooseLocalSource("HARD_DISK");
        clickText("Borderline");
        clickText("Tweet");
        signIn();
        waitForText("standin_user");
        String text = this.<TextView>shown(R.id.twitter_status_text).getText().toString();
        toBackgroundAndBack();
        assertEquals(text, this.<TextView>shown(R.id.twitter_status_text).getText().toString());

        shown(R.id.twitter_switch_button).performClick();
        toBackgroundAndBack();
        signIn();
        waitForText("standin_user");
        assertEquals(text, this.<TextView>shown(R.id.twitter_status_text).getText().toString());
        post();
        assertEquals(Arrays.asList(text), twitter.statuses());
    }

    private void toBackgroundAndBack()
    {
        // Runs the full lifecycle from pause back to resume, as when another app covers this one
        // during sign-in.
        controller.pause().stop().restart().start().resume();
        // the tasks that coming back starts, then those their results start
        finishTasks();
        finishTasks();
    }

    /** Acts as the user on the login page the dialog loaded; the page redirects to the callback. */
    private void signIn() throws Exception
    {
        finishTasks();
        WebView web = shown(R.id.twitter_verify_web_view);
        // The service turns the loaded login URL into its callback URL; passing that to
        // shouldOverrideUrlLoading plays the page's redirect.
        String callback = twitter.signIn(shadowOf(web).getLastLoadedUrl());
        shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, callback);
        idle();
    }

    private void post()
    {
        // Clears older toasts so that an earlier message can't satisfy the wait.
        ShadowToast.reset();
        shown(R.id.twitter_composer_button).performClick();
        waitUntil("tweet posted", () -> "Tweet posted.".equals(ShadowToast.getTextOfLatestToast()));
    }

    /** Waits until every AsyncTask started so far has delivered its result (they run one by one). */
    private void finishTasks()
    {
        // A one-element array so that the anonymous task can set the flag from a local that is
        // final in effect.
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
                // Runs on the main thread after the earlier tasks, because execute runs tasks one
                // after another and their results are delivered in the same order.
                done[0] = true;
            }
        }.execute();
        waitUntil("pending tasks", () -> done[0]);
    }
}
