package com.ixlalor.mobile.android.sharebox;

import static org.junit.Assert.assertTrue;

import com.ixlalor.mobile.android.sharebox.activity.main.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LauncherTest {

    @Test
    public void launcherStarts() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertTrue(activity.getApplication() instanceof ShareBoxApplication);
    }
}
