package com.ixlalor.mobile.android.sharebox.operation;

import android.net.Uri;
import com.google.gson.reflect.TypeToken;
import com.ixlalor.mobile.android.sharebox.model.bean.Album;
import com.ixlalor.mobile.android.sharebox.model.bean.AlbumItemsByMonth;
import com.ixlalor.mobile.android.sharebox.model.bean.Item;
import com.ixlalor.mobile.android.sharebox.operation.impl.GetGalleryOperation;
import java.util.List;
import android.os.Handler;
import android.os.Looper;

import com.ixlalor.mobile.android.sharebox.http.AdvHttpRequester;
import com.ixlalor.mobile.android.sharebox.model.bean.Config;
import com.ixlalor.mobile.android.sharebox.model.json.JsonTransformer;
import com.ixlalor.mobile.android.sharebox.operation.core.Operation;
import com.ixlalor.mobile.android.sharebox.operation.core.exception.CanceledOperationException;
import com.ixlalor.mobile.android.sharebox.operation.core.exception.OperationException;
import com.ixlalor.mobile.android.sharebox.operation.core.service.OperationResultListener;
import com.ixlalor.mobile.android.sharebox.operation.impl.GetConfigOperation;

import android.util.Pair;
import com.ixlalor.mobile.android.sharebox.service.android.backgroundoperation.FileTransferService;
import com.ixlalor.mobile.android.sharebox.service.android.backgroundoperation.UploadOperationService;
import java.io.File;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Runs operations off the UI thread and reports on the UI thread how each ended: finished, failed
 * or canceled (aborted), then terminated.
 */
public class OperationService {

    protected final AdvHttpRequester advHttpRequester;

    protected final JsonTransformer jsonTransformer = new JsonTransformer();

    private final ThreadPoolExecutor executor = new ThreadPoolExecutor(4, 4, 30, TimeUnit.SECONDS,
            new LinkedBlockingQueue<Runnable>());

    private final Handler uiHandler = new Handler(Looper.getMainLooper());

    private final AtomicInteger nextOperationId = new AtomicInteger();

    public OperationService(final AdvHttpRequester advHttpRequester) {
        this.advHttpRequester = advHttpRequester;
        executor.allowCoreThreadTimeOut(true);
    }

    /**
     * Starts the operation in the background; the listener (may be null) hears its end.
     */
    @SuppressWarnings("unchecked")
    public <T> Operation executeRestOperation(final Operation operation, final OperationResultListener<T> listener) {
        prepare(operation);
        executor.execute(new Runnable() {
            @Override
            public void run() {
                Object result = null;
                OperationException failure = null;
                try {
                    if (!operation.isAborted()) {
                        result = operation.start();
                    }
                } catch (CanceledOperationException e) {
                    // reported as canceled below: the operation is aborted
                } catch (OperationException e) {
                    failure = e;
                } catch (RuntimeException e) {
                    failure = new OperationException(e);
                }
                final Object finalResult = result;
                final OperationException finalFailure = failure;
                uiHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (listener == null) {
                            return;
                        }
                        if (operation.isAborted()) {
                            listener.operationCanceled(operation);
                        } else if (finalFailure != null) {
                            listener.operationFailed(operation, finalFailure);
                        } else {
                            listener.operationFinished(operation, (T) finalResult);
                        }
                        listener.operationTerminated(operation);
                    }
                });
            }
        });
        return operation;
    }

    /**
     * Runs the operation on the calling thread (not the UI thread) and returns its result.
     */
    public Object executeRestOperationSync(final Operation operation) throws OperationException {
        prepare(operation);
        try {
            return operation.start();
        } catch (RuntimeException e) {
            throw new OperationException(e);
        }
    }

    /**
     * Aborts the operation (null: nothing to cancel); its listener then hears operationCanceled.
     */
    public void cancelOperation(final Operation operation) {
        if (operation != null) {
            operation.abort();
        }
    }

    /**
     * Reads the account's Config with the requester's current credentials.
     */
    public Operation getConfig(final OperationResultListener<Config> listener) {
        return executeRestOperation(new GetConfigOperation(), listener);
    }

    private void prepare(final Operation operation) {
        operation.setOperationId(nextOperationId.incrementAndGet());
        if (operation instanceof AbstractHttpOperation) {
            ((AbstractHttpOperation) operation).init(advHttpRequester, jsonTransformer);
        }
    }
    /*
     * Gallery: an album is a folder holding photos or videos.
     */

    public Operation getAlbums(final OperationResultListener<List<Album>> listener) {
        return executeRestOperation(albumsOperation(), listener);
    }

    @SuppressWarnings("unchecked")
    public List<Album> getAlbumsSync() throws OperationException {
        return (List<Album>) executeRestOperationSync(albumsOperation());
    }

    private Operation albumsOperation() {
        return new GetGalleryOperation<List<Album>>("gallery/albums", new TypeToken<List<Album>>() {
        });
    }

    public Operation getAlbumItems(final int albumId, final OperationResultListener<List<Item>> listener) {
        return executeRestOperation(albumItemsOperation(albumId), listener);
    }

    @SuppressWarnings("unchecked")
    public List<Item> getAlbumItemsSync(final int albumId) throws OperationException {
        return (List<Item>) executeRestOperationSync(albumItemsOperation(albumId));
    }

    private Operation albumItemsOperation(final int albumId) {
        return new GetGalleryOperation<List<Item>>("gallery/albums/" + albumId + "/items",
                new TypeToken<List<Item>>() {
                });
    }

    public Operation getAlbumItemsByMonth(final OperationResultListener<List<AlbumItemsByMonth>> listener) {
        return executeRestOperation(new GetGalleryOperation<List<AlbumItemsByMonth>>("gallery/months",
                new TypeToken<List<AlbumItemsByMonth>>() {
                }), listener);
    }

    /**
     * The items of one month, given as yyyy-MM.
     */
    public Operation getAlbumItemsForMonth(final String month, final OperationResultListener<List<Item>> listener) {
        return executeRestOperation(new GetGalleryOperation<List<Item>>("gallery/months/" + month,
                new TypeToken<List<Item>>() {
                }), listener);
    }

    public Operation searchAlbums(final String query, final OperationResultListener<List<Album>> listener) {
        return executeRestOperation(new GetGalleryOperation<List<Album>>("gallery/albums/search?query="
                + Uri.encode(query), new TypeToken<List<Album>>() {
                }), listener);
    }

    /*
     * Background uploads, run by the FileTransferService's queue.
     */

    private UploadOperationService uploadOperationService;

    public void setUploadOperationService(final UploadOperationService uploadOperationService) {
        this.uploadOperationService = uploadOperationService;
    }

    public UploadOperationService getUploadOperationService() {
        return uploadOperationService;
    }

    /**
     * Queues the files, each with its pending local row, for upload into the folder.
     */
    public void sendFilesInBackground(final Integer parentId, final List<Pair<Item, File>> pairs) {
        uploadOperationService.send(parentId, pairs);
    }

    public void cancelSendFileInBackground(final Item item) {
        uploadOperationService.cancel(item);
    }

    public void addOnUploadItemListener(final FileTransferService.OnItemUploadListener listener) {
        uploadOperationService.addOnUploadItemListener(listener);
    }

    public void removeOnUploadItemListener(final FileTransferService.OnItemUploadListener listener) {
        uploadOperationService.removeOnUploadItemListener(listener);
    }
}
