/*
 * Hosts one BrowserFileFragment2 as the whole screen and lets it handle the back key before the
 * activity does.
 */
package com.ixlalor.mobile.android.sharebox.activity.browser;

import android.os.Bundle;

import com.ixlalor.mobile.android.sharebox.activity.ext.BaseShareboxActivity;

/**
 * Picks files, or one folder, of this device to upload: returns them as
 * {@link BrowserFileFragment2#EXTRA_FILES}.
 */
public class BrowserFileActivity extends BaseShareboxActivity {

    private BrowserFileFragment2 fragment;

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Looked up by its tag first so that, after the activity is recreated, the fragment the
        // manager restored is reused rather than a second one added.
        fragment = (BrowserFileFragment2) getSupportFragmentManager().findFragmentByTag("browser");
        if ( fragment == null ) {
            fragment = new BrowserFileFragment2();
            getSupportFragmentManager().beginTransaction().add(android.R.id.content, fragment, "browser").commit();
        }
    }

    @Override
    public void onBackPressed() {
        // When the fragment does not take the press, the default back handling applies.
        if ( !fragment.onBackPressed() ) {
            super.onBackPressed();
        }
    }
}
