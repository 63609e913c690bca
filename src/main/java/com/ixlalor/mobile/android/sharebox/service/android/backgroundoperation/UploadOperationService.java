/*
 * Runs the queued background uploads one at a time on a single worker thread and reports them to
 * the transfer center. send wraps each item and file pair in an UploadFileOperation, adds it to
 * the shared operations list and queues it; upload runs it, then either stores the server's item
 * as UPLOADED or deletes the pending row, and ended stops FileTransferService once the list is
 * empty. Cancelling removes the operation, aborts it and deletes its row; listeners and the
 * progress callback hear of starts, progress and ends.
 */
package com.ixlalor.mobile.android.sharebox.service.android.backgroundoperation;

import android.content.Intent;
import android.util.Pair;

import com.ixlalor.mobile.android.sharebox.ShareBoxApplication;
import com.ixlalor.mobile.android.sharebox.activity.settings.transfercenter.TransferCenterServiceItemObservable;
import com.ixlalor.mobile.android.sharebox.activity.settings.transfercenter.TransferCenterServiceObservable;
import com.ixlalor.mobile.android.sharebox.log.ShareBoxLogger;
import com.ixlalor.mobile.android.sharebox.model.bean.Item;
import com.ixlalor.mobile.android.sharebox.model.bean.ItemLocalState;
import com.ixlalor.mobile.android.sharebox.operation.OperationService;
import com.ixlalor.mobile.android.sharebox.operation.core.exception.OperationException;
import com.ixlalor.mobile.android.sharebox.operation.core.service.ProgressHandler;
import com.ixlalor.mobile.android.sharebox.operation.impl.transfer.UploadFileOperation;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CopyOnWriteArraySet;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * The background uploads: files with their pending local rows, sent one by one. A file sent gets
 * the server's item in its row; a file cancelled or failed loses its row. For the transfer center,
 * total() counts the files queued since the queue was last empty and progress() those still to send.
 */
public class UploadOperationService implements TransferCenterServiceObservable {

    private final ShareBoxApplication context;
    private final OperationService operationService;
    /**
     * One thread: uploads run in the order they were sent, never two at once.
     */
    private final ExecutorService executor = Executors.newSingleThreadExecutor();
    /**
     * Operations queued or running; each is removed when it ends or is cancelled. Copy-on-write
     * because the worker, the transfer center and cancel calls use it from different threads.
     */
    private final List<UploadFileOperation> operations = new CopyOnWriteArrayList<UploadFileOperation>();
    private final CopyOnWriteArraySet<FileTransferService.OnItemUploadListener> listeners = new CopyOnWriteArraySet<FileTransferService.OnItemUploadListener>();
    /**
     * Count of operations sent since the list was last empty; never decremented.
     */
    private volatile int total;
    private volatile Runnable onProgressChangedCallback;

    public UploadOperationService(final ShareBoxApplication context, final OperationService operationService) {
        this.context = context;
        this.operationService = operationService;
    }

    public void send(final Integer parentId, final List<Pair<Item, File>> pairs) {
        // A new batch after an empty queue starts the count again: three files sent and finished,
        // then two more sent, gives total 2, not 5.
        if ( operations.isEmpty() ) {
            total = 0;
        }
        for ( final Pair<Item, File> pair : pairs ) {
            final UploadFileOperation operation = new UploadFileOperation(parentId, pair.first, pair.second);
            operations.add(operation);
            total++;
            executor.execute(new Runnable() {
                @Override
                public void run() {
                    upload(operation);
                }
            });
        }
        try {
            context.startService(new Intent(context, FileTransferService.class));
        } catch (IllegalStateException e) {
            // the app is in the background (Android 8 and later): the uploads run without the service
            ShareBoxLogger.w(this, "upload service not started: " + e);
        }
        fireProgress();
    }

