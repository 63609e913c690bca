/*
 * Phone screen for a folder of files, built on FileFragment, whose hooks onItemLoaded and
 * onSearchLoaded are overridden to lay the items out in a ListView, folders first, with the folder
 * name or the search query as title. A tap goes to onItemClicked, a long press toggles selection,
 * and onItemSelectionChanged keeps the row marks and the action mode in step with selectedItems.
 * The adapter's items list is the one record of what is shown: the rows, select-all and
 * getAllItems all read it.
 */
package com.ixlalor.mobile.android.sharebox.activity.file.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.annotation.NonNull;

import com.ixlalor.mobile.android.sharebox.R;
import com.ixlalor.mobile.android.sharebox.activity.diaporama.source.ItemDiaporamaSource;
import com.ixlalor.mobile.android.sharebox.model.bean.Item;
import com.ixlalor.mobile.android.sharebox.model.bean.ItemLocalState;
import com.ixlalor.mobile.android.sharebox.model.context.SearchInfo;
import com.ixlalor.mobile.android.sharebox.utils.FileUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * The files screen: the folder's items in a list with pull to refresh, a tap opens a folder, a
 * galleryable file in the slideshow or another file, a long press (or the icon) selects, and the
 * selection gets its action mode.
 */
public class FilePhoneFragment extends FileFragment {

    /** Shown when the folder is empty; subclasses set their own. */
    protected int directoryEmptyMsg = R.string.EMPTY_FOLDER;
    /** The title of the root folder; subclasses set their own. */
    protected String parentRootName;

