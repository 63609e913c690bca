/*
 * Shows the gallery as one of four views: a grid of albums, a grid of one album's or one month's
 * items, a one-column list of months that each lay out their own item thumbnails, or a map, chosen
 * from the current token of the inherited context stack. The load methods here override the
 * parent's so that each first switches the grid's adapter and layout, then delegates, then updates
 * the header label; the parent's loaded callbacks then fill one of three adapters and show either
 * the grid or a message. Selections of albums or items, kept in inherited sets, drive one
 * contextual action mode whose menu is refiltered on every invalidate. Sort and filter choices
 * from the options menu reload the current context, and the album sort is also stored in
 * preferences.
 */
package com.ixlalor.mobile.android.sharebox.activity.gallery.fragment;

import android.content.res.Resources;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnLongClickListener;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.AdapterView.OnItemLongClickListener;
import android.widget.BaseAdapter;
import android.widget.Checkable;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.ViewSwitcher;

import androidx.annotation.NonNull;
import androidx.appcompat.view.ActionMode;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.nostra13.universalimageloader.core.assist.PauseOnScrollListener;
import com.ixlalor.mobile.android.sharebox.activity.ItemActionFragment.SortType;
import com.ixlalor.mobile.android.sharebox.activity.PhoneFragmentInterface;
import com.ixlalor.mobile.android.sharebox.activity.diaporama.source.ItemDiaporamaSource;
import com.ixlalor.mobile.android.sharebox.activity.diaporama.source.ItemForOneMonthDiaporamaSource;
import com.ixlalor.mobile.android.sharebox.activity.diaporama.source.StaticItemDiaporamaSource;
import com.ixlalor.mobile.android.sharebox.model.bean.Album;
import com.ixlalor.mobile.android.sharebox.model.bean.AlbumItemsByMonth;
import com.ixlalor.mobile.android.sharebox.model.bean.Item;
import com.ixlalor.mobile.android.sharebox.model.bean.ShareByMailFileCreation.ShareByMailCreationType;
import com.ixlalor.mobile.android.sharebox.model.context.ContextToken.ContextTokenType;
import com.ixlalor.mobile.android.sharebox.model.context.SearchInfo;
import com.ixlalor.mobile.android.sharebox.model.utils.ItemUtils;
import com.ixlalor.mobile.android.sharebox.model.utils.ItemUtils.ItemMimeType;
import com.ixlalor.mobile.android.sharebox.operation.impl.ShareByLinkOperation.ShareLinkType;
import com.ixlalor.mobile.android.sharebox.ui.layout.AdvFlowLayout;
import com.ixlalor.mobile.android.sharebox.utils.FormatUtils;
import com.ixlalor.mobile.android.sharebox.utils.UIUtils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Fragment that display gallery feature, lists display tiles for albums and files.
 * 
 */
public class GalleryPhoneFragment extends GalleryFragment implements OnMapReadyCallback, PhoneFragmentInterface {
    /**
     * Key under which the map view's own state bundle is nested in the fragment's saved state;
     * written in onSaveInstanceState and read back in onViewCreated before mMapView.onCreate.
     */
    public static final String MAP_STATE_BUNDLE_KEY = "mapState";

    /**
     * Bound in bindViews. linearLayoutEmpty holds textViewMsg and replaces the grid whenever an
     * empty, offline or loading message is shown.
     */
    private LinearLayout linearLayoutEmpty;
    private TextView textViewCurrentDir;
    private TextView textViewMsg;
    private GridView gridViewGallery;
    /**
     * Only one of these three adapters is attached to gridViewGallery at a time. Each is created
     * only when null, so when the fragment instance outlives its view, the adapters and their data
     * are reused by the next onViewCreated.
     */
    private AlbumsAdapter albumsAdapter;
    private AlbumItemsAdapter albumItemsAdapter;
    private AlbumItemsByMonthAdapter albumItemsByMonthAdapter;
    /**
     * Read from resources in initValues. albumItemByMonthColumnCount and albumnItemSpacing also
     * size the thumbnails inside each month row.
     */
    private int albumColumnCount;
    private int albumItemColumnCount;
    private int albumItemByMonthColumnCount;
    private int albumnItemSpacing;
    private int monthSpacing;
    /**
     * Child 0 holds the grid and child 1 the map, as used by the switchTo methods.
     */
    private ViewSwitcher mViewSwitcher;

