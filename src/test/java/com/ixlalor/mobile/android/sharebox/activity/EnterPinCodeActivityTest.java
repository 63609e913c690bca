/*
 * Drives EnterPinCodeActivity by clicking its PinCodeView keys, found by tag, and reads the title
 * text and the result it sets. CREATE asks for a code and then its confirmation. CHECK compares
 * the entry with EXTRA_CODE_TO_MATCH. CHANGE checks the old code before asking for a new one
 * twice. The last two tests cover the lock that MainActivity and UploadFileActivity start when a
 * pin code is stored.
 */
package com.ixlalor.mobile.android.sharebox.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.ixlalor.mobile.android.sharebox.R;
import com.ixlalor.mobile.android.sharebox.ShareBoxApplication;
import com.ixlalor.mobile.android.sharebox.activity.file.upload.UploadFileActivity;
import com.ixlalor.mobile.android.sharebox.activity.main.MainActivity;
import com.ixlalor.mobile.android.sharebox.service.PreferencesService;
import com.ixlalor.mobile.android.sharebox.ui.PinCodeView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowActivity;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class EnterPinCodeActivityTest {

    /**
     * The type goes as its enum name in a string extra. codeToMatch is null for CREATE.
     */
    private EnterPinCodeActivity start(EnterPinCodeActivity.InteractionType type, String codeToMatch) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), EnterPinCodeActivity.class);
        intent.putExtra(EnterPinCodeActivity.EXTRA_TYPE, type.name());
        intent.putExtra(EnterPinCodeActivity.EXTRA_CODE_TO_MATCH, codeToMatch);
        return Robolectric.buildActivity(EnterPinCodeActivity.class, intent).setup().get();
    }

    private static void type(Activity activity, String keys) {
        // Each character must be the tag of a key inside pinCodeView. A character with no key
        // makes findViewWithTag return null, and the click then throws.
        for ( char key : keys.toCharArray() ) {
            activity.findViewById(R.id.pinCodeView).findViewWithTag(String.valueOf(key)).performClick();
        }
    }

    private static String title(Activity activity) {
        return ((TextView) activity.findViewById(R.id.textViewTitle)).getText().toString();
    }

    @Test
    public void createAsksTheNewCodeTwice() {
        EnterPinCodeActivity activity = start(EnterPinCodeActivity.InteractionType.CREATE, null);
        // The first four digits (1234) are the new code and the next four (1243) the confirmation.
        // They differ, so the activity stays open with the mismatch title.
        type(activity, "12341243");
        assertFalse(activity.isFinishing());
        assertEquals(activity.getString(R.string.PINCODE_MISMATCH), title(activity));
        // A matching pair, 1234 then 1234, ends with RESULT_OK and the code in EXTRA_PINCODE.
        type(activity, "12341234");
        ShadowActivity shadow = Shadows.shadowOf(activity);
        assertEquals(Activity.RESULT_OK, shadow.getResultCode());
        assertEquals("1234", shadow.getResultIntent().getStringExtra(EnterPinCodeActivity.EXTRA_PINCODE));
    }

    @Test
    public void checkRefusesAWrongCode() {
        EnterPinCodeActivity activity = start(EnterPinCodeActivity.InteractionType.CHECK, "1234");
        // A wrong entry keeps the activity open. The next four digits are checked afresh.
        type(activity, "0000");
        assertFalse(activity.isFinishing());
        assertEquals(activity.getString(R.string.PINCODE_WRONG), title(activity));
        type(activity, "1234");
        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_OK, Shadows.shadowOf(activity).getResultCode());
    }

    @Test
    public void changeMatchesTheOldCodeFirst() {
        EnterPinCodeActivity activity = start(EnterPinCodeActivity.InteractionType.CHANGE, "1234");
        // 5678 fails against the stored 1234, and the title shows the wrong-code text.
        type(activity, "5678");
        assertEquals(activity.getString(R.string.PINCODE_WRONG), title(activity));
        // The old code is accepted, so the title moves on to asking for the new code.
        type(activity, "1234");
        assertEquals(activity.getString(R.string.PINCODE_NEW), title(activity));
        // The new code 5678 and its confirmation. The result carries the new code.
        type(activity, "56785678");
        assertEquals("5678", Shadows.shadowOf(activity).getResultIntent().getStringExtra(EnterPinCodeActivity.EXTRA_PINCODE));
    }

    @Test
    public void cancelOnAFullCodeOnlyCancels() {
        EnterPinCodeActivity activity = start(EnterPinCodeActivity.InteractionType.CREATE, null);
        PinCodeView view = activity.findViewById(R.id.pinCodeView);
        final List<String> calls = new ArrayList<>();
        // Replaces the activity's listener, so only the view's own calls are recorded, in order.
        view.setListener(new PinCodeView.PinCodeViewListener() {
            @Override
            public void onCancelPinCodeView() {
                calls.add("cancel");
            }

            @Override
            public void onCompletePinCodeView(String pinCode) {
                calls.add(pinCode);
            }
        });
        type(activity, "1234");
        view.findViewWithTag("CANCEL").performClick();
        // A full code fires completion once. Cancel after it adds exactly one cancel call and
        // nothing more.
        assertEquals(List.of("1234", "cancel"), calls);
    }

    @Test
    public void aSetCodeLocksTheAppOnOpen() {
        PreferencesService preferences = ((ShareBoxApplication) RuntimeEnvironment.getApplication()).getPreferencesService();
        preferences.setCredentials("user", "secret");
        preferences.setPinCode("1234");
        // Credentials plus a stored pin code make the launcher start the pin screen. Its recorded
        // intent is used to build the lock.
        MainActivity launcher = Robolectric.buildActivity(MainActivity.class).setup().get();
        Intent intent = Shadows.shadowOf(launcher).getNextStartedActivity();
        EnterPinCodeActivity lock = Robolectric.buildActivity(EnterPinCodeActivity.class, intent).setup().get();
        // On the lock the cancel key is hidden. A wrong code keeps the lock open, and only back
        // closes it.
        assertEquals(View.GONE, lock.findViewById(R.id.pinCodeView).findViewWithTag("CANCEL").getVisibility());
        type(lock, "0000");
        assertFalse(lock.isFinishing());
        lock.onBackPressed();
        assertTrue(lock.isFinishing());
    }

    @Test
    public void askedOnceAProcessWhenRestoredOrSharedInto() {
        PreferencesService preferences = ((ShareBoxApplication) RuntimeEnvironment.getApplication()).getPreferencesService();
        preferences.setCredentials("user", "secret");
        preferences.setPinCode("1234");
        // Passing a Bundle to setup gives the launcher saved state, as in a restored process.
        ActivityController<MainActivity> restored = Robolectric.buildActivity(MainActivity.class).setup(new Bundle());
        Intent intent = Shadows.shadowOf(restored.get()).getNextStartedActivity();
        assertEquals(EnterPinCodeActivity.class.getName(), intent.getComponent().getClassName());
        // A share intent into UploadFileActivity, only created, also starts the pin screen.
        UploadFileActivity shared = Robolectric.buildActivity(UploadFileActivity.class, new Intent(Intent.ACTION_SEND)).create().get();
        assertEquals(EnterPinCodeActivity.class.getName(), Shadows.shadowOf(shared).getNextStartedActivity().getComponent().getClassName());

        // Entering the right code once is enough: after this, the recreated launcher starts
        // nothing, and a second share screen is created as well.
        type(Robolectric.buildActivity(EnterPinCodeActivity.class, intent).setup().get(), "1234");
        restored.recreate();
        Robolectric.buildActivity(UploadFileActivity.class, new Intent(Intent.ACTION_SEND)).create();
        assertNull(Shadows.shadowOf(restored.get()).getNextStartedActivity());
    }
}
