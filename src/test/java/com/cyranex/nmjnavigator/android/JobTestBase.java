package com.cyranex.nmjnavigator.android;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManagerGlobal;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.cyranex.nmjnavigator.android.activity.MainActivity;
import com.cyranex.nmjnavigator.android.activity.R;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.LooperMode;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.ShadowWifiInfo;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.function.BooleanSupplier;

import standin.PlayerStandIn;

/**
 * Runs the app as its users do: a fresh process state, the Wi-Fi address on loopback (127.0.0.1
 * unless -Dplayer.net names another loopback /24), a player stand-in on that address, and
 * MainActivity launched through its normal lifecycle. Screens are read from every window the app
 * shows (activity, dialogs, popups).
 */
@RunWith(RobolectricTestRunner.class)
@LooperMode(LooperMode.Mode.PAUSED)
public abstract class JobTestBase
{
    /** The /24 on loopback that this run's Wi-Fi address and stand-in players use. */
    protected static final String NET = System.getProperty("player.net", "127.0.0");
    protected static final String PLAYER_IP = NET + ".1";

    protected PlayerStandIn player;
    protected ActivityController<MainActivity> controller;
    protected MainActivity activity;

    @Before
    public void startPlayerAndProcess() throws Exception
    {
        newProcess();
        WifiManager wifi = (WifiManager) RuntimeEnvironment.getApplication().getSystemService(Context.WIFI_SERVICE);
        WifiInfo info = ShadowWifiInfo.newInstance();
        shadowOf(info).setInetAddress(InetAddress.getByName(PLAYER_IP));
        shadowOf(wifi).setConnectionInfo(info);
        // Free space on the host's disk, which the image cache sizes itself by (0 unless set).
        ShadowStatFs.registerStats("/", 1 << 20, 1 << 19, 1 << 19);
        player = PlayerStandIn.start(PLAYER_IP, Paths.get("stubs/player-library.txt"));
        // The scan gives each address 30 ms; a JVM's first connect can take longer, so one is made here.
        try (Socket warmUp = new Socket())
        {
            warmUp.connect(new InetSocketAddress(PLAYER_IP, PlayerStandIn.CONTROL_PORT), 5000);
        }
    }

    @After
    public void stopPlayer()
    {
        if (player != null)
            player.stop();
    }

    /**
     * A new process: App's static fields, which outlive a test in Robolectric's sandbox, start
     * afresh and MainApplication restores them from what is saved.
     */
    protected static void newProcess() throws Exception
    {
        for (Field field : App.class.getDeclaredFields())
        {
            int mod = field.getModifiers();
            if (!Modifier.isStatic(mod) || Modifier.isFinal(mod))
                continue;
            Class<?> type = field.getType();
            field.set(null, type == boolean.class ? Boolean.FALSE : type.isPrimitive() ? 0 : null);
        }
        App.isFirstLaunch = true;
        RuntimeEnvironment.getApplication().onCreate();
    }

    protected MainActivity launch()
    {
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        idle();
        return activity;
    }

    protected void idle()
    {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Lets the main looper's clock run on by this long, so animations and delayed posts happen. */
    protected void later(long millis)
    {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /** Idles the main looper until the condition holds, while AsyncTasks run on their threads. */
    protected void waitUntil(String what, BooleanSupplier condition)
    {
        long end = System.currentTimeMillis() + 20000;
        while (true)
        {
            idle();
            if (condition.getAsBoolean())
                return;
            if (System.currentTimeMillis() > end)
                fail("timed out waiting for " + what + "; screen shows " + screenTexts());
            try
            {
                Thread.sleep(20);
            }
            catch (InterruptedException e)
            {
                throw new RuntimeException(e);
            }
        }
    }

    protected static List<View> windows()
    {
        return new ArrayList<View>(WindowManagerGlobal.getInstance().getWindowViews());
    }

    /** Every shown TextView (buttons included) in every window, in drawing order. */
    protected static List<TextView> shownTexts()
    {
        List<TextView> found = new ArrayList<TextView>();
        for (View root : windows())
            collect(root, found);
        return found;
    }

    private static void collect(View view, List<TextView> found)
    {
        if (!view.isShown())
            return;
        if (view instanceof TextView)
            found.add((TextView) view);
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                collect(((ViewGroup) view).getChildAt(i), found);
    }

    protected static List<String> screenTexts()
    {
        List<String> texts = new ArrayList<String>();
        for (TextView view : shownTexts())
            if (view.getText().length() > 0)
                texts.add(view.getText().toString());
        return texts;
    }

    /** The shown TextView whose text is exactly the given one, or null. */
    protected static TextView text(String text)
    {
        for (TextView view : shownTexts())
            if (view.getText().toString().equals(text))
                return view;
        return null;
    }

    protected void waitForText(String text)
    {
        waitUntil("\"" + text + "\"", () -> text(text) != null);
    }

    /**
     * Clicks the topmost shown view with this text: its own click or a parent's, or else the item
     * click of the list, grid or menu row that holds it.
     */
    protected void clickText(String text)
    {
        waitForText(text);
        View view = null;
        for (TextView shown : shownTexts())
            if (shown.getText().toString().equals(text))
                view = shown;
        boolean clicked;
        while (!(clicked = view.performClick()) && view.getParent() instanceof View && !(view.getParent() instanceof AdapterView))
            view = (View) view.getParent();
        if (!clicked && view.getParent() instanceof AdapterView)
        {
            AdapterView<?> list = (AdapterView<?>) view.getParent();
            int position = list.getPositionForView(view);
            list.performItemClick(view, position, list.getItemIdAtPosition(position));
        }
        idle();
    }

    protected void clickId(int id)
    {
        activity.findViewById(id).performClick();
        idle();
    }

    /** The shown view with this id in the topmost window that has one, or null. */
    @SuppressWarnings("unchecked")
    protected <T extends View> T shown(int id)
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

    protected static void assertShown(String... texts)
    {
        for (String text : texts)
            assertNotNull(text + " in " + screenTexts(), text(text));
    }

    /** How many times the stand-in player got exactly this request. */
    protected long count(String request)
    {
        return player.requests().stream().filter(r -> r.equals(request)).count();
    }

    /**
     * Launches and, once the scan is over, adds the stand-in player by typing its IP (IME Done),
     * as the scan's 30 ms probes can miss it on a loaded machine; returns when device selection
     * has closed.
     */
    protected void pickPlayerByIp()
    {
        launch();
        waitUntil("the scan", () -> {
            ListView found = activity.findViewById(R.id.selectdevice_device_list);
            return found != null && found.getCount() > 0 || activity.findViewById(R.id.selectdevice_goto_pch) != null;
        });
        EditText ip = activity.findViewById(R.id.input_ip_text);
        ip.setText(PLAYER_IP);
        ip.onEditorAction(EditorInfo.IME_ACTION_DONE);
        waitUntil("device selection closed", () -> activity.findViewById(R.id.selectdevice_device_list) == null);
    }

    /** From home: Local Media, then the storage. */
    protected void chooseLocalSource(String storage)
    {
        clickText("Local Media");
        clickText(storage);
    }
}
