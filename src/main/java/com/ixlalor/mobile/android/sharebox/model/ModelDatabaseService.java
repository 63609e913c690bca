package com.ixlalor.mobile.android.sharebox.model;

import android.content.Context;

import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.j256.ormlite.android.apptools.OpenHelperManager;
import com.j256.ormlite.dao.CloseableIterator;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.dao.GenericRawResults;
import com.j256.ormlite.dao.RawRowMapper;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.SelectArg;
import com.j256.ormlite.stmt.Where;
import com.ixlalor.mobile.android.sharebox.log.ShareBoxLogger;
import com.ixlalor.mobile.android.sharebox.model.bean.Album;
import com.ixlalor.mobile.android.sharebox.model.bean.InstantUploadFile;
import com.ixlalor.mobile.android.sharebox.model.bean.Item;
import com.ixlalor.mobile.android.sharebox.model.bean.ItemLocalState;
import com.ixlalor.mobile.android.sharebox.model.bean.SyncState;
import com.ixlalor.mobile.android.sharebox.model.db.DatabaseHelper;
import com.ixlalor.mobile.android.sharebox.utils.ListUtils;

import java.sql.SQLException;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;

/**
 * Provide create/update and find database access methods.
 */
public class ModelDatabaseService {

    private final static boolean DEBUG = false;
    /**
     * This lock is static, so every instance of this service shares it and all database access
     * through any instance runs one call at a time. Java monitors are reentrant, so a synchronized
     * method can call another one on the same thread, as createOrUpdateItems does through
     * createOrUpdateItem.
     */
    private final static Object MONITOR = new Object();

    private final static DateFormat sqliteDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSSSSS");

    private final Dao<Item, Integer> itemDAO;
    private final Dao<Album, Integer> albumDAO;
    private final Dao<InstantUploadFile, Integer> instantUploadFileDAO;

    private FirebaseCrashlytics crashlytics = FirebaseCrashlytics.getInstance();

    public ModelDatabaseService(final Context context) {
        final DatabaseHelper databaseHelper = OpenHelperManager.getHelper(context, DatabaseHelper.class);
        itemDAO = databaseHelper.getItemDAO();
        albumDAO = databaseHelper.getAlbumDAO();
        instantUploadFileDAO = databaseHelper.getInstantUploadFileDAO();
    }

    /**
     * Find items without server id
     * 
     * @return items without server id, or empty list in case of error
     */
    public List<Item> findItemsWithoutServerId() {
        synchronized (MONITOR) {
            try {
                final QueryBuilder<Item, Integer> queryBuilder = itemDAO.queryBuilder();
                // Items whose "id" column is still null are the ones with no server id. An empty
                // list is returned both when none match and on error.
                queryBuilder.where().isNull(Item.ID);
                return queryBuilder.query();
            } catch (final Exception t) {
                ShareBoxLogger.e(this, "error while retrieving item without server id ", t);
                crashlytics.recordException(t);
                // Collections.emptyList() is immutable, so callers must not add to or remove from
                // a list returned on error.
                return Collections.emptyList();
            }
        }
    }

    public int deleteFileItem(final Item item) {
        synchronized (MONITOR) {
            try {
                // Only this row is deleted, not any children. The return value is the number of
                // rows removed, which is 0 both when nothing matched and on error.
                return itemDAO.delete(item);
            } catch (final Exception t) {
                ShareBoxLogger.e(this, "error while deleting item", t);
                crashlytics.recordException(t);
                return 0;
            }
        }
    }

