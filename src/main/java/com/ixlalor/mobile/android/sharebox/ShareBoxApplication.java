package com.ixlalor.mobile.android.sharebox;

import android.app.Application;

import com.ixlalor.mobile.android.sharebox.tracking.TrackingService;

/**
 * The app's start: creates its services once and hands them out.
 */
public class ShareBoxApplication extends Application {

    private TrackingService trackingService;

    @Override
    public void onCreate() {
        super.onCreate();
        trackingService = new TrackingService();
    }

    public TrackingService getTrackingService() {
        return trackingService;
    }
}
