package com.cyranex.nmjnavigator.android;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.view.inputmethod.EditorInfo;
import android.widget.EditText;

import com.cyranex.nmjnavigator.android.activity.R;

import org.junit.Test;

import java.nio.file.Paths;

import standin.PlayerStandIn;

/** J2 to J4: finding, picking and typing in a player. */
public class DeviceJobsTest extends JobTestBase
{
    static final String LIVING = "Living Room Player (" + PLAYER_IP + ")";

    private boolean listed(String text)
    {
        return text(text) != null;
    }

    /** J2: the scan lists both stand-ins by name; with none answering, the empty view. */
    @Test
    public void scanListsPlayersOrShowsEmptyView() throws Exception
    {
        PlayerStandIn second = PlayerStandIn.start(NET + ".2", Paths.get("stubs/player-library.txt")).setName("Bedroom Player");
        try
        {
            launch();
            waitUntil("both players listed", () -> listed(LIVING) && listed("Bedroom Player (" + NET + ".2)"));
        }
        finally
        {
            second.stop();
        }
        player.stop();
        clickText("Rescan");
        waitForText("No player found on this network. Check that the player is on, or enter its IP address below.");
        assertFalse(listed(LIVING));
        clickText("Close");
        assertNull(activity.findViewById(R.id.selectdevice_device_list));
    }

    /** J2: a host whose firmware reply cannot be read is left out and the scan still ends. */
    @Test
    public void scanEndsPastAnUnreadableFirmware() throws Exception
    {
        PlayerStandIn odd = PlayerStandIn.start(NET + ".2", Paths.get("stubs/player-library.txt")).setFirmware("1.0");
        try
        {
            launch();
            waitForText(LIVING);
            assertTrue(odd.requests().stream().anyMatch(r -> r.contains("get_firmware_version")));
            assertFalse(screenTexts().stream().anyMatch(t -> t.contains(NET + ".2")));
        }
        finally
        {
            odd.stop();
        }
    }

    /** J3: an old POP-421 build is refused; picking a listed player reads its board id and shows it on home. */
    @Test
    public void pickPlayerOrRefuseOldFirmware() throws Exception
    {
        PlayerStandIn old = PlayerStandIn.start(NET + ".2", Paths.get("stubs/player-library.txt")).setName("Old Player")
                .setFirmware("01-17-121001-15-POP-421-000");
        try
        {
            launch();
            clickText("Old Player (" + NET + ".2)");
            waitForText("Incompatible Firmware");
            clickText("OK");
            assertFalse(old.requests().stream().anyMatch(r -> r.contains("get_board_id")));
        }
        finally
        {
            old.stop();
        }
        clickText(LIVING);
        waitUntil("home title", () -> activity.findViewById(R.id.selectdevice_device_list) == null && listed(LIVING));
        assertTrue(player.requests().contains("/system?arg0=get_board_id"));
    }

    /** J4: a typed IP is checked and selected; a malformed one gets the warning. */
    @Test
    public void typedIpSelectsPlayerOrWarns()
    {
        launch();
        waitForText(LIVING);
        EditText input = activity.findViewById(R.id.input_ip_text);
        input.setText(NET + ".1.");
        input.onEditorAction(EditorInfo.IME_ACTION_DONE);
        idle();
        waitForText("Cannot connect to the device. Please check the IP address.");
        clickText("OK");
        player.setName("Den Player");
        input.setText(PLAYER_IP);
        input.onEditorAction(EditorInfo.IME_ACTION_DONE);
        waitUntil("home title", () -> activity.findViewById(R.id.selectdevice_device_list) == null && listed("Den Player (" + PLAYER_IP + ")"));
        assertTrue(player.requests().stream().anyMatch(r -> r.contains("get_board_id")));
    }
}
