package com.ixlalor.mobile.android.sharebox;

import android.app.Application;

import com.ixlalor.mobile.android.sharebox.http.AdvHttpRequester;
import com.ixlalor.mobile.android.sharebox.operation.OperationService;
import com.ixlalor.mobile.android.sharebox.service.Configuration;
import com.ixlalor.mobile.android.sharebox.service.PreferencesService;

/**
 * The app's start: creates its services once and hands them out.
 */
public class ShareBoxApplication extends Application {

    private Configuration configuration;

    private PreferencesService preferencesService;

    private AdvHttpRequester advHttpRequester;

    private OperationService operationService;

    @Override
    public void onCreate() {
        super.onCreate();
        configuration = new Configuration();
        preferencesService = new PreferencesService(this);
        advHttpRequester = new AdvHttpRequester(this, configuration, preferencesService);
        operationService = new OperationService(advHttpRequester);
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
}
