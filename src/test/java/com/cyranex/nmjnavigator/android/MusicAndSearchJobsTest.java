/*
 * Drives the app's music screens and search with clicks and typed text, then checks what the
 * screen shows and which control requests the player object received. Every test starts from
 * openSource, which picks the player and the HARD_DISK source and waits for the first grid to
 * load. The helpers tap, menu and search add fixed waits so that sliding menus and suggestion
 * requests have settled before the next step. lastRequest reads the player's request log so that
 * assertions can check the exact playback command. Paging and search tests stop and restart the
 * player to make one request fail, then check that the next attempt asks again.
 */
package com.cyranex.nmjnavigator.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.os.AsyncTask;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.ListView;
import android.widget.TextView;

import com.cyranex.nmjnavigator.android.activity.R;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import standin.Library;

/** J14 to J17: albums, playlists, song lists and search, with the stand-in player and HARD_DISK chosen. */
public class MusicAndSearchJobsTest extends JobTestBase
{
    /** Picks the stand-in by its IP and HARD_DISK: Video › Movie shows. */
    private void openSource()
    {
        // Waiting for a title from the first grid makes sure the source has loaded before any menu
        // is tapped.
        pickPlayerByIp();
        chooseLocalSource("HARD_DISK");
        waitForText("Borderline");
    }

    /** Clicks the shown text, then lets a second pass for the menu's slide. */
    private void tap(String text)
    {
        clickText(text);
        later(1000);
    }

    /**
     * Opens the main menu and taps each item of the path in order, so menu("Music", "By Album")
     * makes three taps.
     */
    private void menu(String... path)
    {
        tap("Menu");
        for (String item : path)
            tap(item);
    }

    /** The last control request; image fetches (port 8883, /drives/) go on beside it. */
    private String lastRequest()
    {
        // Requests under /drives/ are dropped, so an image fetch that finishes late can't become
        // the last request; at least one control request must already have been made, or get(-1)
        // throws.
        List<String> requests = player.requests().stream().filter(r -> !r.startsWith("/drives/")).toList();
        return requests.get(requests.size() - 1);
    }

    /** Opens the search, picks the type, types the keyword and waits for its suggestions or message. */
    private EditText search(String type, String keyword)
    {
        tap("Search");
        tap(type);
        EditText input = activity.findViewById(R.id.search_keyword_text);
        input.setText(keyword);
        // The two-second wait gives the app time to send its suggestion request for the typed
        // keyword before the lists are read.
        later(2000);
        ListView suggestions = activity.findViewById(R.id.search_suggestion_list);
        TextView message = activity.findViewById(R.id.search_error_text);
        // Either a non-empty suggestion list or a message ends the wait, so the same helper serves
        // a keyword with matches and one with no data.
        waitUntil("suggestions", () -> suggestions.getCount() > 0 || message.length() > 0);
        return input;
    }

    private void runSearch(EditText input)
    {
        // Fires the keyboard's search action on the field directly; the Clear control being gone
        // shows that the search panel has closed.
        input.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        waitUntil("the search closing", () -> text("Clear") == null);
    }

    @Test
    public void j14AlbumShowsInfoSongsAndDetailsPlaysFromASongAndLinksItsGenre()
    {
        openSource();
        menu("Music", "By Album");
        tap("Open Sea");
        // The track count appearing shows that the album pane has loaded before its details are
        // checked.
        waitForText("9 tracks");
        assertShown("Aurora Vale, Marcus Lind", "2011", "Sail Away", "05:20", "Blue Hour", "02:34");

        tap("Blue Hour");
        waitForText("#4");
        assertShown("Mia Sorel, Paul Brandt", "Pop", "Aurora Vale");
        assertEquals("Open Sea", ((TextView) activity.findViewById(R.id.songlist_album_name)).getText().toString());

        tap("Play");
        waitUntil("the album playing", () -> player.nowPlaying() != null);
        // The album has 9 tracks and the tapped song is #4, so tracks 4 to 9 give six ids, and
        // arg6 carries the first of them.
        assertEquals(List.of("1012", "1013", "1014", "1015", "1016", "1017"), player.nowPlaying().ids);
        assertTrue(lastRequest(), lastRequest().matches("/playback\\?arg0=start_database_aod&arg1=.*media.db"
                + "&arg2=album&arg3=502&arg4=album&arg5=&arg6=1012&arg7=marquee&arg8=disable"));

        // Tapping the genre in the song details opens a genre screen; one album absent and another
        // present shows the screen is filtered.
        tap("Pop");
        waitForText("Seventeen");
        assertShown("Search", "Open Sea");
        assertNull(text("Loud Town"));
    }

