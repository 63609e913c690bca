package com.ixlalor.mobile.android.sharebox;

import android.app.Application;

import com.ixlalor.mobile.android.sharebox.model.ModelBeanService;
import com.ixlalor.mobile.android.sharebox.model.ModelDatabaseService;
import com.ixlalor.mobile.android.sharebox.model.ModelStorageService;
import com.ixlalor.mobile.android.sharebox.tracking.TrackingService;

/**
 * The app's start: creates its services once and hands them out.
 */
public class ShareBoxApplication extends Application {

    private TrackingService trackingService;
    private ModelDatabaseService modelDatabaseService;
    private ModelStorageService modelStorageService;
    private ModelBeanService modelBeanService;

    @Override
    public void onCreate() {
        super.onCreate();
        trackingService = new TrackingService();
    }

    public TrackingService getTrackingService() {
        return trackingService;
    }

    public synchronized ModelDatabaseService getModelDatabaseService() {
        if (modelDatabaseService == null) {
            modelDatabaseService = new ModelDatabaseService(this);
        }
        return modelDatabaseService;
    }

    public synchronized ModelStorageService getModelStorageService() {
        if (modelStorageService == null) {
            modelStorageService = new ModelStorageService(this);
        }
        return modelStorageService;
    }

    public synchronized ModelBeanService getModelBeanService() {
        if (modelBeanService == null) {
            modelBeanService = new ModelBeanService(getModelDatabaseService(), getModelStorageService());
        }
        return modelBeanService;
    }
}
