package com.ixlalor.mobile.android.sharebox;

import android.app.Application;

import com.ixlalor.mobile.android.sharebox.http.AdvHttpRequester;
import com.ixlalor.mobile.android.sharebox.operation.OperationService;
import com.ixlalor.mobile.android.sharebox.service.Configuration;
import com.ixlalor.mobile.android.sharebox.service.PreferencesService;
import com.ixlalor.mobile.android.sharebox.tracking.TrackingService;
import com.ixlalor.mobile.android.sharebox.model.ModelDatabaseService;

/**
 * The app's start: creates its services once and hands them out.
 */
public class ShareBoxApplication extends Application {

    private Configuration configuration;

    private PreferencesService preferencesService;

    private AdvHttpRequester advHttpRequester;

    private OperationService operationService;
    private TrackingService trackingService;
    private ModelDatabaseService modelDatabaseService;

    @Override
    public void onCreate() {
        super.onCreate();
        configuration = new Configuration();
        preferencesService = new PreferencesService(this);
        advHttpRequester = new AdvHttpRequester(this, configuration, preferencesService);
        operationService = new OperationService(advHttpRequester);
        trackingService = new TrackingService();
    }

    public Configuration getConfiguration() {
        return configuration;
    }

    public PreferencesService getPreferencesService() {
        return preferencesService;
    }

    public AdvHttpRequester getAdvHttpRequester() {
        return advHttpRequester;
    }

    public OperationService getOperationService() {
        return operationService;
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
}
