package com.ixlalor.mobile.android.sharebox.utils;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "en-rUS")
public class FormatUtilsTest {

    /** Month keys of the gallery's months read as month and year; anything else is shown as it is. */
    @Test
    public void monthYear() {
        java.util.Locale.setDefault(java.util.Locale.US);
        assertEquals("March 2024", FormatUtils.formatMonthYear("2024-03"));
        assertEquals("December 2023", FormatUtils.formatMonthYear("2023-12-31"));
        assertEquals("Unknown", FormatUtils.formatMonthYear("Unknown"));
        assertEquals("2024-13", FormatUtils.formatMonthYear("2024-13"));
    }
}
