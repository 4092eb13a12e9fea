package com.cyranex.nmjnavigator.android;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.cyranex.nmjnavigator.android.activity.R;

import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowActivity;

/** J1: starting the app. */
@Config(shadows = StartJobTest.BackPress.class)
public class StartJobTest extends JobTestBase
{
    /**
     * Robolectric's Activity.onBackPressed only finishes; this one pops the fragment back stack
     * first, as the framework does.
     */
    @Implements(Activity.class)
    public static class BackPress extends ShadowActivity
    {
        @RealObject
        private Activity real;

        @Implementation
        @Override
        protected void onBackPressed()
        {
            if (!real.getFragmentManager().popBackStackImmediate())
                real.finish();
        }
    }

    /** With no saved player, home shows and device selection opens; back twice quits; a new launch shows home. */
    @Test
    public void firstStartShowsHomeAndOpensDeviceSelectionThenBackQuits()
    {
        launch();
        assertNotNull(activity.findViewById(R.id.home_btn_select_device));
        waitUntil("device selection", () -> activity.findViewById(R.id.selectdevice_device_list) != null);
        activity.onBackPressed();
        idle();
        assertNull(activity.findViewById(R.id.selectdevice_device_list));
        activity.onBackPressed();
        idle();
        assertTrue(activity.isFinishing());
        controller.pause().stop().destroy();

        launch();
        assertNotNull(activity.findViewById(R.id.home_btn_select_device));
        assertNull(activity.findViewById(R.id.selectdevice_device_list));
    }
}
