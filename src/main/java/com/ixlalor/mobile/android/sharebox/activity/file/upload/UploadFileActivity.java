/*
 * Calls EnterPinCodeActivity.askOnOpen on open, then hosts a single upload fragment tagged
 * "upload" and lets that fragment handle the back key first.
 */
package com.ixlalor.mobile.android.sharebox.activity.file.upload;

import android.os.Bundle;

import com.ixlalor.mobile.android.sharebox.activity.EnterPinCodeActivity;
import com.ixlalor.mobile.android.sharebox.activity.ext.BaseShareboxActivity;

/**
 * Receives files other apps share (ACTION_SEND, ACTION_SEND_MULTIPLE) and sends them into the
 * folder the user picks.
 */
public class UploadFileActivity extends BaseShareboxActivity {

    private UploadFileFragment fragment;

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        EnterPinCodeActivity.askOnOpen(this);
        // After a recreation the fragment manager has already restored the tagged fragment, so a
        // new one is added only when the lookup finds none.
        fragment = (UploadFileFragment) getSupportFragmentManager().findFragmentByTag("upload");
        if ( fragment == null ) {
            fragment = new UploadFileFragment();
            getSupportFragmentManager().beginTransaction().add(android.R.id.content, fragment, "upload").commit();
        }
    }

    @Override
    public void onBackPressed() {
        // The fragment returns true when it used the back press, and only otherwise does the
        // default handling run.
        if ( !fragment.onBackPressed() ) {
            super.onBackPressed();
        }
    }
}