    /**
     * Recurse deletion of the given item and of all items under it.
     * 
     * @param item
     *            Base item to remove.
     * @return List of deleted file items (directories are not listed).
     */
    public List<Item> deleteDirectoryItem(final Item item) {
        synchronized (MONITOR) {
            final List<Item> filesToDelete = new ArrayList<>();

            try {
                final List<Integer> ids = new ArrayList<>();
                final List<Item> subItemsToDelete = new ArrayList<>();

                subItemsToDelete.add(item);
                while (!subItemsToDelete.isEmpty()) {
                    final Item subItem = subItemsToDelete.remove(0);
                    // Children are found by the server "id" column through parentId, but rows are
                    // deleted by localId. Each subItem's id is also logged to Crashlytics when it
                    // is null.
                    final List<Item> items = getItems(subItem);
                    for (final Item selectedItem : items) {
                        if (selectedItem.isDir) {
                            subItemsToDelete.add(selectedItem);
                        } else {
                            filesToDelete.add(selectedItem);
                            ids.add(selectedItem.localId);
                        }
                    }
                    // The visited item's own localId is added after its files. The base item is
                    // therefore deleted too, but it is never added to the returned list.
                    ids.add(subItem.localId);
                }

                // Deleting by id in chunks keeps each IN list to at most 500 bound parameters. For
                // example, 1,234 collected ids are deleted in three statements of 500, 500 and 234
                // ids.
                final List<List<Integer>> chunks = ListUtils.chopped(ids, 500);

                // The chunks do not run in one transaction. If a later chunk fails, the rows from
                // earlier chunks stay deleted and the error is only logged.
                for (final List<Integer> idsChunk : chunks) {
                    itemDAO.deleteIds(idsChunk);
                }

            } catch (final Exception t) {
                ShareBoxLogger.e(this, "error while deleting items", t);
                crashlytics.recordException(t);
            }
            // The collected files are returned even if the traversal or a delete fails, so the
            // list can name files whose rows are still present.
            return filesToDelete;
        }
    }

    /**
     * Get files uploading, under the given item. If the given item is not a directory, an empty list is returned.
     * 
     * @param item
     *            Target item to get uploading items under.
     * @return list of uploading items under the given item.
     */
    public List<Item> getUploadingItem(final Item item) {
        synchronized (MONITOR) {
            // Only directories have children here, so a file gives an empty list without touching
            // the database.
            if (!item.isDir) {
                return Collections.<Item>emptyList();
            }

            final List<Item> fileItemsFlattened = getFileItemsFlattened(item);
            final List<Item> filesUploading = new ArrayList<>();
            if (fileItemsFlattened != null && !fileItemsFlattened.isEmpty()) {
                for (Item selectedItem : fileItemsFlattened) {

                    // Files with a null localState are left out, as are files already UPLOADED.
                    // Any other local state counts as uploading.
                    if (!selectedItem.isDir && selectedItem.localState != null
                            && ItemLocalState.UPLOADED != selectedItem.localState) {
                        filesUploading.add(selectedItem);
                    }
                }
            }
            return filesUploading;
        }
    }

    /**
     * Recurse listing of file items under the given item. Base item and directories are NOT listed.
     * 
     * @param item
     *            Base file to list under.
     * @return List of items.
     */
    public List<Item> getFileItemsFlattened(final Item item) {
        synchronized (MONITOR) {
            try {
                final List<Item> fileItems = new ArrayList<>();
                final List<Item> subItemsToCheck = new ArrayList<>();

                subItemsToCheck.add(item);
                while (!subItemsToCheck.isEmpty()) {
                    final Item subItem = subItemsToCheck.remove(0);
                    // getItems catches its own errors and returns an empty list. A failing level
                    // therefore just contributes no children and the walk goes on. The outer catch
                    // returns an empty list and drops any files already collected.
                    final List<Item> items = getItems(subItem.id);
                    for (final Item selectedItem : items) {
                        if (selectedItem.isDir) {
                            subItemsToCheck.add(selectedItem);
                        } else {
                            fileItems.add(selectedItem);
                        }
                    }
                }
                return fileItems;
            } catch (final Exception t) {
                ShareBoxLogger.e(this, "error while retreiving items", t);
                crashlytics.recordException(t);
                return Collections.emptyList();
            }
        }
    }

    /**
     * Recurse listing of items under the given item. Base item is NOT listed in this method. Unlike
     * {@link ModelDatabaseService#getFileItemsFlattened(Item)} directories are also included.
     * 
     * @param item
     *            Base file to list under.
     * @return List of items.
     */
    public List<Item> getItemsFlattened(final Item item) {
        synchronized (MONITOR) {
            try {
                final List<Item> files = new ArrayList<>();
                final List<Item> subFilesToCheck = new ArrayList<>();
                subFilesToCheck.add(item);
                // The walk is breadth-first. Each directory appears in the result before its own
                // children, and the base item itself is never added.
                while (!subFilesToCheck.isEmpty()) {
                    final Item subItem = subFilesToCheck.remove(0);
                    final List<Item> items = getItems(subItem.id);
                    for (final Item selectedItem : items) {
                        if (selectedItem.isDir) {
                            subFilesToCheck.add(selectedItem);
                        }
                        files.add(selectedItem);
                    }
                }
                return files;
            } catch (final Exception t) {
                ShareBoxLogger.e(this, "error while retreiving items", t);
                crashlytics.recordException(t);
                return Collections.emptyList();
            }
        }
    }

