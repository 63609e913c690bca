/*
 * Runs when the sync framework syncs the gallery authority for an account. It takes the operation
 * service, the database service and the shared progress holder from the application. It fetches
 * the album list and replaces the stored albums with it. When the extras carry EXTRAS_REQUESTED,
 * it also fetches and stores each album's items one after another, checking for cancellation
 * between albums. The progress holder is started first and finished in every case, so its counts
 * are reset whether the sync succeeds, fails or is cancelled.
 */
package com.ixlalor.mobile.android.sharebox.gallerysync;

import android.accounts.Account;
import android.content.AbstractThreadedSyncAdapter;
import android.content.ContentProviderClient;
import android.content.Context;
import android.content.SyncResult;
import android.os.Bundle;

import com.ixlalor.mobile.android.sharebox.ShareBoxApplication;
import com.ixlalor.mobile.android.sharebox.log.ShareBoxLogger;
import com.ixlalor.mobile.android.sharebox.model.ModelDatabaseService;
import com.ixlalor.mobile.android.sharebox.model.bean.Album;
import com.ixlalor.mobile.android.sharebox.model.bean.Item;
import com.ixlalor.mobile.android.sharebox.model.bean.ItemLocalState;
import com.ixlalor.mobile.android.sharebox.operation.OperationService;
import com.ixlalor.mobile.android.sharebox.operation.core.exception.OperationException;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Fetches the account's albums into the album table. A sync the user asked for (the settings'
 * preload) also fetches each album's photos and videos into the item table.
 */
public class GallerySyncAdapter extends AbstractThreadedSyncAdapter {

    /**
     * Extras key: when true, the sync also fetches items. When the key is absent, getBoolean reads
     * false and only albums are fetched.
     */
    static final String EXTRAS_REQUESTED = "com.ixlalor.mobile.android.sharebox.gallerysync.EXTRAS_REQUESTED";

    public GallerySyncAdapter(Context context) {
        // Passing true lets the framework handle initialization requests itself instead of calling
        // onPerformSync for them.
        super(context, true);
    }

    @Override
    public void onPerformSync(Account account, Bundle extras, String authority, ContentProviderClient provider,
            SyncResult syncResult) {
        final ShareBoxApplication application = (ShareBoxApplication) getContext().getApplicationContext();
        final OperationService operationService = application.getOperationService();
        final ModelDatabaseService databaseService = application.getModelDatabaseService();
        final GallerySyncStateHolder state = application.getGallerySyncStateHolder();
        state.start();
        try {
            final List<Album> albums = operationService.getAlbumsSync();
            // The list is fetched before the table is cleared, so a failed fetch throws before the
            // clear and the stored albums stay in place.
            databaseService.clearAlbums();
            databaseService.createOrUpdateAlbums(albums);
            if ( extras.getBoolean(EXTRAS_REQUESTED) ) {
                // A non-zero total ends the holder's starting phase. For example, with 5 albums,
                // progress then counts up from 1 to 5.
                state.setTotal(albums.size());
                for ( final Album album : albums ) {
                    // Cancellation takes effect only between albums: an album whose items are
                    // already being fetched is still stored.
                    if ( state.isCancelled() ) {
                        break;
                    }
                    storeAlbumItems(databaseService, album, operationService.getAlbumItemsSync(album.itemId));
                    state.increment();
                }
            }
        } catch ( OperationException e ) {
            ShareBoxLogger.w(this, "gallery sync failed", e);
            // Counting an I/O error marks the sync as a soft failure, which the framework may
            // retry later. The albums already stored stay.
            syncResult.stats.numIoExceptions++;
        } finally {
            // Runs on success, failure and cancellation alike, so the transfer center is not left
            // showing a sync that has ended.
            state.finish();
        }
    }

    /**
     * Makes the database's copy of the album match the server's: the items are stored under their
     * local ids, and those the server no longer lists are dropped.
     */
    public static void storeAlbumItems(ModelDatabaseService databaseService, Album album, List<Item> items) {
        final Set<Integer> ids = new HashSet<Integer>();
        for ( final Item item : items ) {
            final Item stored = databaseService.getItemById(item.id);
            // A stored row with the same server id passes on its local id, and an item new to the
            // database gets null. Every listed item is marked UPLOADED because the server already
            // holds it.
            item.localId = stored != null ? stored.localId : null;
            item.localState = ItemLocalState.UPLOADED;
            ids.add(item.id);
        }
        // Example: the server lists ids 1 and 2, and the database holds 1 and 3 for this album.
        // Item 3 is deleted, 1 keeps its local id, and 2 is created without one.
        for ( final Item stored : databaseService.getAlbumItems(album.itemId) ) {
            if ( !ids.contains(stored.id) ) {
                databaseService.deleteFileItem(stored);
            }
        }
        // Written after the deletions, so only the server's current listing remains for the album.
        databaseService.createOrUpdateItems(items);
    }
}
