package com.ixlalor.mobile.android.sharebox.websocket.events;

/**
 * The server events the app listens to; the names are the frames' subjects.
 */
public enum EventType {
    ACCOUNT_MODIFICATION, SHARE_IMPORT
}
