/*
 * Hosts FaqFragment in the content area and routes home and back presses through it, so an open
 * answer closes before the activity does. setupFragment runs in onCreate and assigns faqFragment
 * in both of its branches, either reattaching the instance found under the tag "faq" or creating
 * and adding a retained one. onMenuHome and onBackPressed read faqFragment, so they rely on
 * onCreate having finished.
 */
package com.ixlalor.mobile.android.sharebox.activity.settings.faq;

import android.os.Bundle;
import android.view.MenuItem;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.ixlalor.mobile.android.sharebox.R;
import com.ixlalor.mobile.android.sharebox.activity.ext.BaseShareboxActivity;

/**
 * Activity for FAQ.
 */
public class SettingsFaqActivity extends BaseShareboxActivity {

    /**
     * Assigned by setupFragment; read by the back and home handling.
     */
    private FaqFragment faqFragment;

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        bindServices();
        initializeActionBar();
        setContentView(R.layout.activity_faq);
        bindViews();
        setupFragment();
    }

    void onMenuHome() {
        // With an answer open, home goes through onBackPressed, which asks the fragment to return
        // to its list.
        if (faqFragment.isAnswerMode())
            onBackPressed();
        else
            this.finish();
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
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
        // reattached rather than a second copy being added under android.R.id.content.
        faqFragment = (FaqFragment) getSupportFragmentManager().findFragmentByTag("faq");
        if (faqFragment == null) {
            // Instantiate the fragment
            faqFragment = (FaqFragment) Fragment.instantiate(this, FaqFragment.class.getName());
            // A retained instance keeps isAnswerMode and itemPosition when the activity is
            // recreated.
            faqFragment.setRetainInstance(true);
            ft.add(android.R.id.content, faqFragment, "faq");
        } else
            ft.attach(faqFragment);
        ft.commit();
    }

    @Override
    public void onBackPressed() {
        // The fragment returns true when it consumed the press by leaving answer mode; only
        // otherwise does the activity's default back behaviour run.
        if (!faqFragment.onBackPressed())
            super.onBackPressed();
    }

    private void bindServices() {

    }

    private void bindViews() {

    }

    private void initializeActionBar() {
        // Enables the up arrow whose android.R.id.home item onOptionsItemSelected handles.
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setTitle(R.string.FAQ);
    }
}
