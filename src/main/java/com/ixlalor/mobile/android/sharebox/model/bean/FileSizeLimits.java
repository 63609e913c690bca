package com.ixlalor.mobile.android.sharebox.model.bean;

/**
 * The account's file size limits, as the server sends them with the Config.
 */
public class FileSizeLimits {

    /** Largest file the account may upload, in bytes; 0 for no limit. */
    public long maxFileSize;
}
