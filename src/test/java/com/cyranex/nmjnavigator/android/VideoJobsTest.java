/*
 * Robolectric tests that walk the app's video screens (menu, video grid, TV series, movie details
 * and playback) against a player whose received requests, keys and now-playing item they check,
 * plus direct checks of the time, rating and thumbnail helpers. Each screen test picks the player
 * by IP and a local source first, then moves by clicking visible texts and waits for texts or
 * conditions before asserting. The private helpers at the end find a list row or grid cell from a
 * shown text and read drawable resource ids through Robolectric shadows.
 */
package com.cyranex.nmjnavigator.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.SystemClock;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.cyranex.nmjnavigator.android.activity.R;
import com.cyranex.nmjnavigator.android.dto.DeviceDTO;
import com.cyranex.nmjnavigator.android.support.Util;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

/** J9 menu, J10 video grid, J11 TV series, J12 video details, J13 playback, and the rules they rest on. */
public class VideoJobsTest extends JobTestBase
{
    /**
     * Percent-encoded database path sent as arg1 of the library requests; it stays encoded because
     * the assertions compare it against request strings as they were sent.
     */
    private static final String DB = "%2Fopt%2Fsybhttpd%2Flocalhost.drives%2FHARD_DISK%2Fnmj_database%2Fmedia.db";

    /**
     * Genre grid reached through Menu > Video > By Genre, then checked again after the activity is
     * destroyed and launched anew, where the same grid must come back.
     */
    @Test
    public void menuWalksIntoAGenreGridAndTheChoiceComesBackAtNextStart() throws Exception
    {
        pickPlayerByIp();
        chooseLocalSource("HARD_DISK");
        waitForText("Cold Harbor Road");
        clickText("Menu");
        clickRow("Video");
        clickRow("By Genre");
        waitForText("Crime");
        // Back leaves the genre list and returns to the level that offers By Year, so the genre
        // rows such as Crime must be gone.
        clickText("Back");
        later(500);
        waitForText("By Year");
        assertNull(text("Crime"));
        clickRow("By Genre");
        clickRow("Crime");
        waitForText("Desert Bloom");
        assertEquals("Crime", gridTitle());
        // A grid of fewer than 60 items asks for indices 0 to its last one, not one past it.
        String range = "&arg5=0&arg6=" + (((GridView) activity.findViewById(R.id.gridview)).getCount() - 1) + "&arg7=";
        // anyMatch is used because other list_all_item requests, such as the default movie grid,
        // are recorded as well.
        assertTrue(player.requests().stream().anyMatch(r -> r.contains("list_all_item&") && r.contains("arg3=genre") && r.endsWith(range)));

        // The activity goes through pause, stop and destroy before newProcess() and launch(), so
        // only what the app kept can bring the Crime grid back.
        controller.pause().stop().destroy();
        newProcess();
        launch();
        waitForText("Desert Bloom");
        assertEquals("Crime", gridTitle());
        // Cold Harbor Road belongs to the default grid, so its absence shows the restored genre
        // grid was opened instead of the default one.
        assertNull(text("Cold Harbor Road"));
    }

    /**
     * Leaving the menu at Music > By Artist letter groups must not make the grid's menu button
     * reopen that deep level.
     */
    @Test
    public void simpleMenuOpensAfterTheMenuWasLeftAtTheArtistGroups()
    {
        pickPlayerByIp();
        chooseLocalSource("HARD_DISK");
        waitForText("Cold Harbor Road");
        clickText("Menu");
        clickRow("Music");
        clickRow("By Artist");
        waitForText("B");
        clickId(R.id.gridview_menu_button);
        activity.showMenuPanel(activity.findViewById(R.id.gridview_menu_button), true, true);
        idle();
        assertShown("Source", "Remote Control", "Now Playing");
        // Music is a row of the full menu, so its absence shows the short panel with Source,
        // Remote Control and Now Playing was shown.
        assertNull(text("Music"));
    }

