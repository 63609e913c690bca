package com.ixlalor.mobile.android.sharebox.gallerysync;

import android.accounts.Account;
import android.content.ContentResolver;
import android.os.Bundle;

/**
 * Static helper methods for working with the ShareBox Gallery Sync service
 */
public class GallerySyncUtils {
    /**
     * Content authority used to sync to the stub provider
     */
    public static final String CONTENT_AUTHORITY = "com.ixlalor.mobile.android.sharebox.gallery.stub.provider";

    /**
     * Request a full sync of the gallery.
     */
    public static void askFullSync(Account account) {
        // An empty extras Bundle makes this a plain request, which the system schedules under its
        // normal sync rules.
        ContentResolver.requestSync(account, CONTENT_AUTHORITY, new Bundle());
    }
    
    /**
     * Request a full, manual and expedited sync of the gallery.
     */
    public static void forceFullSync(Account account) {
        // Manual and expedited flags ask the system to run this sync at once, even when automatic
        // sync is off; the extra flag marks it as explicitly requested.
        Bundle extras = new Bundle();
        extras.putBoolean(ContentResolver.SYNC_EXTRAS_MANUAL, true);
        extras.putBoolean(ContentResolver.SYNC_EXTRAS_EXPEDITED, true);
        extras.putBoolean(GallerySyncAdapter.EXTRAS_REQUESTED, true);
        ContentResolver.requestSync(account, CONTENT_AUTHORITY, extras);
    }
    
    /**
     * Enable a full sync of the gallery to this account with a given period (in seconds).
     */
    public static void addPeriodicSync(Account account, int pollFrequency) {
        ContentResolver.addPeriodicSync(account, CONTENT_AUTHORITY, new Bundle(), pollFrequency);
    }
    
    /**
     * Disable periodic syncs of the gallery to this account.
     */
    public static void removePeriodicSync(Account account) {
        // Periodic syncs are matched by account, authority and extras, so this empty Bundle must
        // equal the one used in addPeriodicSync.
        ContentResolver.removePeriodicSync(account, CONTENT_AUTHORITY, new Bundle());
    }
    
    /**
     * Enables gallery sync for accounts whose syncable state is still unknown, or always when requested.
     * It also enables a full sync once every 24 hours.
     */
    public static void configureGallerySync(Account account, boolean uiVisible) {
        // A value below zero means the syncable state was never set for this account.
        if (ContentResolver.getIsSyncable(account, CONTENT_AUTHORITY) < 0 || uiVisible) {
            ContentResolver.setIsSyncable(account, CONTENT_AUTHORITY, 1);
            // Turned off so the gallery only syncs on explicit requests and on the periodic
            // schedule.
            ContentResolver.setSyncAutomatically(account, CONTENT_AUTHORITY, false);
            // 86400 seconds = 24 hours.
            addPeriodicSync(account, 86400);
        }
    }
}
