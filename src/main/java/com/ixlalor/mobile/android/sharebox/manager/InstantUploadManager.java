/*
 * Keeps a database table of camera files and sends them from one background thread. setEnabled
 * stores the preference and then starts or stops the feature. start registers a single media
 * observer and schedules a scan. Every scan, whether it comes from start, the observer or a direct
 * call, runs on the same single-thread executor, so scans and uploads never overlap. A scan
 * records new files, then queues the rows still marked UPLOADING or TO_UPLOAD and uploads them in
 * that order. Fields that are read or changed outside the executor are volatile, and the queue is
 * copy-on-write.
 */
package com.ixlalor.mobile.android.sharebox.manager;

import android.database.ContentObserver;
import android.database.Cursor;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.provider.MediaStore;

import com.ixlalor.mobile.android.sharebox.ShareBoxApplication;
import com.ixlalor.mobile.android.sharebox.activity.settings.transfercenter.TransferCenterServiceItemObservable;
import com.ixlalor.mobile.android.sharebox.activity.settings.transfercenter.TransferCenterServiceObservable;
import com.ixlalor.mobile.android.sharebox.log.ShareBoxLogger;
import com.ixlalor.mobile.android.sharebox.model.ModelDatabaseService;
import com.ixlalor.mobile.android.sharebox.model.bean.InstantUploadFile;
import com.ixlalor.mobile.android.sharebox.model.bean.Item;
import com.ixlalor.mobile.android.sharebox.operation.core.exception.OperationException;
import com.ixlalor.mobile.android.sharebox.operation.core.service.ProgressHandler;
import com.ixlalor.mobile.android.sharebox.operation.impl.UploadCameraFileOperation;
import com.ixlalor.mobile.android.sharebox.utils.FileUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Instant upload: the camera's photos and videos (those under a DCIM folder) are queued as
 * InstantUploadFile rows, a file whose sha1 is already queued or sent being skipped, and sent one
 * by one into the account's instant-upload folder. It looks for them when turned on, at the app's
 * start and whenever the device's media change. A file that fails stays to upload at the next
 * look; a cancelled one is given up (UPLOAD_FAILED). For the transfer center, total() counts the
 * files queued since the queue was last empty and progress() those still to send.
 */
public class InstantUploadManager implements TransferCenterServiceObservable {

    /**
     * Selection on MediaStore's DATA column, which holds the file path. CAMERA_FOLDER is its
     * argument and matches any path that contains a DCIM folder.
     */
    private static final String CAMERA_FILES = MediaStore.MediaColumns.DATA + " LIKE ?";
    private static final String CAMERA_FOLDER = "%/DCIM/%";
    private static final Uri[] MEDIA = { MediaStore.Images.Media.EXTERNAL_CONTENT_URI, MediaStore.Video.Media.EXTERNAL_CONTENT_URI };

    private final ShareBoxApplication application;
    /**
     * A single thread, so each scan waits until the previous scan and all its uploads have
     * finished.
     */
    private final ExecutorService executor = Executors.newSingleThreadExecutor();
    /**
     * Files gathered by scans and not yet sent or cancelled. Copy-on-write lets cancel() iterate
     * over the queue while cancel(item) removes entries from it.
     */
    private final List<InstantUploadFile> queue = new CopyOnWriteArrayList<InstantUploadFile>();
    /**
     * The file being sent, set just before its upload runs and cleared afterwards; null between
     * uploads.
     */
    private volatile InstantUploadFile current;
    private volatile UploadCameraFileOperation currentOperation;
    private volatile boolean scanning;
    /**
     * Counts files queued since the queue was last found empty; it restarts from zero only at a
     * scan that begins with an empty queue.
     */
    private volatile int total;
    private volatile Runnable onProgressChangedCallback;
    private ContentObserver mediaObserver;

    public InstantUploadManager(final ShareBoxApplication application) {
        this.application = application;
    }

    /**
     * Turns instant upload on (the camera files are looked for at once) or off (nothing more is sent).
     */
    public void setEnabled(final boolean enabled) {
        // Stored first because start reads the preference back. A scan already waiting on the
        // executor also checks it and returns if instant upload is off.
        application.getPreferencesService().setInstantUploadEnabled(enabled);
        if ( enabled ) {
            start();
        } else {
            // Unregistering stops media changes from scheduling scans. cancel then gives up every
            // queued file, including the one being sent.
            if ( mediaObserver != null ) {
                application.getContentResolver().unregisterContentObserver(mediaObserver);
                mediaObserver = null;
            }
            cancel();
        }
    }

