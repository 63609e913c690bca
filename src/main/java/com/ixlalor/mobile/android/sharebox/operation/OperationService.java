/*
 * Runs the app's REST operations for items, gallery, sharing and contacts on a small thread pool
 * and delivers each outcome to its listener on the main thread. The Sync variants run the
 * operation on the calling thread instead. Every request method builds a fresh operation from a
 * verb, a resource path and an answer type, then hands it to executeRestOperation or
 * executeRestOperationSync. Both of these call prepare first, which numbers the operation and
 * wires HTTP operations to the shared requester and JSON transformer. cancelOperation only raises
 * the operation's abort flag, and the reported outcome is chosen on the main thread by reading
 * that flag. Background uploads go to a separately set UploadOperationService.
 */
package com.ixlalor.mobile.android.sharebox.operation;

import android.net.Uri;
import com.google.gson.reflect.TypeToken;
import com.ixlalor.mobile.android.sharebox.model.bean.Album;
import com.ixlalor.mobile.android.sharebox.model.bean.AlbumItemsByMonth;
import com.ixlalor.mobile.android.sharebox.model.bean.Item;
import com.ixlalor.mobile.android.sharebox.operation.impl.GetGalleryOperation;
import com.ixlalor.mobile.android.sharebox.service.android.backgroundoperation.FileTransferService;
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
import com.ixlalor.mobile.android.sharebox.model.bean.ItemLink;
import com.ixlalor.mobile.android.sharebox.model.bean.SBContact;
import com.ixlalor.mobile.android.sharebox.model.bean.ShareByLinkCreation;
import com.ixlalor.mobile.android.sharebox.model.bean.ShareByMailFileCreation;
import com.ixlalor.mobile.android.sharebox.operation.impl.SearchContactOperation;
import com.ixlalor.mobile.android.sharebox.operation.impl.ShareByLinkOperation;
import com.ixlalor.mobile.android.sharebox.operation.impl.ShareByMailOperation;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import com.ixlalor.mobile.android.sharebox.activity.ItemActionFragment;
import com.ixlalor.mobile.android.sharebox.model.bean.ItemVersion;
import com.ixlalor.mobile.android.sharebox.model.bean.SearchItemsResult;
import com.ixlalor.mobile.android.sharebox.operation.impl.ItemJsonOperation;
import com.ixlalor.mobile.android.sharebox.operation.impl.transfer.DownloadItemPartOperation;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Map;

/**
 * Runs operations off the UI thread and reports on the UI thread how each ended: finished, failed
 * or canceled (aborted), then terminated.
 */
public class OperationService {

    protected final AdvHttpRequester advHttpRequester;

    protected final JsonTransformer jsonTransformer = new JsonTransformer();

    /**
     * The queue is unbounded, so the pool never grows past its core size of 4 and the maximum adds
     * nothing. Extra operations wait in FIFO order.
     */
    private final ThreadPoolExecutor executor = new ThreadPoolExecutor(4, 4, 30, TimeUnit.SECONDS,
            new LinkedBlockingQueue<Runnable>());

    /**
     * Bound to the main looper even when the service is built on another thread, so listeners can
     * touch views.
     */
    private final Handler uiHandler = new Handler(Looper.getMainLooper());

    /**
     * Shared by all callers. incrementAndGet keeps ids unique across threads, and the first
     * operation gets 1.
     */
    private final AtomicInteger nextOperationId = new AtomicInteger();

    public OperationService(final AdvHttpRequester advHttpRequester) {
        this.advHttpRequester = advHttpRequester;
        // Idle core threads end after 30 seconds, so an unused service holds no threads. The next
        // task starts one again.
        executor.allowCoreThreadTimeOut(true);
    }