    /**
     * Covers paging of the video grid, the year, rating, parental and 3D marks on its cells, and
     * reuse of a cached thumbnail.
     */
    @Test
    public void videoGridPagesShowsMarksAndTakesShownThumbnailsFromTheCache()
    {
        pickPlayerByIp();
        chooseLocalSource("HARD_DISK");
        waitForText("A Tale of Two Bakers");
        String firstThumb = "/drives/HARD_DISK%2Fnmj_database%2Fmedia%2Fthumbs%2F21.jpg";
        waitUntil("first thumbnail", () -> player.requests().contains(firstThumb));
        GridView grid = activity.findViewById(R.id.gridview);
        // The first page holds 60 items.
        assertEquals(60, grid.getCount());
        // Selecting the last loaded index, 59, makes the grid fetch the rest.
        grid.setSelection(59);
        waitUntil("second page", () -> grid.getCount() == 66);
        // The range is inclusive: indices 60 through 65 are the 6 items that take the count from
        // 60 to 66.
        assertTrue(player.requests().contains("/metadata_database?arg0=list_all_item&arg1=" + DB
                + "&arg2=show&arg3=movie&arg4=&arg5=60&arg6=65&arg7="));
        grid.setSelection(65);
        View rain = cell("Yesterday's Rain");
        assertEquals("2003", ((TextView) rain.findViewById(R.id.gridItemYear)).getText().toString());
        assertEquals(R.drawable.common_star_5, resourceOf(rain, R.id.gridItemRating));
        assertEquals(R.drawable.common_mpaa_nc_17, resourceOf(rain, R.id.gridItemParentalRating));
        assertEquals(View.VISIBLE, rain.findViewById(R.id.gridItem_3d_icon).getVisibility());
        // INVISIBLE rather than GONE is expected when a show has no 3D mark.
        assertEquals(View.INVISIBLE, cell("Zero Hour").findViewById(R.id.gridItem_3d_icon).getVisibility());

        // Scrolling back to the top binds the first cell again; count(firstThumb) staying at 1
        // shows its image came from the cache and not from a second request.
        grid.setSelection(0);
        ImageView thumb = cell("A Tale of Two Bakers").findViewById(R.id.gridItemThumb);
        waitUntil("cached thumbnail", () -> resourceOf(thumb) != R.drawable.gridview_video_wall_default_thumb);
        assertEquals(1, count(firstThumb));
    }

    /**
     * A source with no library makes the app try movies, TV series and music albums before
     * settling on the Movies grid with "No data found."
     */
    @Test
    public void emptyLibraryRunsTheDefaultMenusThenShowsNoData()
    {
        pickPlayerByIp();
        chooseLocalSource("USB_DRIVE_C-1");
        waitForText("No data found.");
        List<String> totals = new ArrayList<String>();
        for (String r : player.requests())
            if (r.startsWith("/metadata_database?arg0=list_all_total_item"))
                totals.add(r.replaceAll(".*arg2=(\\w+)&arg3=(\\w+).*", "$1 $2"));
        assertEquals("[show movie, show tv_show, music_album all, show movie]", totals.toString());
        assertEquals("Movies", gridTitle());
    }

    @Test
    public void tvSeriesSeasonEpisodeSynopsisAndPlay()
    {
        pickPlayerByIp();
        chooseLocalSource("HARD_DISK");
        waitForText("Cold Harbor Road");
        clickText("Menu");
        clickRow("Video");
        clickRow("TV Series");
        clickRow("Harbor Lights");
        clickText("Season 1");
        waitForText("Harbor Lights - Season 1");
        clickId(R.id.movieinfo_episode_button);
        waitForText("The Lighthouse Keeper");
        assertShown("Episode 3", "45:00");
        // Arrival is expected to be watched and The Lighthouse Keeper not, so the two icons
        // differ.
        assertEquals(View.VISIBLE, row("Arrival").findViewById(R.id.episodelist_watched_icon).getVisibility());
        assertEquals(View.INVISIBLE, row("The Lighthouse Keeper").findViewById(R.id.episodelist_watched_icon).getVisibility());
        clickRow("The Lighthouse Keeper");
        String synopsis = "Nora follows the lighthouse keeper to a meeting on the cliffs.";
        waitForText(synopsis);
        ((View) text(synopsis).getParent()).findViewById(R.id.episodelist_play_button).performClick();
        waitUntil("episode playing", () -> player.nowPlaying() != null);
        // The episode id 113 is playing and its title joins series and episode names with " - ".
        assertEquals("113", player.nowPlaying().id());
        assertEquals("Harbor Lights - The Lighthouse Keeper", player.nowPlaying().title);
    }