    @Test
    public void songWithAnEmptyComposerElementShowsItsDetails()
    {
        openSource();
        menu("Music", "By Album");
        tap("Open Sea");
        tap("Sail Away");
        // The track number appearing shows that the details loaded even though the composer
        // element is empty.
        waitForText("#2");
        assertShown("Delia Rossi");
    }

    @Test
    public void songPaneStillWithoutItsDetailsPlaysNoOtherSong() throws Exception
    {
        openSource();
        menu("Music", "By Album");
        tap("Open Sea");
        tap("Blue Hour");
        waitForText("#4");
        ((ExpandableListView) activity.findViewById(R.id.albumSongList)).setSelection(0);
        later(1000);
        player.stop();
        // With the player stopped, the details request for this song fails and a no-connection
        // toast shows, which leaves the pane without this song's details.
        tap("Sail Away");
        waitUntil("the failed details", () -> activity.getString(R.string.error_no_connection).equals(ShadowToast.getTextOfLatestToast()));
        player.start();
        tap("Play");
        // Three-second window: the wait ends early only if something plays, which would then fail
        // the assertNull below.
        long end = System.currentTimeMillis() + 3000;
        waitUntil("3 s", () -> player.nowPlaying() != null || System.currentTimeMillis() > end);
        assertNull(player.nowPlaying());
    }

    @Test
    public void albumPlayedFromAGenreGridIsFilteredByThatGenre()
    {
        openSource();
        menu("Music", "By Genre", "Jazz");
        tap("Brass and Bones");
        tap("Play All");
        waitUntil("the album playing", () -> player.nowPlaying() != null);
        assertEquals("1084", player.nowPlaying().id());
        // The genre id is read from the player's library, so the expected arg5 matches whatever id
        // that library assigned; arg6 is empty because the whole album plays.
        String jazz = Library.id(player.library().musicGenres, "Jazz");
        assertTrue(lastRequest(), lastRequest().contains("&arg2=album&arg3=511&arg4=genre&arg5=" + jazz + "&arg6=&"));
    }

    /** Music › By Playlist › Quiet Evening, played from its second song; returns the start request. */
    private String playSecondPlaylistSong()
    {
        openSource();
        menu("Music", "By Playlist", "Quiet Evening");
        waitForText("8 tracks");
        assertShown("Play Playlist", "Winter Road", "First Snow", "The Last Tram");
        tap("First Snow");
        waitForText("#2");
        tap("Play");
        waitUntil("the playlist playing", () -> player.nowPlaying() != null);
        // The playlist has 8 tracks and play starts at #2, so seven ids are queued, songs 2 to 8.
        assertEquals(List.of("1002", "1030", "1031", "1035", "1041", "1042", "1045"), player.nowPlaying().ids);
        return lastRequest();
    }

    @Test
    public void j15PlaylistListsItsSongsAndPlaysFromTheSecondByPosition()
    {
        String start = playSecondPlaylistSong();
        // Here arg6 is the song's position in the playlist, 2, not its id.
        assertTrue(start, start.contains("&arg2=playlist&arg3=902&arg4=playlist&arg5=902&arg6=2&arg7=marquee"));
    }