    public List<Item> getItems(final Item item) {
        if (item.id == null) {
            crashlytics.log(item + "'s ID is null ");
        }
        return getItems(item.id);
    }

    public List<Item> getItems(final Integer id) {
        synchronized (MONITOR) {
            try {
                final QueryBuilder<Item, Integer> queryBuilder = itemDAO.queryBuilder();
                // A null id reaches this query unchanged, since only the Item overload logs it
                // first.
                queryBuilder.where().eq(Item.PARENT_ID, id);
                return queryBuilder.query();
            } catch (final Exception t) {
                ShareBoxLogger.e(this, "error while retrieving directory items", t);
                crashlytics.recordException(t);
                return Collections.emptyList();
            }
        }
    }

    /**
     * Create or update item in database.
     * 
     * @param item
     *            Data of item to create or update.
     * @return Newly created or updated item or null in case of error.
     */
    public Item createOrUpdateItem(final Item item) {
        synchronized (MONITOR) {
            try {
                itemDAO.createOrUpdate(item);
                return item;
            } catch (final Exception t) {
                ShareBoxLogger.e(this, "error while creating or updating item", t);
                crashlytics.recordException(t);
                return null;
            }
        }
    }

    /**
     * Create items in database
     * 
     * @param items
     *            Data of items to create.
     * @return Newly created or updated items or empty list in case of error.
     */
    public List<Item> createOrUpdateItems(final List<Item> items) {
        synchronized (MONITOR) {
            try {
                // callBatchTasks runs the callable on this thread while MONITOR is still held.
                // createOrUpdateItem catches its own exceptions, so one failing item is logged and
                // the rest are still written. The same list instance is returned.
                return itemDAO.callBatchTasks(new Callable<List<Item>>() {
                    @Override
                    public List<Item> call() {
                        for (final Item item : items) {
                            createOrUpdateItem(item);
                        }
                        return items;
                    }
                });
            } catch (final Exception t) {
                ShareBoxLogger.e(this, "error while creating items", t);
                crashlytics.recordException(t);
            }
        }
        return Collections.emptyList();
    }

    /**
     * Create albums in database
     * 
     * @param albums
     *            Data of items to create.
     * @return Newly created or updated items or empty list in case of error.
     */
    public List<Album> createOrUpdateAlbums(final List<Album> albums) {
        synchronized (MONITOR) {
            try {
                // Unlike the item batch, an SQLException from any album escapes the callable and
                // is caught below. The method then returns an empty list, even though some albums
                // may already have been written.
                return albumDAO.callBatchTasks(new Callable<List<Album>>() {
                    @Override
                    public List<Album> call() throws SQLException {
                        for (final Album album : albums) {
                            albumDAO.createOrUpdate(album);
                        }
                        return albums;
                    }
                });
            } catch (final Exception t) {
                ShareBoxLogger.e(this, "error while creating albums", t);
                crashlytics.recordException(t);
            }
        }
        return Collections.emptyList();
    }

    /**
     * Clear all albums.
     */
    public void clearAlbums() {
        synchronized (MONITOR) {
            try {
                // A delete builder with no where clause removes every album row.
                albumDAO.deleteBuilder().delete();
            } catch (final Exception ex) {
                ShareBoxLogger.e(this, "error while clearing albums", ex);
                crashlytics.recordException(ex);
            }
        }
    }

    /**
     * Update multiple {@link Item}.
     * 
     * @param items
     *            {@link Item}s to be updated.
     */
    public void updateItems(final Collection<Item> items) {
        synchronized (MONITOR) {
            try {
                // The updates are not batched. The first failure stops the loop and is logged, and
                // earlier updates stay written.
                for (Item item : items) {
                    itemDAO.update(item);
                }
            } catch (final Exception ex) {
                ShareBoxLogger.e(this, "error while updating items", ex);
                crashlytics.recordException(ex);
            }
        }
    }

    /**
     * Update one {@link Album}.
     * 
     * @param album
     *            {@link Album} to be updated.
     */
    public void updateAlbum(final Album album) {
        synchronized (MONITOR) {
            try {
                albumDAO.update(album);
            } catch (final Exception ex) {
                ShareBoxLogger.e(this, "error while updating album", ex);
                crashlytics.recordException(ex);
            }
        }
    }

