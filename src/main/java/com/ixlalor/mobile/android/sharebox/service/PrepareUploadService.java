/*
 * Turns files shared from another app into queued uploads. Each start hands its intent's parent
 * folder id and URI list to a single worker thread, which copies every readable URI into a fresh
 * cache directory, records a pending UPLOADING item for each copy in the local model database, and
 * passes the item and file pairs to the operation service's background send. The service then
 * stops for that start id.
 */
package com.ixlalor.mobile.android.sharebox.service;

import android.app.Service;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.IBinder;
import android.provider.OpenableColumns;
import android.util.Pair;

import com.ixlalor.mobile.android.sharebox.ShareBoxApplication;
import com.ixlalor.mobile.android.sharebox.log.ShareBoxLogger;
import com.ixlalor.mobile.android.sharebox.model.bean.Item;
import com.ixlalor.mobile.android.sharebox.model.bean.ItemLocalState;
import com.ixlalor.mobile.android.sharebox.utils.FileUtils;
import com.ixlalor.mobile.android.sharebox.utils.IOUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Uploads what another app shared: copies each URI ("EXTRA_URIS") into the app's cache under its
 * name, gives it a pending row in the folder ("EXTRA_PARENT_ITEM_ID") and queues the background
 * upload.
 */
public class PrepareUploadService extends Service {

    /**
     * One thread, so two shares arriving together are prepared one after the other, never at the
     * same time.
     */
    private final ExecutorService executor = Executors.newSingleThreadExecutor();

    @Override
    public IBinder onBind(final Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(final Intent intent, final int flags, final int startId) {
        final Integer parentId = (Integer) intent.getSerializableExtra("EXTRA_PARENT_ITEM_ID");
        final ArrayList<Uri> uris = intent.getParcelableArrayListExtra("EXTRA_URIS");
        executor.execute(new Runnable() {
            @Override
            public void run() {
                prepare(parentId, uris);
                // stopSelf(startId) ends the service only if no later start has arrived, so a
                // second share still being prepared keeps it alive.
                stopSelf(startId);
            }
        });
        return START_NOT_STICKY;
    }

    private void prepare(final Integer parentId, final List<Uri> uris) {
        final ShareBoxApplication application = (ShareBoxApplication) getApplication();
        // A directory per call, named by the current time, keeps the files of separate shares
        // apart.
        final File dir = new File(getCacheDir(), "uploads/" + System.currentTimeMillis());
        final List<Pair<Item, File>> pairs = new ArrayList<Pair<Item, File>>();
        for ( int i = 0; i < uris.size(); i++ ) {
            // The index subdirectory lets two URIs with the same name be copied side by side: two
            // "image.jpg" land in .../0/image.jpg and .../1/image.jpg.
            final File file = new File(dir, i + "/" + nameOf(uris.get(i)));
            if ( !copy(uris.get(i), file) ) {
                continue;
            }
            final Item item = new Item();
            item.parentId = parentId;
            item.name = file.getName();
            item.size = file.length();
            item.localState = ItemLocalState.UPLOADING;
            // The pair keeps the item as returned by the database call; the upload later updates
            // or deletes that row.
            pairs.add(Pair.create(application.getModelDatabaseService().createOrUpdateItem(item), file));
        }
        if ( !pairs.isEmpty() ) {
            application.getOperationService().sendFilesInBackground(parentId, pairs);
        }
    }

    private String nameOf(final Uri uri) {
        final Cursor cursor = getContentResolver().query(uri, new String[] { OpenableColumns.DISPLAY_NAME }, null, null, null);
        if ( cursor != null ) {
            try {
                if ( cursor.moveToFirst() && cursor.getString(0) != null ) {
                    // getName() keeps only the last path part, should the provider's display name
                    // contain slashes.
                    return new File(cursor.getString(0)).getName();
                }
            } finally {
                cursor.close();
            }
        }
        return uri.getLastPathSegment();
    }

    private boolean copy(final Uri uri, final File file) {
        InputStream in = null;
        OutputStream out = null;
        try {
            file.getParentFile().mkdirs();
            in = getContentResolver().openInputStream(uri);
            out = new FileOutputStream(file);
            FileUtils.copy(in, out);
            return true;
        } catch (IOException | RuntimeException e) {
            ShareBoxLogger.e(this, "cannot read " + uri, e);
            return false;
        } finally {
            IOUtils.closeQuietly(in);
            IOUtils.closeQuietly(out);
        }
    }
}
