/*
 * Writes to a file while reporting the running byte total to an optional listener. After abort has
 * been called, which may happen on another thread, the next write throws before any byte reaches
 * the file.
 */
package com.ixlalor.mobile.android.sharebox.io;

import com.ixlalor.mobile.android.sharebox.operation.core.exception.CanceledOperationException;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * A file output that tells its listener the bytes written so far; once aborted, every write throws
 * {@link CanceledOperationException}.
 */
public class CountingFileOutputStream extends FileOutputStream {

    private final ProgressionListener listener;

    private long count;

    private volatile boolean aborted;

    public CountingFileOutputStream(final File file, final ProgressionListener listener) throws FileNotFoundException {
        super(file);
        this.listener = listener;
    }

    public void abort() {
        aborted = true;
    }

    @Override
    public void write(final int b) throws IOException {
        checkAborted();
        super.write(b);
        count(1);
    }

    @Override
    public void write(final byte[] b) throws IOException {
        // Routed through the three-argument write so that an array write is checked and counted
        // exactly once; FileOutputStream's own array write would not pass through that override.
        write(b, 0, b.length);
    }

    @Override
    public void write(final byte[] b, final int off, final int len) throws IOException {
        checkAborted();
        super.write(b, off, len);
        // Bytes are counted only after the underlying write returns, so a failed write adds
        // nothing. For example, writes of 4096 and then 100 bytes report 4096 and then 4196.
        count(len);
    }

    private void checkAborted() {
        if (aborted) {
            throw new CanceledOperationException();
        }
    }

    private void count(final long n) {
        count += n;
        if (listener != null) {
            listener.onProgress(count);
        }
    }
}