    private void upload(final UploadFileOperation operation) {
        // Cancelled before its turn: cancel has already removed it and deleted its row.
        if ( operation.isAborted() ) {
            return;
        }
        final Item item = operation.getItem();
        for ( final FileTransferService.OnItemUploadListener listener : listeners ) {
            listener.onItemUploadStarted(item);
        }
        operation.setProgressOperationHandler(new ProgressHandler() {
            @Override
            public void progress(final long size, final long done) {
                for ( final FileTransferService.OnItemUploadListener listener : listeners ) {
                    // The handler gives (size, done) while listeners take (uploaded, total), hence
                    // the swapped order.
                    listener.onItemUploadProgress(item, done, size);
                }
                fireProgress();
            }
        });
        Item uploaded = null;
        try {
            // Blocks this worker until the upload ends, which is why the queue advances one file
            // at a time. A failure leaves uploaded null.
            uploaded = (Item) operationService.executeRestOperationSync(operation);
        } catch (OperationException e) {
            ShareBoxLogger.e(this, "upload of " + operation.getFile() + " failed", e);
        }
        // Cancelled while running: cancel already removed it, deleted its row and called ended, so
        // doing that again here would report the item twice.
        if ( operation.isAborted() ) {
            return;
        }
        operations.remove(operation);
        if ( uploaded != null ) {
            // The server may already have had this file (same name): its row takes the upload.
            final Item known = context.getModelDatabaseService().getItemById(uploaded.id);
            if ( known != null && !known.localId.equals(uploaded.localId) ) {
                context.getModelDatabaseService().deleteFileItem(item);
                uploaded.localId = known.localId;
                uploaded.syncState = known.syncState;
            }
            // The stored row moves from UPLOADING to UPLOADED.
            uploaded.localState = ItemLocalState.UPLOADED;
            context.getModelDatabaseService().createOrUpdateItem(uploaded);
            for ( final FileTransferService.OnItemUploadListener listener : listeners ) {
                listener.onItemUploadFinished(uploaded);
            }
        } else {
            // No item back from the server, by failure or an empty result, is handled like a
            // cancel: the row goes and listeners hear it stopped.
            stopped(item);
        }
        ended();
    }

    private void stopped(final Item item) {
        context.getModelDatabaseService().deleteFileItem(item);
        for ( final FileTransferService.OnItemUploadListener listener : listeners ) {
            listener.onItemUploadStopped(item);
        }
    }

    private void ended() {
        fireProgress();
        // Stopping the service only when nothing is left keeps it running between the files of one
        // batch.
        if ( operations.isEmpty() ) {
            context.stopService(new Intent(context, FileTransferService.class));
        }
    }

    /**
     * Cancels the upload of a pending row; a row left by an earlier run of the app is removed, a
     * row whose upload has ended is left as it is.
     */
    public void cancel(final Item item) {
        for ( final UploadFileOperation operation : operations ) {
            if ( operation.getItem().localId.equals(item.localId) ) {
                cancel(operation);
                return;
            }
        }
        // Only rows without a server id are searched, so an item already uploaded is never deleted
        // by this path.
        for ( final Item pending : context.getModelDatabaseService().findItemsWithoutServerId() ) {
            if ( pending.localId.equals(item.localId) ) {
                context.getModelDatabaseService().deleteFileItem(pending);
            }
        }
    }

    public void addOnUploadItemListener(final FileTransferService.OnItemUploadListener listener) {
        listeners.add(listener);
    }

    public void removeOnUploadItemListener(final FileTransferService.OnItemUploadListener listener) {
        listeners.remove(listener);
    }

    @Override
    public List<TransferCenterServiceItemObservable> items() {
        // A copy, so the transfer center can walk it while uploads end.
        return new ArrayList<TransferCenterServiceItemObservable>(operations);
    }

    @Override
    public boolean isItemsObservable() {
        return true;
    }

    @Override
    public int total() {
        return total;
    }

    @Override
    public int progress() {
        // Operations left, the running one included: with total 5 and two done this gives 3.
        return operations.size();
    }

    @Override
    public boolean starting() {
        // True while the head of the queue, the one running or next to run, has sent nothing yet.
        return !operations.isEmpty() && operations.get(0).progress() == 0;
    }

    @Override
    public boolean isCancellable() {
        return !operations.isEmpty();
    }

    @Override
    public void cancel(final TransferCenterServiceItemObservable item) {
        // remove returns false for an operation already ended or cancelled, so cancelling twice,
        // or after the upload finished, does nothing.
        if ( operations.remove(item) ) {
            final UploadFileOperation operation = (UploadFileOperation) item;
            operation.abort();
            stopped(operation.getItem());
            ended();
        }
    }

    @Override
    public void cancel() {
        // The loop walks a snapshot, so removing each operation inside cancel does not disturb it.
        for ( final UploadFileOperation operation : operations ) {
            cancel(operation);
        }
    }

    @Override
    public void setOnProgressChangedCallback(final Runnable onProgressChangedCallback) {
        this.onProgressChangedCallback = onProgressChangedCallback;
    }

    private void fireProgress() {
        // Read once into a local so a concurrent setOnProgressChangedCallback(null) cannot clear
        // it between the null check and the call.
        final Runnable callback = onProgressChangedCallback;
        if ( callback != null ) {
            callback.run();
        }
    }
}
