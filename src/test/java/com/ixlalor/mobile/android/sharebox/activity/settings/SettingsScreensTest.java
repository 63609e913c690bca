/*
 * Checks the settings screens under Robolectric. The first test goes through MainActivity's drawer
 * and opens every settings row, matching each started screen's title to its row. The other tests
 * build one screen each: the FAQ's list and answer switching, the first news row, the gallery
 * options writing preferences and account sync flags, and the PIN code flow. The PIN flow relies
 * on a helper that clicks a button, checks the requested mode and fakes the PIN screen's OK
 * result.
 */
package com.ixlalor.mobile.android.sharebox.activity.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.accounts.Account;
import android.app.Activity;
import android.content.ContentResolver;
import android.content.Intent;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.CompoundButton;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.ViewSwitcher;

import androidx.appcompat.app.AppCompatActivity;

import com.ixlalor.mobile.android.sharebox.R;
import com.ixlalor.mobile.android.sharebox.ShareBoxApplication;
import com.ixlalor.mobile.android.sharebox.activity.EnterPinCodeActivity;
import com.ixlalor.mobile.android.sharebox.activity.settings.gallery.SettingsGalleryActivity;
import com.ixlalor.mobile.android.sharebox.auth.ShareBoxAccountUtils;
import com.ixlalor.mobile.android.sharebox.model.bean.Album;
import com.ixlalor.mobile.android.sharebox.service.ApplicationPreference;
import com.ixlalor.mobile.android.sharebox.service.EventBusService;
import com.ixlalor.mobile.android.sharebox.activity.main.MainActivity;
import com.ixlalor.mobile.android.sharebox.activity.settings.faq.SettingsFaqActivity;
import com.ixlalor.mobile.android.sharebox.activity.settings.news.SettingsNewsActivity;
import com.ixlalor.mobile.android.sharebox.activity.settings.pincode.SettingsPinCodeActivity;
import com.ixlalor.mobile.android.sharebox.service.PreferencesService;
import com.ixlalor.mobile.android.sharebox.ui.settings.SettingsButtonView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowLooper;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class SettingsScreensTest {

    /**
     * Sync authority the gallery settings use for the account's automatic-sync flag and for sync
     * requests.
     */
    private static final String GALLERY_AUTHORITY = "com.ixlalor.mobile.android.sharebox.gallery.stub.provider";

    @Test
    public void theDrawerOpensEachSettingsScreen() throws Exception {
        ShareBoxApplication application = (ShareBoxApplication) RuntimeEnvironment.getApplication();
        // Stores credentials in the app's preferences before MainActivity is built, giving it a
        // signed-in state.
        application.getPreferencesService().setCredentials("user", "secret");
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        ListView drawer = main.findViewById(R.id.main_drawer);
        int section = ((ArrayAdapter<String>) drawer.getAdapter()).getPosition(main.getString(R.string.SETTINGS));
        drawer.performItemClick(null, section, section);
        // Drains the main looper so the settings fragment transaction commits before the fragment
        // is looked up.
        ShadowLooper.idleMainLooper();
        ListView list = ((SettingsFragment) main.getSupportFragmentManager().findFragmentById(R.id.main_content)).getListView();
        // getNextStartedActivity removes the intent it returns, so each row click must start
        // exactly one screen for the next pass to see the next one; the screen class is loaded by
        // name from that intent and built with it, and its action bar title must equal the row
        // text.
        for ( int i = 0; i < list.getCount(); i++ ) {
            list.performItemClick(null, i, i);
            Intent intent = Shadows.shadowOf(main).getNextStartedActivity();
            AppCompatActivity screen = Robolectric.buildActivity(
                    Class.forName(intent.getComponent().getClassName()).asSubclass(AppCompatActivity.class), intent).setup().get();
            assertEquals(list.getItemAtPosition(i), screen.getSupportActionBar().getTitle().toString());
        }
    }

    @Test
    public void faqOpensAnAnswerAndGoesBackToTheList() {
        SettingsFaqActivity activity = Robolectric.buildActivity(SettingsFaqActivity.class).setup().get();
        ListView list = activity.findViewById(R.id.listViewFaq);
        // Position 4 is the entry whose answer and title are asserted just below.
        list.performItemClick(null, 4, 4);
        // The answer resource has a format placeholder filled with the app name, so the expected
        // text is built the same way.
        String answer = String.format(activity.getString(R.string.FAQ_HOW_TO_ADD_FILES_VALUE), activity.getString(R.string.APP_NAME));
        assertEquals(answer, ((TextView) activity.findViewById(R.id.textViewAnswer)).getText().toString());
        assertEquals(activity.getString(R.string.FAQ_HOW_TO_ADD_FILES_TITLE), activity.getSupportActionBar().getTitle());
        // The first back press returns from the answer to the list (switcher child 0) without
        // finishing; only the second one finishes the activity.
        activity.onBackPressed();
        assertFalse(activity.isFinishing());
        assertEquals(0, ((ViewSwitcher) activity.findViewById(R.id.viewSwitcher)).getDisplayedChild());
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void newsListsEachVersionWithItsEntries() {
        SettingsNewsActivity activity = Robolectric.buildActivity(SettingsNewsActivity.class).setup().get();
        ListView list = activity.findViewById(R.id.listViewNews);
        // Row 0 is built straight from the adapter rather than from laid-out children; its entries
        // are each prefixed with "- " and joined by newlines.
        View row = list.getAdapter().getView(0, null, list);
        assertEquals("3.2", ((TextView) row.findViewById(R.id.version)).getText().toString());
        assertEquals("- " + activity.getString(R.string.CHANGELOG_PINCODE) + "\n- " + activity.getString(R.string.CHANGELOG_NOTES),
                ((TextView) row.findViewById(R.id.news)).getText().toString());
    }

    @Test
    public void galleryFiltersSyncSwitchAndPreload() {
        ShareBoxApplication application = (ShareBoxApplication) RuntimeEnvironment.getApplication();
        // The account gives the sync flag and the sync request below something to attach to.
        Account account = ShareBoxAccountUtils.addAccount(application, "user");
        Album album = new Album();
        album.itemId = 1;
        album.name = "Holidays";
        // One stored album lets the hide-small-albums box show an effect: after its click the
        // album table is expected to be empty.
        application.getModelDatabaseService().createOrUpdateAlbums(List.of(album));
        ActivityController<SettingsGalleryActivity> controller = Robolectric.buildActivity(SettingsGalleryActivity.class).setup();
        SettingsGalleryActivity activity = controller.get();
        ApplicationPreference preferences = application.getApplicationPreference();
        activity.findViewById(R.id.cbx_hide_dir_5pics).performClick();
        assertTrue(application.getModelDatabaseService().getAlbums().isEmpty());
        activity.findViewById(R.id.cbx_hide_pic_100k).performClick();
        activity.findViewById(R.id.cbx_hide_pic_gif_bitmap).performClick();
        // Each of the three filter boxes writes its preference when clicked.
        assertTrue(preferences.hideSmallAlbums() && preferences.hideSmallPics() && preferences.hideByTypePics());

        // The sync box turns automatic sync on for the account and gallery authority on the first
        // click and off on the second.
        activity.findViewById(R.id.cbx_gallery_sync).performClick();
        assertTrue(ContentResolver.getSyncAutomatically(account, GALLERY_AUTHORITY));
        activity.findViewById(R.id.cbx_gallery_sync).performClick();
        assertFalse(ContentResolver.getSyncAutomatically(account, GALLERY_AUTHORITY));

        activity.findViewById(R.id.btn_preload).performClick();
        // The shadow resolver counts requests per account and authority; one preload click must
        // give exactly one.
        assertEquals(1, ShadowContentResolver.getStatus(account, GALLERY_AUTHORITY).syncRequests);

        // a closed screen no longer follows the filters
        CompoundButton smallPics = activity.findViewById(R.id.cbx_hide_pic_100k);
        // The button is fetched before teardown; once the screen is destroyed, setting the
        // preference to false and posting its event must leave the box checked as the earlier
        // click left it.
        controller.pause().stop().destroy();
        preferences.putHideSmallPics(false);
        application.getEventBusService().post(EventBusService.EventType.PREF_HIDE_SMALL_PICS);
        assertTrue(smallPics.isChecked());
    }

    @Test
    public void pinCodeTurnsOnChangesAndTurnsOff() {
        SettingsPinCodeActivity activity = Robolectric.buildActivity(SettingsPinCodeActivity.class).setup().get();
        PreferencesService preferences = ((ShareBoxApplication) activity.getApplication()).getPreferencesService();
        SettingsButtonView activate = activity.findViewById(R.id.btn_activate_pincode);
        SettingsButtonView change = activity.findViewById(R.id.btn_change_pincode);
        // Change stays disabled while no PIN code is stored.
        assertFalse(change.isEnabled());

        // With no code, the activate button asks the PIN screen for CREATE; the returned code is
        // stored, the button is relabelled for turning it off and change is enabled.
        answer(activity, activate, new Intent().putExtra(EnterPinCodeActivity.EXTRA_PINCODE, "1234"), "CREATE");
        assertEquals("1234", preferences.getPinCode());
        assertEquals(activity.getString(R.string.DESACTIVATE_PINCODE), activate.getText().toString());
        assertTrue(change.isEnabled());

        // Change asks for CHANGE mode and replaces the stored code with the returned one.
        answer(activity, change, new Intent().putExtra(EnterPinCodeActivity.EXTRA_PINCODE, "5678"), "CHANGE");
        assertEquals("5678", preferences.getPinCode());

        // With a code set, the activate button asks for CHECK; an OK result without a PIN extra is
        // enough to remove the code and restore the button's label.
        answer(activity, activate, new Intent(), "CHECK");
        assertFalse(preferences.hasPinCode());
        assertEquals(activity.getString(R.string.ACTIVATE_PINCODE), activate.getText().toString());
    }

    /** Clicks the button, checks the PIN screen's mode and answers it with RESULT_OK. */
    private static void answer(Activity activity, View button, Intent result, String type) {
        button.performClick();
        Intent request = Shadows.shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(type, request.getStringExtra(EnterPinCodeActivity.EXTRA_TYPE));
        // Delivers RESULT_OK with the given extras as if the PIN screen had answered the intent
        // the button started.
        Shadows.shadowOf(activity).receiveResult(request, Activity.RESULT_OK, result);
        // Drains work posted while the result is handled, so the caller's asserts see its effects.
        ShadowLooper.idleMainLooper();
    }
}
