/*
 * Shows the contents of one cloud folder or of a search result, and runs the actions a user can
 * take on the items selected in it. Navigation is kept as a stack of context tokens: loadItems
 * pushes a folder token, shows the locally stored children at once, then fetches the server
 * listing, merges it into local storage and shows the stored copy again. Searches push a search
 * token and run through the operation service, and each result is cached by search id so going
 * back can redisplay it without a new request. The selection lives in selectedItems, which the
 * action-mode menu reads to decide which actions to offer. Account-modification events for the
 * open folder trigger a debounced refresh.
 */
package com.ixlalor.mobile.android.sharebox.activity.file.fragment;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ObjectAnimator;
import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.text.Html;
import android.util.Pair;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.view.ActionMode;
import androidx.collection.SparseArrayCompat;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.ixlalor.mobile.android.sharebox.R;
import com.ixlalor.mobile.android.sharebox.activity.ItemActionFragment;
import com.ixlalor.mobile.android.sharebox.activity.browser.BrowserFileActivity;
import com.ixlalor.mobile.android.sharebox.activity.browser.BrowserFileFragment2;
import com.ixlalor.mobile.android.sharebox.activity.browser.BrowserMediaActivity;
import com.ixlalor.mobile.android.sharebox.activity.file.version.VersionsActivity;
import com.ixlalor.mobile.android.sharebox.activity.move.MoveActivity;
import com.ixlalor.mobile.android.sharebox.http.ErrorCodeUtils;
import com.ixlalor.mobile.android.sharebox.log.ShareBoxLogger;
import com.ixlalor.mobile.android.sharebox.model.bean.Item;
import com.ixlalor.mobile.android.sharebox.model.bean.SearchItemsResult;
import com.ixlalor.mobile.android.sharebox.model.bean.ShareByMailFileCreation;
import com.ixlalor.mobile.android.sharebox.model.context.ContextStack;
import com.ixlalor.mobile.android.sharebox.model.context.ContextToken;
import com.ixlalor.mobile.android.sharebox.model.context.SearchInfo;
import com.ixlalor.mobile.android.sharebox.model.search.Search;
import com.ixlalor.mobile.android.sharebox.model.utils.ItemUtils;
import com.ixlalor.mobile.android.sharebox.operation.BaseOperationResultListener;
import com.ixlalor.mobile.android.sharebox.operation.core.Operation;
import com.ixlalor.mobile.android.sharebox.operation.core.exception.OperationException;
import com.ixlalor.mobile.android.sharebox.operation.core.service.OperationResultListener;
import com.ixlalor.mobile.android.sharebox.operation.impl.ShareByLinkOperation;
import com.ixlalor.mobile.android.sharebox.ui.HackySwipeRefreshLayout;
import com.ixlalor.mobile.android.sharebox.ui.dialog.BasicDialogFragment;
import com.ixlalor.mobile.android.sharebox.ui.dialog.CreateDirectoryDialogFragment;
import com.ixlalor.mobile.android.sharebox.ui.dialog.RenameItemDialogFragment;
import com.ixlalor.mobile.android.sharebox.ui.utils.ContextExtensionKt;
import com.ixlalor.mobile.android.sharebox.utils.FileUtils;
import com.ixlalor.mobile.android.sharebox.utils.PopupUtils;
import com.ixlalor.mobile.android.sharebox.websocket.events.EventsMonitorService;
import com.ixlalor.mobile.android.sharebox.websocket.events.bean.AccountModificationEvent;

import java.io.File;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function1;

import org.jetbrains.anko.design.DesignSnackbarKt;

public class FileFragment extends ItemActionFragment {

    // Intent
    public final static String EXTRA_PARENT_ID = "EXTRA_PARENT_ID"; //$NON-NLS-1$
    // Request code
    private final static int REQUEST_CODE_PERMISSION_STORAGE_ADD_FILE = 123;
    /**
     * Request codes given to requestPermissions; onRequestPermissionsResult uses them to pick
     * whether addFile or addMedia is handed over as the action to retry.
     */
    private final static int REQUEST_CODE_PERMISSION_STORAGE_ADD_MEDIA = 124;
    /**
     * Used by both the media browser and the file browser, so onBrowserFileActivityResult reads
     * both the flat file set and the directory map from the returned intent.
     */
    private final static int REQUEST_CODE_FILE_SELECTED = 1;
    /**
     * Set as the target request code of the too-large-file dialog; a RESULT_OK for it reaches
     * onActivityResult, which calls onAccountUpgrade to open the configured upgrade URL.
     */
    private final static int REQUEST_CODE_ACCOUNT_UPGRADE = 1448;
    // Cache
    protected SparseArrayCompat<Item> parentsById;
    /**
     * Items currently checked in the list. The action-mode menu and the selectionAccept checks
     * read it, and a non-empty selection makes refreshOnAccountModification do nothing.
     * parentsById, above, is rebuilt from each search result's parent list and keyed by parent id.
     */
    protected HashSet<Item> selectedItems;
    /**
     * Background merge of a server listing into local storage; loadItems cancels it so a merge for
     * a folder the user has left does not trigger a reload.
     */
    protected AsyncTask<Void, Void, Void> asyncTaskDiffItems;
    /**
     * Single overlay view reused for every highlight; its tag holds the item to highlight, and
     * addOrRemoveHighlightedView moves it into whichever row shows that item.
     */
    protected View highlightedView;
    protected Item highlightedItem;
    /**
     * Pending local load, kept so loadItems and onDestroyView can cancel it before its result is
     * shown for a folder no longer current.
     */
    protected AsyncTask<Void, Void, List<Item>[]> asyncTaskLoadItemsFromDB;
    protected DateFormat mDateFormat;
    protected DateFormat mTimeFormat;
    protected int thumbnailImageSize;
    protected ActionMode mSelectionActionMode;
    /**
     * Folder whose children are shown. New folders and file-browser uploads go into it, and it is
     * passed to the move screen as the old parent; while a search is shown it still holds the last
     * folder loaded.
     */
    protected Item currentParentItem;
    // Views
    protected Handler handler = new Handler();
    protected HackySwipeRefreshLayout swipeRefreshLayout;
    // Others
    protected ContextStack contextStack = new ContextStack();
    /**
     * Folder id from the arguments, or -1 for none. initializeView uses it once and then resets
     * it, so later refreshes work from the context stack instead.
     */
    private int mParentId = -1;
    /**
     * Handles of the running listing and search requests; every new listing or search cancels
     * both, so only one result stream reaches the view.
     */
    private Operation getItemsOperation;
    private Operation searchItemsOperation;
    /**
     * Posts the two account-modification runnables below; loadItems and onDestroyView remove them
     * from this handler.
     */
    private Handler mHandler = new Handler();
    /**
     * True while the 10-second cap is pending, so a burst of events starts it only once.
     */
    private boolean mAccountModificationTimerOn = false;

