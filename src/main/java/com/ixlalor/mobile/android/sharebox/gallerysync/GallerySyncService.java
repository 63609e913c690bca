/*
 * Gives the sync framework the gallery sync adapter's binder. One adapter is built per process and
 * shared by every instance of this service.
 */
package com.ixlalor.mobile.android.sharebox.gallerysync;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * Hands the gallery sync adapter to the sync framework.
 */
public class GallerySyncService extends Service {

    private static GallerySyncAdapter syncAdapter;

    @Override
    public void onCreate() {
        super.onCreate();
        // Locking on the class means that two instances created at the same time still build a
        // single adapter.
        synchronized ( GallerySyncService.class ) {
            if ( syncAdapter == null ) {
                syncAdapter = new GallerySyncAdapter(getApplicationContext());
            }
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return syncAdapter.getSyncAdapterBinder();
    }
}
