/*
 * Hosts the PIN code lock settings in a SettingsPinCodeFragment and titles the action bar with
 * PINCODE_LOCK. setupFragment looks for a fragment registered under the tag "settingsgallery" and
 * re-attaches it if found. Otherwise it creates one, retains it and adds it to the content area.
 * Up navigation finishes the activity when the superclass has not handled the item.
 */
package com.ixlalor.mobile.android.sharebox.activity.settings.pincode;

import android.os.Bundle;
import android.view.MenuItem;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.ixlalor.mobile.android.sharebox.R;
import com.ixlalor.mobile.android.sharebox.activity.ext.BaseShareboxActivity;

public class SettingsPinCodeActivity extends BaseShareboxActivity {

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        initializeActionBar();
        setContentView(R.layout.activity_settings_pincode);
        setupFragment();
    }

    void onMenuHome() {
        finish();
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        if (super.onOptionsItemSelected(item)) {
            // Returning here skips the home check below whenever the superclass has already
            // handled the item.
            return true;
        }

        if (item.getItemId() == android.R.id.home) {
            onMenuHome();
            return true;
        }

        return false;
    }

    void setupFragment() {
        final FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();

        // This tag must match the one passed to add below, or a new fragment would be added on
        // every recreation.
        SettingsPinCodeFragment pinCodeFragment = (SettingsPinCodeFragment) getSupportFragmentManager()
                .findFragmentByTag("settingsgallery");
        if (pinCodeFragment == null) {

            pinCodeFragment = (SettingsPinCodeFragment) Fragment.instantiate(this, SettingsPinCodeFragment.class.getName());

            pinCodeFragment.setRetainInstance(true);
            transaction.add(android.R.id.content, pinCodeFragment, "settingsgallery");
        } else {
            transaction.attach(pinCodeFragment);
        }
        transaction.commit();
    }

    // Initialise action bar
    private void initializeActionBar() {
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setTitle(R.string.PINCODE_LOCK);
    }

}
