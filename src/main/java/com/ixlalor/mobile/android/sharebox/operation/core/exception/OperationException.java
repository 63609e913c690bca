/*
 * Wraps why an operation failed. When built from a cause, it takes the cause's message so the
 * reason shows directly.
 */
package com.ixlalor.mobile.android.sharebox.operation.core.exception;

/**
 * An operation that failed; the cause tells why.
 */
public class OperationException extends Exception {

    private static final long serialVersionUID = 1L;

    public OperationException(final Throwable cause) {
        // A null cause gives a null message.
        super(cause != null ? cause.getMessage() : null, cause);
    }

    public OperationException(final String message) {
        super(message);
    }
}
