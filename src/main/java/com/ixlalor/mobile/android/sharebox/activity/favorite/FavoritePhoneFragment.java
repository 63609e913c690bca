/*
 * Shows favorites on phones. At the root it lists database items that have a sync state; deeper
 * levels use the inherited folder listing. It swaps the add action for a sync action and turns off
 * some selection features. Searches run through one tracked task, which is cancelled on a new
 * search, on going back and when the view is destroyed.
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
import com.ixlalor.mobile.android.sharebox.activity.PhoneFragmentInterface;
import com.ixlalor.mobile.android.sharebox.activity.diaporama.source.DiaporamaSource;
import com.ixlalor.mobile.android.sharebox.activity.diaporama.source.StaticItemDiaporamaSource;
import com.ixlalor.mobile.android.sharebox.activity.file.fragment.FileFragment;
import com.ixlalor.mobile.android.sharebox.activity.file.fragment.FilePhoneFragment;
import com.ixlalor.mobile.android.sharebox.model.bean.Item;
import com.ixlalor.mobile.android.sharebox.model.utils.ItemUtils;

import java.util.List;

/**
 * Phone fragment for the Favorites folder.
 */
public class FavoritePhoneFragment extends FilePhoneFragment implements PhoneFragmentInterface {

    /**
     * Search in progress, or null when none is held.
     */
    private FileFragment.FavoriteSearchTask searchAsyncTask;

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_favorite, container, false);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Stops any running search once the view is gone.
        cancelSearchTask();
    }

    @Override
    protected boolean backContext() {
        cancelSearchTask();
        return super.backContext();
    }

    private void cancelSearchTask() {
        if (searchAsyncTask != null) {
            searchAsyncTask.cancel(false);
            // Clearing the field makes a second call a no-op, e.g. backContext followed by
            // onDestroyView.
            searchAsyncTask = null;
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
        // At the root, index 0 holds directories and index 1 holds files, both limited to items
        // with a sync state. File items pass through ItemUtils.withItemCreator first. Any other
        // context uses the inherited lookup.
        if (isRoot(contextItem) == true) {
            final List<Item> rootFileItems = ItemUtils.withItemCreator(databaseService.getHasSyncStateRootFileItems());
            return new List[]{databaseService.getHasSyncStateRootDirItems(), rootFileItems};
        } else {
            return super.getDirectoryAndFileItemsFromDB(contextItem);
        }
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);
        // Add is both hidden and disabled. Sync is shown except in search results and is enabled
        // only online, so offline it stays visible but cannot be chosen.
        menu.findItem(R.id.menu_add).setVisible(false);
        menu.findItem(R.id.menu_add).setEnabled(false);
        menu.findItem(R.id.menu_launchsync).setVisible(!isCurrentContextSearchItem());
        menu.findItem(R.id.menu_launchsync).setEnabled(isOnline());
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean res = super.onOptionsItemSelected(item);
        // Sync is handled here only when the parent did not handle the item.
        if (res == false) {
            final int itemId = item.getItemId();
            if (itemId == R.id.menu_launchsync) {
                onMenuSync();
                res = true;
            }
        }
        return res;
    }

    @Override
    protected void searchItems(String query) {
        // Cancel first so only one search is held; otherwise the replaced task would keep running
        // with no reference left to cancel it.
        cancelSearchTask();
        searchAsyncTask = new FileFragment.FavoriteSearchTask(query);
        searchAsyncTask.execute();
    }

    @Override
    public boolean showDiaporama(DiaporamaSource diaporamaSource) {
        // Replaces the caller's item list with the gallery-capable items from getAllItems, keeping
        // the selected item and sort type.
        return super.showDiaporama(new StaticItemDiaporamaSource(diaporamaSource.selectedItem(), ItemUtils.getGalleryableItems(getAllItems()),
            diaporamaSource.sortType(), false));
    }

    @Override
    protected boolean selectionAcceptEditPhotoFeature() {
        // Photo editing and moving are refused for selections in favorites.
        return false;
    }

    @Override
    protected boolean selectionAcceptMoveFeature() {
        return false;
    }

}
