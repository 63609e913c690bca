/*
 * Wraps a stream and reports the running total of bytes read or skipped to an optional listener.
 * After abort has been called, possibly from another thread, the next read or skip throws
 * CanceledOperationException.
 */
package com.ixlalor.mobile.android.sharebox.io;

import com.ixlalor.mobile.android.sharebox.operation.core.exception.CanceledOperationException;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Tells its listener the bytes read so far; once aborted, every read throws
 * {@link CanceledOperationException}.
 */
public class CountingInputStream extends FilterInputStream {

    private final ProgressionListener listener;

    private long count;

    private volatile boolean aborted;

    public CountingInputStream(final InputStream in, final ProgressionListener listener) {
        super(in);
        this.listener = listener;
    }

    public void abort() {
        aborted = true;
    }

    @Override
    public int read() throws IOException {
        checkAborted();
        final int b = super.read();
        // The value -1 marks the end of the stream and is not counted.
        if (b != -1) {
            count(1);
        }
        return b;
    }

    @Override
    public int read(final byte[] b, final int off, final int len) throws IOException {
        checkAborted();
        final int n = super.read(b, off, len);
        // Only positive counts are added: -1 at the end of the stream and 0 from a zero-length
        // read leave the total unchanged. FilterInputStream's single-array read calls this method,
        // so those reads are counted here as well.
        if (n > 0) {
            count(n);
        }
        return n;
    }

    @Override
    public long skip(final long n) throws IOException {
        checkAborted();
        final long skipped = super.skip(n);
        // Skipped bytes count as carried. For example, reading 1000 bytes and then skipping 500
        // reports 1500. A skip of 0 still calls the listener, with the same total.
        count(skipped);
        return skipped;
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
