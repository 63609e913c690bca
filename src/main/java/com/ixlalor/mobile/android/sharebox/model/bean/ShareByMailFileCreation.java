package com.ixlalor.mobile.android.sharebox.model.bean;

/**
 * Request to share items or albums by mail.
 */
public class ShareByMailFileCreation {

    public enum ShareByMailCreationType {
        ITEM,
        ALBUM
    }
}
