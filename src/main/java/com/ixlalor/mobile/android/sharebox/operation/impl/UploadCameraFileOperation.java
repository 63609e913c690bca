/*
 * Uploads one camera file to a URL as a raw octet-stream POST and returns the server's JSON reply
 * as an Item. execute builds the request, streams the file through a counting stream whose
 * callbacks feed fireProgress, and then parses the body. abort sets the inherited abort state and
 * also aborts that stream. The progress handler can be replaced through the setter at any time,
 * and progress is reported as the byte count against instantUploadFile.length.
 */
package com.ixlalor.mobile.android.sharebox.operation.impl;

import com.github.kevinsawicki.http.HttpRequest;
import com.google.gson.reflect.TypeToken;
import com.ixlalor.mobile.android.sharebox.http.AdvHttpException;
import com.ixlalor.mobile.android.sharebox.io.CountingInputStream;
import com.ixlalor.mobile.android.sharebox.io.ProgressionListener;
import com.ixlalor.mobile.android.sharebox.log.ShareBoxLogger;
import com.ixlalor.mobile.android.sharebox.model.bean.InstantUploadFile;
import com.ixlalor.mobile.android.sharebox.model.bean.Item;
import com.ixlalor.mobile.android.sharebox.model.json.JsonTransformerException;
import com.ixlalor.mobile.android.sharebox.operation.AbstractHttpOperation;
import com.ixlalor.mobile.android.sharebox.operation.core.exception.CanceledOperationException;
import com.ixlalor.mobile.android.sharebox.operation.core.service.ProgressHandler;
import com.ixlalor.mobile.android.sharebox.utils.IOUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

/**
 * Operation that uploads a camera file
 */
public class UploadCameraFileOperation extends AbstractHttpOperation {
    /**
     * Source of the upload: its path names the file to read, and its length is the total used both
     * for the request size and for progress.
     */
    private final InstantUploadFile instantUploadFile;
    /**
     * Last fraction sent, written by fireProgress; for example 4096 of 8192 bytes gives 0.5.
     */
    private float progress;

    private ProgressHandler progressOperationHandler;

    private static final String CONTENT_TYPE = "application/octet-stream";
    private static final int CHUNK_SIZE = 8192;
    /**
     * Stream of the upload in progress, kept in a field so abort, which may run while send blocks,
     * can reach it; it stays null until execute opens the file.
     */
    private CountingInputStream currentInputStream;

    public UploadCameraFileOperation(final String resourceUrl, final InstantUploadFile instantUploadFile,
            final ProgressHandler progressOperationHandler) {
        super(resourceUrl);
        this.instantUploadFile = instantUploadFile;
        this.progressOperationHandler = progressOperationHandler;
    }

    @Override
    public void abort() {
        super.abort();
        // Before execute opens the file there is no stream, so only the inherited abort state
        // applies, and execute checks it before starting.
        if (currentInputStream != null) {
            currentInputStream.abort();
        }
    }

    @Override
    public Object execute() throws AdvHttpException, FileNotFoundException, UnsupportedEncodingException {
        if (isAborted()) {
            ShareBoxLogger.d(this, "send file operation is aborted");
            return null;
        }
        final long fileLength = instantUploadFile.length;
        // Reports 0 before any byte goes out so the handler sees the upload start.
        fireProgress(fileLength, 0);
        try {
            final File file = new File(instantUploadFile.path);
            final HttpRequest httpRequestBuilder = this.advHttpRequester.post(resourceUrl);
            httpRequestBuilder.contentType(CONTENT_TYPE);
            // The file name is URL-encoded as UTF-8 for the filename* form of the header, so names
            // with non-ASCII characters can be carried.
            httpRequestBuilder.header("Content-Disposition",
                    "attachment; filename*=UTF-8''" + URLEncoder.encode(file.getName(), "UTF-8"));

            // contentLength takes an int, so a length above Integer.MAX_VALUE cannot be declared;
            // such files are sent in chunked mode with 8192-byte chunks instead.
            if (fileLength > Integer.MAX_VALUE) {
                httpRequestBuilder.chunk(CHUNK_SIZE);
            } else {
                httpRequestBuilder.contentLength((int) fileLength);
            }

            FileInputStream inputStream = new FileInputStream(file);
            currentInputStream = new CountingInputStream(inputStream, new ProgressionListener() {
                @Override
                public void onProgress(final long bytesCount) {
                    fireProgress(fileLength, bytesCount);
                }
            });
            httpRequestBuilder.send(currentInputStream);
            advHttpRequester.check(httpRequestBuilder);
            // An abort during send that did not end in an exception is caught here, so no reply is
            // parsed for it.
            if (isAborted()) {
                ShareBoxLogger.d(this, "send file operation is aborted");
                return null;
            }
            return onSuccessResponseOnce(httpRequestBuilder);
        } catch (CanceledOperationException ex) {
            ShareBoxLogger.d(this, "send file operation is canceled");
            return null;
        } finally {
            IOUtils.closeQuietly(currentInputStream);
        }
    }

    /**
     * Parses the response body into an Item and fills its creator. A JSON failure is logged and
     * yields null, so callers get null both for aborts and for unparsable replies.
     */
    private Item onSuccessResponseOnce(final HttpRequest httpRequestBuilder) {
        try {
            final Item item = this.beanJsonTransformer.transform(httpRequestBuilder.body(), new TypeToken<Item>() {
            });
            item.fillCreator();
            ShareBoxLogger.i(this, "item transformed " + item);
            return item;
        } catch (JsonTransformerException e) {
            ShareBoxLogger.e(this, "error while transforming json to item", e);
            return null;
        }
    }

    @Override
    public void setProgressOperationHandler(final ProgressHandler progressOperationHandler) {
        this.progressOperationHandler = progressOperationHandler;
    }

    private void fireProgress(final long size, final long progress) {
        // The byte count is divided as a float; with size 0 the result is NaN or infinity rather
        // than an exception.
        this.progress = (float) progress / size;
        // Read once into a local so the null check and the call use the same handler even if the
        // setter runs in between.
        final ProgressHandler progressOperationHandler = this.progressOperationHandler;
        if (progressOperationHandler != null) {
            progressOperationHandler.progress(size, progress);
        }
    }
}
