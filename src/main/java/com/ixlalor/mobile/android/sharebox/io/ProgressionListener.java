package com.ixlalor.mobile.android.sharebox.io;

/**
 * Hears how many bytes a stream has carried so far.
 */
public interface ProgressionListener {

    void onProgress(long bytesCount);
}
