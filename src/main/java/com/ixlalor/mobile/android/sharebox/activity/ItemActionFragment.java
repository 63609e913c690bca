/*
 * Gives the item screens a shared set of actions that run through the operation service, the local
 * database and the private file cache. Several actions follow one pattern: show a waiting popup,
 * start an operation with a listener, update the database or files when it finishes, and hide the
 * popup in operationTerminated. Actions that need a file's content go through withLocalCopy, which
 * reuses the cached private copy or downloads it first. Favourite marking and the rows created
 * before an upload run in runInBackground tasks. Results that touch the screen are posted to the
 * UI thread or skipped when the fragment has no activity.
 */
package com.ixlalor.mobile.android.sharebox.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.util.Pair;

import com.ixlalor.mobile.android.sharebox.R;
import com.ixlalor.mobile.android.sharebox.ShareBoxApplication;
import com.ixlalor.mobile.android.sharebox.activity.diaporama.DiaporamaActivity;
import com.ixlalor.mobile.android.sharebox.activity.diaporama.source.DiaporamaSource;
import com.ixlalor.mobile.android.sharebox.activity.main.MainActivityFragment;
import com.ixlalor.mobile.android.sharebox.activity.share.ShareByMailActivity;
import com.ixlalor.mobile.android.sharebox.http.ErrorCodeUtils;
import com.ixlalor.mobile.android.sharebox.manager.SyncManager;
import com.ixlalor.mobile.android.sharebox.model.ModelStorageService;
import com.ixlalor.mobile.android.sharebox.model.bean.Item;
import com.ixlalor.mobile.android.sharebox.model.bean.ItemLink;
import com.ixlalor.mobile.android.sharebox.model.bean.ItemLocalState;
import com.ixlalor.mobile.android.sharebox.model.bean.ShareByLinkCreation;
import com.ixlalor.mobile.android.sharebox.model.bean.ShareByMailFileCreation;
import com.ixlalor.mobile.android.sharebox.model.bean.SyncState;
import com.ixlalor.mobile.android.sharebox.model.search.SearchMemoryCache;
import com.ixlalor.mobile.android.sharebox.model.utils.ItemUtils;
import com.ixlalor.mobile.android.sharebox.operation.BaseOperationResultListener;
import com.ixlalor.mobile.android.sharebox.operation.core.Operation;
import com.ixlalor.mobile.android.sharebox.operation.core.exception.OperationException;
import com.ixlalor.mobile.android.sharebox.operation.core.service.ProgressHandler;
import com.ixlalor.mobile.android.sharebox.operation.impl.ShareByLinkOperation;
import com.ixlalor.mobile.android.sharebox.service.AdvImageLoader;
import com.ixlalor.mobile.android.sharebox.service.ApplicationPreference;
import com.ixlalor.mobile.android.sharebox.service.Configuration;
import com.ixlalor.mobile.android.sharebox.service.PreferencesService;
import com.ixlalor.mobile.android.sharebox.ui.dialog.BasicDialogFragment;
import com.ixlalor.mobile.android.sharebox.ui.dialog.ShareLinkDialogFragment;
import com.ixlalor.mobile.android.sharebox.utils.FileUtils;
import com.ixlalor.mobile.android.sharebox.utils.FormatUtils;
import com.ixlalor.mobile.android.sharebox.utils.PopupUtils;
import com.ixlalor.mobile.android.sharebox.websocket.events.EventsMonitorService;

import java.io.File;
import java.io.IOException;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.Set;

/**
 * The actions on items that the item screens share: delete after a confirmation, download, open
 * with another app, properties, favourite marks, ... Subclasses hear the results through the
 * onItem* hooks.
 */
public class ItemActionFragment extends MainActivityFragment {

    /** FileFragment reloads its folder when the slideshow started with this code ends. */
    protected static final int REQUEST_CODE_DIAPORAMA = 12;
    /**
     * The confirmation dialog's result comes back to onActivityResult with this code; it must
     * differ from REQUEST_CODE_DIAPORAMA, whose result reaches the same method.
     */
    private static final int REQUEST_CODE_CONFIRM_DELETION = 11;
    /**
     * Key under which the items to delete travel in the dialog's result intent, so they are still
     * at hand when the user confirms.
     */
    private static final String EXTRA_ITEMS = "EXTRA_ITEMS";

