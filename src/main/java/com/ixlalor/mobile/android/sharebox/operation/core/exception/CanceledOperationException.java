package com.ixlalor.mobile.android.sharebox.operation.core.exception;

/**
 * Thrown from inside an operation that was aborted while it ran.
 */
public class CanceledOperationException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    public CanceledOperationException() {
        super("operation canceled");
    }
}
