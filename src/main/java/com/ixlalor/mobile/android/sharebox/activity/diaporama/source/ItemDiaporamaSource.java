/*
 * Loads the slideshow for the album that holds the selected item, delivering twice: first what the
 * local database already has for that album, then, after the server's list has been stored, the
 * database's items read again. Both deliveries go through deliver, so they reach the callback on
 * the UI thread.
 */
package com.ixlalor.mobile.android.sharebox.activity.diaporama.source;

import android.app.Activity;
import android.os.Parcel;

import com.ixlalor.mobile.android.sharebox.ShareBoxApplication;
import com.ixlalor.mobile.android.sharebox.activity.ItemActionFragment.SortType;
import com.ixlalor.mobile.android.sharebox.gallerysync.GallerySyncAdapter;
import com.ixlalor.mobile.android.sharebox.model.ModelDatabaseService;
import com.ixlalor.mobile.android.sharebox.model.bean.Album;
import com.ixlalor.mobile.android.sharebox.model.bean.Item;
import com.ixlalor.mobile.android.sharebox.operation.BaseOperationResultListener;
import com.ixlalor.mobile.android.sharebox.operation.core.Operation;

import java.util.List;

/**
 * A slideshow of the album (the folder) the selected item is in: the database's copy first, then
 * the server's.
 */
public class ItemDiaporamaSource extends DiaporamaSource {

    public ItemDiaporamaSource(Item selectedItem, SortType sortType) {
        super(selectedItem, sortType);
    }

    /**
     * Used by CREATOR; there are no fields beyond the base class, so the inherited writeToParcel
     * is enough.
     */
    private ItemDiaporamaSource(Parcel in) {
        super(in);
    }

    @Override
    public void loadItems(final Activity activity) {
        final ShareBoxApplication application = application(activity);
        final ModelDatabaseService databaseService = application.getModelDatabaseService();
        final Album album = new Album();
        // The Album only carries the parent id, for the query and for storeAlbumItems.
        album.itemId = selectedItem().parentId;
        new Thread(new Runnable() {
            @Override
            public void run() {
                deliver(activity, databaseService.getAlbumItems(album.itemId));
                // The server is asked only after the cached items are delivered, so the slideshow
                // can start from the database copy.
                application.getOperationService().getAlbumItems(album.itemId, new BaseOperationResultListener<List<Item>>() {
                    @Override
                    public void operationFinished(Operation operation, final List<Item> items) {
                        super.operationFinished(operation, items);
                        new Thread(new Runnable() {
                            @Override
                            public void run() {
                                // Storing and re-reading run on a fresh thread rather than the
                                // listener's; the second list comes from the database, not
                                // straight from the server, so both deliveries share one source.
                                GallerySyncAdapter.storeAlbumItems(databaseService, album, items);
                                deliver(activity, databaseService.getAlbumItems(album.itemId));
                            }
                        }).start();
                    }
                });
            }
        }).start();
    }

    public static final Creator<ItemDiaporamaSource> CREATOR = new Creator<ItemDiaporamaSource>() {
        @Override
        public ItemDiaporamaSource createFromParcel(Parcel source) {
            return new ItemDiaporamaSource(source);
        }

        @Override
        public ItemDiaporamaSource[] newArray(int size) {
            return new ItemDiaporamaSource[size];
        }
    };
}
