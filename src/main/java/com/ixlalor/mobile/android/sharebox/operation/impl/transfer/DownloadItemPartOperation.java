/*
 * Downloads an item's resource with GET into a destination file, returning that file, or null when
 * aborted or canceled. The request goes through checkAndRepeat with a builder that creates a fresh
 * GET each time. The body is then copied into a counting output stream whose callbacks feed the
 * inherited fireProgress. On a failure, cancellation or abort, the partial file is deleted.
 */
package com.ixlalor.mobile.android.sharebox.operation.impl.transfer;

import com.github.kevinsawicki.http.HttpRequest;
import com.ixlalor.mobile.android.sharebox.http.AdvHttpRequester;
import com.ixlalor.mobile.android.sharebox.io.CountingFileOutputStream;
import com.ixlalor.mobile.android.sharebox.io.ProgressionListener;
import com.ixlalor.mobile.android.sharebox.model.bean.Item;
import com.ixlalor.mobile.android.sharebox.operation.core.exception.CanceledOperationException;
import com.ixlalor.mobile.android.sharebox.utils.FileUtils;

import java.io.File;
import java.io.IOException;

public class DownloadItemPartOperation extends TransferOperation {

    private static final long serialVersionUID = -7179436664938496475L;
    private final File destinationFile;
    private CountingFileOutputStream countingFileOutputStream;

    public DownloadItemPartOperation(final String resourceUrl, final Item item, final File destinationFile) {
        super(resourceUrl, item);
        this.destinationFile = destinationFile;
    }

    /**
     * Stops the copy by aborting the output stream; before that stream exists the download stops
     * once the server answers.
     */
    @Override
    public void abort() {
        super.abort();
        if (countingFileOutputStream != null) {
            countingFileOutputStream.abort();
        }
    }

    @Override
    public Object execute() throws IOException {
        // Removes any earlier file first so the copy never starts on top of old data.
        if (destinationFile.exists()) {
            destinationFile.delete();
        }
        // Each build call makes a new request, so checkAndRepeat can issue it again instead of
        // reusing one that has already been sent.
        final AdvHttpRequester.HttpRequestBuilder httpRequestBuilder = new AdvHttpRequester.HttpRequestBuilder() {
            @Override
            public HttpRequest build() {
                return advHttpRequester.get(resourceUrl);
            }
        };
        final HttpRequest httpRequest = this.advHttpRequester.checkAndRepeat(httpRequestBuilder);
        if (isAborted()) {
            return null;
        }
        final long contentLength;
        final long oContentLength = httpRequest.contentLength();
        // A negative value means the server gave no length; the item's size is used instead, so
        // progress still has a total.
        if (oContentLength < 0) {
            contentLength = size();
        } else {
            contentLength = oContentLength;
        }

        countingFileOutputStream = new CountingFileOutputStream(destinationFile, new ProgressionListener() {
            @Override
            public void onProgress(final long bytesCount) {
                fireProgress(contentLength, bytesCount);
            }
        });
        try {
            FileUtils.copy(httpRequest.stream(), countingFileOutputStream);
        } catch (IOException e) {
            if (destinationFile.exists()) {
                destinationFile.delete();
            }
            throw e;
        } catch (CanceledOperationException e) {
            if (destinationFile.exists()) {
                destinationFile.delete();
            }
            return null;
        } finally {
            try {
                if (countingFileOutputStream != null) {
                    countingFileOutputStream.close();
                }
            } catch (Exception e) {
            }
            // A return inside finally replaces any exception in flight, so an aborted download
            // yields null even if the copy threw an IOException.
            if (isAborted()) {
                if (destinationFile.exists()) {
                    destinationFile.delete();
                }

                return null;
            }
        }

        return destinationFile;
    }

}