    /**
     * Non-null while the contextual bar is showing. The selection-changed methods start it when a
     * selection becomes non-empty and finish and null it when the selection empties.
     */
    protected ActionMode selectionActionMode;
    /**
     * Shared by album and item selection. Its menu is inflated lazily and its visibility rules are
     * rerun on every invalidate.
     */
    private final ActionMode.Callback selectionActionModeCallback = new ActionMode.Callback() {
        @Override
        public boolean onPrepareActionMode(final ActionMode mode, final Menu menu) {
            // Inflate a menu resource providing context menu items
            if (menu.size() == 0) {
                final MenuInflater inflater = getActivity().getMenuInflater();
                inflater.inflate(com.ixlalor.mobile.android.sharebox.R.menu.selection_menu, menu);
            }
            // Runs on every prepare, so visibility follows the current selection and connectivity
            // each time the mode is invalidated.
            filterMenu(menu);
            return true;
        }

        // Visibility rules for the selection menu. Network actions need a connection. Rename,
        // select all, move, versions and sync are never shown here; edit photo only for one photo.
        private void filterMenu(final Menu menu) {
            menu.findItem(com.ixlalor.mobile.android.sharebox.R.id.menu_download).setVisible(
                    selectionAcceptDownloadFeature() && isOnline());
            menu.findItem(com.ixlalor.mobile.android.sharebox.R.id.menu_share).setVisible(
                    selectionAcceptShareByMailFeature() && isOnline());
            menu.findItem(com.ixlalor.mobile.android.sharebox.R.id.menu_sharelink).setVisible(
                    selectionAcceptShareByLinkFeature() && isOnline());
            menu.findItem(com.ixlalor.mobile.android.sharebox.R.id.menu_sharelink_social).setVisible(
                    selectionAcceptShareByLinkSocialFeature() && isOnline());
            menu.findItem(com.ixlalor.mobile.android.sharebox.R.id.menu_properties).setVisible(
                    selectionAcceptPropertiesFeature() && isOnline());

            // Delete is offered only in the album-item context; in album and search contexts it
            // stays hidden whatever is selected.
            if (isCurrentContextAlbumItem() && isInSelectionMode && isOnline()) {
                menu.findItem(com.ixlalor.mobile.android.sharebox.R.id.menu_delete).setVisible(true);
            } else {
                menu.findItem(com.ixlalor.mobile.android.sharebox.R.id.menu_delete).setVisible(false);
            }
            menu.findItem(com.ixlalor.mobile.android.sharebox.R.id.menu_rename).setVisible(false);
            menu.findItem(com.ixlalor.mobile.android.sharebox.R.id.menu_selectall).setVisible(false);
            menu.findItem(com.ixlalor.mobile.android.sharebox.R.id.menu_move).setVisible(false);
            menu.findItem(com.ixlalor.mobile.android.sharebox.R.id.menu_versions).setVisible(false);
            // Open with and edit photo depend only on the selection, not on connectivity.
            menu.findItem(com.ixlalor.mobile.android.sharebox.R.id.menu_openwith).setVisible(
                    selectionAcceptOpenWithFeature());
            menu.findItem(com.ixlalor.mobile.android.sharebox.R.id.menu_sync).setVisible(false);
            menu.findItem(com.ixlalor.mobile.android.sharebox.R.id.menu_editphoto).setVisible(
                    selectionAcceptEditPhotoFeature());
        }

        // Called when the user selects a contextual menu item
        @Override
        public boolean onActionItemClicked(final ActionMode mode, final MenuItem item) {
            // In album and search contexts each action works on selectedAlbums, otherwise on
            // selectedAlbumItems. The sets are passed through ItemUtils helpers before mode.finish
            // below, because finishing reaches clearSelection through onDestroyActionMode.
            switch (item.getItemId()) {
                case com.ixlalor.mobile.android.sharebox.R.id.menu_delete:
                    delete(ItemUtils.copy(selectedAlbumItems));
                    break;
                case com.ixlalor.mobile.android.sharebox.R.id.menu_download:
                    if (isCurrentContextAlbum() || isCurrentContextSearchAlbum()) {
                        downloadAlbum(ItemUtils.firstAlbum(selectedAlbums));
                    } else {
                        download(ItemUtils.copy(selectedAlbumItems));
                    }
                    break;
                case com.ixlalor.mobile.android.sharebox.R.id.menu_share:
                    if (isCurrentContextAlbum() || isCurrentContextSearchAlbum()) {
                        shareByMailIds(ItemUtils.toAlbumIds(selectedAlbums), ShareByMailCreationType.ALBUM, false);
                    } else {
                        shareByMail(ItemUtils.copy(selectedAlbumItems), ShareByMailCreationType.ITEM);
                    }
                    break;
                case com.ixlalor.mobile.android.sharebox.R.id.menu_sharelink:
                    if (isCurrentContextAlbum() || isCurrentContextSearchAlbum()) {
                        shareByLink(ItemUtils.toAlbumIds(selectedAlbums), ShareLinkType.ALBUM);
                    } else {
                        shareByLink(ItemUtils.toItemIds(selectedAlbumItems), ShareLinkType.ITEM);
                    }
                    break;
                case com.ixlalor.mobile.android.sharebox.R.id.menu_sharelink_social:
                    if (isCurrentContextAlbum() || isCurrentContextSearchAlbum()) {
                        shareByLinkSocial(ItemUtils.toAlbumIds(selectedAlbums), ShareLinkType.ALBUM);
                    } else {
                        shareByLinkSocial(ItemUtils.toItemIds(selectedAlbumItems), ShareLinkType.ITEM);
                    }
                    break;
                case com.ixlalor.mobile.android.sharebox.R.id.menu_openwith:
                    openItem(ItemUtils.first(selectedAlbumItems));
                    break;
                case com.ixlalor.mobile.android.sharebox.R.id.menu_properties:
                    if (isCurrentContextAlbum() || isCurrentContextSearchAlbum()) {
                        properties(ItemUtils.firstAlbum(selectedAlbums));
                    } else {
                        properties(ItemUtils.first(selectedAlbumItems));
                    }
                    break;
                case com.ixlalor.mobile.android.sharebox.R.id.menu_editphoto:
                    editPhoto(ItemUtils.first(selectedAlbumItems));
                    break;
                default:
                    break;
            }
            // Action picked, so close the CAB
            mode.finish();
            return true;
        }

        @Override
        public void onDestroyActionMode(final ActionMode mode) {
            // Any finish of the mode empties the selection, whether from an action, the back
            // button or the selection-changed methods; onDestroyView copies the sets beforehand to
            // keep them.
            clearSelection();
        }

        @Override
        public boolean onCreateActionMode(final ActionMode mode, final Menu menu) {
            // Returning true lets the mode start; the menu itself is filled in
            // onPrepareActionMode.
            return true;
        }
    };

    @Override
    public View onCreateView(@NonNull final LayoutInflater inflater, final ViewGroup container,
            final Bundle savedInstanceState) {
        // The layout must contain every view that bindViews looks up in onViewCreated.
        return inflater.inflate(com.ixlalor.mobile.android.sharebox.R.layout.fragment_gallery, container, false);
    }

    @Override
    public void onViewCreated(@NonNull final View view, final Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Must run first; every later step here touches the bound views.
        bindViews();

        textViewCurrentDir.setBackgroundColor(getDarkCloudColor());

        trackingService.trackGalleryScreen();

        // Must run before switchView, which applies these column counts and spacings to the grid.
        initValues();

        // SortType.valueOf throws IllegalArgumentException if the stored string names no constant.
        // The item sort follows the album sort: a DATE album sort gives a DATE item sort, and any
        // other, GEO for example, gives NAME.
        albumSortType = SortType.valueOf(appPreference.albumSortType());
        itemSortType = albumSortType == SortType.DATE ? SortType.DATE : SortType.NAME;

        // Load only if the adapter of the current context does not exist yet
        setFireOnReadyOnResume(false);
        // Skipping the load is possible only for the album and month contexts, and only when their
        // adapter survived from an earlier view; every other context reloads. This must be decided
        // before the adapters are created below, after which the null checks would always fail.
        final boolean needLoad;
        if (isCurrentContextAlbum()) {
            needLoad = albumsAdapter == null;
        } else if (isCurrentContextAlbumItemByMonth()) {
            needLoad = albumItemsByMonthAdapter == null;
        } else {
            needLoad = true;
        }

        if (albumsAdapter == null) {
            albumsAdapter = new AlbumsAdapter();
        }

        if (albumItemsAdapter == null) {
            albumItemsAdapter = new AlbumItemsAdapter();
        }

        if (albumItemsByMonthAdapter == null) {
            albumItemsByMonthAdapter = new AlbumItemsByMonthAdapter();
        }

        // Switch and setup gridView
        switchView();

        // Only album tiles are handled here; item tiles set their own listeners in
        // updateAlbumItemView, and month rows report isEnabled false.
        gridViewGallery.setOnItemClickListener(new OnItemClickListener() {
            @Override
            public void onItemClick(final AdapterView<?> parent, final View view, final int position, final long id) {
                // In selection mode a tap toggles the album, otherwise it opens the album's items.
                if (isCurrentContextAlbum() || isCurrentContextSearchAlbum()) {
                    final Album selectedAlbum = albumsAdapter.getItem(position);
                    if (isInSelectionMode) {
                        selectOrDeselectAlbumWithViewUpdate(view, selectedAlbum);
                    } else {
                        loadAlbumItems(selectedAlbum);
                    }
                }
            }
        });

        // Returning true consumes the long press, so no click is delivered after it.
        gridViewGallery.setOnItemLongClickListener(new OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(final AdapterView<?> parent, final View view, final int position,
                    final long id) {

                if (isCurrentContextAlbum() || isCurrentContextSearchAlbum()) {
                    final Album selectedAlbum = albumsAdapter.getItem(position);
                    selectOrDeselectAlbumWithViewUpdate(view, selectedAlbum);
                }

                return true;
            }
        });

