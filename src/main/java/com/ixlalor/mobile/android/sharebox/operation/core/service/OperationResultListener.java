package com.ixlalor.mobile.android.sharebox.operation.core.service;

import com.ixlalor.mobile.android.sharebox.operation.core.Operation;
import com.ixlalor.mobile.android.sharebox.operation.core.exception.OperationException;

/**
 * Hears how an operation ended, on the UI thread: one of finished, failed or canceled, then
 * terminated.
 */
public interface OperationResultListener<T> {

    void operationFinished(Operation operation, T result);

    void operationFailed(Operation operation, OperationException exception);

    void operationCanceled(Operation operation);

    void operationTerminated(Operation operation);
}
