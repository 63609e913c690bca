package com.ixlalor.mobile.android.sharebox;

import android.app.Application;

import com.ixlalor.mobile.android.sharebox.model.ModelDatabaseService;

/**
 * The app's start: creates its services once and hands them out.
 */
public class ShareBoxApplication extends Application {

    private ModelDatabaseService modelDatabaseService;

    @Override
    public void onCreate() {
        super.onCreate();
    }

    public synchronized ModelDatabaseService getModelDatabaseService() {
        if (modelDatabaseService == null) {
            modelDatabaseService = new ModelDatabaseService(this);
        }
        return modelDatabaseService;
    }
}