        // Image loading is paused while the grid is flung but not during an ordinary scroll, as
        // set by the second and third constructor arguments.
        final boolean pauseOnFling = true;
        gridViewGallery.setOnScrollListener(new PauseOnScrollListener(advImageLoader.getNative(), false, pauseOnFling));

        // No load needed: only refresh the empty view
        if (!needLoad) {
            if (isCurrentContextAlbum()) {
                showHideAlbumsEmptyView();
            } else if (isCurrentContextSearchAlbum()) {
                showHideSearchEmptyView();
            } else if (isCurrentContextAlbumItemByMonth()) {
                showHideAlbumItemsByMonthEmptyView();
            } else if (isCurrentContextAlbumItem() || isCurrentContextAlbumItemForOneMonth()) {
                showHideAlbumItemsEmptyView();
            }
        } else {
            // On a fresh load the stored album sort picks the first view: DATE loads the month
            // list, GEO the map, and anything else goes to initializeView.
            if (albumSortType == SortType.DATE) {
                loadAlbumItemsByMonth();
            } else if (albumSortType == SortType.GEO) {
                loadAlbumItemsByGeo();
            } else {
                initializeView();
            }
        }

        // With no selected items this finishes any leftover action mode; it also refreshes the
        // adapter in use for the context.
        onAlbumItemSelectionChanged(false);

        fireOnReady();

        // Reopens the bar for a selection kept through onDestroyView.
        initializeSelectionActionMode();

