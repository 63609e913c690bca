package com.ixlalor.mobile.android.sharebox.utils;

import java.io.Closeable;
import java.io.IOException;

public final class IOUtils {

    private IOUtils() {
    }

    /**
     * Closes the stream, if there is one, and ignores a failure to close it.
     */
    public static void closeQuietly(Closeable closeable) {
        if ( closeable == null ) {
            return;
        }
        try {
            closeable.close();
        } catch ( IOException e ) {
            // nothing more can be done with it
        }
    }
}
