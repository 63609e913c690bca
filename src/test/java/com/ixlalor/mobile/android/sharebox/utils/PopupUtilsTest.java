/*
 * Checks that PopupUtils.waiting shows a ProgressDialog fragment tagged "loading" on the activity
 * and that hideWaiting removes it again. Both calls take effect only once the main looper is
 * idled.
 */
package com.ixlalor.mobile.android.sharebox.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.os.Looper;

import androidx.fragment.app.DialogFragment;

import com.ixlalor.mobile.android.sharebox.activity.ext.BaseShareboxActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PopupUtilsTest {

    /** The waiting popup shows the loading message until it is hidden. */
    @Test
    public void waitingThenHide() {
        BaseShareboxActivity activity = Robolectric.buildActivity(BaseShareboxActivity.class).setup().get();
        PopupUtils.waiting(activity);
        shadowOf(Looper.getMainLooper()).idle();
        // The dialog is kept in a variable so it can still be checked after its fragment has been
        // removed.
        Dialog dialog = ((DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("loading")).getDialog();
        assertTrue(dialog.isShowing());
        assertEquals("Loading…", shadowOf((ProgressDialog) dialog).getMessage().toString());

        PopupUtils.hideWaiting(activity);
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(activity.getSupportFragmentManager().findFragmentByTag("loading"));
        assertFalse(dialog.isShowing());
    }
}