        updateTextViewCurrentAlbum();
        // Null on first creation. The MapView needs onCreate before getMapAsync, and onMapReady
        // receives the map.
        final Bundle mapViewSavedState = savedInstanceState != null
                ? savedInstanceState.getBundle(MAP_STATE_BUNDLE_KEY) : null;
        mMapView.onCreate(mapViewSavedState);
        mMapView.getMapAsync(this);
    }

    @Override
    public void onMapReady(final GoogleMap googleMap) {
        // The map arrives asynchronously, possibly after the grid is already in use.
        setupMap(googleMap);
    }

    @Override
    public void onSaveInstanceState(final Bundle outState) {
        if (mMapView != null) {
            // The map view writes into its own Bundle, which starts as a copy of outState's
            // current entries and is then nested under MAP_STATE_BUNDLE_KEY.
            final Bundle mapViewSaveState = new Bundle(outState);
            mMapView.onSaveInstanceState(mapViewSaveState);
            outState.putBundle(MAP_STATE_BUNDLE_KEY, mapViewSaveState);
        }
        // The parent saves after the map bundle has been placed.
        super.onSaveInstanceState(outState);
    }

    private void initValues() {
        final Resources resources = getResources();
        // getDimensionPixelSize returns whole pixels, and the integers come from resources that
        // can differ per screen configuration.
        monthSpacing = resources.getDimensionPixelSize(com.ixlalor.mobile.android.sharebox.R.dimen.month_spacing);
        albumnItemSpacing = resources
                .getDimensionPixelSize(com.ixlalor.mobile.android.sharebox.R.dimen.album_n_item_spacing);
        albumItemColumnCount = resources
                .getInteger(com.ixlalor.mobile.android.sharebox.R.integer.album_item_column_count);
        albumColumnCount = resources.getInteger(com.ixlalor.mobile.android.sharebox.R.integer.album_column_count);
        albumItemByMonthColumnCount = resources
                .getInteger(com.ixlalor.mobile.android.sharebox.R.integer.album_item_bymonth_column_count);
    }

    private void bindViews() {
        linearLayoutEmpty = (LinearLayout) findView(com.ixlalor.mobile.android.sharebox.R.id.linearLayoutEmpty);
        textViewCurrentDir = (TextView) findView(com.ixlalor.mobile.android.sharebox.R.id.textViewCurrentDir);
        textViewMsg = (TextView) findView(com.ixlalor.mobile.android.sharebox.R.id.textViewMsg);
        gridViewGallery = (GridView) findView(com.ixlalor.mobile.android.sharebox.R.id.gridViewGallery);
        mViewSwitcher = (ViewSwitcher) findView(com.ixlalor.mobile.android.sharebox.R.id.viewSwitcher);
        // mMapView and swipeRefreshLayout are inherited fields assigned here along with this
        // class's own views.
        mMapView = (MapView) findView(com.ixlalor.mobile.android.sharebox.R.id.mapView);
        swipeRefreshLayout = (SwipeRefreshLayout) findView(com.ixlalor.mobile.android.sharebox.R.id.swipeRefresh);
    }

    private void initializeSelectionActionMode() {
        // Both posts run on a later UI-thread pass, after onViewCreated returns. When both sets
        // are non-empty, the album one runs last, so its count ends up as the title.
        if (selectedAlbumItems != null && !selectedAlbumItems.isEmpty()) {
            gridViewGallery.post(new Runnable() {
                @Override
                public void run() {
                    onAlbumItemSelectionChanged(true);
                }
            });
        }

        if (selectedAlbums != null && !selectedAlbums.isEmpty()) {
            gridViewGallery.post(new Runnable() {
                @Override
                public void run() {
                    onAlbumSelectionChanged(true);
                }
            });
        }
    }

    private void switchView() {
        // An empty context stack shows the album grid. A context matching no branch leaves the
        // current view as it was.
        if (contextStack.isEmpty() || isCurrentContextAlbum() || isCurrentContextSearchAlbum()) {
            switchToAlbums();
        } else if (isCurrentContextAlbumItemByMonth()) {
            switchToAlbumItemsByMonth();
        } else if (isCurrentContextAlbumItem() || isCurrentContextAlbumItemForOneMonth()) {
            switchToAlbumItems();
        } else if (isCurrentContextAlbumItemByGeo()) {
            switchToAlbumItemsByGeo();
        }

    }

    private void switchToAlbumItemsByGeo() {
        // Only flips to the map; the grid keeps its adapter and settings.
        mViewSwitcher.setDisplayedChild(1);

    }

    private void switchToAlbumItems() {
        mViewSwitcher.setDisplayedChild(0);
        // When the grid was showing another adapter, the items adapter still holds the items of
        // its last load, so it is emptied before being shown again.
        if (gridViewGallery.getAdapter() != null && gridViewGallery.getAdapter() != albumItemsAdapter) {
            albumItemsAdapter.clear();
        }
        gridViewGallery.setNumColumns(albumItemColumnCount);
        gridViewGallery.setStretchMode(GridView.STRETCH_COLUMN_WIDTH);
        gridViewGallery.setHorizontalSpacing(albumnItemSpacing);
        gridViewGallery.setVerticalSpacing(albumnItemSpacing);
        // setAdapter is skipped when this adapter is already attached, so the grid is not rebound
        // needlessly.
        if (gridViewGallery.getAdapter() != albumItemsAdapter) {
            gridViewGallery.setAdapter(albumItemsAdapter);
        }
    }

    private void switchToAlbums() {
        mViewSwitcher.setDisplayedChild(0);
        gridViewGallery.setNumColumns(albumColumnCount);
        gridViewGallery.setStretchMode(GridView.STRETCH_COLUMN_WIDTH);
        gridViewGallery.setHorizontalSpacing(albumnItemSpacing);
        gridViewGallery.setVerticalSpacing(albumnItemSpacing);
        if (gridViewGallery.getAdapter() != albumsAdapter) {
            gridViewGallery.setAdapter(albumsAdapter);
        }
    }

    private void switchToAlbumItemsByMonth() {
        mViewSwitcher.setDisplayedChild(0);
        // One full-width column per month, with monthSpacing between rows; the thumbnails inside a
        // row are laid out by that row's flow layout, not by the grid.
        gridViewGallery.setColumnWidth(ViewGroup.LayoutParams.MATCH_PARENT);
        gridViewGallery.setNumColumns(1);
        gridViewGallery.setStretchMode(GridView.STRETCH_COLUMN_WIDTH);
        gridViewGallery.setHorizontalSpacing(0);
        gridViewGallery.setVerticalSpacing(monthSpacing);
        if (gridViewGallery.getAdapter() != albumItemsByMonthAdapter) {
            gridViewGallery.setAdapter(albumItemsByMonthAdapter);
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        if (selectionActionMode != null) {
            // Finishing the mode below clears both selections through onDestroyActionMode, so they
            // are copied first and added back afterwards. isInSelectionMode is recomputed, and
            // initializeSelectionActionMode reopens the bar when the view is recreated.
            Set<Item> copy = new HashSet<Item>(selectedAlbumItems);
            Set<Album> copyAlbum = new HashSet<Album>(selectedAlbums);
            selectionActionMode.finish();
            selectedAlbumItems.addAll(copy);
            selectedAlbums.addAll(copyAlbum);
            isInSelectionMode = !selectedAlbumItems.isEmpty() || !selectedAlbums.isEmpty();
        }
    }

    @Override
    protected void onAlbumItemLoaded(final List<Item> items, final boolean finalPass) {
        super.onAlbumItemLoaded(items, finalPass);
        // Items are sorted before populate, which copies them into the adapter's own list.
        sortItems(items);
        albumItemsAdapter.populate(items);
        // After the final pass the empty message may be shown. Before it, an empty adapter keeps
        // the loading text up instead.
        if (finalPass) {
            showHideAlbumItemsEmptyView();
        } else if (albumItemsAdapter.isEmpty()) {
            showLoadingView(com.ixlalor.mobile.android.sharebox.R.string.LOADING);
        }
    }

    @Override
    protected void onAlbumItemsByMonthLoaded(final List<AlbumItemsByMonth> items, final boolean finalPass) {
        super.onAlbumItemsByMonthLoaded(items, finalPass);
        // Month groups are shown in the order received. populate also discards the cached
        // per-month adapters.
        albumItemsByMonthAdapter.populate(items);
        // Same rule as onAlbumItemLoaded: the empty message appears only after the final pass, and
        // before it an empty adapter keeps the loading text up.
        if (finalPass) {
            showHideAlbumItemsByMonthEmptyView();
        } else if (albumItemsByMonthAdapter.isEmpty()) {
            showLoadingView(com.ixlalor.mobile.android.sharebox.R.string.LOADING);
        }
    }

    @Override
    protected void onAlbumItemSelectionChanged(final boolean notifyDataSetChanged) {
        super.onAlbumItemSelectionChanged(notifyDataSetChanged);
        // Starts the bar on the first selected item and finishes it when none remain; the title is
        // the count, so three selected items show "3". invalidate reruns onPrepareActionMode so
        // the menu matches the new selection.
        if (selectedAlbumItems.isEmpty()) {
            if (selectionActionMode != null) {
                selectionActionMode.finish();
                selectionActionMode = null;
            }
        } else {
            if (selectionActionMode == null) {
                selectionActionMode = getActionBarActivity()
                        .startSupportActionMode(selectionActionModeCallback);
            }
            selectionActionMode.setTitle(selectedAlbumItems != null ? "" + selectedAlbumItems.size() : "");
            selectionActionMode.invalidate();
        }

        // Only the adapter in use for the context is notified, so checked states are redrawn; in
        // the month context this rebinds every month row.
        if (isCurrentContextAlbumItemByMonth()) {
            albumItemsByMonthAdapter.notifyDataSetChanged();
        } else {
            albumItemsAdapter.notifyDataSetChanged();
        }
    }

    @Override
    protected void onAlbumSelectionChanged(final boolean notifyDataSetChanged) {
        // Same start, finish and title logic as for items, driven by selectedAlbums; unlike the
        // item version it does not call super.
        if (selectedAlbums.isEmpty()) {
            if (selectionActionMode != null) {
                selectionActionMode.finish();
                selectionActionMode = null;
            }
        } else {
            if (selectionActionMode == null) {
                selectionActionMode = getActionBarActivity()
                        .startSupportActionMode(selectionActionModeCallback);
            }
            selectionActionMode.setTitle(selectedAlbums != null ? "" + selectedAlbums.size() : "");
            selectionActionMode.invalidate();
        }
        // The album grid is refreshed in every case so tile checked states match the set.
        albumsAdapter.notifyDataSetChanged();
    }

    @Override
    public void onSearchStart(final String query) {
        // The album grid is emptied and shows the searching text before super starts the search.
        // The header is updated after super so it reads whatever context super leaves current.
        getActivity().invalidateOptionsMenu();
        albumsAdapter.clear();
        switchToAlbums();
        showLoadingView(com.ixlalor.mobile.android.sharebox.R.string.SEARCHING);
        super.onSearchStart(query);
        updateTextViewCurrentAlbum();
    }

    @Override
    protected void onSearchLoaded(List<Album> albums) {
        // Search results reuse the album grid and adapter; unlike onAlbumLoaded they are not
        // sorted here.
        getActivity().invalidateOptionsMenu();
        switchToAlbums();
        albumsAdapter.populate(albums);
        showHideSearchEmptyView();
    }

    @Override
    protected void onAlbumLoaded(final List<Album> albums, boolean finalPass) {
        super.onAlbumLoaded(albums, finalPass);
        // Sorted before being copied into the adapter.
        sortAlbums(albums);
        albumsAdapter.populate(albums);
        if (finalPass) {
            // After the final pass, an empty result shows NO_ALBUM, or NO_CONNECTION when offline.
            showHideEmptyView();
        } else if (albumsAdapter.isEmpty()) {
            showLoadingView(com.ixlalor.mobile.android.sharebox.R.string.LOADING);
        }
    }

    @Override
    public void onCreateOptionsMenu(final Menu menu, final MenuInflater inflater) {
        inflater.inflate(com.ixlalor.mobile.android.sharebox.R.menu.gallery_fragment_menu, menu);
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public void onPrepareOptionsMenu(final Menu menu) {
        super.onPrepareOptionsMenu(menu);
        // Sort is hidden during a search and filter is shown only in the album context. Item
        // contexts (one album or one month) offer name, modification date and type; every other
        // context offers album name and photo date.
        menu.findItem(com.ixlalor.mobile.android.sharebox.R.id.menu_sort).setVisible(!isCurrentContextSearchAlbum());
        menu.findItem(com.ixlalor.mobile.android.sharebox.R.id.menu_filter).setVisible(isCurrentContextAlbum());
        final boolean isItemSort = isCurrentContextAlbumItem() || isCurrentContextAlbumItemForOneMonth();
        menu.findItem(com.ixlalor.mobile.android.sharebox.R.id.menu_sort_album_name).setVisible(!isItemSort);
        menu.findItem(com.ixlalor.mobile.android.sharebox.R.id.menu_sort_photo_date).setVisible(!isItemSort);

        menu.findItem(com.ixlalor.mobile.android.sharebox.R.id.menu_sort_name).setVisible(isItemSort);
        menu.findItem(com.ixlalor.mobile.android.sharebox.R.id.menu_sort_modification_date).setVisible(isItemSort);
        menu.findItem(com.ixlalor.mobile.android.sharebox.R.id.menu_sort_type).setVisible(isItemSort);

        // The checkmark follows the current sort. A value without its own entry here, such as GEO
        // for albums, leaves every sort entry unchecked.
        if (isItemSort) {
            switch (itemSortType) {
                case NAME:
                    menu.findItem(com.ixlalor.mobile.android.sharebox.R.id.menu_sort_name).setChecked(true);
                    break;
                case DATE:
                    menu.findItem(com.ixlalor.mobile.android.sharebox.R.id.menu_sort_modification_date).setChecked(true);
                    break;
                case TYPE:
                    menu.findItem(com.ixlalor.mobile.android.sharebox.R.id.menu_sort_type).setChecked(true);
                    break;
                default:
                    break;
            }
        } else {
            switch (albumSortType) {
                case NAME:
                    menu.findItem(com.ixlalor.mobile.android.sharebox.R.id.menu_sort_album_name).setChecked(true);
                    break;
                case DATE:
                    menu.findItem(com.ixlalor.mobile.android.sharebox.R.id.menu_sort_photo_date).setChecked(true);
                    break;
                default:
                    break;
            }

            // The filter checkmarks mirror the stored preferences each time the menu is prepared.
            menu.findItem(com.ixlalor.mobile.android.sharebox.R.id.menu_filter_smallpics).setChecked(
                    appPreference.hideSmallPics());
            menu.findItem(com.ixlalor.mobile.android.sharebox.R.id.menu_filter_smallalbum).setChecked(
                    appPreference.hideSmallAlbums());

            menu.findItem(com.ixlalor.mobile.android.sharebox.R.id.menu_filter_bytypepics).setChecked(
                    appPreference.hideByTypePics());
        }
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        // The parent gets the first chance; only items it leaves unhandled reach the sort and
        // filter checks.
        if (super.onOptionsItemSelected(item)) {
            return true;
        }

        int itemId = item.getItemId();
        if (itemId == com.ixlalor.mobile.android.sharebox.R.id.menu_sort_name) {
            handleItemSortMenu(item, SortType.NAME);
            return true;
        } else if (itemId == com.ixlalor.mobile.android.sharebox.R.id.menu_sort_modification_date) {
            handleItemSortMenu(item, SortType.DATE);
            return true;
        } else if (itemId == com.ixlalor.mobile.android.sharebox.R.id.menu_sort_type) {
            handleItemSortMenu(item, SortType.TYPE);
            return true;
        } else if (itemId == com.ixlalor.mobile.android.sharebox.R.id.menu_sort_album_name) {
            handleAlbumSortMenu(item, SortType.NAME);
            return true;
        } else if (itemId == com.ixlalor.mobile.android.sharebox.R.id.menu_sort_photo_date) {
            handleAlbumSortMenu(item, SortType.DATE);
            return true;
        } else if (itemId == com.ixlalor.mobile.android.sharebox.R.id.menu_filter_smallalbum) {
            // Toggle preference;
            appPreference.putHideSmallAlbums(!item.isChecked());
            // The preference is stored as the inverse of the current check, and
            // handleAlbumFilterMenu then flips the check to match, so an unchecked entry stores
            // true and becomes checked.
            handleAlbumFilterMenu(item);
            return true;
        } else if (itemId == com.ixlalor.mobile.android.sharebox.R.id.menu_filter_smallpics) {
            // Toggle preference;
            appPreference.putHideSmallPics(!item.isChecked());
            handleAlbumFilterMenu(item);
            return true;
        } else if (itemId == com.ixlalor.mobile.android.sharebox.R.id.menu_filter_bytypepics) {
            // Toggle preference;
            appPreference.putHideByTypePics(!item.isChecked());
            handleAlbumFilterMenu(item);
            return true;
        }

        return false;
    }

    private void handleAlbumFilterMenu(MenuItem item) {
        // Albums held by beanService are cleared before reloading. In the album-item context the
        // current token is reloaded in place; otherwise it is removed from the stack and passed to
        // loadContext.
        beanService.clearAlbums();
        item.setChecked(!item.isChecked());
        if (isCurrentContextAlbumItem()) {
            loadContext(contextStack.current());
        } else {
            loadContext(contextStack.removeLast());
        }
    }

    private void handleItemSortMenu(MenuItem item, SortType sortType) {
        // The item sort is not written to preferences, so it lasts only as long as this fragment's
        // field. Only the ALBUM_ITEM and ALBUM_ITEM_FOR_ONE_MONTH contexts reload; any other
        // context keeps its current list.
        item.setChecked(!item.isChecked());
        itemSortType = sortType;
        final ContextTokenType type = contextStack.currentType();
        if (type == ContextTokenType.ALBUM_ITEM) {
            loadAlbumItemsFromDB((Album) contextStack.current().getUserObject(), true, null);
        } else if (type == ContextTokenType.ALBUM_ITEM_FOR_ONE_MONTH) {
            loadAlbumItemsForOneMonth((String) contextStack.current().getUserObject());
        }
    }

    private void handleAlbumSortMenu(MenuItem item, SortType sortType) {
        // The album sort is persisted, and onViewCreated reads it back. A search is reloaded as
        // is; otherwise AUTHOR, TYPE and NAME reload the album grid, DATE also forces the item
        // sort to DATE and loads the month list, and GEO loads the map.
        item.setChecked(!item.isChecked());
        this.albumSortType = sortType;
        appPreference.putAlbumSortType(this.albumSortType.name());
        if (isCurrentContextSearchAlbum()) {
            loadContext(contextStack.current());
        } else {
            switch (this.albumSortType) {
                case AUTHOR:
                case TYPE:
                case NAME:
                    loadAlbums();
                    break;

                case DATE:
                    itemSortType = SortType.DATE;
                    loadAlbumItemsByMonth();
                    break;
                case GEO:
                    loadAlbumItemsByGeo();
                    break;
                default:
                    break;
            }
        }

    }

    @Override
    protected void loadAlbums() {
        // Each load override follows the same order: refresh the options menu, switch the grid,
        // set the message state, call super, then update the header after super has changed the
        // context.
        getActivity().invalidateOptionsMenu();
        switchToAlbums();
        hideEmptyView();
        super.loadAlbums();
        updateTextViewCurrentAlbum();
    }

    @Override
    protected void loadAlbumItems(Album parentAlbum) {
        getActivity().invalidateOptionsMenu();
        switchToAlbumItems();
        // The grid is shown at once; onAlbumItemLoaded later shows LOADING if a non-final pass
        // leaves it empty.
        hideEmptyView();
        super.loadAlbumItems(parentAlbum);
        updateTextViewCurrentAlbum();
    }

    @Override
    protected void loadAlbumItemsForOneMonth(String date) {
        getActivity().invalidateOptionsMenu();
        switchToAlbumItems();
        // Unlike loadAlbumItems, this shows the loading text right away, and it stays until items
        // arrive.
        showLoadingView(com.ixlalor.mobile.android.sharebox.R.string.LOADING);
        super.loadAlbumItemsForOneMonth(date);
        updateTextViewCurrentAlbum();
    }

    @Override
    protected void loadAlbumItemsByMonth() {
        getActivity().invalidateOptionsMenu();
        switchToAlbumItemsByMonth();
        // Emptying the month adapter drops the previous rows and their cached month adapters
        // before the new load.
        albumItemsByMonthAdapter.clear();
        showLoadingView(com.ixlalor.mobile.android.sharebox.R.string.LOADING);
        super.loadAlbumItemsByMonth();
        updateTextViewCurrentAlbum();
    }

    @Override
    protected void loadAlbumItemsByGeo() {
        // Only the map is switched to; options menu and message state are left as they were.
        switchToAlbumItemsByGeo();
        super.loadAlbumItemsByGeo();
        updateTextViewCurrentAlbum();
    }

    private void updateTextViewCurrentAlbum() {
        // The context's user object depends on its type: SearchInfo for a search, Album for one
        // album, and a date string for one month. A context matching no branch keeps the old
        // label.
        if (isCurrentContextSearchAlbum()) {
            final SearchInfo searchInfo = (SearchInfo) contextStack.current().getUserObject();
            textViewCurrentDir.setText(getString(com.ixlalor.mobile.android.sharebox.R.string.SEARCH_OF,
                    searchInfo.searchQuery));
        } else if (isCurrentContextAlbumItemByMonth() || isCurrentContextAlbum() || contextStack.isEmpty()
                || isCurrentContextAlbumItemByGeo()) {
            textViewCurrentDir.setText(com.ixlalor.mobile.android.sharebox.R.string.GALLERY_ROOT);
        } else if (isCurrentContextAlbumItem()) {
            textViewCurrentDir.setText(((Album) contextStack.current().getUserObject()).name);
        } else if (isCurrentContextAlbumItemForOneMonth()) {
            final String date = (String) contextStack.current().getUserObject();
            // The month context stores the raw date string; FormatUtils.formatMonthYear turns it
            // into the label, the same as in month row headers.
            textViewCurrentDir.setText(FormatUtils.formatMonthYear(date));
        }
    }

    private void showHideSearchEmptyView() {
        if (albumsAdapter.isEmpty()) {
            // After a search, an empty grid shows SEARCH_NO_RESULT, or NO_CONNECTION when offline.
            showEmptyView(com.ixlalor.mobile.android.sharebox.R.string.SEARCH_NO_RESULT);
        } else {
            hideEmptyView();
        }
    }

    private void showHideEmptyView() {
        if (albumsAdapter.isEmpty()) {
            showEmptyView(com.ixlalor.mobile.android.sharebox.R.string.NO_ALBUM);
        } else {
            hideEmptyView();
        }
    }

    private void showHideAlbumsEmptyView() {
        if (albumsAdapter.isEmpty()) {
            showEmptyView(com.ixlalor.mobile.android.sharebox.R.string.NO_ALBUM);
        } else {
            hideEmptyView();
        }
    }

    private void showHideAlbumItemsEmptyView() {
        if (albumItemsAdapter.isEmpty()) {
            // An empty album shows ALBUM_EMPTY, unless offline.
            showEmptyView(com.ixlalor.mobile.android.sharebox.R.string.ALBUM_EMPTY);
        } else {
            hideEmptyView();
        }
    }

    private void showHideAlbumItemsByMonthEmptyView() {
        if (albumItemsByMonthAdapter.isEmpty()) {
            // The month list uses the same NO_ALBUM message as the album grid.
            showEmptyView(com.ixlalor.mobile.android.sharebox.R.string.NO_ALBUM);
        } else {
            hideEmptyView();
        }
    }

    private void hideEmptyView() {
        linearLayoutEmpty.setVisibility(View.GONE);
        gridViewGallery.setVisibility(View.VISIBLE);
    }

    private void showEmptyView(int textResId) {
        // When offline, the given message is replaced by NO_CONNECTION; showLoadingView makes no
        // such check.
        if (!isOnline()) {
            textViewMsg.setText(com.ixlalor.mobile.android.sharebox.R.string.NO_CONNECTION);
        } else {
            textViewMsg.setText(textResId);
        }
        linearLayoutEmpty.setVisibility(View.VISIBLE);
        gridViewGallery.setVisibility(View.GONE);
    }

    private void showLoadingView(int textResId) {
        // Uses the same message layout as the empty view but always shows the given text.
        textViewMsg.setText(textResId);
        linearLayoutEmpty.setVisibility(View.VISIBLE);
        gridViewGallery.setVisibility(View.GONE);
    }

    private List<Item> getAllAlbumItemsByMonth() {
        List<Item> allItems = new ArrayList<Item>();
        // Concatenates every month's items in list order.
        for (AlbumItemsByMonth albumItemsByMonth : albumItemsByMonthAdapter.albumItemsByMonths) {
            allItems.addAll(albumItemsByMonth.items);
        }
        return allItems;
    }

    private List<Item> getAllAlbumItems() {
        // Returns the adapter's own list, not a copy, so changes to it show in the grid.
        return albumItemsAdapter.albumItems;
    }

    private List<Album> getAllAlbums() {
        return albumsAdapter.albums;
    }

    private void updateAlbumItemView(final Item albumItem, final View albumItemView,
            final AlbumItemsByMonth albumItemsByMonth) {
        // Binds one item tile for both the items grid and the month rows; albumItemsByMonth is
        // null when called from the items grid. The holder is cached in the view tag so lookups
        // happen once per view.
        AlbumItemViewHolder viewHolder = (AlbumItemViewHolder) albumItemView.getTag();
        // Verify if view was already display for loading performance
        if (viewHolder == null) {
            viewHolder = new AlbumItemViewHolder();
            viewHolder.imageViewThumbnail = (ImageView) albumItemView
                    .findViewById(com.ixlalor.mobile.android.sharebox.R.id.imageViewThumbnail);
            viewHolder.textViewIsVideo = albumItemView
                    .findViewById(com.ixlalor.mobile.android.sharebox.R.id.textViewIsVideo);
            albumItemView.setTag(viewHolder);
        }

        // Recycled tiles may still be loading an earlier item's image, so that load is cancelled
        // before the tile is rebound.
        advImageLoader.cancelImageLoading(viewHolder.imageViewThumbnail);

        if (albumItem != null) {
            viewHolder.textViewIsVideo
                    .setVisibility(ItemUtils.getItemType(albumItem) == ItemMimeType.VIDEO ? View.VISIBLE : View.GONE);
            boolean selected = isAlbumItemSelected(albumItem);
            ((Checkable) albumItemView).setChecked(selected);
            // The old image is cleared and the background shows the item's predominant colour, or
            // grey if none is known, until the thumbnail loads.
            viewHolder.imageViewThumbnail.setImageDrawable(null);

            if (albumItem.predominantColor != null) {
                albumItemView.setBackgroundColor(ItemUtils.getPredominantColor(albumItem));
            } else {
                albumItemView.setBackgroundColor(getResources().getColor(com.ixlalor.mobile.android.sharebox.R.color.grey));
            }

            advImageLoader.displayImage(albumItem.mediumThumbnail, albumItem, viewHolder.imageViewThumbnail, 0, true,
                    true);

            // Listeners are recreated on each bind so they capture the current item. Outside
            // selection mode the slideshow source depends on the context: one album passes the
            // item and sort, one month passes the whole adapter list, and the month list passes
            // that month's date, items and hasMore flag.
            albumItemView.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(final View v) {
                    if (isInSelectionMode) {
                        selectOrDeselectAlbumItemWithViewUpdate(albumItemView, albumItem);
                    } else if (isCurrentContextAlbumItem()) {
                        showDiaporama(new ItemDiaporamaSource(albumItem, itemSortType));
                    } else if (isCurrentContextAlbumItemForOneMonth()) {
                        showDiaporama(new StaticItemDiaporamaSource(albumItem, getAllAlbumItems(), itemSortType));
                    } else if (isCurrentContextAlbumItemByMonth() && albumItemsByMonth != null) {
                        showDiaporama(new ItemForOneMonthDiaporamaSource(albumItem, albumItemsByMonth.date,
                                albumItemsByMonth.items, albumItemsByMonth.hasMore));
                    }
                }
            });

            albumItemView.setOnLongClickListener(new OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    selectOrDeselectAlbumItemWithViewUpdate(albumItemView, albumItem);
                    return true;
                }
            });
        }
    }

    private class AlbumItemViewHolder {
        ImageView imageViewThumbnail;
        View textViewIsVideo;
    }

    private class AlbumsAdapter extends BaseAdapter {

        /**
         * Backing list for the album grid; getAllAlbums returns it directly.
         */
        private List<Album> albums;

        public AlbumsAdapter() {
            this.albums = new ArrayList<Album>();
        }

        public void clear() {
            albums.clear();
            notifyDataSetChanged();
        }

        /**
         * Replaces the contents by copying the given albums into the adapter's own list.
         */
        void populate(final Collection<Album> newAlbums) {
            albums.clear();
            albums.addAll(newAlbums);
            notifyDataSetChanged();
        }

        @Override
        public View getView(final int position, final View convertView, final ViewGroup parent) {
            View view = convertView;
            final LayoutInflater inflater = getActivity().getLayoutInflater();
            if (view == null) {
                // A new tile's height is set to the width UIUtils reports for the grid's columns,
                // so tiles are as tall as a column is wide; recycled views keep the height they
                // were given.
                view = inflater.inflate(com.ixlalor.mobile.android.sharebox.R.layout.griditem_album2, parent, false);
                int colWidth = UIUtils.getGridViewColumnWidth(gridViewGallery);
                view.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, colWidth));
            }
            ViewHolder vh = (ViewHolder) view.getTag();
            if (vh == null) {
                vh = new ViewHolder();
                vh.imageViewThumbnail = (ImageView) view
                        .findViewById(com.ixlalor.mobile.android.sharebox.R.id.imageViewThumbnail);
                vh.textViewName = (TextView) view.findViewById(com.ixlalor.mobile.android.sharebox.R.id.textViewName);
                vh.textViewImageCount = (TextView) view
                        .findViewById(com.ixlalor.mobile.android.sharebox.R.id.textViewImageCount);
                vh.textViewVideoCount = (TextView) view
                        .findViewById(com.ixlalor.mobile.android.sharebox.R.id.textViewVideoCount);
                vh.viewBannerOverlay = view.findViewById(com.ixlalor.mobile.android.sharebox.R.id.viewBannerOverlay);
                view.setTag(vh);
            }

            // Cancels any pending thumbnail load on a recycled view before it is rebound.
            advImageLoader.cancelImageLoading(vh.imageViewThumbnail);
            final Album album = albums.get(position);
            if (album != null) {
                vh.textViewName.setText(album.name);
                // A count is hidden when it is null or zero, so an album with 5 images and no
                // videos shows only "5".
                if (album.imageCount != null && album.imageCount > 0) {
                    vh.textViewImageCount.setVisibility(View.VISIBLE);
                    vh.textViewImageCount.setText("" + album.imageCount);
                } else {
                    vh.textViewImageCount.setVisibility(View.GONE);
                }

                if (album.videoCount != null && album.videoCount > 0) {
                    vh.textViewVideoCount.setVisibility(View.VISIBLE);
                    vh.textViewVideoCount.setText("" + album.videoCount);
                } else {
                    vh.textViewVideoCount.setVisibility(View.GONE);
                }

                vh.imageViewThumbnail.setImageDrawable(null);

                if (album.predominantColor != null) {
                    view.setBackgroundColor(ItemUtils.getPredominantColor(album));
                } else {
                    view.setBackgroundColor(getResources().getColor(com.ixlalor.mobile.android.sharebox.R.color.grey));
                }

                advImageLoader.displayImage(album.mediumLargeThumbnail, album, vh.imageViewThumbnail, 0, true, true);
                boolean selected = isAlbumSelected(album);
                ((Checkable) view).setChecked(selected);
                // The banner overlay is shown only for albums whose read flag is false.
                vh.viewBannerOverlay.setVisibility(album.read ? View.GONE : View.VISIBLE);
            }
            return view;
        }

        @Override
        public int getCount() {
            return albums.size();
        }

        @Override
        public Album getItem(final int position) {
            return albums.get(position);
        }

        @Override
        public long getItemId(final int position) {
            return getItem(position).itemId;
        }

        private class ViewHolder {

            ImageView imageViewThumbnail;
            TextView textViewName;
            TextView textViewImageCount;
            TextView textViewVideoCount;
            View viewBannerOverlay;
        }

    }

    private class AlbumItemsAdapter extends BaseAdapter {

        private List<Item> albumItems = new ArrayList<Item>();

        public AlbumItemsAdapter() {
        }

        public void clear() {
            albumItems.clear();
            notifyDataSetChanged();
        }

        void populate(final Collection<Item> newItems) {
            albumItems.clear();
            albumItems.addAll(newItems);
            notifyDataSetChanged();
        }

        @Override
        public View getView(final int position, final View convertView, final ViewGroup parent) {
            final View view;
            final LayoutInflater inflater = getActivity().getLayoutInflater();

            if (convertView == null) {
                view = inflater.inflate(com.ixlalor.mobile.android.sharebox.R.layout.griditem_albumitem2, parent,
                        false);
                int colWidth = UIUtils.getGridViewColumnWidth(gridViewGallery);
                view.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, colWidth));
            } else {
                view = convertView;
            }

            // Null is passed as the month group because these tiles are not in the month view.
            updateAlbumItemView(albumItems.get(position), view, null);
            return view;
        }

        @Override
        public int getCount() {
            return albumItems.size();
        }

        @Override
        public Item getItem(final int position) {
            return albumItems.get(position);
        }

        public long getItemId(final int position) {
            final Item item = getItem(position);
            // Falls back to the position when localId is null, so an item at position 4 with no
            // localId gets id 4.
            return item.localId != null ? item.localId : position;
        }
    }

    private class AlbumItemsByMonthAdapter extends BaseAdapter {

        private List<AlbumItemsByMonth> albumItemsByMonths = new ArrayList<AlbumItemsByMonth>();
        /**
         * One MonthAdapter per month row, created on first bind and cached by position, so a month
         * keeps the same adapter each time its row is rebound. populate and clear reset it.
         */
        private MonthAdapter[] monthAdapters;

        public AlbumItemsByMonthAdapter() {

        }

        public void populate(final List<AlbumItemsByMonth> newItems) {
            albumItemsByMonths.clear();
            // Sized to the new list; every entry stays null until that month is first bound.
            monthAdapters = new MonthAdapter[newItems.size()];
            albumItemsByMonths.addAll(newItems);
            notifyDataSetChanged();
        }

        public void clear() {
            albumItemsByMonths.clear();
            monthAdapters = null;
            notifyDataSetChanged();
        }

        @Override
        public View getView(final int position, final View convertView, final ViewGroup parent) {
            final View view;
            final LayoutInflater inflater = getActivity().getLayoutInflater();

            if (convertView == null) {
                view = inflater.inflate(com.ixlalor.mobile.android.sharebox.R.layout.griditem_month, parent, false);
                final int colWidth = UIUtils.getGridViewColumnWidth(gridViewGallery);
                AdvFlowLayout layoutItems = (AdvFlowLayout) view
                        .findViewById(com.ixlalor.mobile.android.sharebox.R.id.flowLayoutItems);
                // Thumbnail size fills the row width with the given columns and gaps; for example
                // a 1000 px column, 4 columns and 8 px spacing give (1000 - 3 * 8) / 4 = 244 px,
                // rounded down by integer division. Set only when the row is inflated.
                int itemSize = (colWidth - ((albumItemByMonthColumnCount - 1) * albumnItemSpacing))
                        / albumItemByMonthColumnCount;
                layoutItems.setLineHeight(itemSize);
                layoutItems.setColumnWidth(itemSize);
                layoutItems.setOrientation(0);
            } else {
                view = convertView;
            }

            ViewHolder viewHolder = (ViewHolder) view.getTag();
            if (viewHolder == null) {
                viewHolder = new ViewHolder();
                viewHolder.flowLayoutItems = (AdvFlowLayout) view
                        .findViewById(com.ixlalor.mobile.android.sharebox.R.id.flowLayoutItems);
                viewHolder.textViewMonth = (TextView) view
                        .findViewById(com.ixlalor.mobile.android.sharebox.R.id.textViewMonth);
                view.setTag(viewHolder);
            }

            AlbumItemsByMonth albumItemsByMonth = getItem(position);
            if (albumItemsByMonth != null) {
                MonthAdapter monthAdapter = monthAdapters[position];
                if (monthAdapter == null) {
                    monthAdapter = new MonthAdapter(albumItemsByMonth);
                    monthAdapters[position] = monthAdapter;
                }
                viewHolder.flowLayoutItems.setAdapter(monthAdapter);
                viewHolder.textViewMonth.setText(FormatUtils.formatMonthYear(albumItemsByMonth.date));
            }
            return view;
        }

        @Override
        public boolean isEnabled(final int position) {
            // Month rows are not clickable as a whole; clicks go to the item tiles and the "more"
            // tile inside them.
            return false;
        }

        @Override
        public int getCount() {
            return albumItemsByMonths.size();
        }

        @Override
        public AlbumItemsByMonth getItem(final int position) {
            return albumItemsByMonths.get(position);
        }

        public long getItemId(final int position) {
            // The id is the hash of the month's date string, so it depends only on the date.
            return getItem(position).date.hashCode();
        }

        private class ViewHolder {
            AdvFlowLayout flowLayoutItems;
            TextView textViewMonth;
        }

    }

    private class MonthAdapter extends BaseAdapter {

        /**
         * The two view types: a normal item tile, and a trailing "more" tile shown when the month
         * has hidden items.
         */
        private static final int ALBUMITEM = 0;
        private static final int ALBUMITEM_MORE = 1;
        /**
         * The month group this adapter shows; fixed when the row first binds.
         */
        private final AlbumItemsByMonth albumItemsByMonth;

        public MonthAdapter(final AlbumItemsByMonth albumItemsByMonth) {
            this.albumItemsByMonth = albumItemsByMonth;
        }

        public View getView(final int position, final View convertView, final ViewGroup parent) {
            View view = convertView;
            final LayoutInflater inflater = getActivity().getLayoutInflater();
            int viewType = getItemViewType(position);
            if (view == null) {
                switch (viewType) {
                    case ALBUMITEM:
                        view = inflater.inflate(com.ixlalor.mobile.android.sharebox.R.layout.griditem_albumitem2,
                                parent, false);
                        break;
                    case ALBUMITEM_MORE:
                        view = inflater.inflate(com.ixlalor.mobile.android.sharebox.R.layout.griditem_albumitem_more,
                                parent, false);
                        break;
                    default:
                        break;
                }
            }
            // For the "more" slot getItem returns a new empty Item, which is never null, so the
            // "more" branch still runs.
            final Item item = getItem(position);
            if (item != null) {
                switch (viewType) {
                    case ALBUMITEM:
                        updateAlbumItemView(item, view, albumItemsByMonth);
                        break;
                    case ALBUMITEM_MORE:
                        ViewHolder viewHolder = (ViewHolder) view.getTag();
                        if (viewHolder == null) {
                            viewHolder = new ViewHolder();
                            viewHolder.textViewCount = (TextView) view
                                    .findViewById(com.ixlalor.mobile.android.sharebox.R.id.textViewCount);
                            view.setTag(viewHolder);
                        }
                        // Shows the hidden count with a plus sign, so 12 hidden items show "+12";
                        // tapping opens that month alone in the items grid.
                        viewHolder.textViewCount.setText("+" + albumItemsByMonth.hiddenItemsCount);
                        view.setOnClickListener(new OnClickListener() {
                            @Override
                            public void onClick(final View v) {
                                loadAlbumItemsForOneMonth(albumItemsByMonth.date);
                            }
                        });
                        break;
                    default:
                        break;
                }
            }
            return view;
        }

        @Override
        public int getViewTypeCount() {
            return 2;
        }

        @Override
        public int getItemViewType(final int position) {
            // When hasMore is set, the last position is the "more" tile: with 8 items the count is
            // 9, and at position 8, 8 + 1 >= 9 picks ALBUMITEM_MORE.
            if (albumItemsByMonth.hasMore && position + 1 >= getCount()) {
                return ALBUMITEM_MORE;
            } else {
                return ALBUMITEM;
            }
        }

        @Override
        public int getCount() {
            // One extra slot is added for the "more" tile when hasMore is set.
            return albumItemsByMonth.items.size() + (albumItemsByMonth.hasMore ? 1 : 0);
        }

        @Override
        public Item getItem(final int position) {
            if (albumItemsByMonth.hasMore && position + 1 >= getCount()) {
                return new Item();
            } else {
                return albumItemsByMonth.items.get(position);
            }
        }

        public long getItemId(final int position) {
            return getItem(position).id();
        }

        private class ViewHolder {
            TextView textViewCount;
        }
    }

}