    @Test
    public void movieDetailTabsCastSearchAndDatabasePage()
    {
        pickPlayerByIp();
        chooseLocalSource("HARD_DISK");
        waitForText("Cold Harbor Road");
        GridView grid = activity.findViewById(R.id.gridview);
        // Moves the selection forward until a view showing the title exists, stopping at the
        // grid's end.
        for (int i = 0; i < grid.getCount() && text("The Silent Orchard") == null; i += 2)
        {
            grid.setSelection(i);
            idle();
        }
        clickRow("The Silent Orchard");
        waitForText("Anna Berg");
        assertShown("Watched", "1 hr 54 min", "Drama", "Romance", "Lena Hart", "Marco Voss");
        clickText("Synopsis");
        waitForText("A widowed farmer rebuilds her family's apple orchard & finds an ally in a travelling botanist.");
        clickText("File");
        for (String s : new String[] {"/opt/sybhttpd/localhost.drives/HARD_DISK/Video/Movies/The Silent Orchard (2009).mkv", "mkv", "1920x1080", "French"})
            waitForText(s);
        clickText("Last Watched");
        waitForText("45:10");
        clickText("Web");
        waitForText("IMDb");
        clickRow("TMDb");
        // The TMDb row starts an activity whose data is the movie's TMDb page, read from
        // Robolectric's record of started activities.
        assertEquals("http://www.themoviedb.org/movie/40001", shadowOf(activity).getNextStartedActivity().getDataString());
        clickText("Info");
        clickText("Anna Berg");
        // The search is done when the details screen with its play button is gone and a result
        // titled The Silent Orchard is shown.
        waitUntil("cast search", () -> activity.findViewById(R.id.movieinfo_play_button) == null && text("The Silent Orchard") != null);
        // The cast name is sent percent-encoded, with the space as %20, and arg3 names the cast
        // field.
        assertTrue(player.requests().contains("/metadata_database?arg0=list_total_video_item&arg1=" + DB + "&arg2=Anna%20Berg&arg3=cast"));
    }

    @Test
    public void playWhileMusicPlaysStopsPollsStartsAndShowsNowPlaying()
    {
        // Music is playing before the app starts, so playing a movie must first ask whether to
        // stop it.
        player.playSong(player.idOf("Winter Road"));
        pickPlayerByIp();
        chooseLocalSource("HARD_DISK");
        clickRow("Cold Harbor Road");
        waitUntil("play button", () -> activity.findViewById(R.id.movieinfo_play_button) != null
                && activity.findViewById(R.id.movieinfo_play_button).isShown());
        clickId(R.id.movieinfo_play_button);
        // Answering No leaves the music playing.
        clickText("No");
        assertEquals("Winter Road", player.nowPlaying().title);
        clickId(R.id.movieinfo_play_button);
        waitForText("The player is playing music \"Winter Road\". Do you want to stop it and continue?");
        clickText("Yes");
        long yes = SystemClock.uptimeMillis();
        // the stop key is sent on a background thread: until it lands, the music still plays
        waitUntil("music stopped", () -> player.nowPlaying() == null);
        // advance() always returns true, so each poll moves the clock 100 ms before checking
        // whether the movie has started.
        waitUntil("started", () -> advance() && player.nowPlaying() != null);
        long started = SystemClock.uptimeMillis();
        // At least 3000 ms of clock time must pass between Yes and the movie starting.
        assertTrue(started - yes >= 3000);
        // stop is the only key sent on the way from music to movie.
        assertEquals("[stop]", player.keys().toString());
        assertEquals("Cold Harbor Road", player.nowPlaying().title);
        waitUntil("now playing popup", () -> advance() && popupTexts().contains("Cold Harbor Road"));
        // The Now Playing popup appears no sooner than 5000 ms after playback started.
        assertTrue(SystemClock.uptimeMillis() - started >= 5000);
    }

