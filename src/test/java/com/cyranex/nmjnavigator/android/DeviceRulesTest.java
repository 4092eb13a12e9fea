/*
 * Checks, without a player, which firmware codes App accepts and the model name each gives, which
 * strings Util takes as an IP address, and how AbstractPaginationFragment splits a total into load
 * ranges.
 */
package com.cyranex.nmjnavigator.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.cyranex.nmjnavigator.android.fragment.AbstractPaginationFragment;
import com.cyranex.nmjnavigator.android.support.Util;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.LooperMode;

/** The rules J2 to J7 rest on: firmware codes and model names, typed IPs, paged ranges. */
@RunWith(RobolectricTestRunner.class)
@LooperMode(LooperMode.Mode.PAUSED)
public class DeviceRulesTest
{
    private static String model(String code)
    {
        // Only the code part varies between calls; the parts around it are held fixed.
        return App.validateFirmwareVersion("01-17-130508-15-" + code + "-000");
    }

    @Test
    public void firmwareCodeRangeAndModelNames()
    {
        assertEquals("PCH-C300", model("POP-420"));
        assertEquals("PCH-A300", model("POP-421"));
        assertEquals("PCH-A500-U", model("POP-433"));
        assertEquals("Popcorn Hour", model("POP-423"));
        assertEquals("Popcorn Hour", model("POP-500"));
        // POP-419 and POP-501 bracket the accepted range POP-420 to POP-500.
        assertNull(model("POP-419"));
        assertNull(model("POP-501"));
        assertNull(model("PAP-432"));
    }

    @Test
    public void ipAddressShape()
    {
        assertTrue(Util.validateIpAddress("127.0.4.1"));
        assertFalse(Util.validateIpAddress("127.0.4"));
        assertFalse(Util.validateIpAddress("127.0.4.1.5"));
        assertFalse(Util.validateIpAddress("127.0.4.1000"));
        assertFalse(Util.validateIpAddress("127.0.a.1"));
        // A leading space is rejected, so callers must trim typed input first.
        assertFalse(Util.validateIpAddress(" 127.0.4.1"));
    }

    private static String pages(int total)
    {
        // The test sets and reads totalItem, startIndex, endIndex and hasNext from another
        // package, so those fields must stay public.
        AbstractPaginationFragment f = new AbstractPaginationFragment() {};
        f.totalItem = total;
        StringBuilder b = new StringBuilder();
        do
        {
            f.getLoadRange();
            f.calculateLoadMore();
            b.append(f.startIndex).append('-').append(f.endIndex).append(' ');
        }
        while (f.hasNext);
        return b.toString().trim();
    }

    @Test
    public void pagedRangesCoverTheTotal()
    {
        // Pages hold 60 items with an inclusive end: 150 gives 0-59, 60-119 and the 30-item rest
        // 120-149; 61 leaves a one-item page 60-60.
        assertEquals("0-59 60-119 120-149", pages(150));
        assertEquals("0-59 60-119", pages(120));
        assertEquals("0-59 60-60", pages(61));
        assertEquals("0-9", pages(10));
    }
}
