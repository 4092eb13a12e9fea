package com.cyranex.nmjnavigator.android;

import static org.junit.Assert.assertNotNull;

import com.cyranex.nmjnavigator.android.activity.R;

import org.junit.Test;

/** J1: starting the app. */
public class StartJobTest extends JobTestBase
{
    @Test
    public void firstStartShowsHomeAndOpensDeviceSelection()
    {
        launch();
        assertNotNull(activity.findViewById(R.id.home_btn_select_device));
        waitUntil("device selection", () -> activity.findViewById(R.id.selectdevice_device_list) != null);
    }
}
