/*
 * Uploads an item's data as a raw octet-stream POST and keeps the Item the server returns.
 * Subclasses supply the bytes through getInputStream. execute wraps them in a counting stream that
 * feeds fireProgress against the item's size, sends them, and parses the reply. Once that parse
 * succeeds, getItem and everything built on it report the server's item instead of the one given
 * at construction.
 */
package com.ixlalor.mobile.android.sharebox.operation.impl.transfer;

import com.github.kevinsawicki.http.HttpRequest;
import com.google.gson.reflect.TypeToken;
import com.ixlalor.mobile.android.sharebox.http.AdvHttpException;
import com.ixlalor.mobile.android.sharebox.io.CountingInputStream;
import com.ixlalor.mobile.android.sharebox.io.ProgressionListener;
import com.ixlalor.mobile.android.sharebox.log.ShareBoxLogger;
import com.ixlalor.mobile.android.sharebox.model.bean.Item;
import com.ixlalor.mobile.android.sharebox.model.json.JsonTransformerException;
import com.ixlalor.mobile.android.sharebox.operation.core.exception.CanceledOperationException;
import com.ixlalor.mobile.android.sharebox.utils.IOUtils;

import java.io.FileNotFoundException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

public abstract class UploadTransferOperation extends TransferOperation {

    private CountingInputStream currentInputStream;

    /**
     * Item parsed from the upload reply; it stays null until a reply parses, and is set to null
     * when parsing fails.
     */
    private Item usableItem;

    private static final String CONTENT_TYPE = "application/octet-stream";
    private static final int CHUNK_SIZE = 8192;

    protected UploadTransferOperation(final String resourceUrl, final Item item) {
        super(resourceUrl, item);
    }

    @Override
    public Item getItem() {
        // After a successful upload this returns the server's item, so thumbnailUri and
        // getPreCreatedItem follow it.
        if (usableItem != null) {
            return usableItem;
        }
        return super.getItem();
    }

    /**
     * Get the uploaded item if available, otherwise the original item
     * 
     * @return The item
     */
    public Item getPreCreatedItem() {
        return getItem();
    }

    @Override
    public void abort() {
        super.abort();
        // Reaches the stream that send is reading, so an abort also acts during the transfer and
        // not only at the checks before and after it.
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
        // The size comes from the constructor's item. It is used both to choose between chunked
        // and fixed length and as the progress total.
        final long fileLength = size();
        fireProgress(fileLength, 0);

        try {
            final HttpRequest httpRequestBuilder = this.advHttpRequester.post(resourceUrl);
            httpRequestBuilder.contentType(CONTENT_TYPE);
            httpRequestBuilder.header("Content-Disposition",
                    "attachment; filename*=UTF-8''" + URLEncoder.encode(name(), "UTF-8"));

            // Lengths above Integer.MAX_VALUE do not fit contentLength's int, so those uploads are
            // chunked in 8192-byte pieces.
            if (fileLength > Integer.MAX_VALUE) {
                httpRequestBuilder.chunk(CHUNK_SIZE);
            } else {
                httpRequestBuilder.contentLength((int) fileLength);
            }

            final InputStream inputStream = getInputStream();
            currentInputStream = new CountingInputStream(inputStream, new ProgressionListener() {
                @Override
                public void onProgress(final long bytesCount) {
                    fireProgress(fileLength, bytesCount);
                }
            });
            httpRequestBuilder.send(currentInputStream);
            advHttpRequester.check(httpRequestBuilder);
            if (isAborted()) {
                ShareBoxLogger.d(this, "send file operation is aborted");
                return null;
            }
            // Stored before returning so getItem switches to the uploaded item; a null parse
            // result leaves getItem on the original.
            usableItem = onSuccessResponseOnce(httpRequestBuilder);
            return usableItem;
        } catch (CanceledOperationException ex) {
            ShareBoxLogger.d(this, "send file operation is canceled");
            return null;
        } finally {
            IOUtils.closeQuietly(currentInputStream);
        }
    }

    private Item onSuccessResponseOnce(final HttpRequest httpRequestBuilder) {
        try {
            final Item item = this.beanJsonTransformer.transform(httpRequestBuilder.body(), new TypeToken<Item>() {
            });
            // On a first run getItem still gives the original here, since usableItem is assigned
            // only after this method returns, so the server's item keeps the local id.
            item.localId = getItem().localId;
            item.fillCreator();
            ShareBoxLogger.i(this, "item transformed " + item);
            return item;
        } catch (JsonTransformerException e) {
            ShareBoxLogger.e(this, "error while transforming json to item", e);
            return null;
        }
    }

    /**
     * Called once per execute, after the headers are set; execute's finally block closes the
     * stream through its counting wrapper.
     */
    protected abstract InputStream getInputStream() throws FileNotFoundException;
}
