/*
 * Hosts SettingsGalleryFragment in the content area under an action bar showing the gallery
 * settings title and an up arrow. Home always finishes the activity, with no fragment-level step
 * in between. setupFragment reattaches the retained fragment found under the tag "settingsgallery"
 * or creates and adds a new one, so a recreated activity keeps a single instance.
 */
package com.ixlalor.mobile.android.sharebox.activity.settings.gallery;

import android.os.Bundle;
import android.view.MenuItem;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.ixlalor.mobile.android.sharebox.R;
import com.ixlalor.mobile.android.sharebox.activity.ext.BaseShareboxActivity;

public class SettingsGalleryActivity extends BaseShareboxActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        bindServices();
        initializeActionBar();
        setContentView(R.layout.activity_settings_gallery);
        bindViews();
        setupFragment();
    }

    /**
     * Unlike the FAQ screen there is no inner page to leave, so home closes the activity directly.
     */
    void onMenuHome() {
        this.finish();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The base class gets the item first; only the home item is handled here.
        if (super.onOptionsItemSelected(item))
            return true;

        boolean handled = false;
        if (item.getItemId() == android.R.id.home) {
            onMenuHome();
            handled = true;
        }
        return handled;
    }

    void setupFragment() {
        // Find or create the retained fragment
        final FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
        // Looking up by tag finds an instance kept from an earlier activity instance, so it is
        // reattached instead of a duplicate being added.
        SettingsGalleryFragment settingsGalleryFragment = (SettingsGalleryFragment) getSupportFragmentManager()
                .findFragmentByTag("settingsgallery");
        if (settingsGalleryFragment == null) {
            // Instantiate the fragment
            settingsGalleryFragment = (SettingsGalleryFragment) Fragment.instantiate(this,
                    SettingsGalleryFragment.class.getName());
            // Retained, so the same fragment object and its fetched services are reused after the
            // activity is recreated.
            settingsGalleryFragment.setRetainInstance(true);
            ft.add(android.R.id.content, settingsGalleryFragment, "settingsgallery");
        } else
            ft.attach(settingsGalleryFragment);
        ft.commit();
    }

    private void bindServices() {

    }

    private void bindViews() {

    }

    private void initializeActionBar() {
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setTitle(R.string.SETTINGS_GALLERY);
    }

}
