package com.ixlalor.mobile.android.sharebox.model.bean;

/**
 * Upload state of a file row. Any state other than UPLOADED counts as still uploading.
 */
public enum ItemLocalState {
    UPLOADING,
    UPLOADED
}
