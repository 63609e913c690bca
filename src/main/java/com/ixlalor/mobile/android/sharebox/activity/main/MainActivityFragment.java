/*
 * Base fragment for the main screen that gives subclasses the shared application services, runs an
 * optional "ready" callback and forwards search and drawer requests to an attached listener. The
 * service fields are filled from the application in onCreate, so subclasses can use them from then
 * on. The ready callback runs on every resume unless setFireOnReadyOnResume(false) was called, in
 * which case a subclass must call fireOnReady itself. The listener calls do nothing while no
 * listener is set.
 */
package com.ixlalor.mobile.android.sharebox.activity.main;

import android.os.Bundle;
import android.view.MenuItem;

import com.ixlalor.mobile.android.sharebox.ShareBoxApplication;
import com.ixlalor.mobile.android.sharebox.activity.ext.BaseSherlockFragment;
import com.ixlalor.mobile.android.sharebox.log.ShareBoxLogger;
import com.ixlalor.mobile.android.sharebox.model.ModelBeanService;
import com.ixlalor.mobile.android.sharebox.model.ModelDatabaseService;
import com.ixlalor.mobile.android.sharebox.model.ModelStorageService;
import com.ixlalor.mobile.android.sharebox.operation.OperationService;
import com.ixlalor.mobile.android.sharebox.service.AdvPopupManager;
import com.ixlalor.mobile.android.sharebox.service.ConfigDependantService;
import com.ixlalor.mobile.android.sharebox.tracking.TrackingService;
import com.ixlalor.mobile.android.sharebox.ui.utils.ContextExtensionKt;

public class MainActivityFragment extends BaseSherlockFragment {

    protected OperationService mOperationService;
    protected ModelBeanService beanService;
    protected ModelDatabaseService databaseService;
    protected ModelStorageService storageService;
    protected TrackingService trackingService;
    protected AdvPopupManager advPopupManager;
    protected ConfigDependantService configDependantService;
    private Runnable onReadyRunnable;
    /**
     * Defaults to true, so each onResume runs the ready callback; a subclass that turns it off
     * decides itself when to call fireOnReady.
     */
    private boolean fireOnReadyOnResume = true;
    private MainActivityFragmentListener listener;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Runs right after super.onCreate, so the service fields stay null until this fragment's
        // onCreate has run.
        bindServices();
    }

    @Override
    protected boolean isOnline() {
        return ContextExtensionKt.isOnline(getContext());
    }

    private void bindServices() {
        ShareBoxApplication application = getShareBoxApplication();
        mOperationService = application.getOperationService();
        beanService = application.getModelBeanService();
        databaseService = application.getModelDatabaseService();
        storageService = application.getModelStorageService();
        trackingService = application.getTrackingService();
        advPopupManager = application.getAdvPopupManager();
        configDependantService = application.getConfigDependantService();
    }

    protected void setActionBarTitle(String title) {
        getActivity().setTitle(title);
    }

    public void setOnReadyRunnable(Runnable onReadyRunnable) {
        this.onReadyRunnable = onReadyRunnable;
    }

    /**
     * Runs the callback on every call, not just once; with no callback set it does nothing.
     */
    protected void fireOnReady() {
        if ( onReadyRunnable != null ) {
            ShareBoxLogger.d(this, "onReadyRunnable.run();");
            onReadyRunnable.run();
        }
    }

    public void setFireOnReadyOnResume(boolean fireOnReadyOnResume) {
        this.fireOnReadyOnResume = fireOnReadyOnResume;
    }

    @Override
    public void onResume() {
        super.onResume();

        if ( fireOnReadyOnResume ) {
            fireOnReady();
        }
    }

    public void setListener(MainActivityFragmentListener listener) {
        this.listener = listener;
    }

    /**
     * The query is dropped silently when no listener is attached.
     */
    protected void setSearchQuery(String query) {
        if ( listener != null ) {
            listener.setSearchQuery(query);
        }
    }

    protected void collapseSearch() {
        if ( listener != null ) {
            listener.collapseSearch();
        }
    }

    protected void collapseMenuDrawer() {
        if ( listener != null ) {
            listener.collapseMenuDrawer();
        }
    }

    protected int getDarkCloudColor() {
        if ( listener != null ) {
            return listener.getDarkCloudColor();
        }

        // With no listener the caller gets 0 instead of a colour from the activity.
        return 0;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The drawer is collapsed for every menu item before the superclass handles it, even when
        // the superclass ends up not handling that item.
        collapseMenuDrawer();
        return super.onOptionsItemSelected(item);
    }

    /**
     * Empty hooks that subclasses override to react to search and favourite sync events.
     */
    public void onSearchOpen() {
    }

    public void onSearchStart(String query) {
    }

    public void onFavoritesNeedSync() {
    }
}