    /**
     * When turned on: looks for camera files now and whenever the device's media change.
     */
    public void start() {
        if ( !application.getPreferencesService().isInstantUploadEnabled() ) {
            return;
        }
        // The observer is registered once and kept until instant upload is turned off, so calling
        // start again only schedules a scan.
        if ( mediaObserver == null ) {
            // The handler uses the main looper, so onChange runs on the main thread; it only posts
            // a scan to the executor.
            mediaObserver = new ContentObserver(new Handler(Looper.getMainLooper())) {
                @Override
                public void onChange(final boolean selfChange) {
                    scan();
                }
            };
            for ( final Uri uri : MEDIA ) {
                // Passing true also reports changes to URIs below each collection, such as single
                // images or videos.
                application.getContentResolver().registerContentObserver(uri, true, mediaObserver);
            }
        }
        scan();
    }

    public void scan() {
        executor.execute(new Runnable() {
            @Override
            public void run() {
                scanAndUpload();
            }
        });
    }

    void scanAndUpload() {
        // Without credentials nothing is scanned or sent; the files will be found by a later scan.
        if ( !application.getPreferencesService().isInstantUploadEnabled() || !application.getPreferencesService().containsCredentials() ) {
            return;
        }
        final ModelDatabaseService databaseService = application.getModelDatabaseService();
        // Marks the starting phase for the transfer center until the new files have been recorded.
        scanning = true;
        fireProgress();
        // A mutable copy of the sha1 values the database knows; a camera file whose sha1 is in
        // this list is not queued again.
        final List<String> known = new ArrayList<String>(databaseService.getInstantUploadFilesSha1());
        for ( final File file : cameraFiles() ) {
            final String sha1 = FileUtils.sha1(file);
            if ( sha1 == null || known.contains(sha1) ) {
                continue;
            }
            final InstantUploadFile instantUploadFile = new InstantUploadFile();
            instantUploadFile.path = file.getPath();
            instantUploadFile.thumbnailPath = file.getPath();
            instantUploadFile.length = file.length();
            instantUploadFile.date = new Date(file.lastModified());
            instantUploadFile.sha1 = sha1;
            instantUploadFile.status = InstantUploadFile.Status.TO_UPLOAD;
            databaseService.createOrUpdateInstantUploadFile(instantUploadFile);
            // Added here too, so two files with the same content found in one scan produce only
            // one row.
            known.add(sha1);
        }
        scanning = false;

        // Rows still marked UPLOADING, whose uploads never stored an outcome, come first, followed
        // by the rows waiting in TO_UPLOAD. A file that failed earlier is back in TO_UPLOAD and is
        // retried here.
        final List<InstantUploadFile> toUpload = new ArrayList<InstantUploadFile>(
                databaseService.getInstantUploadFilesByStatus(InstantUploadFile.Status.UPLOADING));
        toUpload.addAll(databaseService.getInstantUploadFilesByStatus(InstantUploadFile.Status.TO_UPLOAD));
        // Example: a scan that starts with an empty queue and finds 3 files sets total to 3 and
        // progress() to 3. After each upload, progress() drops by one while total stays at 3.
        if ( queue.isEmpty() ) {
            total = 0;
        }
        queue.addAll(toUpload);
        total += toUpload.size();
        fireProgress();
        for ( final InstantUploadFile instantUploadFile : toUpload ) {
            // A file cancelled while earlier ones were uploading has already left the queue and is
            // skipped.
            if ( queue.contains(instantUploadFile) ) {
                upload(databaseService, instantUploadFile);
            }
        }
    }

