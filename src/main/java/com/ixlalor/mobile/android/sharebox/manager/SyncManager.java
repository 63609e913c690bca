/*
 * Runs the favourites sync on a background thread named "favorites-sync". The thread first walks
 * the favourite folders and merges the server's listings into local rows, then downloads each item
 * the database still marks to sync, one at a time, and marks it SYNCED. The volatile flags and
 * counters are shared with the transfer center getters, and downloads holds the operations not yet
 * run. Progress is reported through one callback, which is fired from the calling thread, the
 * worker thread and each operation's progress callback. A finally block resets the shared state
 * and posts onFinished to the UI thread, so the next sync can start.
 */
package com.ixlalor.mobile.android.sharebox.manager;

import android.os.Handler;
import android.os.Looper;

import com.ixlalor.mobile.android.sharebox.activity.settings.transfercenter.TransferCenterServiceItemObservable;
import com.ixlalor.mobile.android.sharebox.log.ShareBoxLogger;
import com.ixlalor.mobile.android.sharebox.model.ModelBeanService;
import com.ixlalor.mobile.android.sharebox.model.ModelDatabaseService;
import com.ixlalor.mobile.android.sharebox.model.ModelStorageService;
import com.ixlalor.mobile.android.sharebox.model.bean.Item;
import com.ixlalor.mobile.android.sharebox.model.bean.SyncState;
import com.ixlalor.mobile.android.sharebox.operation.OperationService;
import com.ixlalor.mobile.android.sharebox.operation.core.exception.OperationException;
import com.ixlalor.mobile.android.sharebox.operation.impl.transfer.DownloadItemPartOperation;

import java.io.File;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The favourites sync, for offline use: the content of each favourite folder is listed from the
 * server into the local rows, then each favourite file still to sync is downloaded into its
 * private copy and marked synced. Its progress is what the transfer center shows.
 */
public class SyncManager {

    private final ModelDatabaseService databaseService;
    private final ModelBeanService beanService;
    private final ModelStorageService storageService;
    private final OperationService operationService;
    /**
     * Bound to the main looper, so each onFinished posted here runs on the UI thread.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());

    /**
     * The worker removes finished entries and cancel(item) removes pending ones while the transfer
     * center reads the list, so a thread-safe list is used.
     */
    private final List<TransferCenterServiceItemObservable> downloads = new CopyOnWriteArrayList<TransferCenterServiceItemObservable>();
    /**
     * The operation running now, which cancel() and cancel(item) abort; null between runs.
     */
    private volatile DownloadItemPartOperation current;
    private volatile boolean busy;
    /**
     * True from sync() until the download list is built, so the transfer center can show a
     * starting phase while folders are listed.
     */
    private volatile boolean starting;
    /**
     * Checked before each folder and before each download; reset by every new sync.
     */
    private volatile boolean cancelled;
    private volatile int total;
    private volatile int done;
    /**
     * Run directly on whichever thread fires progress; it may be null.
     */
    private Runnable onProgressChangedCallback;

    public SyncManager(final ModelDatabaseService databaseService, final ModelBeanService beanService,
            final ModelStorageService storageService, final OperationService operationService) {
        this.databaseService = databaseService;
        this.beanService = beanService;
        this.storageService = storageService;
        this.operationService = operationService;
    }

    public boolean isBusy() {
        return busy;
    }

    public void sync() {
        sync(null);
    }

