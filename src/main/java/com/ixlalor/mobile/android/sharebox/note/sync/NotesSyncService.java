/*
 * Exposes a single NotesSyncAdapter, shared by every instance of this service, through the binder
 * the sync framework binds to.
 */
package com.ixlalor.mobile.android.sharebox.note.sync;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * Hands the notes sync adapter to the system's sync manager.
 */
public class NotesSyncService extends Service {

    private static final Object sLock = new Object();
    private static NotesSyncAdapter sSyncAdapter;

    @Override
    public void onCreate() {
        super.onCreate();
        // The lock ensures only one adapter is ever created, even when the service is created
        // again.
        synchronized (sLock) {
            if ( sSyncAdapter == null ) {
                sSyncAdapter = new NotesSyncAdapter(getApplicationContext());
            }
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        // onCreate runs before onBind, so sSyncAdapter is already set here.
        return sSyncAdapter.getSyncAdapterBinder();
    }
}