    @Test
    public void timeRatingAndThumbnailRules()
    {
        Context context = RuntimeEnvironment.getApplication();
        // 3725 s is 1 h, 2 min and 5 s; 7200 s shows only "2 hr", leaving out zero parts, and 0 s
        // gives an empty string.
        assertEquals("1 hr 2 min 5 sec", App.convertSecondToReadableFormat(3725, context));
        assertEquals("2 hr", App.convertSecondToReadableFormat(7200, context));
        assertEquals("", App.convertSecondToReadableFormat(0, context));
        assertEquals("01:02:05", Util.convertSecondToDigitalFormat(3725));
        // Hours appear in the digital form only when nonzero: 125 s is "02:05".
        assertEquals("02:05", Util.convertSecondToDigitalFormat(125));

        assertEquals(R.drawable.common_star_10, App.getRatingID(10, context));
        // Ratings outside 0 to 10, such as 11 or -1, fall back to the zero-star drawable.
        assertEquals(R.drawable.common_star_0, App.getRatingID(11, context));
        assertEquals(R.drawable.common_star_0, App.getRatingID(-1, context));
        assertEquals(R.drawable.common_mpaa_pg_13, App.getParentalRating("PG-13", context));
        assertEquals(R.drawable.common_mpaa_kid_save, App.getParentalRating("Kid Save", context));
        // An unknown parental rating gives 0, not a drawable id.
        assertEquals(0, App.getParentalRating("TV-14", context));

        assertEquals("", App.getThumbPath("10.0.0.5", ""));
        String url = App.getThumbPath("10.0.0.5", "/opt/sybhttpd/localhost.drives/HARD_DISK/Video/a b.jpg");
        // The /opt/sybhttpd/localhost.drives/ prefix becomes /drives/ on port 8883; the drive name
        // stays raw and the rest is percent-encoded, '/' as %2F and space as %20.
        assertEquals("http://10.0.0.5:8883/drives/HARD_DISK%2FVideo%2Fa%20b.jpg", url);
        // A path without that prefix is encoded whole after /drives/, leading slash included.
        assertEquals("http://10.0.0.5:8883/drives/%2Fshare%2Fx.jpg", App.getThumbPath("10.0.0.5", "/share/x.jpg"));
        // getImgCacheKey reads the board id from App.deviceDTO, which must be set first.
        App.deviceDTO = new DeviceDTO();
        App.deviceDTO.setBoardId("B4A2");
        // The key is the board id, then the URL from "drives" on with host and port dropped and
        // the slashes around drives turned into underscores.
        assertEquals("B4A2_drives_HARD_DISK%2FVideo%2Fa%20b.jpg", App.getImgCacheKey(url));
    }

    // ----- driving the screens -----

    /** Clicks the list, grid or menu row showing the text, and lets its animations end. */
    private void clickRow(String text)
    {
        clickText(text);
        later(400);
    }

    /**
     * Returns the row or cell view holding the text, climbing parents until the next one up is an
     * AdapterView.
     */
    private View row(String text)
    {
        waitForText(text);
        View view = text(text);
        while (!(view.getParent() instanceof AdapterView))
            view = (View) view.getParent();
        return view;
    }

    private View cell(String title)
    {
        View view = row(title);
        // Makes sure the text found is the cell's title field and not a same text elsewhere.
        assertEquals(title, ((TextView) view.findViewById(R.id.gridItemTitle)).getText().toString());
        return view;
    }

    private String gridTitle()
    {
        return ((TextView) activity.findViewById(R.id.gridview_title_text)).getText().toString();
    }

    /**
     * Returns true so it can be joined with && inside a waitUntil condition and advance the clock
     * on every poll.
     */
    private boolean advance()
    {
        later(100);
        return true;
    }

    /** Texts of the windows other than the activity's (dialogs, popups). */
    private List<String> popupTexts()
    {
        List<String> texts = new ArrayList<String>();
        for (TextView view : shownTexts())
            if (view.getRootView() != activity.getWindow().getDecorView())
                texts.add(view.getText().toString());
        return texts;
    }

    private static int resourceOf(View cell, int id)
    {
        return resourceOf((ImageView) cell.findViewById(id));
    }

    private static int resourceOf(ImageView image)
    {
        // Gives 0 when the image has no drawable, otherwise the resource id the shadow recorded
        // when the drawable was created.
        return image.getDrawable() == null ? 0 : shadowOf(image.getDrawable()).getCreatedFromResId();
    }
}