    /**
     * Update one {@link Item}.
     * 
     * @param item
     *            {@link Item} to be updated.
     */
    public void updateItem(final Item item) {
        synchronized (MONITOR) {
            try {
                itemDAO.update(item);
            } catch (final Exception ex) {
                ShareBoxLogger.e(this, "error while updating item", ex);
                crashlytics.recordException(ex);
            }
        }
    }

    /**
     * Get item by its ID.
     * 
     * @param itemId
     *            ID of item to get.
     * @return Item corresponding to the item ID, or null if case of error.
     */
    public Item getItemById(final Integer itemId) {
        synchronized (MONITOR) {
            try {
                final QueryBuilder<Item, Integer> builder = itemDAO.queryBuilder();
                // This matches the "id" column, not the localId key, and returns null both when no
                // row matches and on error.
                return itemDAO.queryForFirst(builder.where().eq(Item.ID, itemId).prepare());
            } catch (final Exception ex) {
                ShareBoxLogger.e(this, "error while getting item", ex);
                crashlytics.recordException(ex);
                return null;
            }
        }
    }

    /**
     * Get item by its ID only if it is TO_SYNC.
     * 
     * @param itemId
     *            ID of item to get.
     * @return Item corresponding to the item ID, or null if case of error.
     */
    public Item getItemToSyncById(final Integer itemId) {
        synchronized (MONITOR) {
            try {
                final QueryBuilder<Item, Integer> builder = itemDAO.queryBuilder();
                // Null is returned when the item exists but is not TO_SYNC, as well as when it is
                // missing or an error occurs.
                return itemDAO.queryForFirst(builder.where().eq(Item.ID, itemId).and()
                        .eq(Item.SYNC_STATE, SyncState.TO_SYNC).prepare());
            } catch (final Exception ex) {
                ShareBoxLogger.e(this, "error while getting item", ex);
                crashlytics.recordException(ex);
                return null;
            }
        }
    }

    /**
     * Get all albums.
     * 
     * @return all existing albums.
     */
    public List<Album> getAlbums() {
        synchronized (MONITOR) {
            try {
                return albumDAO.queryForAll();
            } catch (final Exception ex) {
                ShareBoxLogger.e(this, "error while retrieving albums", ex);
                crashlytics.recordException(ex);
                return Collections.emptyList();
            }
        }
    }

    /**
     * Delete albums from a list.
     * 
     * @param albums
     *            the albums to delete.
     */
    public void deleteAlbums(final Collection<Album> albums) {
        synchronized (MONITOR) {
            try {
                albumDAO.delete(albums);
            } catch (final Exception ex) {
                ShareBoxLogger.e(this, "error while deleting albums", ex);
                crashlytics.recordException(ex);
            }
        }
    }

    /**
     * Get item by name and parent ID.
     * 
     * @param name
     *            name of item to get.
     * @param parentId
     *            ID of item's parent item.
     * @return item by its name and its parent ID
     */
    public Item getItemByNameNParentId(final String name, final Integer parentId) {
        synchronized (MONITOR) {
            try {
                final QueryBuilder<Item, Integer> builder = itemDAO.queryBuilder();
                final Where<Item, Integer> where = builder.where();
                // SelectArg binds the name as a parameter, so quotes or other SQL characters in a
                // file name cannot change the query.
                return itemDAO.queryForFirst(where.eq(Item.NAME, new SelectArg(name)).and()
                        .eq(Item.PARENT_ID, parentId).prepare());
            } catch (final Exception ex) {
                ShareBoxLogger.e(this, "error while getting item by name " + name + " and parent id " + parentId, ex);
                crashlytics.recordException(ex);
                return null;
            }
        }
    }

    /**
     * Find root item (root item's parentID must be null).
     * 
     * @return root item, null in case of error.
     */
    public Item getRootItem() {
        synchronized (MONITOR) {
            try {
                final QueryBuilder<Item, Integer> queryBuilder = itemDAO.queryBuilder();
                queryBuilder.where().isNull(Item.PARENT_ID);
                // Only the first row with a null parentId is returned. If several rows match,
                // which one comes back is not fixed by any ORDER BY.
                return queryBuilder.queryForFirst();
            } catch (final SQLException e) {
                ShareBoxLogger.e(this, "error while retrieving root item", e);
                crashlytics.recordException(e);
                return null;
            }
        }
    }

