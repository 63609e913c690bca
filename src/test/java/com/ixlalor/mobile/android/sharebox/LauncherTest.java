/*
 * Checks under Robolectric where MainActivity leads on start. With no stored credentials it starts
 * LoginActivity and finishes. With credentials in the preferences it stays open and its drawer has
 * an adapter.
 */
package com.ixlalor.mobile.android.sharebox;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.ListView;

import com.ixlalor.mobile.android.sharebox.activity.login.LoginActivity;
import com.ixlalor.mobile.android.sharebox.activity.main.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LauncherTest {

    @Test
    public void launcherAsksToSignInFirst() {
        // setup() drives the activity through create, start and resume before the checks.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Robolectric records the started intent instead of launching it, so the target class is
        // read from the intent's component.
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(LoginActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void signedInLauncherShowsTheSections() {
        // Only stores the credentials in the preferences. This class declares no server rule.
        TestServer.app().getPreferencesService().setCredentials(TestServer.LOGIN, TestServer.PASSWORD);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertFalse(activity.isFinishing());
        ListView drawer = activity.findViewById(R.id.main_drawer);
        assertTrue(drawer.getAdapter() != null);
    }
}
