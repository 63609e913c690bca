package com.ixlalor.mobile.android.sharebox.model.json;

/**
 * JSON that could not be read or written.
 */
public class JsonTransformerException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    public JsonTransformerException(final Throwable cause) {
        super(cause);
    }
}