    /**
     * Find sub directory items.
     * 
     * @return sub directory items (direct level), empty list in case of error.
     */
    public List<Item> getDirectoryItems(final Item item) {
        synchronized (MONITOR) {
            try {
                final QueryBuilder<Item, Integer> queryBuilder = itemDAO.queryBuilder();
                // "isDirectory" is the column name for the isDir field. Only the direct children
                // of item are returned, not deeper levels.
                final Where<Item, Integer> where = queryBuilder.where();
                where.eq(Item.IS_DIRECTORY, true);
                where.and();
                where.eq(Item.PARENT_ID, item.id);
                return queryBuilder.query();
            } catch (final SQLException e) {
                ShareBoxLogger.e(this, "error while retrieving directory items", e);
                crashlytics.recordException(e);
                return Collections.emptyList();
            }
        }
    }

    /**
     * Find sub file items.
     * 
     * @return sub file items (whole level), empty list in case of error.
     */
    public List<Item> getFileItems(final Item item) {
        synchronized (MONITOR) {
            try {
                final QueryBuilder<Item, Integer> queryBuilder = itemDAO.queryBuilder();
                final Where<Item, Integer> where = queryBuilder.where();
                where.eq(Item.IS_DIRECTORY, false);
                where.and();
                where.eq(Item.PARENT_ID, item.id);
                return queryBuilder.query();
            } catch (final SQLException e) {
                ShareBoxLogger.e(this, "error while retrieving directory items", e);
                crashlytics.recordException(e);
                return Collections.emptyList();
            }
        }
    }

    /**
     * Find sub album items. An album item is recognizable because: isGalleryable == true and parent == given parent and
     * are localState to UPLOADED
     * 
     * @param parentId
     *            identifier of the parent.
     * @return sub file items (whole level), empty list in case of error.
     */
    public List<Item> getAlbumItems(final Integer parentId) {
        synchronized (MONITOR) {
            try {
                final QueryBuilder<Item, Integer> queryBuilder = itemDAO.queryBuilder();
                final Where<Item, Integer> where = queryBuilder.where();
                where.eq(Item.IS_GALLERYABLE, true).and().eq(Item.PARENT_ID, parentId)
                        .and().eq(Item.LOCAL_STATE, ItemLocalState.UPLOADED);
                return queryBuilder.query();
            } catch (final SQLException e) {
                ShareBoxLogger.e(this, "error while retrieving albums items", e);
                crashlytics.recordException(e);
                return Collections.emptyList();
            }
        }
    }

    /**
     * Find file items with a sync state whose parent is not synced (or which have no parent).
     * 
     * @return file items, empty list in case of error.
     */
    public List<Item> getHasSyncStateRootFileItems() {
        synchronized (MONITOR) {
            GenericRawResults<Item> results = null;
            try {
                final StringBuilder query = new StringBuilder();
                query.append("SELECT item_.* FROM ");
                query.append("item item_ ");
                query.append("LEFT JOIN item parentItem on parentItem.");
                query.append("id = item_.parentId ");
                // In SQL, "<> ?" is never true for a NULL syncState, so items with no sync state
                // are left out. Both placeholders get the NO_SYNC enum name, which means sync
                // states are compared as their stored names.
                query.append("WHERE item_.syncState<>? ");
                query.append("AND item_.isDirectory=0 ");
                // The LEFT JOIN keeps items whose parent row is missing. For those rows, and for
                // items with a null parentId, parentItem.syncState is NULL, so such items count as
                // roots here.
                query.append("AND ( parentItem.syncState=? ");
                query.append("OR parentItem.syncState is null )");
                results = itemDAO.queryRaw(query.toString(), itemDAO.getRawRowMapper(), SyncState.NO_SYNC.name(),
                        SyncState.NO_SYNC.name());
                return results.getResults();
            } catch (final Exception e) {
                ShareBoxLogger.e(this, "error while retrieving hassyncstate root file items", e);
                crashlytics.recordException(e);
            } finally {
                if (results != null) {
                    try {
                        results.close();
                    } catch (SQLException ignored) {
                    }
                }
            }
            return Collections.emptyList();
        }
    }

