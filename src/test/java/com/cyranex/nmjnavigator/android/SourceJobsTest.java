/*
 * Covers choosing a player and its media sources: the start-up re-check of a saved player, local
 * storage, network shares and the jukebox set-up. Each test launches the activity, clicks through
 * screens and then counts or inspects the requests the player object logged. pickPlayerFromScan
 * selects the player from the scan list by its name and address label. Some tests swap the player
 * for one serving another library file, or change its board id, scanner status or playback, to
 * steer the app. newProcess followed by launch shows what the app kept between runs.
 */
package com.cyranex.nmjnavigator.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.widget.EditText;
import android.widget.TextView;

import com.cyranex.nmjnavigator.android.activity.R;

import org.junit.Test;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.List;

import standin.PlayerStandIn;

/** J5 to J8: the start-up re-check of the saved player, local and network sources, the jukebox set-up. */
public class SourceJobsTest extends JobTestBase
{
    /** First launch: picks the stand-in from the scan. */
    private void pickPlayerFromScan()
    {
        launch();
        clickText(player.name() + " (" + PLAYER_IP + ")");
        // The device list going away means home has been reached.
        waitUntil("home", () -> activity.findViewById(R.id.selectdevice_device_list) == null);
    }

    private void waitForMovieGrid()
    {
        waitForText("A Tale of Two Bakers");
    }

    private void waitForTextStarting(String start)
    {
        // The match is on the prefix because the message goes on past the quoted title.
        waitUntil(start, () -> screenTexts().stream().anyMatch(t -> t.startsWith(start)));
    }

    /** J5: a saved player that still matches reopens the last menu; one that differs is forgotten. */
    @Test
    public void relaunchRechecksSavedPlayer() throws Exception
    {
        pickPlayerFromScan();
        chooseLocalSource("HARD_DISK");
        waitForMovieGrid();
        controller.pause().stop().destroy();

        newProcess();
        launch();
        waitForMovieGrid();
        // The HARD_DISK check is sent twice: once on the first selection and once on the relaunch
        // re-check; arg1 is the URL-encoded drive path.
        assertEquals(2, count("/metadata_database?arg0=check_database&arg1=%2Fopt%2Fsybhttpd%2Flocalhost.drives%2FHARD_DISK"));
        controller.pause().stop().destroy();

        // A different board id makes the saved player no longer match, so the relaunch forgets it
        // and shows device selection with an empty title.
        player.setBoardId("B4A2C93D17E1");
        newProcess();
        launch();
        waitUntil("device selection", () -> activity.findViewById(R.id.selectdevice_device_list) != null);
        assertEquals("", ((TextView) activity.findViewById(R.id.home_title_text)).getText().toString());
        assertTrue(text("A Tale of Two Bakers") == null);
    }

    /** J6: a player with no local storage shows the no-data message; a local storage leads to the Movie grid. */
    @Test
    public void localStorageOpensMovieGridOrNoData() throws Exception
    {
        Path empty = Files.createTempFile("library", ".txt");
        // A library file with only a player line and no storage.
        Files.write(empty, List.of("player|Empty Player|01-17-130508-15-POP-432-000|B0"));
        player.stop();
        // The running player is stopped and a new one started on the same address, serving the
        // empty library.
        player = PlayerStandIn.start(PLAYER_IP, empty);
        pickPlayerFromScan();
        clickText("Local Media");
        waitForText("No data found.");

        clickText("Back");
        player.stop();
        // Switches back to the full library so that HARD_DISK exists again.
        player = PlayerStandIn.start(PLAYER_IP, Paths.get("stubs/player-library.txt"));
        chooseLocalSource("HARD_DISK");
        waitForMovieGrid();
    }

    /** J7: the segment, shares and the browser levels, one error popup, the login dialog on 910 and back up a level. */
    @Test
    public void networkSharesBrowserLoginAndErrorPopup()
    {
        pickPlayerFromScan();
        clickText("Local Media");
        waitForText("HARD_DISK");
        clickText("Network Media");
        waitUntil("shares", () -> text("Network Browser") != null && text("Movies on MEDIASERVER") != null);
        clickText("Old Archive");
        waitForText("Cannot access the network source (error 905).");
        clickText("OK");

        clickText("Network Browser");
        clickText("WORKGROUP");
        clickText("OFFICE-PC");
        waitForText("Login");
        ((EditText) shown(R.id.input_username)).setText("office");
        ((EditText) shown(R.id.input_password)).setText("desk42");
        clickText("OK");
        waitForText("Projects");
        // The typed login goes out once, as arg2 and arg3 of the list request for that computer.
        assertEquals(1, count("/network_browse?arg0=list_network_resource&arg1=smb%3A%2F%2FOFFICE-PC&arg2=office&arg3=desk42"));

        clickText("Back");
        waitUntil("computers", () -> text("MEDIASERVER") != null && text("Projects") == null);
        // Going back asks for the workgroup again with empty credentials, so it is listed twice in
        // all.
        assertEquals(2, count("/network_browse?arg0=list_network_resource&arg1=smb%3A%2F%2FWORKGROUP&arg2=&arg3="));
    }

    /** J8: a source without a jukebox: confirm, stop the music playing, set_info and load_phf; then a scanning player. */
    @Test
    public void jukeboxSetUpStopsPlaybackOrWarnsWhileScanning()
    {
        // A song plays before the selection, so the set-up must warn about it and stop it.
        player.playSong("1001");
        pickPlayerFromScan();
        chooseLocalSource("USB_DRIVE_A-1");
        waitForText("Media Jukebox");
        clickText("Yes");
        waitForTextStarting("The player is playing music \"Winter Road\"");
        clickText("Yes");
        // Polls every 500 ms until the library load request arrives, which follows set_info.
        waitUntil("set_info", () -> {
            later(500);
            return player.requests().contains("/system?arg0=load_phf&arg1=library&arg2=standalone");
        });
        // Stop is the only key sent.
        assertEquals(List.of("stop"), player.keys());
        // set_info describes the USB drive: its storage type, its access and URL paths, and the
        // database path inside it.
        assertEquals("{\"filter\":\"\",\"current_path\":\"\",\"current_prefix\":\"\",\"storage_type\":\"USB\","
                + "\"access_path\":\"/opt/sybhttpd/localhost.drives/USB_DRIVE_A-1\",\"url_path\":\"/opt/sybhttpd/localhost.drives/USB_DRIVE_A-1\","
                + "\"db_path\":\"/opt/sybhttpd/localhost.drives/USB_DRIVE_A-1/nmj_database/media.db\",\"info_type\":\"57\",\"name\":\"USB_DRIVE_A-1\"}",
                player.lastSetInfo());

        // With the player scanning, the set-up shows a warning and sends no set_info for the
        // second drive.
        player.setScannerStatus("true");
        clickText("USB_DRIVE_B-1");
        waitForText("Media Jukebox");
        clickText("Yes");
        waitForText("The player is scanning media. Please try again later.");
        assertFalse(player.lastSetInfo().contains("USB_DRIVE_B-1"));
    }
}