    protected ListView listView;
    protected TextView emptyView;
    protected TextView currentDirView;
    protected final ItemsAdapter adapter = new ItemsAdapter();

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without this the menu callbacks below are not called.
        setHasOptionsMenu(true);
    }

    @Override
    public View onCreateView(@NonNull final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_file, container, false);
    }

    @Override
    public void onViewCreated(@NonNull final View view, final Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Set once the view exists, since getString needs the fragment attached; a subclass that
        // wants another root title must set it after this call.
        parentRootName = getString(R.string.MY_DOCUMENTS);
        swipeRefreshLayout = (com.ixlalor.mobile.android.sharebox.ui.HackySwipeRefreshLayout) findView(R.id.swipe_refresh);
        listView = (ListView) findView(R.id.listViewItems);
        emptyView = (TextView) findView(R.id.textViewEmpty);
        currentDirView = (TextView) findView(R.id.current_dir);
        swipeRefreshLayout.setView(listView);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(final AdapterView<?> parent, final View view, final int position, final long id) {
                onItemClicked(adapter.getItem(position));
            }
        });
        listView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(final AdapterView<?> parent, final View view, final int position, final long id) {
                // Returning true consumes the long press, so no click follows and onItemClicked
                // does not run for it.
                selectOrDeselectItem(adapter.getItem(position), false);
                return true;
            }
        });
    }

    @Override
    public void onActivityCreated(final Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        initializeView();
    }

    /**
     * Order matters: while anything is selected, every tap only toggles selection, even on a
     * folder. Otherwise a folder is entered, passing whether the current context is a search, a
     * galleryable file opens the slideshow of its album, and any other file is opened; a file with
     * a null id does nothing.
     */
    protected void onItemClicked(final Item item) {
        if ( !selectedItems.isEmpty() ) {
            selectOrDeselectItem(item, false);
        } else if ( item.isDir ) {
            loadItems(item, isCurrentContextSearchItem());
        } else if ( item.id != null && item.isGalleryable ) {
            showDiaporama(new ItemDiaporamaSource(item, itemSortType));
        } else if ( item.id != null ) {
            openItem(item);
        }
    }

    @Override
    protected void onItemLoaded(final List<Item> folderItems, final List<Item> fileItems, final boolean lastRefresh) {
        // Folders come before files; a new list is built so neither input is changed.
        final List<Item> items = new ArrayList<Item>(folderItems);
        items.addAll(fileItems);
        showItems(items);
        currentDirView.setText(isRoot(currentParentItem) ? parentRootName : currentParentItem.name);
        // When this is not the last refresh and the device is online, the pull-to-refresh spinner
        // is turned on; otherwise it is left as it is.
        if ( !lastRefresh && isOnline() ) {
            swipeRefreshLayout.setRefreshing(true);
        }
        // The highlight animation only runs on the last refresh and when the highlighted view
        // carries a tag; it is posted to the list so it runs later on the UI thread, not during
        // this update.
        if ( lastRefresh && highlightedView != null && highlightedView.getTag() != null ) {
            listView.post(new Runnable() {
                @Override
                public void run() {
                    startHighlighAnimation();
                }
            });
        }
    }

    @Override
    protected void onSearchLoaded(final List<Item> items) {
        swipeRefreshLayout.setRefreshing(false);
        showItems(items);
        final Object search = contextStack.current().getUserObject();
        // The title is the query when the context's user object is a SearchInfo, otherwise empty.
        currentDirView.setText(search instanceof SearchInfo ? ((SearchInfo) search).searchQuery : "");
    }

    private void showItems(final List<Item> items) {
        // The list is kept by reference, not copied. The empty text is set on every call so a
        // subclass's directoryEmptyMsg is used, and it shows only when there are no items.
        adapter.items = items;
        adapter.notifyDataSetChanged();
        emptyView.setText(directoryEmptyMsg);
        emptyView.setVisibility(items.isEmpty() ? View.VISIBLE : View.GONE);
    }

    public List<Item> getAllItems() {
        return adapter.items;
    }

    @Override
    protected void onItemSelectionChanged(final boolean dragAndDrop) {
        adapter.notifyDataSetChanged();
        if ( selectedItems.isEmpty() ) {
            if ( mSelectionActionMode != null ) {
                mSelectionActionMode.finish();
            }
        } else if ( mSelectionActionMode == null ) {
            mSelectionActionMode = getActionBarActivity().startSupportActionMode(mSelectionActionModeCallback);
        } else {
            invalidateSelectionActionMode();
        }
        if ( mSelectionActionMode != null ) {
            mSelectionActionMode.setTitle(String.valueOf(selectedItems.size()));
        }
    }

    @Override
    protected void selectOrDeselectAll() {
        if ( isAllSelected() ) {
            clearSelection();
        } else {
            // Items with a null id are never added by select-all.
            for ( final Item item : adapter.items ) {
                if ( item.id != null ) {
                    selectedItems.add(item);
                }
            }
            onItemSelectionChanged(false);
        }
    }

    @Override
    protected boolean isAllSelected() {
        // An empty list never counts as all selected, so select-all on an empty folder takes the
        // other branch and only refreshes.
        return !adapter.items.isEmpty() && selectedItems.size() == adapter.items.size();
    }

    /*
     * Options menu: the menu is inflated before FileFragment looks its items up.
     */

    @Override
    public void onCreateOptionsMenu(final Menu menu, final MenuInflater inflater) {
        inflater.inflate(R.menu.file_menu, menu);
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public void onPrepareOptionsMenu(final Menu menu) {
        // super runs first, so the two settings below override whatever it set: sync is always
        // hidden, and add is hidden during a search.
        super.onPrepareOptionsMenu(menu);
        menu.findItem(R.id.menu_launchsync).setVisible(false);
        menu.findItem(R.id.menu_add).setVisible(!isCurrentContextSearchItem());
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        final int itemId = item.getItemId();
        // The three add actions are consumed here; anything else goes to FileFragment.
        if ( itemId == R.id.menu_add_file ) {
            addFile();
        } else if ( itemId == R.id.menu_add_media ) {
            addMedia();
        } else if ( itemId == R.id.menu_create_folder ) {
            createDirectory();
        } else {
            return super.onOptionsItemSelected(item);
        }
        return true;
    }

    /**
     * Starts the favourites sync; the list is reloaded when it ends.
     */
    protected void onMenuSync() {
        startSyncItemsService();
    }

    /**
     * The rows: icon (or the selection mark), name, details, the favourite state, and a cancel
     * button on files still uploading.
     */
    protected class ItemsAdapter extends BaseAdapter {

        List<Item> items = new ArrayList<Item>();

        @Override
        public int getCount() {
            return items.size();
        }

        @Override
        public Item getItem(final int position) {
            return items.get(position);
        }

        @Override
        public long getItemId(final int position) {
            return position;
        }

        @Override
        public View getView(final int position, View view, final ViewGroup parent) {
            // Recycled rows keep the previous item's state, so every part below is set again on
            // each bind.
            if ( view == null ) {
                view = LayoutInflater.from(parent.getContext()).inflate(R.layout.listitem_file, parent, false);
            }
            final Item item = getItem(position);
            final boolean selected = isItemSelected(item);
            final ImageView icon = (ImageView) view.findViewById(R.id.imageViewIcon);
            icon.setImageResource(item.isDir ? R.drawable.ic_type_folder : FileUtils.getIconResourceByExtension(item.name));
            // The icon and the selection mark swap by alpha: a selected row shows only the mark,
            // an unselected one only the icon.
            icon.setAlpha(selected ? 0f : 1f);
            view.findViewById(R.id.icon_selected).setAlpha(selected ? 1f : 0f);
            ((TextView) view.findViewById(R.id.textViewName)).setText(item.name);
            ((TextView) view.findViewById(R.id.textViewDetail)).setText(item.details);
            final ImageView sync = (ImageView) view.findViewById(R.id.imageViewSync);
            sync.setVisibility(item.hasSyncState() ? View.VISIBLE : View.GONE);
            // When the sync icon is visible at all, folders always show the synced image.
            sync.setImageResource(item.isSynced() || item.isDir ? R.drawable.ic_sync_synced : R.drawable.ic_sync_to_sync);
            final View cancel = view.findViewById(R.id.imageViewCancel);
            // A file counts as uploading when it has a local state other than UPLOADED; a folder
            // or a null state never shows the cancel button, and only uploading rows get the
            // cancel click bound.
            final boolean uploading = !item.isDir && item.localState != null && item.localState != ItemLocalState.UPLOADED;
            cancel.setVisibility(uploading ? View.VISIBLE : View.GONE);
            if ( uploading ) {
                bindItemCancelClick(cancel, item);
            }
            bindItemCheck(view, item);
            addOrRemoveHighlightedView((ViewGroup) view.findViewById(R.id.item_panel), item);
            return view;
        }
    }
}
