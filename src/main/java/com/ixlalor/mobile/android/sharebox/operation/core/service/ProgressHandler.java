package com.ixlalor.mobile.android.sharebox.operation.core.service;

/**
 * Hears the progress of an operation: done of total.
 */
public interface ProgressHandler {

    void progress(long total, long done);
}
