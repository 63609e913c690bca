package com.ixlalor.mobile.android.sharebox.websocket.events.bean;

/**
 * Body of an ACCOUNT_MODIFICATION event: the id of the folder whose content changed.
 */
public class AccountModificationEvent {
    public int id;
}
