/*
 * Builds the app-wide services and holds them in the one Application object, so every activity and
 * fragment reaches the same instances through its getters. onCreate first creates the
 * configuration, the preferences and the HTTP requester, then the services built on them. The
 * operation service gets its upload service right after, and the instant-upload manager is started
 * last. The database, storage, bean, image-loader, sync, transfer-center and events-monitor
 * services are created on first request in synchronized getters, and those that need others call
 * the other getters, so the chain is built in dependency order. The stored credentials decide
 * whether the push monitor starts, and logout stops that monitor and clears them.
 */
package com.ixlalor.mobile.android.sharebox;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;

import com.ixlalor.mobile.android.sharebox.activity.login.LoginActivity;
import com.ixlalor.mobile.android.sharebox.auth.ShareBoxAccountUtils;
import com.ixlalor.mobile.android.sharebox.cast.GoogleCastManager;
import com.ixlalor.mobile.android.sharebox.gallerysync.GallerySyncStateHolder;
import com.ixlalor.mobile.android.sharebox.service.ApplicationPreference;
import com.ixlalor.mobile.android.sharebox.service.EventBusService;
import com.ixlalor.mobile.android.sharebox.model.ModelBeanService;
import com.ixlalor.mobile.android.sharebox.http.AdvHttpRequester;
import com.ixlalor.mobile.android.sharebox.operation.OperationService;
import com.ixlalor.mobile.android.sharebox.service.AdvImageLoader;
import com.ixlalor.mobile.android.sharebox.service.Configuration;
import com.ixlalor.mobile.android.sharebox.service.PreferencesService;
import com.ixlalor.mobile.android.sharebox.tracking.TrackingService;
import com.ixlalor.mobile.android.sharebox.service.AdvPopupManager;
import com.ixlalor.mobile.android.sharebox.service.ConfigDependantService;
import com.ixlalor.mobile.android.sharebox.model.ModelDatabaseService;
import com.ixlalor.mobile.android.sharebox.model.ModelStorageService;
import com.ixlalor.mobile.android.sharebox.manager.SyncManager;
import com.ixlalor.mobile.android.sharebox.manager.InstantUploadManager;
import com.ixlalor.mobile.android.sharebox.activity.settings.transfercenter.TransferCenterAgregator;
import com.ixlalor.mobile.android.sharebox.service.android.backgroundoperation.UploadOperationService;
import com.ixlalor.mobile.android.sharebox.model.search.SearchMemoryCache;
import com.ixlalor.mobile.android.sharebox.websocket.WebSocketService;
import com.ixlalor.mobile.android.sharebox.websocket.events.EventsMonitorService;
import com.ixlalor.mobile.android.sharebox.websocket.events.ShareImportStateHolder;
import com.j256.ormlite.android.apptools.OpenHelperManager;

/**
 * The app's start: creates its services once and hands them out.
 */
public class ShareBoxApplication extends Application {

    /**
     * Created in onCreate and passed to both the HTTP requester and the web socket service, so
     * both read the same instance.
     */
    private Configuration configuration;

    private PreferencesService preferencesService;

    /**
     * Shared by the operation service, the image loader and the web socket service; logout clears
     * it.
     */
    private AdvHttpRequester advHttpRequester;

    /**
     * Gets its upload service set in onCreate after it is built, because that upload service takes
     * the operation service as an argument.
     */
    private OperationService operationService;
    private TrackingService trackingService;
    private ApplicationPreference applicationPreference;
    private EventBusService eventBusService;
    private AdvPopupManager advPopupManager;
    private ConfigDependantService configDependantService;
    /**
     * Stays null until getModelDatabaseService is first called; onTerminate releases the ORMLite
     * helper only when it was created.
     */
    private ModelDatabaseService modelDatabaseService;
    private AdvImageLoader advImageLoader;
    private GallerySyncStateHolder gallerySyncStateHolder;
    private GoogleCastManager googleCastManager;
    private ModelStorageService modelStorageService;
    private ModelBeanService modelBeanService;
    /**
     * Built with the field rather than in onCreate; the transfer-center aggregator and the events
     * monitor both receive this same instance.
     */
    private ShareImportStateHolder shareImportStateHolder = new ShareImportStateHolder();
    /**
     * Null until getEventsMonitorService is first called, which is why logout checks it before
     * stopping it.
     */
    private EventsMonitorService eventsMonitorService;
    /** Set once the PIN asked when the app opens has been given: it is asked once per process. */
    private boolean pinCodeChecked;

    @Override
    public void onCreate() {
        super.onCreate();
        // Order matters: the requester needs the configuration and the preferences, and the
        // operation service needs the requester.
        configuration = new Configuration();
        preferencesService = new PreferencesService(this);
        advHttpRequester = new AdvHttpRequester(this, configuration, preferencesService);
        operationService = new OperationService(advHttpRequester);
        trackingService = new TrackingService();
        gallerySyncStateHolder = new GallerySyncStateHolder();
        googleCastManager = new GoogleCastManager(this);
        applicationPreference = new ApplicationPreference(this);
        eventBusService = new EventBusService();
        advPopupManager = new AdvPopupManager();
        configDependantService = new ConfigDependantService(preferencesService);
        // Set after construction because UploadOperationService takes the operation service
        // itself, a cycle that constructors alone cannot close.
        operationService.setUploadOperationService(new UploadOperationService(this, operationService));
        instantUploadManager = new InstantUploadManager(this);
        // Started when the process is created, so instant upload runs whatever screen opens first.
        instantUploadManager.start();
    }

