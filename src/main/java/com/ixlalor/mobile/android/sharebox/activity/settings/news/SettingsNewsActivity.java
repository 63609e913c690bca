/*
 * Shows the news screen by hosting a single NewsFragment under the tag "changelogs". onCreate sets
 * up the action bar, sets the layout and then sets up the fragment. The fragment is found by tag
 * and re-attached, or otherwise created, retained and added. The fragment is also kept in a field
 * so that back presses go to it first.
 */
package com.ixlalor.mobile.android.sharebox.activity.settings.news;

import android.os.Bundle;
import android.view.MenuItem;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.ixlalor.mobile.android.sharebox.R;
import com.ixlalor.mobile.android.sharebox.activity.ext.BaseShareboxActivity;

/**
 * Activity displaying the news.
 */
public class SettingsNewsActivity extends BaseShareboxActivity {

    /**
     * Assigned in setupFragment during onCreate; onBackPressed needs it to be set.
     */
    private NewsFragment newsFragment;

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Initialise action bar home button and title
        initializeActionBar();
        setContentView(R.layout.activity_news);
        setupFragment();
    }

    void onMenuHome() {
        finish();
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        // Let the superclass handle the event first
        if (super.onOptionsItemSelected(item)) {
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
        final FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();

        // The lookup tag must match the tag used in add below, or a new fragment would be added on
        // each recreation.
        newsFragment = (NewsFragment) getSupportFragmentManager().findFragmentByTag("changelogs");
        if (newsFragment == null) {

            newsFragment = (NewsFragment) Fragment.instantiate(this, NewsFragment.class.getName());

            newsFragment.setRetainInstance(true);
            transaction.add(android.R.id.content, newsFragment, "changelogs");
        } else {
            transaction.attach(newsFragment);
        }
        transaction.commit();
    }

    @Override
    public void onBackPressed() {
        // The fragment decides first; the superclass handles the back press only when the
        // fragment's onBackPressed returns false.
        if (!newsFragment.onBackPressed()) {
            // invoke the superclass to handle it
            super.onBackPressed();
        }
    }

    // Initialise action bar
    private void initializeActionBar() {
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setTitle(R.string.NEWS);
    }
}
