/*
 * Forwards each failure to operationFailedDetailed together with an error code derived from the
 * exception, and does nothing on the other outcomes. Subclasses override only the callbacks they
 * need.
 */
package com.ixlalor.mobile.android.sharebox.operation;

import com.ixlalor.mobile.android.sharebox.http.ErrorCodeUtils;
import com.ixlalor.mobile.android.sharebox.log.ShareBoxLogger;
import com.ixlalor.mobile.android.sharebox.operation.core.Operation;
import com.ixlalor.mobile.android.sharebox.operation.core.exception.OperationException;
import com.ixlalor.mobile.android.sharebox.operation.core.service.OperationResultListener;

/**
 * A listener that does nothing by default; a failure is also handed on with its error code to
 * {@link #operationFailedDetailed}.
 */
public class BaseOperationResultListener<T> implements OperationResultListener<T> {

    @Override
    public void operationFinished(final Operation operation, final T result) {
    }

    @Override
    public void operationFailed(final Operation operation, final OperationException exception) {
        // Logs the failure first, so every failure is logged even when a subclass leaves
        // operationFailedDetailed empty. A subclass that overrides operationFailed without calling
        // super loses both the log entry and the detailed call.
        ShareBoxLogger.w(this, "operation failed: " + exception.getMessage(), exception);
        operationFailedDetailed(operation, exception, ErrorCodeUtils.getErrorCode(exception));
    }

    /**
     * Empty by default. Override this instead of operationFailed to get the error code already
     * derived from the exception.
     */
    public void operationFailedDetailed(final Operation operation, final OperationException exception,
            final ErrorCodeUtils.ErrorCode errorCode) {
    }

    @Override
    public void operationCanceled(final Operation operation) {
    }

    @Override
    public void operationTerminated(final Operation operation) {
    }
}
