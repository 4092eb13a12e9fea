/*
 * Drives the remote-control panel and the now-playing popup by sending built touch events and
 * clicks to the activity, then checks visibility, drawn colours and the keys the player object
 * received. centreColour draws a view's background into a one-pixel bitmap to read its centre
 * colour, which needs native graphics mode to give real pixels. tap builds a down and up pair at
 * one point. swipe builds a full gesture through fingers, which lays extra pointers 100 px below
 * the first. The tests use left-to-right two-finger swipes for the panel and right-to-left ones
 * for now playing, and one-finger swipes to flip the panel's pages.
 */
package com.cyranex.nmjnavigator.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.AnimationDrawable;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ViewFlipper;

import com.cyranex.nmjnavigator.android.activity.R;

import org.junit.Test;
import org.robolectric.annotation.GraphicsMode;

import java.util.List;

/** J18 remote control and J19 now playing, from the main menu of the Video › Movie grid. */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class RemoteAndNowPlayingJobsTest extends JobTestBase
{
    /** The colour of the view's background at the centre, as drawn. */
    private static int centreColour(View view)
    {
        Bitmap pixel = Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(pixel);
        // Shifting the canvas by half the width and height puts the view's centre at pixel (0, 0);
        // a 200 by 100 view is drawn at (-100, -50).
        canvas.translate(-view.getWidth() / 2, -view.getHeight() / 2);
        // The bounds make the background fill the view's size before it is drawn into the
        // one-pixel bitmap.
        view.getBackground().setBounds(0, 0, view.getWidth(), view.getHeight());
        view.getBackground().draw(canvas);
        return pixel.getPixel(0, 0);
    }

    /** A tap through the activity at (x, y) of the window. */
    private void tap(float x, float y)
    {
        long t = SystemClock.uptimeMillis();
        // A down and an up at the same point, 50 ms apart, make a tap; idle then runs the
        // resulting click handling.
        activity.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        activity.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0));
        idle();
    }

    private MotionEvent fingers(int count, long down, long t, int action, float x, float y)
    {
        // Pointer i gets id i and sits at (x, y + 100 * i), so a second finger is 100 px below the
        // first.
        MotionEvent.PointerProperties[] props = new MotionEvent.PointerProperties[count];
        MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[count];
        for (int i = 0; i < count; i++)
        {
            props[i] = new MotionEvent.PointerProperties();
            props[i].id = i;
            props[i].toolType = MotionEvent.TOOL_TYPE_FINGER;
            coords[i] = new MotionEvent.PointerCoords();
            coords[i].x = x;
            coords[i].y = y + 100 * i;
        }
        // Pointer count, properties and coordinates, then meta and button state 0, precision 1 by
        // 1, and device, edge flags, source and flags all 0.
        return MotionEvent.obtain(down, t, action, count, props, coords, 0, 0, 1, 1, 0, 0, 0, 0);
    }

    /** One or two fingers from x = from to x = to at height y, through the activity. */
    private void swipe(int count, float from, float to, float y)
    {
        long t = SystemClock.uptimeMillis();
        // Encodes pointer index 1 into the action, so the POINTER_DOWN and POINTER_UP events refer
        // to the second finger.
        int pointer1 = 1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT;
        activity.dispatchTouchEvent(fingers(1, t, t, MotionEvent.ACTION_DOWN, from, y));
        if (count == 2)
            activity.dispatchTouchEvent(fingers(2, t, t + 10, MotionEvent.ACTION_POINTER_DOWN | pointer1, from, y));
        // Five moves of a fifth of the distance, 20 ms apart; from 20 to 270 they reach 70, 120,
        // 170, 220 and 270.
        for (int i = 1; i <= 5; i++)
            activity.dispatchTouchEvent(fingers(count, t, t + 10 + 20 * i, MotionEvent.ACTION_MOVE, from + (to - from) * i / 5, y));
        if (count == 2)
            activity.dispatchTouchEvent(fingers(2, t, t + 120, MotionEvent.ACTION_POINTER_UP | pointer1, to, y));
        activity.dispatchTouchEvent(fingers(1, t, t + 130, MotionEvent.ACTION_UP, to, y));
        later(500);
    }

    @Test
    public void remoteControlSendsKeysFlipsAndHides()
    {
        pickPlayerByIp();
        chooseLocalSource("HARD_DISK");
        waitForText("Movies");
        clickId(R.id.gridview_menu_button);
        clickText("Remote Control");
        View panel = activity.findViewById(R.id.remote_control_parent);
        assertTrue(panel.isShown());

        Rect up = new Rect();
        activity.findViewById(R.id.rc_naviup).getGlobalVisibleRect(up);
        // The corner tap sends no key, since only one "up" is recorded below; the centre tap sends
        // it.
        tap(up.left + 1, up.top + 1);
        tap(up.centerX(), up.centerY());
        View power = activity.findViewById(R.id.rc_power);
        int normal = centreColour(power);
        power.performClick();
        // Right after the click the power key is drawn in a pressed colour, and 100 ms later it is
        // back to normal.
        assertTrue(normal != centreColour(power));
        later(100);
        assertEquals(normal, centreColour(power));
        waitUntil("the power key", () -> player.keys().contains("power"));
        assertEquals(List.of("up", "power"), player.keys());

        ViewFlipper flipper = (ViewFlipper) activity.findViewById(R.id.remote_control_viewflipper);
        clickId(R.id.rc_indicator);
        assertEquals(1, flipper.getDisplayedChild());
        assertTrue(activity.findViewById(R.id.rc_power2).isShown());
        // A one-finger swipe flips back to the first page, keeps the panel shown and sends no key.
        swipe(1, 20, 270, 200);
        assertEquals(0, flipper.getDisplayedChild());
        assertTrue(panel.isShown());
        assertEquals(List.of("up", "power"), player.keys());

        activity.onBackPressed();
        idle();
        assertFalse(panel.isShown());
        assertTrue(activity.findViewById(R.id.gridview_menu_button).isShown());

        // With the panel hidden, one finger does nothing and two fingers open it; a second
        // two-finger swipe closes it again.
        swipe(1, 20, 270, 150);
        assertFalse(panel.isShown());
        swipe(2, 20, 270, 150);
        assertTrue(panel.isShown());
        activity.findViewById(R.id.rcClose).performClick();
        assertFalse(panel.isShown());
        swipe(2, 20, 270, 150);
        swipe(2, 20, 270, 150);
        assertFalse(panel.isShown());
    }

    /** Two-finger swipes for now playing until its popup says that nothing plays. */
    private void swipeUntilNoPlaybackShows()
    {
        waitUntil("the no-playback popup", () -> {
            // waitUntil re-runs this check, so every poll sends another swipe until the popup
            // shows.
            swipe(2, 270, 20, 150);
            return text("No playback started.") != null;
        });
    }

    @Test
    public void nowPlayingShowsAgainAfterAPlaybackStoppedWithinFiveSecondsOrAFailedCheck() throws Exception
    {
        pickPlayerByIp();
        chooseLocalSource("HARD_DISK");
        clickText("Cold Harbor Road");
        waitUntil("play button", () -> activity.findViewById(R.id.movieinfo_play_button) != null
                && activity.findViewById(R.id.movieinfo_play_button).isShown());
        clickId(R.id.movieinfo_play_button);
        waitUntil("playing", () -> player.nowPlaying() != null);
        swipe(2, 20, 270, 150);
        clickId(R.id.rc_playbackstop);
        waitUntil("stopped", () -> player.nowPlaying() == null);
        // Five seconds pass after the stop before the popup is expected to say that nothing plays.
        later(5000);
        swipeUntilNoPlaybackShows();

        later(5000);
        // The popup hides by itself after five seconds.
        assertNull(text("No playback started."));
        player.stop();
        swipe(2, 270, 20, 150);
        long end = System.currentTimeMillis() + 1500;
        // The check fails with the player stopped; the wait lets that failure land before the
        // player restarts and the popup is expected again.
        waitUntil("the failed check", () -> System.currentTimeMillis() > end);
        player.start();
        swipeUntilNoPlaybackShows();
    }

    @Test
    public void nowPlayingShowsNothingSongOrVideoAndHides()
    {
        pickPlayerByIp();
        chooseLocalSource("HARD_DISK");
        waitForText("Movies");
        swipe(2, 270, 20, 150);
        waitForText("No playback started.");
        later(5000);
        assertNull(text("No playback started."));

        // Sets the song as playing on the player directly; the menu's Now Playing item then opens
        // the popup.
        player.playSong(player.idOf("First Snow"));
        clickId(R.id.gridview_menu_button);
        clickText("Now Playing");
        waitForText("First Snow");
        waitForText("Aurora Vale - Northern Tunes");
        View root = text("First Snow").getRootView();
        AnimationDrawable equalizer = (AnimationDrawable) root.findViewById(R.id.nowPlayingEqualizer).getBackground();
        // The equalizer animation runs while a song is shown.
        assertTrue(equalizer.isRunning());
        later(5000);
        assertNull(text("First Snow"));

        player.playVideo(player.idOf("Iron Tide"));
        clickId(R.id.gridview_menu_button);
        clickText("Now Playing");
        // The title must sit in a window other than the activity's decor view, which means it is
        // in the popup.
        waitUntil("the video title in the popup", () -> text("Iron Tide") != null
                && text("Iron Tide").getRootView() != activity.getWindow().getDecorView());
    }
}