    private List<File> cameraFiles() {
        final List<File> files = new ArrayList<File>();
        for ( final Uri uri : MEDIA ) {
            // Only the path column is read, filtered to DCIM paths and ordered by the date the
            // media store added each file, so older files are queued first.
            final Cursor cursor = application.getContentResolver().query(uri, new String[] { MediaStore.MediaColumns.DATA }, CAMERA_FILES,
                    new String[] { CAMERA_FOLDER }, MediaStore.MediaColumns.DATE_ADDED);
            // A null cursor skips that collection and the other one is still read.
            if ( cursor == null ) {
                continue;
            }
            try {
                while ( cursor.moveToNext() ) {
                    final File file = new File(cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.MediaColumns.DATA)));
                    // Paths that no longer name an existing file are dropped.
                    if ( file.isFile() ) {
                        files.add(file);
                    }
                }
            } finally {
                cursor.close();
            }
        }
        return files;
    }

    private void upload(final ModelDatabaseService databaseService, final InstantUploadFile instantUploadFile) {
        // Stored as UPLOADING before sending, so an upload that never reaches the final status
        // update below is retried first at the next scan.
        instantUploadFile.status = InstantUploadFile.Status.UPLOADING;
        databaseService.createOrUpdateInstantUploadFile(instantUploadFile);
        final UploadCameraFileOperation operation = new UploadCameraFileOperation("instantupload", instantUploadFile, new ProgressHandler() {
            @Override
            public void progress(final long size, final long done) {
                // The fraction done for the item's progress. For example, 512 of 2048 bytes gives
                // 0.25, and a size of zero or less gives 1 instead of dividing by zero.
                instantUploadFile.setProgress(size > 0 ? (float) done / size : 1);
                fireProgress();
            }
        });
        // Published before the operation runs so that cancel(item) can recognize the file and
        // abort its operation.
        current = instantUploadFile;
        currentOperation = operation;
        Item item = null;
        try {
            item = (Item) application.getOperationService().executeRestOperationSync(operation);
        } catch (OperationException e) {
            ShareBoxLogger.e(this, "instant upload of " + instantUploadFile.path + " failed", e);
        }
        // An abort takes precedence even if an item came back: a cancelled file is stored as
        // UPLOAD_FAILED and is not gathered for upload again.
        if ( operation.isAborted() ) {
            instantUploadFile.status = InstantUploadFile.Status.UPLOAD_FAILED;
        } else if ( item != null ) {
            instantUploadFile.status = InstantUploadFile.Status.UPLOADED;
            // Keeps the server's id of the uploaded file on its row.
            instantUploadFile.itemId = item.id;
        } else {
            instantUploadFile.status = InstantUploadFile.Status.TO_UPLOAD;
        }
        databaseService.createOrUpdateInstantUploadFile(instantUploadFile);
        current = null;
        currentOperation = null;
        // Removed only after the row is stored; this lowers progress() by one.
        queue.remove(instantUploadFile);
        fireProgress();
    }

    @Override
    public List<TransferCenterServiceItemObservable> items() {
        // Returns a copy, so the caller's list does not change when the queue does.
        return new ArrayList<TransferCenterServiceItemObservable>(queue);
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
        // Counts the files still queued, so the value falls from total toward zero as uploads
        // finish.
        return queue.size();
    }

    @Override
    public boolean starting() {
        return scanning;
    }

    @Override
    public boolean isCancellable() {
        return !queue.isEmpty();
    }

    @Override
    public void cancel(final TransferCenterServiceItemObservable item) {
        // A file that is no longer queued, because it was already sent or cancelled, is left as it
        // is. remove succeeds only once, so two cancels never handle the same file twice.
        if ( !queue.remove(item) ) {
            return;
        }
        final UploadCameraFileOperation operation = currentOperation;
        // The operation is aborted only for the file being sent. currentOperation is read once
        // into a local because the executor may clear the field in the meantime.
        if ( item.equals(current) && operation != null ) {
            // the upload's thread stores the row as given up
            operation.abort();
        } else {
            final InstantUploadFile instantUploadFile = (InstantUploadFile) item;
            // A file that is still waiting is marked as given up here, and the executor's loop
            // skips it because it has left the queue.
            instantUploadFile.status = InstantUploadFile.Status.UPLOAD_FAILED;
            application.getModelDatabaseService().createOrUpdateInstantUploadFile(instantUploadFile);
        }
        fireProgress();
    }

    @Override
    public void cancel() {
        // The copy-on-write iterator walks a snapshot, so the removals made by cancel(item) do not
        // disturb the loop.
        for ( final InstantUploadFile instantUploadFile : queue ) {
            cancel(instantUploadFile);
        }
    }

    @Override
    public void setOnProgressChangedCallback(final Runnable onProgressChangedCallback) {
        this.onProgressChangedCallback = onProgressChangedCallback;
    }

    private void fireProgress() {
        final Runnable callback = onProgressChangedCallback;
        if ( callback != null ) {
            callback.run();
        }
    }
}
