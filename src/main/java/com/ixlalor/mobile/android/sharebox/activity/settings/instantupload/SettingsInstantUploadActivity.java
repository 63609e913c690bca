/*
 * Shows the instant upload settings screen by hosting one SettingsInstantUploadFragment over the
 * window's content area. onCreate sets up the action bar, sets the layout and then calls
 * setupFragment. setupFragment reuses a fragment already registered under the tag "instantupload"
 * by re-attaching it, or otherwise creates one, retains it and adds it. The home button closes the
 * screen unless the superclass has already handled the selection.
 */
package com.ixlalor.mobile.android.sharebox.activity.settings.instantupload;

import android.os.Bundle;
import android.view.MenuItem;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.ixlalor.mobile.android.sharebox.R;
import com.ixlalor.mobile.android.sharebox.activity.ext.BaseShareboxActivity;

/**
 * Activity for instant upload settings.
 */
public class SettingsInstantUploadActivity extends BaseShareboxActivity {

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Initialise action bar home button and title
        initializeActionBar();
        setContentView(R.layout.activity_settings_instant_upload);
        setupFragment();
    }

    /**
     * Up navigation only finishes this activity and returns to whatever started it.
     */
    void onMenuHome() {
        finish();
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        // Let the superclass handle the event first
        if (super.onOptionsItemSelected(item)) {
            // The superclass gets the first chance at every item, so the home check below runs
            // only for items it does not consume.
            return true;
        }

        if (item.getItemId() == android.R.id.home) {
            // Handle home menu item
            onMenuHome();
            return true;
        }

        return false;
    }

    void setupFragment() {
        // The fragment is looked up by tag before it is created, so a retained instance is not
        // added a second time when the activity is recreated.
        final FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();

        SettingsInstantUploadFragment instantUploadFragment = (SettingsInstantUploadFragment) getSupportFragmentManager()
                .findFragmentByTag("instantupload");
        if (instantUploadFragment == null) {

            instantUploadFragment = (SettingsInstantUploadFragment) Fragment.instantiate(this, SettingsInstantUploadFragment.class.getName());

            instantUploadFragment.setRetainInstance(true);
            // The tag given here must match the lookup tag above, or each recreation would add
            // another fragment.
            transaction.add(android.R.id.content, instantUploadFragment, "instantupload");
        }
        else {
            transaction.attach(instantUploadFragment);
        }
        transaction.commit();
    }

    // Initialise action bar
    private void initializeActionBar() {
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setTitle(R.string.INSTANT_UPLOAD);
    }
}
