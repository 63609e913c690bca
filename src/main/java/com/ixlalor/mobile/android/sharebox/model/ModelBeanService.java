package com.ixlalor.mobile.android.sharebox.model;

import com.ixlalor.mobile.android.sharebox.model.bean.Item;
import com.ixlalor.mobile.android.sharebox.model.bean.SyncState;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The item rules over the local database: the folder tree the screens show, brought in line with
 * the server's listings, and the favourite (sync) marks that follow items when they move.
 */
public class ModelBeanService {

    private final ModelDatabaseService databaseService;
    private final ModelStorageService storageService;

    public ModelBeanService(final ModelDatabaseService databaseService, final ModelStorageService storageService) {
        this.databaseService = databaseService;
        this.storageService = storageService;
    }

    public Item getRootItem() {
        return databaseService.getRootItem();
    }

    /**
     * Stores the account's root folder as the server describes it (the config's rootItem) in its
     * one row, keeping the row's local marks. Another root (an account signed in before) goes with
     * all under it.
     */
    public Item updateRootItem(final Item rootItem) {
        final Item oldRoot = databaseService.getRootItem();
        if (oldRoot != null && !rootItem.id.equals(oldRoot.id)) {
            for (final Item file : databaseService.deleteDirectoryItem(oldRoot)) {
                deletePrivateCopy(file);
            }
        }
        final Item local = databaseService.getItemById(rootItem.id);
        if (local != null) {
            rootItem.localId = local.localId;
            rootItem.syncState = local.syncState;
        }
        rootItem.parentId = null;
        rootItem.fillCreator();
        return databaseService.createOrUpdateItem(rootItem);
    }

    public List<Item> getDirectoryItems(final Item parent) {
        return databaseService.getDirectoryItems(parent);
    }

    public List<Item> getFileItems(final Item parent) {
        return databaseService.getFileItems(parent);
    }

    /**
     * Brings the local rows of a folder in line with the server's listing of it.
     */
    public void mergeItems(final Item parent, final List<Item> serverItems) {
        mergeItems(parent, serverItems, databaseService.getItems(parent));
    }

    /**
     * Brings the given local rows of a folder in line with the server's listing: a new item gets a
     * row, a known one is updated in its row and keeps its local marks, and a row the server no
     * longer lists goes with all under it. Rows not yet on the server (no id) stay. An item new
     * under a favourite folder, or a favourite file changed on the server, is to be synced.
     */
    public void mergeItems(final Item parent, final List<Item> serverItems, final List<Item> localItems) {
        final Map<Integer, Item> localById = new HashMap<>();
        for (final Item local : localItems) {
            if (local.id != null) {
                localById.put(local.id, local);
            }
        }

        final List<Item> toStore = new ArrayList<>();
        for (final Item serverItem : serverItems) {
            serverItem.parentId = parent.id;
            serverItem.fillCreator();
            final Item local = localById.remove(serverItem.id);
            if (local == null) {
                serverItem.syncState = parent.hasSyncState() ? SyncState.TO_SYNC : null;
            } else {
                serverItem.localId = local.localId;
                serverItem.localState = local.localState;
                serverItem.syncState = local.syncState;
                if (local.isSynced() && !serverItem.isDir && changed(local, serverItem)) {
                    serverItem.syncState = SyncState.TO_SYNC;
                }
            }
            toStore.add(serverItem);
        }
        databaseService.createOrUpdateItems(toStore);

        for (final Item gone : localById.values()) {
            if (gone.isDir) {
                for (final Item file : databaseService.deleteDirectoryItem(gone)) {
                    deletePrivateCopy(file);
                }
            } else {
                databaseService.deleteFileItem(gone);
                deletePrivateCopy(gone);
            }
        }
    }

    private void deletePrivateCopy(final Item file) {
        final File copy = storageService.getPrivateCacheItemFile(file);
        copy.delete();
        copy.getParentFile().delete();
    }

    private static boolean changed(final Item local, final Item server) {
        return !same(local.size, server.size) || !same(local.modificationDate, server.modificationDate)
                || !same(local.sha1, server.sha1);
    }

    private static boolean same(final Object a, final Object b) {
        return a == null ? b == null : a.equals(b);
    }

    /**
     * Renames the local row of an item the server has renamed, and its private copy with it.
     */
    public void renameItem(final Item item, final String newName) {
        final Item local = databaseService.getItemById(item.id);
        if (local == null) {
            return;
        }
        final File oldCopy = storageService.getPrivateCacheItemFile(local);
        local.name = newName;
        databaseService.updateItem(local);
        if (oldCopy.exists()) {
            oldCopy.renameTo(storageService.getPrivateCacheItemFile(local));
        }
    }

    /**
     * Stores a folder the server has just made; under a favourite folder it is a favourite too.
     */
    public void createFolderItem(final Item parent, final Item newFolder) {
        newFolder.parentId = parent.id;
        newFolder.fillCreator();
        newFolder.syncState = parent.hasSyncState() ? SyncState.TO_SYNC : null;
        databaseService.createOrUpdateItem(newFolder);
    }

    /**
     * Moves the local rows of items the server has moved. Into a favourite folder, the items and
     * all under them become favourites. Out of a favourite folder into a plain one, they stay
     * favourites only when markFavorites is set; otherwise their marks go, with those under them.
     */
    public void moveItems(final List<Item> items, final Item oldParent, final Item newParent, final boolean markFavorites) {
        final List<Item> toUpdate = new ArrayList<>();
        for (final Item item : items) {
            final Item local = databaseService.getItemById(item.id);
            final Item moved = local != null ? local : item;
            moved.parentId = newParent.id;

            final List<Item> tree = new ArrayList<>();
            tree.add(moved);
            if (moved.isDir) {
                tree.addAll(databaseService.getItemsFlattened(moved));
            }
            for (final Item selected : tree) {
                if (newParent.hasSyncState()) {
                    if (!selected.hasSyncState()) {
                        selected.syncState = SyncState.TO_SYNC;
                    }
                } else if (oldParent.hasSyncState() && !markFavorites) {
                    selected.syncState = null;
                }
            }
            toUpdate.addAll(tree);
        }
        databaseService.updateItems(toUpdate);
    }

    public void clearAlbums() {
        databaseService.clearAlbums();
    }
}