    @Override
    public void onTerminate() {
        // ORMLite keeps the open database helper in a static until its last user releases it.
        if (modelDatabaseService != null) {
            OpenHelperManager.releaseHelper();
        }
        super.onTerminate();
    }

    public ApplicationPreference getApplicationPreference() {
        return applicationPreference;
    }

    public EventBusService getEventBusService() {
        return eventBusService;
    }

    public AdvPopupManager getAdvPopupManager() {
        return advPopupManager;
    }

    public ConfigDependantService getConfigDependantService() {
        return configDependantService;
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

    /**
     * Synchronized, so two threads asking at once get one database service; the first call pays
     * for building it.
     */
    public synchronized ModelDatabaseService getModelDatabaseService() {
        if (modelDatabaseService == null) {
            modelDatabaseService = new ModelDatabaseService(this);
        }
        return modelDatabaseService;
    }

    /**
     * The login screen.
     */
    public static Intent loginActivityIntent(final Context context) {
        return new Intent(context, LoginActivity.class);
    }

    /**
     * Signs out: the session and the stored credentials are forgotten, the account removed, and the
     * login screen replaces the activity's task.
     */
    public void logout(final Activity activity) {
        if (eventsMonitorService != null) {
            eventsMonitorService.stop();
        }
        advHttpRequester.clear();
        preferencesService.clearCredentials();
        ShareBoxAccountUtils.removeAccount(this);
        // NEW_TASK with CLEAR_TASK removes every activity of the task, so Back from the login
        // screen cannot return to a signed-in screen.
        activity.startActivity(loginActivityIntent(activity)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK));
        activity.finish();
    }

    /**
     * The loader takes the same HTTP requester that logout clears.
     */
    public synchronized AdvImageLoader getAdvImageLoader() {
        if (advImageLoader == null) {
            advImageLoader = new AdvImageLoader(this, advHttpRequester);
        }
        return advImageLoader;
    }

    public GallerySyncStateHolder getGallerySyncStateHolder() {
        return gallerySyncStateHolder;
    }

    public GoogleCastManager getGoogleCastManager() {
        return googleCastManager;
    }

    public synchronized ModelStorageService getModelStorageService() {
        if (modelStorageService == null) {
            modelStorageService = new ModelStorageService(this);
        }
        return modelStorageService;
    }

    public synchronized ModelBeanService getModelBeanService() {
        if (modelBeanService == null) {
            // Calls the other synchronized getters; they all lock this same object, so the nested
            // calls re-enter the lock and build the database and storage services first when
            // needed.
            modelBeanService = new ModelBeanService(getModelDatabaseService(), getModelStorageService());
        }
        return modelBeanService;
    }

    private SyncManager syncManager;
    private InstantUploadManager instantUploadManager;
    private TransferCenterAgregator transferCenterAgregator;

    /**
     * Not lazy: built and started in onCreate, so it is set for any caller after onCreate.
     */
    public InstantUploadManager getInstantUploadManager() {
        return instantUploadManager;
    }

    /**
     * The transfer center's sources, gathered once; built on the UI thread, which hears its progress.
     */
    public synchronized TransferCenterAgregator getTransferCenterAgregator() {
        if (transferCenterAgregator == null) {
            // Calls getSyncManager, so asking for the transfer center can also build the sync
            // manager and the whole model chain beneath it.
            transferCenterAgregator = new TransferCenterAgregator(this, instantUploadManager, gallerySyncStateHolder,
                    shareImportStateHolder, eventBusService, getSyncManager());
        }
        return transferCenterAgregator;
    }
    /**
     * Created with the instance, not lazily, and never replaced.
     */
    private final SearchMemoryCache searchMemoryCache = new SearchMemoryCache();

    public synchronized SyncManager getSyncManager() {
        if (syncManager == null) {
            // Example: on a fresh process the first call builds the database service, then the
            // storage service, then the bean service from both, then the sync manager.
            syncManager = new SyncManager(getModelDatabaseService(), getModelBeanService(), getModelStorageService(), operationService);
        }
        return syncManager;
    }

    public SearchMemoryCache getSearchMemoryCache() {
        return searchMemoryCache;
    }


    public ShareImportStateHolder getShareImportStateHolder() {
        return shareImportStateHolder;
    }

    /**
     * A plain field, so it is false again whenever the process is recreated and the PIN is asked
     * anew.
     */
    public boolean isPinCodeChecked() {
        return pinCodeChecked;
    }

    /**
     * EnterPinCodeActivity sets this only after a locked check succeeds.
     */
    public void setPinCodeChecked(final boolean pinCodeChecked) {
        this.pinCodeChecked = pinCodeChecked;
    }

    /**
     * The push channel's monitor; it is connected here whenever an account is signed in.
     */
    public synchronized EventsMonitorService getEventsMonitorService() {
        if (eventsMonitorService == null) {
            eventsMonitorService = new EventsMonitorService(
                    new WebSocketService(this, configuration, advHttpRequester, operationService), shareImportStateHolder);
        }
        // Checked on every call, not only the first, so a caller that asks after sign-in starts a
        // monitor that was created while signed out.
        if (preferencesService.containsCredentials()) {
            eventsMonitorService.start();
        }
        return eventsMonitorService;
    }
}