    /**
     * 100 * 1024 = 102400 bytes; filterAlbumItems drops pictures strictly smaller than this, so a
     * picture of exactly 102400 bytes is kept.
     */
    private static final long SMALL_PICTURE_BYTES = 100 * 1024;

    public enum SortType {
        NAME, DATE, TYPE, GEO, AUTHOR
    }

    protected Configuration configuration;
    protected PreferencesService preferenceService;
    protected EventsMonitorService mEventsMonitorService;
    protected ModelStorageService mPathService;
    protected SyncManager syncManager;
    protected SearchMemoryCache searchMemoryCache;
    /**
     * Starts at NAME; sortItems reads it on each call, so changing it takes effect at the next
     * sort.
     */
    protected SortType itemSortType = SortType.NAME;
    protected AdvImageLoader advImageLoader;

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        final ShareBoxApplication application = getShareBoxApplication();
        configuration = application.getConfiguration();
        preferenceService = application.getPreferencesService();
        mEventsMonitorService = application.getEventsMonitorService();
        mPathService = application.getModelStorageService();
        syncManager = application.getSyncManager();
        searchMemoryCache = application.getSearchMemoryCache();
        // Caches the application's services once per fragment; getEventsMonitorService here also
        // starts the push monitor when credentials are stored.
        advImageLoader = application.getAdvImageLoader();
    }

    /**
     * No-op here; screens that can reload override it.
     */
    public void onRefresh() {
    }

    /**
     * Called after a successful server deletion with the items as the dialog returned them, not
     * the database rows.
     */
    protected void onItemDeleted(final Collection<Item> deletedItems) {
    }

    /**
     * Called from inside sendFiles' runInBackground task, so an override must post any view change
     * to the UI thread.
     */
    protected void onItemPreCreated(final Item parentItem, final List<Pair<Item, File>> pairs) {
    }

    /**
     * @return true when the name can be given to an item; otherwise the user is told why not.
     */
    public boolean checkItemName(final String name) {
        // Whitespace-only names are refused too: "   " trims to empty.
        if ( name == null || name.trim().isEmpty() ) {
            PopupUtils.showToast(getActivity(), R.string.EMPTY_NAME);
            return false;
        }
        return true;
    }

    /**
     * Sorts in place: by name, by date (newest first) or by type; the other sorts go by name here.
     */
    public void sortItems(final List<Item> items) {
        // The name sort runs first and Collections.sort is stable, so items with equal dates or
        // equal types stay in name order.
        ItemUtils.sortByName(items);
        if ( itemSortType == SortType.DATE ) {
            Collections.sort(items, new Comparator<Item>() {
                @Override
                public int compare(final Item a, final Item b) {
                    // A missing date counts as 0, so undated items end up last in the newest-first
                    // order.
                    final long da = a.modificationDate == null ? 0 : a.modificationDate.getTime();
                    final long db = b.modificationDate == null ? 0 : b.modificationDate.getTime();
                    // Comparing b before a gives descending order: with a at 1000 and b at 2000
                    // the result is positive, so b comes first.
                    return Long.compare(db, da);
                }
            });
        } else if ( itemSortType == SortType.TYPE ) {
            Collections.sort(items, new Comparator<Item>() {
                @Override
                public int compare(final Item a, final Item b) {
                    return ItemUtils.getItemType(a).compareTo(ItemUtils.getItemType(b));
                }
            });
        }
    }

    /*
     * Deletion
     */

    public void confirmDeletion(final Item item) {
        // Wraps the single item so one confirmation path serves both cases; the dialog text then
        // gets the count 1.
        confirmDeletion(Collections.singletonList(item));
    }

    public void confirmDeletion(final Collection<Item> items) {
        final Intent data = new Intent();
        // Copied into an ArrayList because the parcelable-list extra takes one; each Item must be
        // Parcelable to travel in the intent.
        data.putParcelableArrayListExtra(EXTRA_ITEMS, new ArrayList<Item>(items));
        // The item count fills the confirmation text, for example 3 when three items are selected.
        final BasicDialogFragment dialog = BasicDialogFragment.confirmWarning(getString(R.string.DELETE_CONFIRM, items.size()),
                R.string.DELETE, data);
        // Lets the dialog return its result to this fragment under REQUEST_CODE_CONFIRM_DELETION,
        // which onActivityResult checks.
        dialog.setTargetFragment(this, REQUEST_CODE_CONFIRM_DELETION);
        dialog.show(getFragmentManager(), "confirm_deletion"); //$NON-NLS-1$
    }

    @Override
    public void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only a confirmed deletion goes on; other request codes and a cancel are left to the
        // superclass call above.
        if ( requestCode == REQUEST_CODE_CONFIRM_DELETION && resultCode == Activity.RESULT_OK ) {
            final ArrayList<Item> items = data.getParcelableArrayListExtra(EXTRA_ITEMS);
            deleteItems(items);
        }
    }

    /**
     * Deletes on the server first; local rows and cached files are removed only in
     * operationFinished, so a failed call leaves the local state unchanged.
     */
    private void deleteItems(final ArrayList<Item> items) {
        PopupUtils.waiting(this, R.string.DELETING);
        mOperationService.deleteItems(items, new BaseOperationResultListener<Void>() {
            @Override
            public void operationFinished(final Operation operation, final Void result) {
                super.operationFinished(operation, result);
                for ( final Item item : items ) {
                    // Works on the stored row rather than the parcelled copy; items never stored
                    // locally are skipped.
                    final Item local = databaseService.getItemById(item.id);
                    if ( local == null ) {
                        continue;
                    }
                    // For a folder, the list deleteDirectoryItem returns supplies the cached files
                    // to remove; a file is its own one-entry list and leaves the database in the
                    // next step.
                    final List<Item> files = local.isDir ? databaseService.deleteDirectoryItem(local) : Collections.singletonList(local);
                    if ( !local.isDir ) {
                        databaseService.deleteFileItem(local);
                    }
                    for ( final Item file : files ) {
                        // File.delete returns false when no cached copy exists and that result is
                        // ignored, so uncached items need no check.
                        mPathService.getPrivateCacheItemFile(file).delete();
                    }
                }
                onItemDeleted(items);
            }

            @Override
            public void operationFailedDetailed(final Operation operation, final OperationException exception, final ErrorCodeUtils.ErrorCode errorCode) {
                super.operationFailedDetailed(operation, exception, errorCode);
                // When warning returns false for this error code, the generic delete-failed toast
                // is shown instead.
                if ( !advPopupManager.warning(getActivity(), errorCode) ) {
                    PopupUtils.showToast(getActivity(), R.string.DELETE_FAILED);
                }
            }

            @Override
            public void operationTerminated(final Operation operation) {
                super.operationTerminated(operation);
                // The only place this listener hides the waiting popup opened at the start of
                // deleteItems.
                PopupUtils.hideWaiting(ItemActionFragment.this);
            }
        });
    }

    /*
     * Local copies: download, open with, edit
     */

    /**
     * Runs the callback with the file's private copy, fetched from the server first when the copy
     * is missing or no longer matches the item's size.
     */
    protected void withLocalCopy(final Item item, final LocalCopyCallback callback) {
        final File file = mPathService.getPrivateCacheItemFile(item);
        // A cached file is reused when its length equals item.size, or when the size is unknown.
        // Example: with a size of 2048, a 2048-byte file is used as is, while a 1500-byte file is
        // downloaded again into the same path.
        if ( file.exists() && (item.size == null || item.size.longValue() == file.length()) ) {
            callback.onLocalCopy(file);
            return;
        }
        PopupUtils.waiting(this, R.string.DOWNLOADING);
        mOperationService.downloadItem(item, file, new BaseOperationResultListener<File>() {
            @Override
            public void operationFinished(final Operation operation, final File result) {
                super.operationFinished(operation, result);
                // A null result or a detached fragment skips the callback, since every callback
                // here calls getActivity().
                if ( result != null && getActivity() != null ) {
                    callback.onLocalCopy(result);
                }
            }

            @Override
            public void operationFailed(final Operation operation, final OperationException exception) {
                super.operationFailed(operation, exception);
                // Any failure gives the same toast; no error code is read here.
                PopupUtils.showToast(getActivity(), R.string.DOWNLOAD_FAILED);
            }

            @Override
            public void operationTerminated(final Operation operation) {
                super.operationTerminated(operation);
                PopupUtils.hideWaiting(ItemActionFragment.this);
            }
        }).setProgressOperationHandler(new ProgressHandler() {
            @Override
            public void progress(final long total, final long done) {
                // the waiting popup shows how much is downloaded
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // Progress can arrive after the screen is gone, and getString on a
                        // detached fragment throws, so the update is skipped then.
                        if ( getActivity() != null ) {
                            // Percent from bytes: 512 of 2048 gives 25; a total of 0 shows 0 and
                            // avoids dividing by zero.
                            PopupUtils.updateWaiting(ItemActionFragment.this, getString(R.string.DOWNLOADING_PROGRESS, total > 0 ? done * 100 / total : 0));
                        }
                    }
                });
            }
        });
    }

    protected interface LocalCopyCallback {
        void onLocalCopy(File file);
    }

    public void download(final Item item) {
        // Wrapped in a mutable ArrayList to match the list overload.
        download(new ArrayList<Item>(Collections.singletonList(item)));
    }

    /**
     * Copies each file into the app's download folder, through its private copy.
     */
    public void download(final ArrayList<Item> items) {
        // The app's own external download folder, read once for all items.
        final File downloads = getActivity().getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS);
        for ( final Item item : items ) {
            // Folders are skipped; only files have a private copy to copy out.
            if ( item.isDir ) {
                continue;
            }
            // Each file gets its own withLocalCopy, so files already cached are copied at once
            // while the others wait for their download.
            withLocalCopy(item, new LocalCopyCallback() {
                @Override
                public void onLocalCopy(final File file) {
                    // Named after the item, not after the cache file.
                    final File target = new File(downloads, item.name);
                    try {
                        FileUtils.copy(file, target);
                        // The toast shows the target path, so the user can find the copy.
                        PopupUtils.showToast(getActivity(), getString(R.string.DOWNLOAD_DONE, target.getPath()));
                    } catch (IOException e) {
                        PopupUtils.showToast(getActivity(), R.string.DOWNLOAD_FAILED);
                    }
                }
            });
        }
    }

    public void openItem(final Item item) {
        withLocalCopy(item, new LocalCopyCallback() {
            @Override
            public void onLocalCopy(final File file) {
                // A false return from openWithDefault is taken to mean that no app can open the
                // file.
                if ( !FileUtils.openWithDefault(getActivity(), file) ) {
                    PopupUtils.showToast(getActivity(), R.string.NO_APP_TO_OPEN);
                }
            }
        });
    }

    public void editPhoto(final Item item) {
        withLocalCopy(item, new LocalCopyCallback() {
            @Override
            public void onLocalCopy(final File file) {
                // Starts from the same open intent and turns it into an edit, granting write
                // access to the URI it carries.
                final Intent intent = FileUtils.getOpenIntent(getActivity(), file);
                if ( intent == null ) {
                    PopupUtils.showToast(getActivity(), R.string.NO_APP_TO_OPEN);
                    return;
                }
                intent.setAction(Intent.ACTION_EDIT);
                intent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                startActivity(Intent.createChooser(intent, getString(R.string.EDIT_PHOTO)));
            }
        });
    }

    /*
     * Properties
     */

    /**
     * Shows the item as the server has it now.
     */
    public void properties(final Item item) {
        // Asks the server rather than the database, so the name, size and date are current; only
        // the parent's name comes from the local database.
        mOperationService.getItem(item.id, new BaseOperationResultListener<Item>() {
            @Override
            public void operationFinished(final Operation operation, final Item result) {
                super.operationFinished(operation, result);
                // The dialog needs a fragment manager and strings, so a late answer after the
                // screen closed is dropped.
                if ( getActivity() == null ) {
                    return;
                }
                final Item parent = result.parentId == null ? null : databaseService.getItemById(result.parentId);
                // Each missing value becomes an empty string, so the formatted text keeps all its
                // slots.
                final String date = result.modificationDate == null ? "" : DateFormat.getDateTimeInstance().format(result.modificationDate);
                final String text = getString(R.string.PROPERTIES_TEXT, result.name,
                        getString(result.isDir ? R.string.FOLDER : R.string.FILE),
                        result.size == null ? "" : FormatUtils.formatLength(getActivity(), result.size),
                        date, parent == null ? "" : parent.name);
                BasicDialogFragment.newInstance(R.string.PROPERTIES, R.color.cloud, text, R.string.OK, 0, null)
                        .show(getFragmentManager(), "properties"); //$NON-NLS-1$
            }

            @Override
            public void operationFailedDetailed(final Operation operation, final OperationException exception, final ErrorCodeUtils.ErrorCode errorCode) {
                super.operationFailedDetailed(operation, exception, errorCode);
                advPopupManager.warning(getActivity(), errorCode);
            }
        });
    }

    /*
     * Favourites
     */

    /**
     * Unmarks the items when all are favourites (their private copies go), otherwise marks them
     * and all under them to be synced, and starts the sync when online. onDone runs on the UI
     * thread once the marks are stored.
     */
    public void syncOrUnSyncItems(final Collection<Item> items, final Runnable onDone) {
        // Computed on the calling thread from the passed items, not from the stored rows, before
        // the background task starts.
        final boolean unSync = ItemUtils.hasAllSyncState(items);
        runInBackground(new Runnable() {
            @Override
            public void run() {
                final List<Item> marked = new ArrayList<Item>();
                for ( final Item item : items ) {
                    // Stored rows are used so that the update writes back full rows; items without
                    // a row are skipped.
                    final Item local = databaseService.getItemById(item.id);
                    if ( local == null ) {
                        continue;
                    }
                    marked.add(local);
                    if ( local.isDir ) {
                        marked.addAll(databaseService.getItemsFlattened(local));
                    }
                }
                for ( final Item item : marked ) {
                    if ( unSync ) {
                        item.syncState = null;
                        // Only files have a cached copy to delete; folders just lose their mark.
                        if ( !item.isDir ) {
                            mPathService.getPrivateCacheItemFile(item).delete();
                        }
                    } else if ( !item.hasSyncState() ) {
                        item.syncState = SyncState.TO_SYNC;
                    }
                }
                // One batch update for all rows, after the loop.
                databaseService.updateItems(marked);
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // The sync starts only when marking, and only when online; offline, the
                        // items stay marked TO_SYNC in the database.
                        if ( !unSync && isOnline() ) {
                            startSyncItemsService();
                        }
                        // onDone may be null; it runs after the sync start, on the UI thread.
                        if ( onDone != null ) {
                            onDone.run();
                        }
                    }
                });
            }
        });
    }

    /*
     * Slideshow
     */

    /**
     * Starts the slideshow of the source's items; FileFragment reloads when it ends.
     */
    public boolean showDiaporama(final DiaporamaSource diaporamaSource) {
        final Intent intent = new Intent(getActivity(), DiaporamaActivity.class);
        // The source travels as an intent extra, so it must be storable in one.
        intent.putExtra(DiaporamaActivity.EXTRA_SOURCE, diaporamaSource);
        startActivityForResult(intent, REQUEST_CODE_DIAPORAMA);
        // Always returns true.
        return true;
    }

    /**
     * The items left by the gallery filters of the preferences: pictures under 100 KB, and GIF or
     * bitmap pictures, can be hidden.
     */
    public List<Item> filterAlbumItems(final List<Item> items) {
        final ApplicationPreference preference = getShareBoxApplication().getApplicationPreference();
        final List<Item> kept = new ArrayList<Item>();
        for ( final Item item : items ) {
            final boolean picture = ItemUtils.getItemType(item) == ItemUtils.ItemMimeType.IMAGE;
            // Lower-cased with Locale.ROOT so that ".GIF" matches and the result does not depend
            // on the device language.
            final String name = item.name == null ? "" : item.name.toLowerCase(Locale.ROOT);
            // An unknown size keeps the picture. Example: with the option on, a 50 KB picture is
            // dropped and a 200 KB one kept.
            if ( picture && preference.hideSmallPics() && item.size != null && item.size < SMALL_PICTURE_BYTES ) {
                continue;
            }
            // The type filter goes by extension only: "Photo.GIF" is dropped, but a GIF named
            // otherwise is kept.
            if ( picture && preference.hideByTypePics() && (name.endsWith(".gif") || name.endsWith(".bmp")) ) {
                continue;
            }
            kept.add(item);
        }
        return kept;
    }

    /*
     * Sharing
     */

    public void shareByMail(final List<Item> items, final ShareByMailFileCreation.ShareByMailCreationType type) {
        // Always passes true as the flag.
        shareByMailIds(ItemUtils.toItemIds(items), type, true);
    }

    /**
     * Opens the recipients screen for the ids (items, or albums for ALBUM). The flag is what the
     * callers pass; nothing here depends on it.
     */
    public void shareByMailIds(final List<Integer> ids, final ShareByMailFileCreation.ShareByMailCreationType type, final boolean flag) {
        startActivity(new Intent(getActivity(), ShareByMailActivity.class)
                .putIntegerArrayListExtra(ShareByMailActivity.EXTRA_ITEM_IDS, new ArrayList<Integer>(ids))
                .putExtra(ShareByMailActivity.EXTRA_TYPE, type.name()));
    }

    public void shareByLink(final Integer itemId, final ShareByLinkOperation.ShareLinkType type) {
        // singletonList is enough here, since the list overload copies the ids into an ArrayList.
        shareByLink(Collections.singletonList(itemId), type);
    }

    public void shareByLink(final List<Integer> ids, final ShareByLinkOperation.ShareLinkType type) {
        ShareLinkDialogFragment.newInstance(new ArrayList<Integer>(ids), type).show(getFragmentManager(), "share_link"); //$NON-NLS-1$
    }

    /**
     * Gets the link, then offers it to the other apps.
     */
    public void shareByLinkSocial(final List<Integer> ids, final ShareByLinkOperation.ShareLinkType type) {
        // Only itemIds is filled on the creation; the link type travels as a separate argument.
        final ShareByLinkCreation creation = new ShareByLinkCreation();
        creation.itemIds = ids;
        mOperationService.shareByLink(creation, type, new BaseOperationResultListener<ItemLink>() {
            @Override
            public void operationFinished(final Operation operation, final ItemLink link) {
                // A link that arrives after the screen closed is dropped.
                if ( getActivity() == null ) {
                    return;
                }
                // A plain-text send carrying the link's URL, so any app that accepts text can
                // share it.
                final Intent send = new Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, link.url); //$NON-NLS-1$
                startActivity(Intent.createChooser(send, getString(R.string.SHARE)));
            }

            @Override
            public void operationFailedDetailed(final Operation operation, final OperationException exception,
                    final ErrorCodeUtils.ErrorCode errorCode) {
                if ( getActivity() != null ) {
                    advPopupManager.warning(getActivity(), errorCode);
                }
            }
        });
    }

    /**
     * Starts the favourites sync; the screen hears onFavoritesNeedSync when it ends.
     */
    protected void startSyncItemsService() {
        // The callback can run after the fragment is detached; the activity check drops it then.
        syncManager.sync(new Runnable() {
            @Override
            public void run() {
                if ( getActivity() != null ) {
                    onFavoritesNeedSync();
                }
            }
        });
    }

    /*
     * Upload
     */

    /**
     * Stores a row for each file to upload into the parent, shown while it uploads, then hands
     * them to onItemPreCreated.
     */
    public void sendFiles(final Item parentItem, final Set<File> files) {
        // The database writes, one per file, run in the background task.
        runInBackground(new Runnable() {
            @Override
            public void run() {
                final List<Pair<Item, File>> pairs = new ArrayList<Pair<Item, File>>();
                for ( final File file : files ) {
                    final Item item = new Item();
                    item.parentId = parentItem.id;
                    item.name = file.getName();
                    // The size is read from the file at this moment; File.length gives 0 for a
                    // file that does not exist.
                    item.size = file.length();
                    item.localState = ItemLocalState.UPLOADING;
                    // The row returned by createOrUpdateItem, not the object built here, goes into
                    // the pair.
                    pairs.add(Pair.create(databaseService.createOrUpdateItem(item), file));
                }
                // Called once with all pairs after the loop, still inside the background task; an
                // empty set gives an empty list.
                onItemPreCreated(parentItem, pairs);
            }
        });
    }
}
