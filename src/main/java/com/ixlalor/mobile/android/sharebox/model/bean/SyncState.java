package com.ixlalor.mobile.android.sharebox.model.bean;

/**
 * Favourite (offline) mark of an item: stored by name in the item table.
 */
public enum SyncState {
    NO_SYNC,
    TO_SYNC,
    SYNCED
}