    /**
     * Starts the operation in the background; the listener (may be null) hears its end.
     */
    @SuppressWarnings("unchecked")
    public <T> Operation executeRestOperation(final Operation operation, final OperationResultListener<T> listener) {
        // Prepared on the caller's thread before queuing, so the id is already set on the
        // operation that is returned.
        prepare(operation);
        executor.execute(new Runnable() {
            @Override
            public void run() {
                Object result = null;
                OperationException failure = null;
                try {
                    // An operation aborted while still queued is never started. Its result stays
                    // null and it is reported as canceled.
                    if (!operation.isAborted()) {
                        result = operation.start();
                    }
                } catch (CanceledOperationException e) {
                    // reported as canceled below: the operation is aborted
                } catch (OperationException e) {
                    failure = e;
                } catch (RuntimeException e) {
                    // Runtime errors become failures instead of escaping the pool thread.
                    // CanceledOperationException is itself a RuntimeException, so its catch has to
                    // come before this one.
                    failure = new OperationException(e);
                }
                final Object finalResult = result;
                final OperationException finalFailure = failure;
                // The outcome is chosen here on the main thread, not on the worker. An operation
                // aborted after start returned but before this runnable runs is reported as
                // canceled, and its result is dropped.
                uiHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        // Without a listener the operation still runs; only the reporting is
                        // skipped.
                        if (listener == null) {
                            return;
                        }
                        // Abort takes precedence over both failure and result, so a canceled
                        // operation never reaches operationFailed or operationFinished.
                        if (operation.isAborted()) {
                            listener.operationCanceled(operation);
                        } else if (finalFailure != null) {
                            listener.operationFailed(operation, finalFailure);
                        } else {
                            // Unchecked: the listener's type must match what the operation reads
                            // its answer as. A mismatch shows up as a ClassCastException when the
                            // listener receives or uses the result.
                            listener.operationFinished(operation, (T) finalResult);
                        }
                        // Follows whichever of the three callbacks ran, so work needed on every
                        // outcome belongs here.
                        listener.operationTerminated(operation);
                    }
                });
            }
        });
        // Returned at once, before the operation runs, so the caller can keep it for
        // cancelOperation.
        return operation;
    }

    /**
     * Runs the operation on the calling thread (not the UI thread) and returns its result.
     */
    public Object executeRestOperationSync(final Operation operation) throws OperationException {
        // Unlike the background path, this does not check isAborted, so an aborted operation still
        // starts. A CanceledOperationException here is a RuntimeException and arrives wrapped in
        // an OperationException.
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
            // This only sets the flag. A running request stops only where the operation itself
            // checks isAborted, and the listener hears operationCanceled once start has returned
            // or thrown.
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
        // Every operation gets an id, whichever execute path it takes.
        operation.setOperationId(nextOperationId.incrementAndGet());
        // Only HTTP operations receive the requester and transformer; any other operation is
        // started as it is.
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

    /**
     * A new operation is built for each call because every operation carries its own id and abort
     * flag, so one instance cannot be reused.
     */
    private Operation albumsOperation() {
        // The anonymous TypeToken subclass keeps List<Album> available at run time, so Gson can
        // read the JSON array as albums.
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
        // For example, albumId 12 gives gallery/albums/12/items.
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
        // The query is percent-encoded, e.g. a b becomes a%20b, so spaces or & in it cannot break
        // the query string.
        return executeRestOperation(new GetGalleryOperation<List<Album>>("gallery/albums/search?query="
                + Uri.encode(query), new TypeToken<List<Album>>() {
                }), listener);
    }

    /*
     * Sharing
     */

    public Operation shareByLink(final ShareByLinkCreation creation, final ShareByLinkOperation.ShareLinkType type,
            final OperationResultListener<ItemLink> listener) {
        return executeRestOperation(new ShareByLinkOperation(creation, type), listener);
    }

    public Operation shareByMail(final ShareByMailFileCreation creation, final OperationResultListener<Object> listener) {
        return executeRestOperation(new ShareByMailOperation(creation), listener);
    }

    /**
     * The account's contacts matching the query (null: all of them).
     */
    public Operation searchContact(final String query, final OperationResultListener<List<SBContact>> listener) {
        return executeRestOperation(new SearchContactOperation(query), listener);
    }

    /*
     * Items: the folders and files of the account.
     */

    private static final TypeToken<List<Item>> ITEM_LIST = new TypeToken<List<Item>>() {
    };

    public Operation getItems(final Integer parentId, final OperationResultListener<List<Item>> listener) {
        // Builds the path from the folder id, e.g. parentId 5 gives items/5/children, and reads
        // the answer through the shared ITEM_LIST token.
        return executeRestOperation(new ItemJsonOperation("GET", "items/" + parentId + "/children", null, ITEM_LIST), listener);
    }

    /**
     * The folder's items, on the calling thread (not the UI thread).
     */
    @SuppressWarnings("unchecked")
    public List<Item> getItems(final Integer parentId) throws OperationException {
        // Same request as the listener variant, but it blocks the calling thread until the answer
        // is read.
        return (List<Item>) executeRestOperationSync(new ItemJsonOperation("GET", "items/" + parentId + "/children", null, ITEM_LIST));
    }

    public Operation getFolders(final int parentId, final OperationResultListener<List<Item>> listener) {
        return executeRestOperation(new ItemJsonOperation("GET", "items/" + parentId + "/folders", null, ITEM_LIST), listener);
    }

    /**
     * The folders from below the root down to the item itself.
     */
    public Operation getParents(final int itemId, final OperationResultListener<List<Item>> listener) {
        return executeRestOperation(new ItemJsonOperation("GET", "items/" + itemId + "/parents", null, ITEM_LIST), listener);
    }

    /**
     * The folders from the root down to the item itself, on the calling thread; the list can be changed.
     */
    @SuppressWarnings("unchecked")
    public List<Item> getPath(final int itemId) throws OperationException {
        // The copy gives the caller a list of its own that it can change.
        return new ArrayList<Item>((List<Item>) executeRestOperationSync(new ItemJsonOperation("GET", "items/" + itemId + "/path", null, ITEM_LIST)));
    }

    public Operation getItem(final int itemId, final OperationResultListener<Item> listener) {
        // TypeToken.get is enough here because Item is not generic.
        return executeRestOperation(new ItemJsonOperation("GET", "items/" + itemId, null, TypeToken.get(Item.class)), listener);
    }

    public Operation searchItems(final String query, final ItemActionFragment.SortType sortType, final OperationResultListener<SearchItemsResult> listener) {
        // Only the query is encoded; sortType is appended through its toString.
        return executeRestOperation(new ItemJsonOperation("GET", "items/search?query=" + Uri.encode(query) + "&sort=" + sortType, null,
                TypeToken.get(SearchItemsResult.class)), listener);
    }

    public Operation createFolder(final Integer parentId, final String name, final OperationResultListener<Item> listener) {
        // The body is a one-entry map sent as JSON under the key name. The created folder is read
        // back as an Item.
        return executeRestOperation(new ItemJsonOperation("POST", "items/" + parentId + "/folders", Collections.singletonMap("name", name),
                TypeToken.get(Item.class)), listener);
    }

    public Operation renameItem(final Item item, final String name, final OperationResultListener<Item> listener) {
        // Only the item's id is used to build the path; the new name travels in the body.
        return executeRestOperation(new ItemJsonOperation("PUT", "items/" + item.id, Collections.singletonMap("name", name),
                TypeToken.get(Item.class)), listener);
    }

    public Operation moveItemsV2(final List<Item> items, final int newParentId, final OperationResultListener<List<Item>> listener) {
        // Posts the moved ids to the target folder's path and reads the answer as a list of items.
        return executeRestOperation(new ItemJsonOperation("POST", "items/" + newParentId + "/move", idsOf(items), ITEM_LIST), listener);
    }

    public Operation deleteItems(final Collection<Item> items, final OperationResultListener<Void> listener) {
        // The null result type means the answer is not read, so the listener's result is null.
        return executeRestOperation(new ItemJsonOperation("POST", "items/delete", idsOf(items), null), listener);
    }

    public Operation getVersions(final int itemId, final OperationResultListener<List<ItemVersion>> listener) {
        return executeRestOperation(new ItemJsonOperation("GET", "items/" + itemId + "/versions", null, new TypeToken<List<ItemVersion>>() {
        }), listener);
    }

    /**
     * Downloads the file's content into the destination; the listener gets the file.
     */
    public Operation downloadItem(final Item item, final File destination, final OperationResultListener<File> listener) {
        return executeRestOperation(newDownloadOperation(item, destination), listener);
    }

    public DownloadItemPartOperation newDownloadOperation(final Item item, final File destination) {
        // Returned neither prepared nor started. For example, item id 9 gives items/9/content.
        return new DownloadItemPartOperation("items/" + item.id + "/content", item, destination);
    }

    /**
     * Collects the ids in the collection's iteration order into an unmodifiable one-entry map
     * under the key ids. For example, items 3 and 7 give {ids=[3, 7]}, and an empty collection
     * gives an empty list.
     */
    private static Map<String, Object> idsOf(final Collection<Item> items) {
        final List<Integer> ids = new ArrayList<Integer>();
        for (final Item item : items) {
            ids.add(item.id);
        }
        return Collections.<String, Object>singletonMap("ids", ids);
    }

    /*
     * Background uploads, run by the FileTransferService's queue.
     */

    private UploadOperationService uploadOperationService;

    public void setUploadOperationService(final UploadOperationService uploadOperationService) {
        // Must be set before any of the upload methods below. They call it without a null check
        // and throw NullPointerException while it is unset.
        this.uploadOperationService = uploadOperationService;
    }

    public UploadOperationService getUploadOperationService() {
        return uploadOperationService;
    }

    /**
     * Queues the files, each with its pending local row, for upload into the folder.
     */
    public void sendFilesInBackground(final Integer parentId, final List<Pair<Item, File>> pairs) {
        // The whole batch goes to the upload service, not to this class's executor.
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
