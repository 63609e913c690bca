package com.ixlalor.mobile.android.sharebox.model.bean;

/**
 * The account's file size limits, as the server sends them with the Config. The app reads none of
 * its members yet.
 */
public class FileSizeLimits {
}