    /**
     * Starts a sync unless one runs; onFinished (may be null) runs on the UI thread when this one
     * ends, or at once when one already runs.
     */
    public synchronized void sync(final Runnable onFinished) {
        // The check and the set below run under the method lock, so two callers cannot start two
        // threads; busy stays true until the worker's finally clears it.
        if ( busy ) {
            if ( onFinished != null ) {
                handler.post(onFinished);
            }
            return;
        }
        busy = true;
        starting = true;
        cancelled = false;
        // Fired at once so the transfer center shows the starting phase before any listing is
        // done.
        fireOnProgressChanged();
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    listFavoriteFolders();
                    downloadFilesToSync();
                } finally {
                    // Runs even when listing or downloading throws an unchecked exception, so busy
                    // is cleared and onFinished still gets posted.
                    downloads.clear();
                    current = null;
                    starting = false;
                    busy = false;
                    fireOnProgressChanged();
                    if ( onFinished != null ) {
                        handler.post(onFinished);
                    }
                }
            }
        }, "favorites-sync").start();
    }

    /**
     * Breadth-first walk from the favourite folders: each folder is listed on the server and
     * merged, then its child folders that carry a sync state are queued. For example, favourite A
     * holding favourite B lists A, queues B, then lists B.
     */
    private void listFavoriteFolders() {
        final LinkedList<Item> folders = new LinkedList<Item>();
        for ( final Item item : databaseService.getSyncDirAndSingleFileItems() ) {
            if ( item.isDir ) {
                folders.add(item);
            }
        }
        // Ids already listed; a folder reached both as a favourite and as a child of another
        // favourite is listed only once.
        final Set<Integer> listed = new HashSet<Integer>();
        while ( !folders.isEmpty() && !cancelled ) {
            final Item folder = folders.removeFirst();
            if ( !listed.add(folder.id) ) {
                continue;
            }
            try {
                beanService.mergeItems(folder, operationService.getItems(folder.id));
            } catch (OperationException e) {
                ShareBoxLogger.w(this, "cannot list favourite folder " + folder, e);
                continue;
            }
            // Children are re-read after the merge, so folders the server just added under a
            // favourite (merged as TO_SYNC) are walked too.
            for ( final Item child : databaseService.getItems(folder) ) {
                if ( child.isDir && child.hasSyncState() ) {
                    folders.add(child);
                }
            }
        }
    }

    /**
     * Builds every download first, publishes them with total and done, then runs them one after
     * another, synchronously, on this thread.
     */
    private void downloadFilesToSync() {
        final List<DownloadItemPartOperation> operations = new ArrayList<DownloadItemPartOperation>();
        for ( final Item item : databaseService.getItemsToSync() ) {
            final DownloadItemPartOperation operation = operationService.newDownloadOperation(item, storageService.getPrivateCacheItemFile(item));
            operation.setOnProgressChangedCallback(new Runnable() {
                @Override
                public void run() {
                    fireOnProgressChanged();
                }
            });
            operations.add(operation);
        }
        // With three items to sync, total becomes 3 and done counts 0 to 3; clearing starting
        // switches the transfer center from the starting phase to progress.
        downloads.addAll(operations);
        total = operations.size();
        done = 0;
        starting = false;
        fireOnProgressChanged();

        for ( final DownloadItemPartOperation operation : operations ) {
            // Downloads not yet run keep their sync state in the database.
            if ( cancelled ) {
                return;
            }
            // An entry removed by cancel(item) before its turn is skipped and is not counted in
            // done.
            if ( !downloads.contains(operation) ) {
                continue;
            }
            current = operation;
            try {
                final File file = (File) operationService.executeRestOperationSync(operation);
                // Re-read by id because the row may have changed or gone since the list was built;
                // a missing row or a null file leaves the sync state unchanged.
                final Item item = databaseService.getItemById(operation.getItem().id);
                if ( file != null && item != null ) {
                    item.syncState = SyncState.SYNCED;
                    databaseService.updateItem(item);
                }
            } catch (OperationException e) {
                // Only logged; the item keeps its state and still counts as done.
                ShareBoxLogger.w(this, "cannot sync " + operation.getItem(), e);
            }
            downloads.remove(operation);
            done++;
            fireOnProgressChanged();
        }
    }

    /*
     * What the transfer center reads.
     */

    public List<TransferCenterServiceItemObservable> items() {
        // The live list itself, so readers see entries go as they finish or are cancelled.
        return downloads;
    }

    public boolean isItemsObservable() {
        return true;
    }

    public int total() {
        return total;
    }

    public int progress() {
        return done;
    }

    public boolean starting() {
        return starting;
    }

    public boolean isCancellable() {
        // A sync can be cancelled exactly while one runs.
        return busy;
    }

    public void cancel(final TransferCenterServiceItemObservable item) {
        downloads.remove(item);
        // The running download is also aborted, as well as taken off the list.
        if ( item == current ) {
            current.abort();
        }
        fireOnProgressChanged();
    }

    /**
     * Stops listing at the next folder and downloading at the next file; the worker's finally
     * still runs and posts onFinished.
     */
    public void cancel() {
        cancelled = true;
        // Read once into a local, because the worker may set current to null in between.
        final DownloadItemPartOperation operation = current;
        if ( operation != null ) {
            operation.abort();
        }
    }

    public void setOnProgressChangedCallback(final Runnable callback) {
        this.onProgressChangedCallback = callback;
    }

    private void fireOnProgressChanged() {
        // Read once into a local, so a concurrent setOnProgressChangedCallback(null) cannot land
        // between the check and the call.
        final Runnable callback = onProgressChangedCallback;
        if ( callback != null ) {
            callback.run();
        }
    }
}