    /**
     * Find directory items with a sync state whose parent is not synced (or which have no parent).
     * 
     * @return directory items, empty list in case of error.
     */
    public List<Item> getHasSyncStateRootDirItems() {
        synchronized (MONITOR) {
            GenericRawResults<Item> results = null;
            try {
                final StringBuilder query = new StringBuilder();
                query.append("SELECT item_.* FROM ");
                query.append("item item_ ");
                query.append("LEFT JOIN item parentItem on parentItem.");
                query.append("id = item_.parentId ");
                query.append("WHERE item_.syncState<>? ");
                query.append("AND item_.isDirectory=1 ");
                query.append("AND ( parentItem.syncState=? ");
                query.append("OR parentItem.syncState is null )");
                results = itemDAO.queryRaw(query.toString(), itemDAO.getRawRowMapper(), SyncState.NO_SYNC.name(),
                        SyncState.NO_SYNC.name());
                return results.getResults();
            } catch (final Exception e) {
                ShareBoxLogger.e(this, "error while retrieving hassyncstate root dir items", e);
                crashlytics.recordException(e);
            } finally {
                if (results != null) {
                    try {
                        results.close();
                    } catch (SQLException ignored) {
                    }
                }
            }
            return Collections.emptyList();
        }
    }

    /**
     * Find items (directories or files) with a sync state whose parent is not synced (or which have no parent).
     * 
     * @return items, empty list in case of error.
     */
    public List<Item> getHasSyncStateRootItems() {
        synchronized (MONITOR) {
            GenericRawResults<Item> results = null;
            try {
                final StringBuilder query = new StringBuilder();
                query.append("SELECT item_.* FROM ");
                query.append("item item_ ");
                query.append("LEFT JOIN item parentItem on parentItem.");
                query.append("id = item_.parentId ");
                query.append("WHERE item_.syncState<>? ");
                query.append("AND ( parentItem.syncState=? ");
                query.append("OR parentItem.syncState is null )");
                results = itemDAO.queryRaw(query.toString(), itemDAO.getRawRowMapper(), SyncState.NO_SYNC.name(),
                        SyncState.NO_SYNC.name());
                return results.getResults();
            } catch (final Exception e) {
                ShareBoxLogger.e(this, "error while retrieving directory items", e);
                crashlytics.recordException(e);
            } finally {
                if (results != null) {
                    try {
                        results.close();
                    } catch (SQLException ignored) {
                    }
                }
            }
            return Collections.emptyList();
        }
    }

    /**
     * Find items with a sync state that are either directories or items whose parent is not synced (or which have no
     * parent).
     * 
     * @return items, empty list in case of error.
     */
    public List<Item> getSyncDirAndSingleFileItems() {
        synchronized (MONITOR) {
            GenericRawResults<Item> results = null;
            try {
                final StringBuilder query = new StringBuilder();
                query.append("SELECT item_.* FROM ");
                query.append("item item_ ");
                query.append("LEFT JOIN item parentItem on parentItem.");
                query.append("id = item_.parentId ");
                query.append("WHERE item_.syncState<>? ");
                query.append("AND ( parentItem.syncState=? ");
                query.append("OR parentItem.syncState is null ");
                // This OR is inside the parenthesis. A directory with a sync state is returned
                // whatever its parent's state, while a file is returned only when its parent is
                // unsynced or absent.
                query.append(" OR item_.isDirectory = 1 )");
                results = itemDAO.queryRaw(query.toString(), itemDAO.getRawRowMapper(), SyncState.NO_SYNC.name(),
                        SyncState.NO_SYNC.name());
                return results.getResults();
            } catch (final Exception e) {
                ShareBoxLogger.e(this, "error while retrieving directory items", e);
                crashlytics.recordException(e);
            } finally {
                if (results != null) {
                    try {
                        results.close();
                    } catch (SQLException ignored) {
                    }
                }
            }
            return Collections.emptyList();
        }
    }

    /**
     * Find file items to synchronize.
     * 
     * @return file items in TO_SYNC state, empty list in case of error.
     */
    public List<Item> getItemsToSync() {
        synchronized (MONITOR) {
            try {
                final QueryBuilder<Item, Integer> queryBuilder = itemDAO.queryBuilder();
                final Where<Item, Integer> where = queryBuilder.where();
                where.eq(Item.IS_DIRECTORY, false);
                where.and();
                where.eq(Item.SYNC_STATE, SyncState.TO_SYNC);
                return queryBuilder.query();
            } catch (final SQLException e) {
                ShareBoxLogger.e(this, "error while retrieving tosync items", e);
                crashlytics.recordException(e);
                return Collections.emptyList();
            }
        }
    }