    public FileFragment() {
        selectedItems = new HashSet<Item>();
        parentsById = new SparseArrayCompat<Item>();
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // A pull-to-refresh goes through onRefresh, which rebuilds the view with initializeView
        // rather than only refetching the current folder.
        swipeRefreshLayout.setColorSchemeResources(R.color.cloud, R.color.share);
        swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                FileFragment.this.onRefresh();
            }
        });
    }

    @Override
    public void onCreateOptionsMenu(final Menu menu, final MenuInflater inflater) {
        // In media-only mode the add-file entry is hidden before the superclass handles the menu.
        if (configuration.isMediaOnly) {
            menu.findItem(R.id.menu_add_file).setVisible(false);
        }
        super.onCreateOptionsMenu(menu, inflater);
    }

    protected void invalidateSelectionActionMode() {
        // invalidate makes the action mode call onPrepareActionMode again, which recomputes every
        // entry's visibility from the current selection.
        if (mSelectionActionMode != null) {
            mSelectionActionMode.invalidate();
        }
    }

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Thumbnails are sized to the list row height dimension.
        thumbnailImageSize = getActivity().getResources().getDimensionPixelSize(R.dimen.listItemItemHeight);

        // Recover parent id
        final Bundle args = getArguments();
        if (args != null && args.containsKey(EXTRA_PARENT_ID)) {
            final int parentId = args.getInt(EXTRA_PARENT_ID);
            // A value of -1 in the arguments is treated like no argument, leaving mParentId at its
            // -1 default.
            if (parentId != -1) {
                mParentId = parentId;
            }
        }
    }

    /**
     * Drives the contextual bar shown while items are selected; its entries are recomputed from
     * selectedItems on each prepare, and closing it clears the selection.
     */
    protected final ActionMode.Callback mSelectionActionModeCallback = new ActionMode.Callback() {
        @Override
        public boolean onCreateActionMode(final ActionMode mode, final Menu menu) {
            return true;
        }

        @Override
        public boolean onPrepareActionMode(final ActionMode mode, final Menu menu) {
            // Inflate the selection menu
            if (menu.size() == 0) {
                // onPrepareActionMode runs again on every invalidate, so inflating only into an
                // empty menu keeps entries from being added twice.
                requireActivity().getMenuInflater().inflate(R.menu.selection_menu, menu);
            }

            updateSelectionModeMenu(menu);

            return true;
        }

        private void updateSelectionModeMenu(final Menu menu) {
            // Download and open-with stay available offline when every selected item is a file
            // with a cached copy (selectionFilesExists); the other actions need a connection, and
            // rename, move and delete are hidden while search results are shown.
            menu.findItem(R.id.menu_download).setVisible(selectionAcceptDownloadFeature() && (selectionFilesExists() || isOnline()));
            menu.findItem(R.id.menu_share).setVisible(selectionAcceptShareByMailFeature() && isOnline());
            menu.findItem(R.id.menu_sharelink).setVisible(selectionAcceptShareByLinkFeature() && isOnline());
            menu.findItem(R.id.menu_sharelink_social).setVisible(selectionAcceptShareByLinkSocialFeature() && isOnline());
            menu.findItem(R.id.menu_properties).setVisible(selectionAcceptPropertiesFeature() && isOnline());
            menu.findItem(R.id.menu_rename).setVisible(selectionAcceptRenameFeature() && isOnline() && !isCurrentContextSearchItem());
            menu.findItem(R.id.menu_move).setVisible(selectionAcceptMoveFeature() && isOnline() && !isCurrentContextSearchItem());
            menu.findItem(R.id.menu_delete).setVisible(selectionAcceptDeleteFeature() && isOnline() && !isCurrentContextSearchItem());
            menu.findItem(R.id.menu_openwith).setVisible(selectionAcceptOpenWithFeature() && (selectionFilesExists() || isOnline()));
            menu.findItem(R.id.menu_editphoto).setVisible(selectionAcceptEditPhotoFeature() && isOnline());
            menu.findItem(R.id.menu_versions).setVisible(selectionAcceptVersionsFeature() && isOnline());
            // The same entry switches between select-all and clear, based on isAllSelected, which
            // returns false in this class.
            menu.findItem(R.id.menu_selectall).setTitle(isAllSelected() ? R.string.CLEAR_SELECTION : R.string.SELECTALL);
            final MenuItem menu_sync = menu.findItem(R.id.menu_sync);
            // Favourite toggling is hidden for search results; otherwise its title and icon offer
            // removal when ItemUtils.hasAllSyncState holds for the selection, and adding when it
            // does not.
            if (!isCurrentContextSearchItem()) {
                final boolean hasSyncFeature = selectionAcceptSyncFeature();
                menu_sync.setVisible(hasSyncFeature);
                if (hasSyncFeature) {
                    updateMenuSyncStyle(menu_sync);
                }
            } else {
                menu_sync.setVisible(false);
            }
        }

        private void updateMenuSyncStyle(final MenuItem menu) {
            if (ItemUtils.hasAllSyncState(selectedItems)) {
                menu.setTitle(R.string.MENU_REMOVE_FAVORITE);
                menu.setIcon(R.drawable.ic_action_mark_unsync_w);
            } else {
                menu.setTitle(R.string.MENU_ADD_FAVORITE);
                menu.setIcon(R.drawable.ic_action_marksync_w);
            }
        }

        @Override
        public boolean onActionItemClicked(final ActionMode mode, final MenuItem item) {
            // Single-item actions take the first selected item, and multi-item actions get a copy,
            // because mode.finish() ends in onDestroyActionMode, which clears selectedItems.
            // Select-all and unknown ids leave the mode open.
            switch (item.getItemId()) {
                case R.id.menu_delete:
                    delete(ItemUtils.copy(selectedItems));
                    mode.finish();
                    break;
                case R.id.menu_download:
                    download(ItemUtils.copy(selectedItems));
                    mode.finish();
                    break;
                case R.id.menu_editphoto:
                    editPhoto(ItemUtils.first(selectedItems));
                    mode.finish();
                    break;
                case R.id.menu_move:
                    moveItems(ItemUtils.copy(selectedItems));
                    mode.finish();
                    break;
                case R.id.menu_openwith:
                    openItem(ItemUtils.first(selectedItems));
                    mode.finish();
                    break;
                case R.id.menu_properties:
                    properties(ItemUtils.first(selectedItems));
                    mode.finish();
                    break;
                case R.id.menu_rename:
                    renameItem(ItemUtils.first(selectedItems));
                    mode.finish();
                    break;
                case R.id.menu_selectall:
                    selectOrDeselectAll();
                    break;
                case R.id.menu_share:
                    shareByMail(ItemUtils.copy(selectedItems), ShareByMailFileCreation.ShareByMailCreationType.ITEM);
                    mode.finish();
                    break;
                case R.id.menu_sharelink:
                    shareByLink(ItemUtils.toItemIds(selectedItems), ShareByLinkOperation.ShareLinkType.ITEM);
                    mode.finish();
                    break;
                case R.id.menu_sharelink_social:
                    shareByLinkSocial(ItemUtils.toItemIds(selectedItems), ShareByLinkOperation.ShareLinkType.ITEM);
                    mode.finish();
                    break;
                case R.id.menu_sync:
                    syncOrUnSyncItems(ItemUtils.copy(selectedItems));
                    mode.finish();
                    break;
                case R.id.menu_versions:
                    showVersions(ItemUtils.first(selectedItems));
                    mode.finish();
                    break;
                default:
                    break;
            }
            // Callback indicates that the action has been handled
            return true;
        }

        @Override
        public void onDestroyActionMode(final ActionMode mode) {
            // When the action mode is closed, clear the selection
            mSelectionActionMode = null;
            clearSelection();
        }
    };
    // observers
    private EventsMonitorService.EventListener<AccountModificationEvent> mAccountModificationListener = new EventsMonitorService.EventListener<AccountModificationEvent>() {
        @Override
        public void onEventReceived(final AccountModificationEvent event) {
            // Only events whose id equals the open folder's id count. Each one restarts the
            // 2-second refresher, so a refresh waits for 2 seconds of quiet, while the 10-second
            // timer started by the first event of a burst caps that wait. Example: events every
            // second from 0 to 15 s refresh at 10 s through the timer and at 17 s through the
            // refresher.
            if (FileFragment.this.currentParentItem != null && FileFragment.this.currentParentItem.id.intValue() == event.id) {
                if (!mAccountModificationTimerOn) {
                    // 10s rule
                    mAccountModificationTimerOn = true;
                    mHandler.postDelayed(mAccountModificationTimer, 10000L);
                }
                // 2s rule
                mHandler.removeCallbacks(mAccountModificationRefresher);
                mHandler.postDelayed(mAccountModificationRefresher, 2000L);
            }
        }
    };
    /**
     * Fires when events have kept coming for 10 seconds; clearing the flag lets the next event
     * start a new cap.
     */
    private Runnable mAccountModificationTimer = new Runnable() {
        @Override
        public void run() {
            ShareBoxLogger.d(FileFragment.this, "account modification event received for 10s => REFRESH"); //$NON-NLS-1$
            cancelAccountModificationTimer();
            refreshOnAccountModification();
        }
    };
    /**
     * Fires after 2 seconds without a new event and also removes the pending cap, so that burst is
     * not refreshed again at the 10-second mark.
     */
    private Runnable mAccountModificationRefresher = new Runnable() {
        @Override
        public void run() {
            ShareBoxLogger.d(FileFragment.this, "nothing happen after account modification during 2s => REFRESH"); //$NON-NLS-1$
            cancelAccountModificationTimer();
            refreshOnAccountModification();
        }
    };

    @Override
    public void onViewCreated(@NonNull View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Date and time formats follow the device's user settings; loadItemsFromDB uses them when
        // building file details.
        mDateFormat = android.text.format.DateFormat.getDateFormat(getActivity());
        mTimeFormat = android.text.format.DateFormat.getTimeFormat(getActivity());
    }

    @Override
    public void onResume() {
        super.onResume();
        // The listener is added on resume and removed in onDestroyView.
        mEventsMonitorService.addAccountModificationListener(mAccountModificationListener);
    }

    private void refreshOnAccountModification() {
        // Automatic refreshes are skipped while anything is selected. On Wi-Fi the view is rebuilt
        // at once; otherwise a long snackbar offers a refresh action.
        if (selectedItems.isEmpty()) {
            if (ContextExtensionKt.isConnectedToWifi(requireContext())) {
                onRefresh();
            } else {
                DesignSnackbarKt.longSnackbar(getView(), R.string.FOLDER_MODIFIED, R.string.REFRESH,
                    new Function1<View, Unit>() {
                        @Override
                        public Unit invoke(View view) {
                            onRefresh();
                            return Unit.INSTANCE;
                        }
                    });
            }
        }
    }

    private void cancelAccountModificationTimer() {
        ShareBoxLogger.d(this, "cancel account modification timer"); //$NON-NLS-1$
        // Only the 10-second cap is removed here; the 2-second refresher is removed separately by
        // onDestroyView and loadItems.
        mAccountModificationTimerOn = false;
        mHandler.removeCallbacks(mAccountModificationTimer);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Every branch requires RESULT_OK, so a cancelled activity changes nothing.
        if (resultCode == Activity.RESULT_OK && requestCode == REQUEST_CODE_FILE_SELECTED) {
            // Browser activity
            onBrowserFileActivityResult(data);
        }
        if (resultCode == Activity.RESULT_OK && requestCode == REQUEST_CODE_DIAPORAMA) {
            // Diaporama activity
            onDiaporamaActivityResult();

        }
        // 14 matches the request code used in moveItems.
        if (resultCode == Activity.RESULT_OK && requestCode == 14) {
            onMoveActivityResult();
        }
        if (resultCode == Activity.RESULT_OK && requestCode == REQUEST_CODE_ACCOUNT_UPGRADE) {
            onAccountUpgrade();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull final int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        // The grant results go to handlePermissionRequestResult together with the action to retry,
        // addFile here and addMedia in the next branch.
        if (requestCode == REQUEST_CODE_PERMISSION_STORAGE_ADD_FILE) {
            ContextExtensionKt.handlePermissionRequestResult(getActionBarActivity(), grantResults,
                    android.Manifest.permission.READ_EXTERNAL_STORAGE, R.string.storage_permission_refused, R.string.go_to_app_settings,
                    new Function0<Unit>() {
                        @Override
                        public Unit invoke() {
                            addFile();
                            return null;
                        }
                    });
        }
        if (requestCode == REQUEST_CODE_PERMISSION_STORAGE_ADD_MEDIA) {
            ContextExtensionKt.handlePermissionRequestResult(getActionBarActivity(), grantResults,
                    android.Manifest.permission.READ_EXTERNAL_STORAGE, R.string.storage_permission_refused, R.string.go_to_app_settings,
                    new Function0<Unit>() {
                        @Override
                        public Unit invoke() {
                            addMedia();
                            return null;
                        }
                    });
        }
    }

    private void onMoveActivityResult() {
        // Reloading the current token shows the folder or search that was open when the move
        // screen started.
        reloadContext(contextStack.current());
        getShareBoxApplication().getTrackingService().trackEvent("FilesAction", "ItemMove"); //$NON-NLS-1$ //$NON-NLS-2$
    }

    private void onDiaporamaActivityResult() {
        reloadContext(contextStack.current());
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // The timers, the pending refresher and the event listener are torn down with the view,
        // because their refresh path uses getView() for snackbars.
        cancelAccountModificationTimer();
        mHandler.removeCallbacks(mAccountModificationRefresher);
        mEventsMonitorService.removeAccountModificationListener(mAccountModificationListener);

        mOperationService.cancelOperation(searchItemsOperation);
        mOperationService.cancelOperation(getItemsOperation);

        if (asyncTaskLoadItemsFromDB != null) {
            asyncTaskLoadItemsFromDB.cancel(true);
        }
        if (mSelectionActionMode != null) {
            // Finishing the action mode clears selectedItems through onDestroyActionMode, so the
            // selection is copied first and restored afterwards, keeping it past the view's
            // destruction.
            final HashSet<Item> saved = new HashSet<Item>(selectedItems);
            mSelectionActionMode.finish();
            selectedItems.addAll(saved);
        }
    }

    @Override
    public void onSearchOpen() {
        clearSelection();
    }

    @Override
    public boolean onBackPressed() {
        return backContext();
    }

    @Override
    public void onRefresh() {
        initializeView();
    }

    @Override
    public void onSearchStart(String query) {
        // The random UUID is the search id under which searchItems caches the result; the token is
        // pushed first because searchItems reads it back through contextStack.current().
        contextStack.pushSearchItemContext(UUID.randomUUID().toString(), query);
        searchItems(query);
    }

    protected void showVersions(final Item item) {
        final Intent intent = new Intent(getActivity(), VersionsActivity.class);
        intent.putExtra("EXTRA_ITEM", item); //$NON-NLS-1$
        startActivityForResult(intent, 15);
    }

    public void setupHighlighted(Item item) {
        // Stores the item to flash and tags the shared overlay with it; the overlay is created
        // once, given the cloud colour as background, and reused for later highlights.
        this.highlightedItem = item;

        if (highlightedView == null) {
            highlightedView = new View(getActivity());
            this.highlightedView.setBackgroundResource(R.color.cloud);
        }
        this.highlightedView.setTag(item);
    }

    protected void startHighlighAnimation() {
        // Fades the overlay from opaque to transparent over 400 ms; at the end it is detached and
        // its tag cleared, so addOrRemoveHighlightedView no longer attaches it to any row.
        ObjectAnimator animator = ObjectAnimator.ofFloat(this.highlightedView, "alpha", 1, 0); //$NON-NLS-1$
        animator.setDuration(400);
        animator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                final ViewGroup parent = (ViewGroup) highlightedView.getParent();
                if (parent != null) {
                    parent.removeView(highlightedView);
                }
                highlightedView.setTag(null);
            }
        });
        animator.start();
    }

    protected void addOrRemoveHighlightedView(ViewGroup panel, Item item) {

        // Called while binding a row: the overlay moves into this panel, filling it, only when the
        // row's item equals the tagged item. Otherwise it is removed from this panel, which drops
        // it from a panel that now shows a different item.
        if (highlightedView != null && item.equals(highlightedView.getTag())) {
            final ViewGroup parent = (ViewGroup) highlightedView.getParent();
            if (parent != null) {
                parent.removeView(highlightedView);
            }
            panel.addView(highlightedView, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT));
        } else {
            if (highlightedView != null) {
                panel.removeView(highlightedView);
            }
        }

    }

    protected void searchItems(final String searchQuery) {
        // Both requests are cancelled so a late folder listing or an older search cannot overwrite
        // these results.
        mOperationService.cancelOperation(getItemsOperation);
        mOperationService.cancelOperation(searchItemsOperation);
        searchItemsOperation = mOperationService.searchItems(searchQuery, itemSortType, new BaseOperationResultListener<SearchItemsResult>() {
            @Override
            public void operationFailedDetailed(final Operation operation, OperationException exception, final ErrorCodeUtils.ErrorCode errorCode) {
                super.operationFailedDetailed(operation, exception, errorCode);
                advPopupManager.warning(FileFragment.this.getActivity(), errorCode);
            }

            @Override
            public void operationFinished(final Operation operation, final SearchItemsResult result) {
                super.operationFinished(operation, result);

                // Parents are saved before onSearchLoaded runs, then the result is cached under
                // the current token's search id, which must be a search token pushed before this
                // call.
                saveCurrentSearchItemParents(result.parents);
                onSearchLoaded(result.items);

                SearchInfo currentSearch = (SearchInfo) contextStack.current().getUserObject();
                searchMemoryCache.cache(currentSearch.searchId, currentSearch.searchQuery, result);

                if (result.isTruncated) {
                    PopupUtils.showToast(getActivity(), Html.fromHtml(getString(R.string.SEARCH_RESULT_TRUNCATED)));
                }
            }

            @Override
            public void operationFailed(final Operation operation, final OperationException exception) {
                super.operationFailed(operation, exception);
                // A failed search shows an empty list and writes no cache entry.
                onSearchLoaded(Collections.<Item>emptyList());
            }
        });

        getShareBoxApplication().getTrackingService().trackEvent("FilesAction", "ItemSearch"); //$NON-NLS-1$ //$NON-NLS-2$

    }

    protected void saveCurrentSearchItemParents(final List<Item> parents) {
        // The map is cleared first, so it only holds the parents of the latest search result.
        parentsById.clear();
        for (final Item parent : parents) {
            parentsById.put(parent.id, parent);
        }
    }

    protected void delete(final ArrayList<Item> items) {
        confirmDeletion(items);
    }

    @Override
    protected void onItemDeleted(Collection<Item> deletedItems) {
        // After a delete the current context is reloaded and the selection cleared.
        reloadContext(contextStack.current());
        clearSelection();
    }

    @Override
    protected void onItemPreCreated(final Item parentItem, final List<Pair<Item, File>> pairs) {
        // The work is posted to the UI thread because it touches views, the wait popup and the
        // context stack.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {

                // hide wait popup
                PopupUtils.hideWaiting(FileFragment.this);

                // Outside a search, the view switches to the target folder and reloads it with
                // lastRefresh set, and the upload starts only after that load is shown. In a
                // search context loadItemsFromDB drops its result without running onFinished, so
                // the upload is started directly instead.
                if (!isCurrentContextSearchItem()) {
                    if (!parentItem.equals(currentParentItem)) {
                        // refresh it if we are in an other folder (in order to see the item been uploaded)
                        currentParentItem = parentItem;
                        contextStack.pushItemContext(parentItem);
                    }
                    loadItemsFromDB(parentItem, true, new Runnable() {
                        @Override
                        public void run() {
                            mOperationService.sendFilesInBackground(parentItem.id, pairs);
                        }
                    });
                } else {
                    mOperationService.sendFilesInBackground(parentItem.id, pairs);
                }
            }
        });
    }

    protected void moveItems(final ArrayList<Item> items) {
        // Moving is refused while the sync manager is busy and any item is marked for sync;
        // otherwise the move screen gets the current folder as old parent, and request code 14
        // brings its result back to onMoveActivityResult.
        if (ItemUtils.containsToSync(items) && syncManager.isBusy()) {
            DesignSnackbarKt.longSnackbar(getView(), R.string.CANNOT_PERFORM_ACTION_CAUSE_ITEMSYNC);
        } else {
            final Intent intent = new Intent(getActivity(), MoveActivity.class);
            intent.putExtra(MoveActivity.EXTRA_OLD_PARENT_ITEM, currentParentItem);
            intent.putParcelableArrayListExtra(MoveActivity.EXTRA_ITEMS_TO_MOVE, items);
            startActivityForResult(intent, 14);
        }

    }

    protected void renameItem(final Item item) {
        // Shows the rename dialog with this fragment as its target; the two-argument renameItem
        // below sends the request.
        final RenameItemDialogFragment f = RenameItemDialogFragment.newInstance(item);
        f.setTargetFragment(this, 0);
        f.show(getFragmentManager(), "rename_item"); //$NON-NLS-1$
    }

    /**
     * Shows a wait popup and renames on the server; on success the local copy is updated through
     * beanService. Whatever the outcome, operationTerminated hides the popup and reloads the
     * current context. When advPopupManager.warning does not handle the error code, a generic
     * rename-failed snackbar is shown.
     */
    public void renameItem(final Item item, final String newItemName) {

        // Display wait alert
        PopupUtils.waiting(this, R.string.RENAMING_ITEM);

        // Perform rename asynchronously
        mOperationService.renameItem(item, newItemName, new BaseOperationResultListener<Item>() {
            @Override
            public void operationFailedDetailed(final Operation operation, final OperationException exception, final ErrorCodeUtils.ErrorCode errorCode) {
                super.operationFailedDetailed(operation, exception, errorCode);
                if (!advPopupManager.warning(FileFragment.this.getActivity(), errorCode)) {
                    DesignSnackbarKt.snackbar(getView(), R.string.FAILED_TO_RENAME_ITEM);
                }
            }

            @Override
            public void operationFinished(final Operation operation, final Item newNameItem) {
                // Success: notify and update the local item
                if (newNameItem.isDir) {
                    DesignSnackbarKt.snackbar(getView(), R.string.DIRECTORY_RENAMED);
                } else {
                    DesignSnackbarKt.snackbar(getView(), R.string.FILE_RENAMED);
                }

                // The local store is updated before the superclass callback, and the list refresh
                // comes later, in operationTerminated.
                beanService.renameItem(newNameItem, newItemName);
                super.operationFinished(operation, newNameItem);
            }

            @Override
            public void operationTerminated(final Operation operation) {
                super.operationTerminated(operation);
                // hide wait popup
                PopupUtils.hideWaiting(FileFragment.this);

                // reload context
                reloadContext(contextStack.current());
            }
        });
        getShareBoxApplication().getTrackingService().trackEvent("FilesAction", "ItemRename"); //$NON-NLS-1$ //$NON-NLS-2$
    }

    protected void createDirectory() {
        final CreateDirectoryDialogFragment f = CreateDirectoryDialogFragment.newInstance();
        f.setTargetFragment(this, 0);
        f.show(getFragmentManager(), "create_dir"); //$NON-NLS-1$
    }

    /**
     * Public entry that creates a folder in the current folder and always reloads it after success
     * (reload = true).
     */
    public void createDirectory(final String name, final OperationResultListener<Item> onCreated) {
        createDirectory(name, onCreated, true);
    }

    private void checkAndCreateDirectory(final String name, final OperationResultListener<Item> onCreated, boolean reload) {
        // A name that checkItemName rejects stops here, before any wait popup or request.
        if (!checkItemName(name)) {
            return;
        }
        createDirectory(name, onCreated, reload);
    }

    private void createDirectory(final String name, final OperationResultListener<Item> onCreated, final boolean reload) {
        // Display wait alert
        PopupUtils.waiting(this, getString(R.string.CREATING_DIRECTORY, name));

        // The parent is captured now so the new folder is recorded under the folder the request
        // was made in; the reload on success uses whatever folder is current by then.
        final Item parentItem = currentParentItem;
        // Perform creation asynchronously
        mOperationService.createFolder(currentParentItem.id, name, new BaseOperationResultListener<Item>() {
            @Override
            public void operationFailedDetailed(final Operation operation, final OperationException exception, final ErrorCodeUtils.ErrorCode errorCode) {
                super.operationFailedDetailed(operation, exception, errorCode);
                if (!advPopupManager.warning(FileFragment.this.getActivity(), errorCode)) {
                    DesignSnackbarKt.snackbar(getView(), R.string.MSG_ERROR_CREATING_FOLDER);
                }
            }

            @Override
            public void operationFinished(final Operation operation, final Item newItem) {
                super.operationFinished(operation, newItem);
                DesignSnackbarKt.snackbar(getView(), R.string.MSG_SUCCESS_CREATE_FOLDER);

                beanService.createFolderItem(parentItem, newItem);
                setupHighlighted(newItem);
                // reload
                if (reload) {
                    // createDirectoryAndSendFiles passes false and decides about reloading in its
                    // own callback.
                    loadItems(currentParentItem);
                }
                // notify
                if (onCreated != null) {
                    onCreated.operationFinished(operation, newItem);
                }
            }

            @Override
            public void operationTerminated(final Operation operation) {
                super.operationTerminated(operation);
                // hide wait popup
                PopupUtils.hideWaiting(FileFragment.this);
            }
        });
        getShareBoxApplication().getTrackingService().trackEvent("FilesAction", "ItemCreateFolder"); //$NON-NLS-1$ //$NON-NLS-2$
    }

    protected void addMedia() {
        // Without storage read access the permission is requested and this method returns;
        // onRequestPermissionsResult passes addMedia back as the action to retry.
        if (!ContextExtensionKt.hasPermission(getActivity(), android.Manifest.permission.READ_EXTERNAL_STORAGE)) {
            requestPermissions(new String[]{ android.Manifest.permission.READ_EXTERNAL_STORAGE }, REQUEST_CODE_PERMISSION_STORAGE_ADD_MEDIA);
            return;
        }

        final Intent i = new Intent(getActivity(), BrowserMediaActivity.class);
        startActivityForResult(i, REQUEST_CODE_FILE_SELECTED);
    }

    protected void addFile() {
        if (!ContextExtensionKt.hasPermission(getActivity(), android.Manifest.permission.READ_EXTERNAL_STORAGE)) {
            requestPermissions(new String[]{ android.Manifest.permission.READ_EXTERNAL_STORAGE }, REQUEST_CODE_PERMISSION_STORAGE_ADD_FILE);
            return;
        }

        final Intent i = new Intent(getActivity(), BrowserFileActivity.class);
        startActivityForResult(i, REQUEST_CODE_FILE_SELECTED);
    }

    @SuppressWarnings("unchecked")
    private void onBrowserFileActivityResult(final Intent data) {
        // The media browser returns a map from directory to chosen files, the file browser a flat
        // set; either extra may be absent.
        final HashMap<File, HashSet<File>> maps = (HashMap<File, HashSet<File>>) data.getSerializableExtra(BrowserMediaActivity.EXTRA_FILES_WITH_PARENTS);
        final HashSet<File> collection = (HashSet<File>) data.getSerializableExtra(BrowserFileFragment2.EXTRA_FILES);

        final boolean collectionIsEmpty = collection == null || collection.isEmpty();
        final boolean mapIsEmpty = maps == null || maps.isEmpty();

        // Nothing chosen in either form means there is nothing to upload.
        if (collectionIsEmpty && mapIsEmpty) {
            return;
        }

        if (!collectionIsEmpty) {
            // A set of plain files uploads into the current folder; a single directory becomes a
            // new folder holding its first-level files; any other mix is refused with a snackbar.
            switch (FileUtils.getCollectionType(collection)) {
                case ONLY_FILES:
                    checkAndSendFiles(currentParentItem, collection);
                    break;
                case ONE_DIR:
                    final File dir = collection.iterator().next();
                    createDirectoryAndSendFiles(dir, FileUtils.listFirstLevelFiles(dir));

                    break;
                case OTHER:
                    DesignSnackbarKt.longSnackbar(getView(), R.string.MSG_ERROR_FILE_SELECTION_NOT_ALLOWED);
                    break;
                default:
            }
        } else {
            // Only the first directory the map's iterator yields is used; its file set becomes the
            // new folder's contents.
            File elem = maps.keySet().iterator().next();
            final Collection<File> files = maps.get(elem);
            createDirectoryAndSendFiles(elem, files);
        }
    }

    private void createDirectoryAndSendFiles(final File dirFile, final Collection<File> children) {
        // A null directory ends the flow before any folder is created; reload is passed as false
        // because the callback below decides when to reload.
        if (dirFile == null) {
            return;
        }
        checkAndCreateDirectory(dirFile.getName(), new BaseOperationResultListener<Item>() {
            @Override
            public void operationFinished(final Operation operation, final Item item) {
                super.operationFinished(operation, item);
                // The folder-creation wait popup is hidden before checkAndSendFiles may open its
                // own dialogs.
                PopupUtils.hideWaiting(FileFragment.this);

                checkAndSendFiles(item, children);

                // With no children, checkAndSendFiles returns at once and nothing else refreshes
                // the list, so the new folder is shown by this reload.
                if (children == null || children.isEmpty()) {
                    // reload if we have not reload after file sending
                    reloadContext(contextStack.current());
                }
            }
        }, false);
    }

    private void checkAndSendFiles(final Item parent, final Collection<File> files) {
        // Checks run in order: any oversized file blocks the whole batch with an upgrade dialog,
        // then any over-long name blocks it with a warning, and only when both pass are the
        // readable files sent. Example: three files, one too large and one with a long name, show
        // only the upgrade dialog and send nothing.
        if (files.isEmpty()) return;

        final Set<File> tooLargeFiles = getTooLargeFiles(files);
        final Set<File> nameTooLongFiles = getNameTooLongFiles(files);
        if (!tooLargeFiles.isEmpty()) {
            final String tooLargeFleMsg = getString(R.string.TOO_LARGE_FILE) + " " + getString(R.string.ACCOUNT_UPGRADE_DETAILS, getString(R.string.APP_NAME)); //$NON-NLS-1$
            final BasicDialogFragment fragment = BasicDialogFragment.warning(tooLargeFleMsg, R.string.ACCOUNT_UPGRADE, R.string.OK);
            fragment.setTargetFragment(this, REQUEST_CODE_ACCOUNT_UPGRADE);
            fragment.show(getFragmentManager(), "file_toolarge"); //$NON-NLS-1$
        } else if (!nameTooLongFiles.isEmpty()) {
            BasicDialogFragment.warning(getString(R.string.FILENAME_TOO_LONG)).show(getFragmentManager(), "filename_toolong"); //$NON-NLS-1$
        } else {
            sendFiles(parent, checkFilesPermission(files));
        }
    }

    private void onAccountUpgrade() {
        // The upgrade URL comes from configuration and is opened with an ACTION_VIEW intent.
        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(configuration.upgradeURL)));
    }


    /**
     * Files that cannot be read are left out of the upload without a message.
     */
    private Set<File> checkFilesPermission(final Collection<File> files) {
        final HashSet<File> goodFiles = new HashSet<File>();

        for (final File file : files) {
            if (file.canRead()) {
                goodFiles.add(file);
            }
        }
        return goodFiles;
    }

    private Set<File> getTooLargeFiles(final Collection<File> files) {
        final HashSet<File> tooLargeFile = new HashSet<File>();

        for (final File file : files) {
            // Each file is tested against the size limit of configDependantService; the next
            // method does the same for name length.
            if (!configDependantService.checkFileSize(file)) {
                tooLargeFile.add(file);
            }
        }
        return tooLargeFile;
    }

    private Set<File> getNameTooLongFiles(final Collection<File> files) {
        final HashSet<File> nameTooLongFiles = new HashSet<File>();

        for (final File file : files) {
            if (!configDependantService.checkNameLength(file)) {
                nameTooLongFiles.add(file);
            }
        }
        return nameTooLongFiles;
    }

    protected void initializeView() {
        // Picks the starting point: a parent id from the arguments rebuilds the path to it once;
        // an empty stack loads the root; a search token reruns its query; a folder token reloads
        // that folder. Example: arguments holding id 42 open that folder's path on the first call,
        // and a later pull-to-refresh takes one of the stack branches.
        if (mParentId != -1) {
            loadItemsAndRebuildPath(mParentId);
            mParentId = -1;
        } else if (contextStack.isEmpty()) {
            loadItems(beanService.getRootItem());
        } else if (isCurrentContextSearchItem()) {
            // A search is run again in place of its token.
            onSearchStart(((SearchInfo) contextStack.removeLast().getUserObject()).searchQuery);
        } else {
            // Pop the current token, because loadItems pushes a folder token again.
            reloadContext(contextStack.removeLast());
        }
    }

    protected boolean backContext() {
        final ContextToken parent = contextStack.back();
        // Returns false when contextStack.back() gives no earlier token, leaving back handling to
        // the caller; otherwise the selection is cleared and that token is shown.
        if (parent == null) return false;

        this.clearSelection();
        reloadContext(parent);
        return true;
    }

    /**
     * No-op hook that receives each search result list, including the empty list after a failed
     * search.
     */
    protected void onSearchLoaded(final List<Item> items) {
    }

    protected void reloadContext(final ContextToken contextToken) {
        final ContextToken.ContextTokenType type = contextToken.getType();
        // Folder and quick-search tokens reload their item with loadItems, which pushes a plain
        // folder token. Search tokens restore the query text and, when searchMemoryCache still
        // holds the result under the token's search id, redisplay it without a request; on a cache
        // miss nothing is loaded.
        if (type == ContextToken.ContextTokenType.ITEM || type == ContextToken.ContextTokenType.QUICK_SEARCH_ITEM) {
            loadItems((Item) contextToken.getUserObject());
        } else {
            final SearchInfo currentSearch = (SearchInfo) contextToken.getUserObject();

            // change query
            setSearchQuery(currentSearch.searchQuery);

            // load cache
            final Search cachedContext = searchMemoryCache.get(currentSearch.searchId);
            if (cachedContext != null) {
                final SearchItemsResult result = (SearchItemsResult) cachedContext.searchData;
                saveCurrentSearchItemParents(result.parents);
                onSearchLoaded(result.items);
            }
        }
    }

    protected boolean isCurrentContextSearchItem() {
        // Quick-search tokens do not count, so rename, move, delete and sync stay available there.
        return contextStack.currentType() == ContextToken.ContextTokenType.SEARCH_ITEM;
    }

    protected boolean isRoot(final Item item) {
        // A null item is never the root; otherwise the id is compared with the configured root id.
        return item != null && preferenceService.getConfig().rootItemId == item.id.intValue();
    }

    protected void reloadItems() {
        // Does nothing until a folder has been loaded.
        if (currentParentItem == null) {
            return;
        }
        loadItems(currentParentItem);
    }

    /**
     * Opens a folder by id and rebuilds the back stack to it: the path comes from local storage by
     * walking parent ids, or from the server when the item is not stored locally, and
     * onPostExecute pushes every ancestor before loading the last item.
     */
    public void loadItemsAndRebuildPath(final int itemId) {
        this.clearSelection();
        // Any earlier wait popup is hidden before onPreExecute shows a new one.
        PopupUtils.hideWaiting(this);
        new AsyncTask<Void, Void, List<Item>>() {
            @Override
            protected void onPreExecute() {
                PopupUtils.waiting(FileFragment.this);
            }

            @Override
            protected List<Item> doInBackground(final Void... params) {
                Item itemById = databaseService.getItemById(itemId);
                List<Item> path = new ArrayList<>();

                if (itemById == null) {
                    try {
                        path = mOperationService.getPath(itemId);
                    } catch (OperationException e) {
                        // A server failure is logged and leaves the path empty, which
                        // onPostExecute handles.
                        ShareBoxLogger.w(this, "error while getting path", e);
                    }
                } else {
                    Integer parentId = itemById.parentId;
                    // Walks up until an item without a parent, collecting ancestors nearest first;
                    // reversing puts the top first. Example: item 7 with parent 5, whose parent 1
                    // has none, gives [5, 1], reversed to [1, 5], then [1, 5, 7].
                    while (parentId != null) {
                        final Item parent = databaseService.getItemById(parentId);
                        path.add(parent);
                        parentId = parent.parentId;
                    }

                    Collections.reverse(path);
                    path.add(itemById);
                }
                return path;
            }

            @Override
            protected void onPostExecute(final List<Item> items) {
                PopupUtils.hideWaiting(FileFragment.this);
                // An empty path falls back to the root only when no folder is shown yet; otherwise
                // the current view stays as it is.
                if (items.isEmpty()) {
                    if (currentParentItem == null) {
                        loadItems(beanService.getRootItem());
                    }
                } else {
                    contextStack.clear();
                    final Item rootItem = beanService.getRootItem();

                    // The root is prepended when the path does not start with it, so the rebuilt
                    // stack begins at the root. The last item is removed and loaded with
                    // loadItems, which pushes its own token; the rest are pushed as ancestors. For
                    // [1, 5, 7], tokens 1 and 5 are pushed and 7 is loaded.
                    if (items.get(0).id.intValue() != rootItem.id.intValue()) {
                        items.add(0, rootItem);
                    }

                    final Item last = items.remove(items.size() - 1);
                    for (final Item parent : items) {
                        contextStack.pushItemContext(parent);
                    }
                    loadItems(last);
                }
            }
        }.execute();
    }

    public void loadItems(final Item item) {
        // An explicit load supersedes any pending 2-second account refresh.
        mHandler.removeCallbacks(mAccountModificationRefresher);
        loadItems(item, false);
    }

    public void loadItems(final Item parentItem, final boolean quickSearch) {
        if (parentItem == null) return;

        collapseSearch();

        // Pending server requests and local tasks for the previous view are cancelled before the
        // context changes, so their results cannot be shown for the wrong folder.
        mOperationService.cancelOperation(searchItemsOperation);
        mOperationService.cancelOperation(getItemsOperation);

        if (asyncTaskLoadItemsFromDB != null) {
            asyncTaskLoadItemsFromDB.cancel(false);
            asyncTaskLoadItemsFromDB = null;
        }

        if (asyncTaskDiffItems != null) {
            asyncTaskDiffItems.cancel(false);
            asyncTaskDiffItems = null;
        }

        currentParentItem = parentItem;

        // update context
        if (quickSearch) {
            contextStack.pushQuickSearchItemContext(parentItem);
        } else {
            contextStack.pushItemContext(parentItem);
        }
        // Stored data is shown first and the server fetch starts only after it is shown, so the
        // list appears at once and is then replaced by the merged listing.
        loadItemsFromDB(parentItem, new Runnable() {
            @Override
            public void run() {
                loadItemsFromServer(parentItem);
            }
        });
    }

    protected void loadItemsFromDB(final Item parentItem, final Runnable onFinished) {
        loadItemsFromDB(parentItem, false, onFinished);
    }

    protected void loadItemsFromDB(final Item parentItem) {
        loadItemsFromDB(parentItem, false, null);
    }

    protected List<Item>[] getDirectoryAndFileItemsFromDB(final Item parentItem) {
        // Index 0 holds directories and index 1 files; loadItemsFromDB reads the array in that
        // order.
        return new List[]{ beanService.getDirectoryItems(parentItem), beanService.getFileItems(parentItem) };
    }

    @SuppressWarnings("unchecked")
    protected void loadItemsFromDB(final Item parentItem, final boolean lastRefresh, final Runnable onFinished) {
        asyncTaskLoadItemsFromDB = new AsyncTask<Void, Void, List<Item>[]>() {
            @Override
            protected List<Item>[] doInBackground(final Void... params) {
                // Sorting and building the detail strings run on the background thread, so
                // onPostExecute only hands finished lists over.
                final List<Item>[] result = getDirectoryAndFileItemsFromDB(parentItem);
                sortItems(result[0]);
                sortItems(result[1]);
                fillDirectoriesDetails(result[0]);
                fillItemsDetails(result[1]);
                return result;
            }

            @Override
            protected void onPostExecute(final List<Item>[] result) {
                // Drop the result if the task was cancelled, the fragment is no longer attached
                // (getActivity() would be null), its activity is finishing, or a search is shown.
                if (isCancelled() || getActivity() == null || getActivity().isFinishing() || isCurrentContextSearchItem()) return;

                final List<Item> directories = result[0];
                final List<Item> files = result[1];

                onItemLoaded(directories, files, lastRefresh);
                if (onFinished != null) {
                    // onFinished runs only when the result was shown; a dropped result also skips
                    // it, so loadItems' server fetch does not start in that case.
                    onFinished.run();
                }
                asyncTaskLoadItemsFromDB = null;
            }

            private void fillItemsDetails(final List<Item> files) {
                for (final Item item : files) {
                    item.details = ItemUtils.fileDetails(getActivity(), item, mDateFormat, mTimeFormat);
                }
            }

            private void fillDirectoriesDetails(final List<Item> directories) {
                for (final Item item : directories) {
                    item.details = ItemUtils.directoryDetails(getActivity(), item);
                }
            }
        };
        asyncTaskLoadItemsFromDB.execute();
    }

    protected void loadItemsFromServer(final Item parentItem) {
        // Both requests are cancelled so only this listing can arrive.
        mOperationService.cancelOperation(getItemsOperation);
        mOperationService.cancelOperation(searchItemsOperation);

        getItemsOperation = mOperationService.getItems(parentItem.id, new BaseOperationResultListener<List<Item>>() {
            @Override
            public void operationFinished(final Operation operation, final List<Item> items) {
                super.operationFinished(operation, items);

                // The merge into local storage runs off the UI thread, and the list is then read
                // back from storage rather than shown from the server response.
                asyncTaskDiffItems = new AsyncTask<Void, Void, Void>() {
                    @Override
                    protected Void doInBackground(final Void... params) {
                        beanService.mergeItems(parentItem, items);
                        return null;
                    }

                    @Override
                    protected void onPostExecute(final Void result) {
                        swipeRefreshLayout.setRefreshing(false);

                        if (isCancelled()) return;

                        loadItemsFromDB(parentItem, true, null);
                    }
                }.execute();
            }

            @Override
            public void operationFailed(final Operation operation, final OperationException exception) {
                super.operationFailed(operation, exception);
                // On failure the stored listing is shown again with lastRefresh set, and the
                // refresh indicator is stopped.
                loadItemsFromDB(parentItem, true, null);
                swipeRefreshLayout.setRefreshing(false);
            }
        });
    }

    protected void bindItemCheck(final View view, final Item item) {
        final View icon_switcher = view.findViewById(R.id.icon_switcher);
        icon_switcher.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A tap on the icon toggles selection with dragAndDrop false; the thumbnail and
                // the check mark then swap by fading and scaling over 150 ms.
                boolean isSelected = selectOrDeselectItem(item, false);
                final View image_thumb = icon_switcher.findViewById(R.id.imageViewIcon);
                final View icon_selected = icon_switcher.findViewById(R.id.icon_selected);

                if (isSelected) {
                    //clicked
                    image_thumb.animate().alpha(0).scaleX(0).scaleY(0).setDuration(150).start();
                    icon_selected.animate().alpha(1).scaleX(1).scaleY(1).setDuration(150).start();
                } else {
                    //deselected
                    image_thumb.animate().alpha(1).scaleX(1).scaleY(1).setDuration(150).start();
                    icon_selected.animate().alpha(0).scaleX(0).scaleY(0).setDuration(150).start();
                }
            }
        });
    }

    protected void bindItemCancelClick(final View view, final Item item) {
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                // The background upload of this item is cancelled and the current folder reloaded
                // from storage so its pending row disappears.
                mOperationService.cancelSendFileInBackground(item);
                loadItemsFromDB(currentParentItem, true, null);
            }
        });
    }

    /**
     * True only when every selected item is a file whose private cached copy exists; any directory
     * or missing copy gives false, and an empty selection gives true.
     */
    protected boolean selectionFilesExists() {

        for (final Item item : selectedItems) {
            if (item.isDir || !(mPathService.getPrivateCacheItemFile(item).exists())) {
                return false;
            }
        }

        return true;
    }

    protected boolean selectionAcceptSyncFeature() {
        return ItemUtils.acceptSyncFeature(selectedItems, currentParentItem);
    }

    protected boolean selectionAcceptOpenWithFeature() {
        return ItemUtils.acceptOpenWithFeature(selectedItems);
    }

    protected boolean selectionAcceptEditPhotoFeature() {
        return ItemUtils.acceptEditPhotoFeature(selectedItems);
    }

    protected boolean selectionAcceptDeleteFeature() {
        return ItemUtils.acceptDeleteFeature(selectedItems);
    }

    protected boolean selectionAcceptDownloadFeature() {
        return ItemUtils.acceptDownloadFeature(selectedItems);
    }

    protected boolean selectionAcceptShareByMailFeature() {
        return ItemUtils.acceptShareByMailFeature(selectedItems);
    }

    protected boolean selectionAcceptShareByLinkFeature() {
        return ItemUtils.acceptShareByLinkFeature(selectedItems);
    }

    protected boolean selectionAcceptShareByLinkSocialFeature() {
        // Social link sharing uses the same ItemUtils check as plain link sharing.
        return ItemUtils.acceptShareByLinkFeature(selectedItems);
    }

    protected boolean selectionAcceptPropertiesFeature() {
        return ItemUtils.acceptPropertiesFeature(selectedItems);
    }

    protected boolean selectionAcceptRenameFeature() {
        return ItemUtils.acceptRenameFeature(selectedItems);
    }

    protected boolean selectionAcceptMoveFeature() {
        return ItemUtils.acceptMoveFeature(selectedItems);
    }

    protected boolean selectionAcceptVersionsFeature() {
        // Versions are offered only when exactly one item is selected and it is versioned.
        return (selectedItems.size() == 1) ? selectedItems.iterator().next().isVersioned : false;
    }

    protected boolean isItemSelected(final Item item) {
        return selectedItems.contains(item);
    }

    // Selection management
    protected boolean selectOrDeselectItem(final Item item, final boolean dragAndDrop) {

        // Items with a null id cannot be selected and return false. Otherwise the search field is
        // collapsed, membership toggles and onItemSelectionChanged is told the cause. The return
        // value is the new state: true when the item was just added.
        if (item.id == null) {
            return false;
        } else {
            // Select the item
            collapseSearch();

            boolean isSelected = !selectedItems.contains(item);

            if (!isSelected) {
                selectedItems.remove(item);
            } else {
                selectedItems.add(item);
            }

            onItemSelectionChanged(dragAndDrop);

            return isSelected;
        }
    }

    protected void onItemSelectionChanged(boolean dragAndDrop) {
    }

    protected void clearSelection() {
        // onItemSelectionChanged runs only when something was actually removed, and always with
        // dragAndDrop true.
        if (!selectedItems.isEmpty()) {
            selectedItems.clear();
            onItemSelectionChanged(true);
        }
    }

    @Override
    public void onFavoritesNeedSync() {
        super.onFavoritesNeedSync();
        // After a favourites sync the current folder is reloaded.
        reloadItems();
    }

    protected void syncOrUnSyncItems(final Collection<Item> items) {
        trackingService.internalTrackFavoritesUsage();
        getShareBoxApplication().getTrackingService().trackEvent("FilesAction", "ItemToggleFavorite"); //$NON-NLS-1$ //$NON-NLS-2$
        // Once the sync change completes, the current context is reloaded and the selection
        // cleared.
        super.syncOrUnSyncItems(items, new Runnable() {
            @Override
            public void run() {
                reloadContext(contextStack.current());

                clearSelection();
            }
        });
    }

    // Get items
    protected void onItemLoaded(final List<Item> folderItems, final List<Item> fileItems, boolean lastRefresh) {
    }

    /**
     * In this class select-all does nothing and isAllSelected returns false, so the menu entry
     * keeps its select-all title.
     */
    protected void selectOrDeselectAll() {
    }

    protected boolean isAllSelected() {
        return false;
    }

    /**
     * Searches local storage only, records the query in the favourite-search history, and hands
     * the result to the same display and cache path that server searches use. onPostExecute reads
     * contextStack.current() as a search token, so one must be on the stack by then.
     */
    public class FavoriteSearchTask extends AsyncTask<Void, Void, SearchItemsResult> {
        private final String searchQuery;
        private final static int SEARCH_HISTORY_LIMIT = 5;

        public FavoriteSearchTask(final String searchQuery) {
            this.searchQuery = searchQuery;
        }

        @Override
        protected SearchItemsResult doInBackground(final Void... params) {

            /*--- save favorite search string ---*/

            final ArrayList<String> history = new ArrayList<String>(preferenceService.getSearchFavoriteHistory());

            // The history is newest first and a query is skipped only when it equals the head.
            // Example: [a, b, c, d, e] with query f becomes [f, a, b, c, d, e], and the sixth
            // entry is dropped, giving [f, a, b, c, d]; query c on [a, b, c, d, e] gives [c, a, b,
            // c, d].
            if (history.isEmpty() || !searchQuery.equals(history.get(0))) {
                history.add(0, searchQuery);
                if (history.size() > SEARCH_HISTORY_LIMIT) {
                    history.remove(SEARCH_HISTORY_LIMIT);
                }
                preferenceService.setSearchFavoriteHistory(history);
            }

			/*--- database request ---*/

            final SearchItemsResult result = new SearchItemsResult();
            result.items = databaseService.searchItems(searchQuery);
            sortItems(result.items);
            result.parents = databaseService.getParentItemsWithSyncState(result.items);
            // isTruncated is set to false, so the truncation toast in onPostExecute never shows
            // for this local search.
            result.isTruncated = false;
            return result;
        }

        @Override
        protected void onPostExecute(final SearchItemsResult result) {
            super.onPostExecute(result);
            if (isCancelled()) return;

            saveCurrentSearchItemParents(result.parents);

            onSearchLoaded(result.items);

            // The result is cached under the search id of the token on top of the stack, as in
            // searchItems.
            SearchInfo currentSearch = (SearchInfo) contextStack.current().getUserObject();
            searchMemoryCache.cache(currentSearch.searchId, currentSearch.searchQuery, result);

            if (result.isTruncated) {
                PopupUtils.showToast(getActivity(), Html.fromHtml(getString(R.string.SEARCH_RESULT_TRUNCATED)));
            }
        }
    }

}
