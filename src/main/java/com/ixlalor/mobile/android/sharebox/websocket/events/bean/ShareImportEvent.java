package com.ixlalor.mobile.android.sharebox.websocket.events.bean;

/**
 * Body of a SHARE_IMPORT event: how many items a share import into the account holds, and how many are in.
 */
public class ShareImportEvent {
    public int total;
    public int progress;
}