    /**
     * Find ids of items in SYNCED or TO_SYNC state.
     * 
     * @return ids of items with such a sync state, empty list in case of error.
     */
    public List<Integer> getItemIdsWithSyncState() {
        synchronized (MONITOR) {
            GenericRawResults<Integer> results = null;
            try {
                final StringBuilder query = new StringBuilder();
                query.append("SELECT id FROM ");
                query.append("item ");
                query.append("WHERE syncState=? ");
                query.append("OR syncState=?");

                results = itemDAO.queryRaw(query.toString(), new RawRowMapper<Integer>() {
                    @Override
                    public Integer mapRow(final String[] columnNames, final String[] resultColumns) {
                        // The id is read back as text and parsed. A NULL id becomes a null
                        // element, so the returned list can contain nulls.
                        final String s = resultColumns[0];
                        if (s == null) {
                            return null;
                        } else {
                            return Integer.valueOf(s);
                        }
                    }
                }, SyncState.SYNCED.name(), SyncState.TO_SYNC.name());

                return results.getResults();
            } catch (final Exception e) {
                ShareBoxLogger.e(this, "error while retrieving items with syncState", e);
                crashlytics.recordException(e);
            } finally {
                if (results != null) {
                    try {
                        results.close();
                    } catch (SQLException ignored) {
                    }
                }
            }
            return Collections.emptyList();
        }
    }

    /**
     * Find albums items.
     * 
     * @return iterator over galleryable items, null in case of error.
     */
    public CloseableIterator<Item> getAlbumsItemsIterator() {
        synchronized (MONITOR) {
            try {
                final QueryBuilder<Item, Integer> queryBuilder = itemDAO.queryBuilder();
                final Where<Item, Integer> where = queryBuilder.where();
                where.eq(Item.IS_GALLERYABLE, true);
                // The returned iterator holds an open cursor, so the caller must close it.
                // Iteration happens after MONITOR has been released, so it is not serialized with
                // the other calls. Null is returned on error.
                return itemDAO.iterator(queryBuilder.prepare());
            } catch (final SQLException e) {
                ShareBoxLogger.e(this, "error while retrieving albums items", e);
                crashlytics.recordException(e);
                return null;
            }
        }
    }

    public InstantUploadFile createOrUpdateInstantUploadFile(InstantUploadFile instantUploadFile) {
        synchronized (MONITOR) {
            try {
                instantUploadFileDAO.createOrUpdate(instantUploadFile);
                return instantUploadFile;
            } catch (final Exception t) {
                ShareBoxLogger.e(this, "error while creating or updating instantUploadFile", t);
                crashlytics.recordException(t);
                return null;
            }
        }
    }

    public boolean deleteInstantUploadFile(InstantUploadFile instantUploadFile) {
        synchronized (MONITOR) {
            try {
                final int delete = instantUploadFileDAO.delete(instantUploadFile);
                // The result is true only when at least one row was removed. It is false when
                // nothing matched or the delete failed.
                return delete > 0;
            } catch (final Exception t) {
                ShareBoxLogger.e(this, "error while creating or updating instantUploadFile", t);
                crashlytics.recordException(t);
                return false;
            }
        }
    }

    /**
     * Retrieve instantUploadFiles (files to instant upload)
     * 
     * @return empty list in case of error or if there is no result
     */
    public List<InstantUploadFile> getInstantUploadFiles() {
        synchronized (MONITOR) {
            try {
                return instantUploadFileDAO.queryForAll();
            } catch (final Exception ex) {
                ShareBoxLogger.e(this, "error while retrieving instant upload file", ex);
                crashlytics.recordException(ex);
                return Collections.emptyList();
            }
        }
    }

    /**
     * Retrieve instantUploadFiles which match the instantUploadFileStatus (files to instant upload)
     * 
     * @param status
     *            the status to search
     * @return empty list in case of error or if there is no result
     */
    public List<InstantUploadFile> getInstantUploadFilesByStatus(final InstantUploadFile.Status status) {
        synchronized (MONITOR) {
            try {
                // The status is compared through the DAO's mapping of the enum field. A status
                // with no rows gives an empty list.
                return instantUploadFileDAO.queryForEq(InstantUploadFile.STATUS, status);
            } catch (final Exception t) {
                ShareBoxLogger.e(this, "error while retrieving instant upload file", t);
                crashlytics.recordException(t);
                return Collections.emptyList();
            }
        }
    }

