package com.ixlalor.mobile.android.sharebox.activity.ext;

import android.view.View;

import androidx.appcompat.app.AppCompatActivity;

import com.ixlalor.mobile.android.sharebox.ShareBoxApplication;
import com.ixlalor.mobile.android.sharebox.ui.utils.ContextExtensionKt;

/**
 * Common base of the app's activities: typed access to the application and a few view helpers.
 * Up (android.R.id.home) is left to the subclasses.
 */
public class BaseShareboxActivity extends AppCompatActivity {

    public ShareBoxApplication getShareBoxApplication() {
        return (ShareBoxApplication) getApplication();
    }

    public View findView(int id) {
        return findViewById(id);
    }

    protected boolean isOnline() {
        return ContextExtensionKt.isOnline(this);
    }
}
