package com.ixlalor.mobile.android.sharebox.operation.core;

import com.ixlalor.mobile.android.sharebox.operation.core.exception.OperationException;
import com.ixlalor.mobile.android.sharebox.operation.core.service.ProgressHandler;

/**
 * A unit of work the OperationService runs off the UI thread.
 */
public interface Operation {

    String getTag();

    void setTag(String tag);

    String getResourceUrl();

    void setOperationId(int operationId);

    int getOperationId();

    void abort();

    boolean isAborted();

    void setProgressOperationHandler(ProgressHandler progressHandler);

    /**
     * Runs the operation and returns its result.
     */
    Object start() throws OperationException;
}