    @Test
    public void playlistOnFirmwareBefore130508StartsFromTheSongId()
    {
        player.setFirmware("01-17-130507-15-POP-432-000");
        String start = playSecondPlaylistSong();
        // With the firmware set above, arg6 carries the song id 1002 instead of the position 2.
        assertTrue(start, start.contains("&arg2=playlist&arg3=902&arg4=playlist&arg5=902&arg6=1002&arg7=marquee"));
    }

    @Test
    public void j16SongListShowsALettersSongsAndPlaysOne()
    {
        openSource();
        menu("Music", "By Song", "C");
        waitForText("Coyote");
        assertShown("By Song", "Cactus Flower", "Circuit Bloom", "Coda", "Cold Hands Warm Heart", "Cool Breeze");
        assertNull(text("Anchor"));
        // The list request carries the letter C as arg2 and the song list type.
        assertTrue(player.requests().stream().anyMatch(r -> r.matches(".*list_music_item&.*&arg2=C&arg3=0&arg4=5&.*arg6=song.*")));

        tap("Coyote");
        waitForText("#6");
        assertShown("Rock", "The Burning Pines");
        // only an album screen knows the album of its songs
        assertEquals("-", ((TextView) activity.findViewById(R.id.songlist_album_name)).getText().toString());

        tap("Play");
        waitUntil("the song playing", () -> player.nowPlaying() != null);
        assertEquals(List.of("1065"), player.nowPlaying().ids);
        // A single song plays: arg3 is its id, while arg5 and arg6 stay empty.
        assertTrue(lastRequest(), lastRequest().contains("&arg2=song&arg3=1065&arg4=album&arg5=&arg6=&arg7=marquee"));
    }

    /** Music › By Rating › no stars (68 songs); returns the song list once its first page shows. */
    private ExpandableListView unratedSongs()
    {
        openSource();
        menu("Music", "By Rating");
        ListView menuList = shown(R.id.menuList);
        waitUntil("the ratings", () -> menuList.getCount() == 11);
        // Clicks the last of the 11 rating rows, index 10, with no view, as a list click would.
        menuList.performItemClick(null, 10, 0);
        waitForText("Adagio for Strings");
        ExpandableListView songs = activity.findViewById(R.id.songsSongList);
        // The first page holds 60 of the 68 songs.
        waitUntil("the first page", () -> songs.getCount() == 60);
        return songs;
    }