    /**
     * Check if there is InstantUploadFile without sha1 hash migrated
     */
    public boolean hasNonMigratedInstantUpload() {
        synchronized (MONITOR) {
            try {
                final StringBuilder query = new StringBuilder();
                // count(name) counts only rows whose name is non-null. On error this returns
                // false, which reads the same as nothing left to migrate.
                query.append("SELECT count(name");
                query.append(") FROM ");
                query.append("instant_upload_file ");
                query.append("WHERE sha1 is NULL");
                final long count = instantUploadFileDAO.queryRawValue(query.toString());
                return count > 0;
            } catch (final Exception t) {
                ShareBoxLogger.e(this, "error while retrieving instant upload file's sha1", t);
                crashlytics.recordException(t);
                return false;
            }
        }
    }

    /**
     * Retrieve instant upload files sha1
     * 
     * @return empty list in case of error or if there is no result
     */
    public List<String> getInstantUploadFilesSha1() {
        synchronized (MONITOR) {
            try {
                final StringBuilder query = new StringBuilder();
                query.append("SELECT sha1");
                query.append(" FROM ");
                query.append("instant_upload_file");

                return instantUploadFileDAO.queryRaw(query.toString(), new RawRowMapper<String>() {
                    @Override
                    public String mapRow(final String[] columnNames, final String[] resultColumns) {
                        // Rows whose sha1 is NULL give null entries, so the list can contain nulls
                        // and can be longer than the number of distinct hashes.
                        if (resultColumns.length == 0) {
                            return null;
                        } else {
                            return resultColumns[0];
                        }
                    }
                }).getResults();
            } catch (final Exception ex) {
                ShareBoxLogger.e(this, "error while retrieving instant upload file's sha1", ex);
                crashlytics.recordException(ex);
                return Collections.emptyList();
            }
        }
    }

    /**
     * Clear all instant upload files.
     */
    public void clearInstantUploadFiles() {
        synchronized (MONITOR) {
            try {
                instantUploadFileDAO.deleteBuilder().delete();
                ShareBoxLogger.i(this, "deleting all InstantUploadFiles");
            } catch (final Exception ex) {
                ShareBoxLogger.e(this, "error while deleting all InstantUploadFile", ex);
                crashlytics.recordException(ex);
            }
        }
    }

    public List<Item> searchItems(String keyword) {
        synchronized (MONITOR) {
            try {
                final QueryBuilder<Item, Integer> queryBuilder = itemDAO.queryBuilder();
                // The keyword is wrapped in % to match a substring anywhere in the name. The
                // keyword is not escaped, so any % or _ it contains also acts as a wildcard. Only
                // items with a non-null syncState are searched.
                return itemDAO.query(queryBuilder.where().like(Item.NAME, new SelectArg("%" + keyword + "%"))
                        .and().isNotNull(Item.SYNC_STATE).prepare());
            } catch (final Exception t) {
                ShareBoxLogger.e(this, "error while getting parent items by id", t);
                crashlytics.recordException(t);
                // Unlike most list methods here, this returns null on error rather than an empty
                // list.
                return null;
            }
        }
    }

    /**
     * Get parent items with sync state of the given items, in one query.
     *
     * @param items
     *             the items.
     * @return parent items of the items
     */
    public List<Item> getParentItemsWithSyncState(final List<Item> items) {
        synchronized (MONITOR) {
            try {
                List<Object> parentIds = new ArrayList<>();
                for (Item item : items) {
                    // Duplicate parentIds do not duplicate results, because each matching parent
                    // row is returned once. A null parentId never matches in an IN list.
                    parentIds.add(item.parentId);
                }

                final QueryBuilder<Item, Integer> queryBuilder = itemDAO.queryBuilder();
                // Parents without a sync state are filtered out, so the result can be shorter than
                // the number of distinct parent ids. Null is returned on error.
                return itemDAO.query(queryBuilder.where().in(Item.ID, parentIds)
                        .and().isNotNull(Item.SYNC_STATE).prepare());
            } catch (final Exception t) {
                ShareBoxLogger.e(this, "error while getting parent items by id", t);
                crashlytics.recordException(t);
                return null;
            }
        }
    }


}
