/*
 * Tablet version of the favorites view. At the root it reads directories and files with a sync
 * state straight from the database; below the root it defers to the inherited listing. A single
 * search task field holds the latest favorite search, and it is cancelled before each new search,
 * on back navigation and on view teardown. The menu replaces add with a sync action that starts
 * the sync service and records a tracking event.
 */
package com.ixlalor.mobile.android.sharebox.activity.favorite;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;

import com.ixlalor.mobile.android.sharebox.R;
import com.ixlalor.mobile.android.sharebox.activity.TabletFragmentInterface;
import com.ixlalor.mobile.android.sharebox.activity.diaporama.source.DiaporamaSource;
import com.ixlalor.mobile.android.sharebox.activity.diaporama.source.StaticItemDiaporamaSource;
import com.ixlalor.mobile.android.sharebox.activity.file.fragment.FileFragment;
import com.ixlalor.mobile.android.sharebox.activity.file.fragment.FileTabletFragment;
import com.ixlalor.mobile.android.sharebox.model.bean.Item;
import com.ixlalor.mobile.android.sharebox.model.utils.ItemUtils;

import java.util.List;

/**
 * The tablet implementation for Favorite Fragment.
 */
public class FavoriteTabletFragment extends FileTabletFragment implements TabletFragmentInterface {

    /**
     * Latest favorite search, or null once cancelled or before any search.
     */
    private FileFragment.FavoriteSearchTask mSearchAsyncTask;

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_favorite, container, false);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Cancelling after teardown keeps the search from outliving its view.
        cancelSearchTask();
    }

    @Override
    protected boolean backContext() {
        // Cancel before moving back so the search does not continue into another context.
        cancelSearchTask();
        return super.backContext();
    }

    private void cancelSearchTask() {
        if (mSearchAsyncTask != null) {
            mSearchAsyncTask.cancel(false);
            // Nulling the field lets cancelSearchTask be called repeatedly, as happens when back
            // navigation is followed by view destruction.
            mSearchAsyncTask = null;
        }
    }

    @Override
    public void onViewCreated(@NonNull View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        directoryEmptyMsg = R.string.EMPTY_FAVORITE_EXPLAIN;
        parentRootName = getString(R.string.MY_DOCUMENTS_FAVORITES);
    }


    @Override
    protected List<Item>[] getDirectoryAndFileItemsFromDB(Item contextItem) {
        // Root case: the array is directories first, then files, each taken from items with a sync
        // state, with files wrapped by ItemUtils.withItemCreator. Non-root contexts keep the
        // parent's behaviour.
        if (isRoot(contextItem)) {
            final List<Item> rootFileItems = ItemUtils.withItemCreator(databaseService.getHasSyncStateRootFileItems());
            return new List[]{databaseService.getHasSyncStateRootDirItems(), rootFileItems};
        } else {
            return super.getDirectoryAndFileItemsFromDB(contextItem);
        }
    }

    @Override
    protected boolean selectionAcceptMoveFeature() {
        // Moving and photo editing are both unavailable for selected favorites.
        return false;
    }

    @Override
    protected boolean selectionAcceptEditPhotoFeature() {
        return false;
    }

    @Override
    protected void searchItems(String query) {
        // Replacing the field without cancelling would orphan the earlier task, leaving it running
        // with nothing to stop it.
        cancelSearchTask();
        mSearchAsyncTask = new FileFragment.FavoriteSearchTask(query);
        mSearchAsyncTask.execute();
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);
        // Add is hidden and disabled. Sync is visible outside search results but can be chosen
        // only while online.
        menu.findItem(R.id.menu_add).setVisible(false);
        menu.findItem(R.id.menu_add).setEnabled(false);
        menu.findItem(R.id.menu_launchsync).setVisible(!isCurrentContextSearchItem());
        menu.findItem(R.id.menu_launchsync).setEnabled(isOnline());
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean res = super.onOptionsItemSelected(item);
        // Only items the parent left unhandled reach the sync branch.
        if (!res) {
            final int itemId = item.getItemId();
            if (itemId == R.id.menu_launchsync) {
                startSyncItemsService();

                // Unlike the phone version, the tablet version starts the sync service directly
                // and logs the action itself.
                getShareBoxApplication().getTrackingService().trackEvent("FavoritesAction", "FavStartSynchro");
                res = true;
            }
        }
        return res;
    }

    @Override
    public boolean showDiaporama(DiaporamaSource diaporamaSource) {
        // Builds a fresh slideshow source from the gallery-capable items returned by copyAllItems,
        // keeping the selection and sort type.
        return super.showDiaporama(new StaticItemDiaporamaSource(diaporamaSource.selectedItem(), ItemUtils.getGalleryableItems(copyAllItems()),
            diaporamaSource.sortType(), false));
    }

}
