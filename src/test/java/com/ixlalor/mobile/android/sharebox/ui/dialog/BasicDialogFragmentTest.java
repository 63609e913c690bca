/*
 * Shows a BasicDialogFragment confirm warning inside a Robolectric activity, with a TargetFragment
 * linked under request code 7. It checks which result each button sends back through
 * onActivityResult and whether the dialog then closes. The main looper is idled after each action
 * so that posted fragment transactions and dialog changes run before the asserts.
 */
package com.ixlalor.mobile.android.sharebox.ui.dialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.ixlalor.mobile.android.sharebox.R;
import com.ixlalor.mobile.android.sharebox.activity.ext.BaseShareboxActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class BasicDialogFragmentTest {

    /**
     * Keeps the last result it was given. resultCode starts at 99, which is neither RESULT_OK nor
     * RESULT_CANCELED, so an unchanged 99 means no result arrived.
     */
    public static class TargetFragment extends Fragment {
        int requestCode;
        int resultCode = 99;
        Intent data;

        @Override
        public void onActivityResult(int requestCode, int resultCode, Intent data) {
            this.requestCode = requestCode;
            this.resultCode = resultCode;
            this.data = data;
        }
    }

    private TargetFragment target;

    private Dialog showConfirm(BaseShareboxActivity activity, Intent intent) {
        target = new TargetFragment();
        // `commitNow` attaches the target at once, so it already belongs to the fragment manager
        // when `setTargetFragment` links the dialog to it.
        activity.getSupportFragmentManager().beginTransaction().add(target, "target").commitNow();
        BasicDialogFragment dialogFragment = BasicDialogFragment.confirmWarning("Delete it?", R.string.OK, intent);
        dialogFragment.setTargetFragment(target, 7);
        dialogFragment.show(activity.getSupportFragmentManager(), "confirm");
        // `show` commits its transaction without running it, so the looper must be idled before
        // `getDialog` returns a created, showing dialog.
        shadowOf(Looper.getMainLooper()).idle();
        return dialogFragment.getDialog();
    }

    /** The positive button answers RESULT_OK to the target with the intent; back leaves it open. */
    @Test
    public void confirmAnswersTargetAndStaysOpenOnBack() {
        BaseShareboxActivity activity = Robolectric.buildActivity(BaseShareboxActivity.class).setup().get();
        Intent intent = new Intent("x");
        Dialog dialog = showConfirm(activity, intent);
        assertTrue(dialog.isShowing());
        assertEquals("Delete it?", ((TextView) dialog.findViewById(R.id.popupMessage)).getText().toString());

        // Back must neither close the dialog nor send a result, so resultCode has to stay 99.
        dialog.onBackPressed();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(dialog.isShowing());
        assertEquals(99, target.resultCode);

        // popupButtonAction2 acts as the positive button. The target receives code 7, RESULT_OK
        // and the very intent passed in, and the "confirm" fragment is removed.
        dialog.findViewById(R.id.popupButtonAction2).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(7, target.requestCode);
        assertEquals(Activity.RESULT_OK, target.resultCode);
        assertSame(intent, target.data);
        assertFalse(dialog.isShowing());
        assertEquals(null, activity.getSupportFragmentManager().findFragmentByTag("confirm"));
    }

    @Test
    public void negativeButtonCancels() {
        BaseShareboxActivity activity = Robolectric.buildActivity(BaseShareboxActivity.class).setup().get();
        Dialog dialog = showConfirm(activity, null);
        // popupButtonAction1 acts as the negative button and answers RESULT_CANCELED; here the
        // intent given to the dialog is null.
        dialog.findViewById(R.id.popupButtonAction1).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Activity.RESULT_CANCELED, target.resultCode);
        assertFalse(dialog.isShowing());
    }
}
