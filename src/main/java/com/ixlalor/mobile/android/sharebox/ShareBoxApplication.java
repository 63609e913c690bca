package com.ixlalor.mobile.android.sharebox;

import android.app.Application;

/**
 * The app's start: creates its services once and hands them out.
 */
public class ShareBoxApplication extends Application {

    @Override
    public void onCreate() {
        super.onCreate();
    }
}