    @Test
    public void songListPagesAsItsLastRowShowsAndAsksAFailedPageAgain() throws Exception
    {
        ExpandableListView songs = unratedSongs();

        player.stop();
        // Row 59 is the last loaded row; showing it asks for the next page, which fails with the
        // player stopped, so the count stays at 60.
        songs.setSelection(59);
        waitUntil("the failure", () -> "Cannot connect to the player.".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(60, songs.getCount());

        player.start();
        songs.setSelection(0);
        idle();
        // Leaving the last row and showing it again starts a new request; the pages then cover
        // rows 0 to 59 and 60 to 67, 60 + 8 = 68 rows.
        songs.setSelection(59);
        waitUntil("the second page", () -> songs.getCount() == 68);
        assertTrue(player.requests().stream().anyMatch(r -> r.contains("&arg3=0&arg4=59&")));
        assertTrue(player.requests().stream().anyMatch(r -> r.contains("&arg3=60&arg4=67&")));
    }

    @Test
    public void songListPagesOnAfterARotation()
    {
        unratedSongs();
        controller.recreate();
        // recreate replaces the activity as a rotation does, so the field must point to the new
        // instance before any views are read.
        activity = controller.get();
        idle();
        ExpandableListView songs = activity.findViewById(R.id.songsSongList);
        // The new list comes back with its first page and still pages on from its last row.
        assertEquals(60, songs.getCount());
        songs.setSelection(59);
        waitUntil("the second page", () -> songs.getCount() == 68);
    }

    @Test
    public void suggestionsShowOnlyTheCurrentKeywordAndType() throws Exception
    {
        openSource();
        EditText input = search("By Title", "paper");
        assertShown("Paper Lanterns");
        ListView suggestions = activity.findViewById(R.id.search_suggestion_list);
        TextView message = activity.findViewById(R.id.search_error_text);

        // a failed request leaves no cached list for its keyword: typing it again asks again
        player.stop();
        input.setText("iron");
        later(2000);
        waitUntil("the failure", () -> message.length() > 0);
        player.start();
        // The same keyword is typed again after the failure; the result only shows if that keyword
        // left nothing cached.
        input.setText("iron");
        later(2000);
        waitForText("Iron Tide");
        assertNull(text("Paper Lanterns"));

        // a title reply that comes after the switch to By Cast is not shown there
        input.setText("paper");
        // The title request for "paper" is sent first; served waits for it, and then the player is
        // stopped so that the By Cast request fails.
        text("By Title").performClick();
        served();
        player.stop();
        text("By Cast").performClick();
        waitUntil("the failure", () -> message.length() > 0);
        // No rows means that the title reply, which came before the switch, was not shown under By
        // Cast.
        assertEquals(0, suggestions.getCount());
    }

    /** Waits, without handing results to the screen, until every request sent so far is served. */
    private void served() throws InterruptedException
    {
        CountDownLatch done = new CountDownLatch(1);
        // AsyncTask.execute runs tasks one after another, so this empty task's background step
        // only runs after every earlier task's background work has finished.
        new AsyncTask<Void, Void, Void>()
        {
            @Override
            protected Void doInBackground(Void... params)
            {
                done.countDown();
                return null;
            }
        }.execute();
        // The 20-second limit turns a hung request into a failed test.
        assertTrue(done.await(20, TimeUnit.SECONDS));
    }

    @Test
    public void j17SearchSuggestsAndOpensTheMatchingScreen()
    {
        openSource();
        EditText input = search("By Title", "paper");
        assertShown("Paper Lanterns", "Paper Star Circus");
        runSearch(input);
        waitForText("Paper Lanterns");
        assertShown("Paper Star Circus");
        // The results screen replaces the movie grid, so one of its titles is gone.
        assertNull(text("Borderline"));

        // This keyword matches nothing, so the message ends the wait.
        input = search("By Title", "zzz");
        assertShown("No data found.");
        runSearch(input);
        waitForText("No data found.");

        menu("Music", "By Album");
        waitForText("Open Sea");
        // Searching from the album list opens a filtered album list: the matching album stays and
        // another one disappears.
        runSearch(search("By Title", "sea"));
        waitForText("04:43");
        assertShown("Open Sea");
        assertNull(text("Loud Town"));

        search("By Artist", "pines");
        // Tapping an artist suggestion opens that artist's screen directly, without runSearch.
        tap("The Burning Pines");
        waitUntil("the search closing", () -> text("Clear") == null);
        waitForText("Desert Tapes");
        assertShown("Loud Town");
        assertNull(text("Open Sea"));

        // the last keyword and type come back
        tap("Search");
        assertEquals("The Burning Pines", ((EditText) activity.findViewById(R.id.search_keyword_text)).getText().toString());
        ListView suggestions = activity.findViewById(R.id.search_suggestion_list);
        later(2000);
        // The restored artist keyword brings back exactly one suggestion.
        waitUntil("the artist suggestion", () -> suggestions.getCount() == 1);
    }

    @Test
    public void artistSearchLabelsEachAlbumWithItsOwnArtist()
    {
        openSource();
        menu("Music", "By Album");
        waitForText("Open Sea");
        search("By Artist", "ostrom");
        tap("Nils Ostrom");
        waitUntil("the search closing", () -> text("Clear") == null);
        waitForText("Quiet Machines");
        // Each album on the artist's screen is labelled with its own artist, which may differ from
        // the name that was searched.
        assertShown("Strings Attached", "Nils Ostrom Ensemble");
    }
}
