/*
 * Wraps ContentResolver sync calls for the notes authority, so callers pass only the account.
 * configureNotesSync combines them to enable syncing for an account the first time, or again when
 * forced.
 */
package com.ixlalor.mobile.android.sharebox.note.sync;

import android.accounts.Account;
import android.content.ContentResolver;
import android.os.Bundle;

import com.ixlalor.mobile.android.sharebox.note.db.NotesContract;

public class NotesSyncUtils {

    public static void askFullSync(Account account) {
        ContentResolver.requestSync(account, NotesContract.AUTHORITY, new Bundle());
    }

    public static void forceFullSync(Account account){
        Bundle bundle = new Bundle();
        // Manual and expedited extras ask the sync manager to run this request promptly, even when
        // automatic sync is turned off.
        bundle.putBoolean(ContentResolver.SYNC_EXTRAS_MANUAL, true);
        bundle.putBoolean(ContentResolver.SYNC_EXTRAS_EXPEDITED, true);
        ContentResolver.requestSync(account, NotesContract.AUTHORITY, bundle);
    }

    public static void addPeriodicSync(Account account, int frequency) {
        ContentResolver.addPeriodicSync(account, NotesContract.AUTHORITY, new Bundle(), frequency);
    }

    public static void removePeriodicSync(Account account) {
        ContentResolver.removePeriodicSync(account, NotesContract.AUTHORITY, new Bundle());
    }

    public static void configureNotesSync(Account account, boolean forceSync) {
        // getIsSyncable is negative while syncability is still unknown for the account, so setup
        // runs once per account unless forceSync is true.
        if (ContentResolver.getIsSyncable(account, NotesContract.AUTHORITY) < 0 || forceSync) {
            ContentResolver.setIsSyncable(account, NotesContract.AUTHORITY, 1);
            ContentResolver.setSyncAutomatically(account, NotesContract.AUTHORITY, true);
            // The period is in seconds, so 60*60 schedules a sync every hour.
            addPeriodicSync(account, 60*60);
            forceFullSync(account);
        }
    }


}
