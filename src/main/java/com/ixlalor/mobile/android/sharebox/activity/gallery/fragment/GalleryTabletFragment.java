/*
 * Shows a tablet gallery in which one horizontal grid displays either the album list, items
 * grouped by month, or the items of one album or one month, and a view switcher can swap the grid
 * for a map. The top token of the inherited context stack decides which adapter the grid holds,
 * which menu entries are visible, what the title says and which empty message applies. Each load
 * override first switches the grid to the matching adapter and then calls the parent loader. The
 * loaded callbacks sort the results, populate that adapter and toggle the shared loading/empty
 * panel. Album or item selection starts a support action mode whose menu is filtered by context
 * and connectivity. The map view's own saved state is nested in the fragment state and handed back
 * to the map in onViewCreated.
 */
package com.ixlalor.mobile.android.sharebox.activity.gallery.fragment;

import android.content.res.Resources;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Checkable;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.ViewSwitcher;

import androidx.annotation.NonNull;
import androidx.appcompat.view.ActionMode;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.jess.ui.TwoWayAbsListView;
import com.jess.ui.TwoWayGridView;
import com.ixlalor.mobile.android.sharebox.R;
import com.ixlalor.mobile.android.sharebox.activity.ItemActionFragment.SortType;
import com.ixlalor.mobile.android.sharebox.activity.TabletFragmentInterface;
import com.ixlalor.mobile.android.sharebox.activity.diaporama.source.ItemDiaporamaSource;
import com.ixlalor.mobile.android.sharebox.activity.diaporama.source.ItemForOneMonthDiaporamaSource;
import com.ixlalor.mobile.android.sharebox.activity.diaporama.source.StaticItemDiaporamaSource;
import com.ixlalor.mobile.android.sharebox.model.bean.Album;
import com.ixlalor.mobile.android.sharebox.model.bean.AlbumItemsByMonth;
import com.ixlalor.mobile.android.sharebox.model.bean.Item;
import com.ixlalor.mobile.android.sharebox.model.bean.ShareByMailFileCreation;
import com.ixlalor.mobile.android.sharebox.model.context.ContextToken;
import com.ixlalor.mobile.android.sharebox.model.context.ContextToken.ContextTokenType;
import com.ixlalor.mobile.android.sharebox.model.context.SearchInfo;
import com.ixlalor.mobile.android.sharebox.model.utils.ItemUtils;
import com.ixlalor.mobile.android.sharebox.operation.impl.ShareByLinkOperation;
import com.ixlalor.mobile.android.sharebox.ui.ext.FastImageView;
import com.ixlalor.mobile.android.sharebox.ui.layout.AdvFlowLayout;
import com.ixlalor.mobile.android.sharebox.utils.FormatUtils;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class GalleryTabletFragment extends GalleryFragment implements OnMapReadyCallback, TabletFragmentInterface {

	/**
	 * Key under which the map view's saved state is nested inside the fragment's instance state;
	 * onViewCreated reads the same key to pass that bundle back to MapView.onCreate.
	 */
	public static final String MAP_STATE_BUNDLE_KEY = "mapState";

	// Width size attributes
	private int albumItemRowCount;
	/**
	 * Number of grid rows used for the album list, read from an integer resource so each
	 * configuration can set its own value.
	 */
	private int albumRowCount;
	/**
	 * Number of thumbnail lines stacked inside one month column; the month adapter divides the
	 * available column height by this count.
	 */
	private int albumItemByMonthRowCount;
	/**
	 * Pixel height reserved for the month label, subtracted from the row height before thumbnail
	 * lines are sized.
	 */
	private int monthTitleHeight;
	private int monthSpacing;
	/**
	 * Pixel gap between grid cells, also used as the gap between thumbnail lines inside a month
	 * column.
	 */
	private int albumnItemSpacing;

	// View value holder
	private TextView textViewMsg;
	/**
	 * Panel holding the loading or empty message; the helpers below keep it visible exactly when
	 * the view switcher is invisible, and the other way round.
	 */
	private LinearLayout linearLayoutEmpty;
	/**
	 * One grid is reused for albums, items and month columns; the switchTo methods swap its
	 * adapter and geometry.
	 */
	private TwoWayGridView gridViewGallery;
	/**
	 * Child 0 holds the grid and child 1 the map, as the switchTo methods select them.
	 */
	private ViewSwitcher mViewSwitcher;

	// Adapter
	private AlbumsAdapter albumsAdapter;
	/**
	 * Adapters are fragment fields, so they and their data outlive a destroyed view and are only
	 * created when still null.
	 */
	private AlbumItemsByMonthAdapter albumItemsByMonthAdapter;
	private AlbumItemsAdapter albumItemsAdapter;

	// Edit Context
	protected ActionMode mSelectionActionMode;

	// ======================================================================
	// Event Handler
	// ======================================================================

	@Override
	public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Inflated without attaching, because the fragment framework attaches the returned view
		// itself.
		return inflater.inflate(R.layout.fragment_gallery, container, false);
	}

	@Override
	public void onViewCreated(@NonNull View view, Bundle savedInstanceState) {
		// The parent setup runs before views are looked up and before any adapter decision below.
		super.onViewCreated(view, savedInstanceState);

		trackingService.trackGalleryScreen();

		// Resources are read first, then views bound; every later step (empty panel, grid switch,
		// map) uses these fields, so the order matters.
		initValues();
		bindViews();

		// Init sort order
		this.albumSortType = SortType.valueOf(appPreference.albumSortType());
		// Item order follows the album order: date-sorted albums give date-sorted items, any other
		// album sort gives name-sorted items.
		this.itemSortType = (albumSortType == SortType.DATE ? SortType.DATE : SortType.NAME);

		// Suspend the interaction
		setFireOnReadyOnResume(false);
		// Init Adapter is not done
		boolean initAdapter = true;

		// Decided before the adapters are created below: if the album list or month view already
		// has an adapter from an earlier view, its data is reused instead of reloading. Every
		// other context keeps initAdapter true and reloads.
		if (isCurrentContextAlbum()) {
			initAdapter = (albumsAdapter == null);
		} else if (isCurrentContextAlbumItemByMonth()) {
			initAdapter = (albumItemsByMonthAdapter == null);
		}

		// Init Adapter
		if (albumsAdapter == null) {
			// Missing adapters are created; existing ones keep the items they already hold.
			albumsAdapter = new AlbumsAdapter();
		}
		if (albumItemsAdapter == null) {
			albumItemsAdapter = new AlbumItemsAdapter();
		}
		if (albumItemsByMonthAdapter == null) {
			albumItemsByMonthAdapter = new AlbumItemsByMonthAdapter();
		}

		// Reload by the stored album sort: DATE loads month columns, GEO loads the map, anything
		// else goes through initializeView.
		if (initAdapter) {
			// No Adapter saved into state, populate the view
			if (albumSortType == SortType.DATE) {
				loadAlbumItemsByMonth();
			} else if (albumSortType == SortType.GEO) {
				loadAlbumItemsByGeo();
			} else {
				initializeView();
			}
		} else {

			// The reused adapter already holds data, so only the loading/empty panel has to be
			// brought in line with it.
			if (isCurrentContextAlbum()) {
				// Album store in state display the empy text
				showHideAlbumEmptyView();

			} else if (isCurrentContextSearchAlbum()) {
				// Search saved in state display the empty text
				showHideSearchEmptyView();
			} else if (isCurrentContextAlbumItemByMonth()) {
				// Albumitem by month saved display the empty text
				showHideAlbumItemsByMonthEmptyView();
			} else if (isCurrentContextAlbumItem() || isCurrentContextAlbumItemForOneMonth()) {
				// Albumitem or albumitemformonth saved display the empty text
				showHideAlbumItemEmptyView();
			}

		}

		// Update title
		updateActionBarTitle();

		// State selection
		onAlbumItemSelectionChanged(false);

		// Switch
		switchView();

		// Resume interaction
		fireOnReady();

		// Map ======
		Bundle mapBundle = (savedInstanceState != null) ? savedInstanceState.getBundle(MAP_STATE_BUNDLE_KEY) : null;
		// The map view needs onCreate before getMapAsync; the bundle is null on a first start and
		// holds the nested map state after a recreation. The map is set up whatever the current
		// context, so it is ready if the user switches to GEO.
		mMapView.onCreate(mapBundle);
		// onMapReady below receives the map once it is available.
		mMapView.getMapAsync(this);
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		// Without a map view nothing is nested and outState is left as it is for the parent.
		Bundle mapState = outState;
		if (mMapView != null) {
			// The map writes into a copy of outState, which is then nested under its own key, so
			// its entries stay apart from the fragment's keys.
			mapState = new Bundle(outState);
			mMapView.onSaveInstanceState(mapState);
			outState.putBundle(MAP_STATE_BUNDLE_KEY, mapState);
		}
		// The parent saves its own state after the map bundle has been added.
		super.onSaveInstanceState(outState);
	}

	private void initValues() {
		Resources res = getResources();

		// Integer resources, so row counts can differ per screen configuration.
		albumItemRowCount = res.getInteger(R.integer.album_item_row_count);
		albumRowCount = res.getInteger(R.integer.album_row_count);
		albumItemByMonthRowCount = res.getInteger(R.integer.album_item_bymonth_row_count);

		// Dimensions come back already converted to whole pixels, ready for the grid and
		// flow-layout sizing arithmetic.
		monthTitleHeight = res.getDimensionPixelSize(R.dimen.month_title_height);
		monthSpacing = res.getDimensionPixelSize(R.dimen.month_spacing);
		albumnItemSpacing = res.getDimensionPixelSize(R.dimen.album_n_item_spacing);
	}

	private void bindViews() {
		this.textViewMsg = (TextView) findView(R.id.textViewMsg);
		this.linearLayoutEmpty = (LinearLayout) findView(R.id.linearLayoutEmpty);
		this.gridViewGallery = (TwoWayGridView) findView(R.id.gridViewGallery);
		this.mViewSwitcher = (ViewSwitcher) findView(R.id.viewSwitcher);
		// The map view and swipe-refresh fields are declared by the parent but assigned here.
		this.mMapView = (MapView) findView(R.id.mapView);
		this.swipeRefreshLayout = (SwipeRefreshLayout) findView(R.id.swipeRefresh);
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		// The gallery entries are inflated before the parent adjusts the menu.
		inflater.inflate(R.menu.gallery_fragment_menu, menu);
		super.onCreateOptionsMenu(menu, inflater);
	}

	@Override
	public void onPrepareOptionsMenu(Menu menu) {
		// Sorting is hidden for search results, and filters appear only on the album list.
		super.onPrepareOptionsMenu(menu);

		// tweek menu item visibility
		menu.findItem(R.id.menu_sort).setVisible(!isCurrentContextSearchAlbum());
		menu.findItem(R.id.menu_filter).setVisible(isCurrentContextAlbum());
		// An album's items and a single month's items are item lists and show the item sort
		// entries.
		boolean isItemListMode = isCurrentContextAlbumItem() || isCurrentContextAlbumItemForOneMonth();
		// Album sort entries and item sort entries are never shown together; isItemListMode picks
		// which pair is visible.
		menu.findItem(R.id.menu_sort_album_name).setVisible(!isItemListMode);
		menu.findItem(R.id.menu_sort_photo_date).setVisible(!isItemListMode);
		menu.findItem(R.id.menu_sort_name).setVisible(isItemListMode);
		menu.findItem(R.id.menu_sort_modification_date).setVisible(isItemListMode);
		menu.findItem(R.id.menu_sort_type).setVisible(isItemListMode);

		// Check radio button
		if (isItemListMode) {
			// The checked entry mirrors the current item sort; any sort type other than NAME, DATE
			// or TYPE leaves none checked.
			switch (itemSortType) {
			case NAME:
				menu.findItem(R.id.menu_sort_name).setChecked(true);
				break;
			case DATE:
				menu.findItem(R.id.menu_sort_modification_date).setChecked(true);
				break;
			case TYPE:
				menu.findItem(R.id.menu_sort_type).setChecked(true);
				break;
			default:
				break;
			}
		} else {
			// Album List Mode
			switch (albumSortType) {
			// In album list mode only NAME and DATE have an entry, so GEO or any other album sort
			// checks nothing.
			case NAME:
				menu.findItem(R.id.menu_sort_album_name).setChecked(true);
				break;
			case DATE:
				menu.findItem(R.id.menu_sort_photo_date).setChecked(true);
				break;

			default:
				break;
			}

			// Filter check marks are read back from stored preferences on every prepare, so they
			// follow the persisted values.
			menu.findItem(R.id.menu_filter_smallpics).setChecked(appPreference.hideSmallPics());
			menu.findItem(R.id.menu_filter_smallalbum).setChecked(appPreference.hideSmallAlbums());
			menu.findItem(R.id.menu_filter_bytypepics).setChecked(appPreference.hideByTypePics());
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		// Items the parent handles take priority and skip everything below.
		if (super.onOptionsItemSelected(item)) {
			return true;
		}

		switch (item.getItemId()) {

		// Item sort choices only reload the open album or month; they are not persisted.
		case R.id.menu_sort_name:
			handleItemSortMenu(item, SortType.NAME);
			return true;

		case R.id.menu_sort_modification_date:
			handleItemSortMenu(item, SortType.DATE);
			return true;

		case R.id.menu_sort_type:
			handleItemSortMenu(item, SortType.TYPE);
			return true;

		case R.id.menu_sort_album_name:
			handleAlbumSortMenu(item, SortType.NAME);
			return true;

		case R.id.menu_sort_photo_date:
			handleAlbumSortMenu(item, SortType.DATE);
			return true;

		// Stores the negation of the current check state, because the check mark is flipped
		// afterwards in handleAlbumFilterMenu; for example, a checked item stores false and then
		// shows unchecked.
		case R.id.menu_filter_smallalbum:
			// store
			appPreference.putHideSmallAlbums(!item.isChecked());
			// Update menu item
			handleAlbumFilterMenu(item);
			return true;

		case R.id.menu_filter_smallpics:
			// store
			appPreference.putHideSmallPics(!item.isChecked());
			// Update menu item
			handleAlbumFilterMenu(item);
			return true;

		case R.id.menu_filter_bytypepics:
			// store
			appPreference.putHideByTypePics(!item.isChecked());
			// Update menu item
			handleAlbumFilterMenu(item);
			return true;
		}

		return false;
	}

	/**
	 * Clears cached albums so the new filter takes effect, flips the check mark and reloads.
	 * Inside an album the same token is loaded again; otherwise the top token is taken off the
	 * stack and passed back to loadContext.
	 */
	private void handleAlbumFilterMenu(MenuItem item) {
		// Clear cache
		beanService.clearAlbums();
		// update menu
		item.setChecked(!item.isChecked());

		// Force reload of the list
		if (isCurrentContextAlbumItem()) {
			// Reload the same album Item
			loadContext(contextStack.current());
		} else {
			// Reload the previous context
			loadContext(contextStack.removeLast());
		}
	}

	/**
	 * Records the new item order and reloads only when an album or a single month is open; in any
	 * other context the order is kept for the next item list.
	 */
	private void handleItemSortMenu(MenuItem item, SortType sortType) {
		// update menu
		item.setChecked(!item.isChecked());

		// Update the itemSortType
		this.itemSortType = sortType;

		// The token's user object is an Album for ALBUM_ITEM and a month string for
		// ALBUM_ITEM_FOR_ONE_MONTH, matching the casts below.
		final ContextTokenType currentContextType = contextStack.currentType();
		if (currentContextType == ContextTokenType.ALBUM_ITEM) {
			// Reload album items
			loadAlbumItemsFromDB((Album) contextStack.current().getUserObject(), true, null);
		} else if (currentContextType == ContextTokenType.ALBUM_ITEM_FOR_ONE_MONTH) {
			// Reload album items for one month
			loadAlbumItemsForOneMonth((String) contextStack.current().getUserObject());
		}
	}

	/**
	 * Persists the album sort by enum name; onViewCreated reads it back with SortType.valueOf, so
	 * the constant names must stay stable.
	 */
	private void handleAlbumSortMenu(MenuItem item, SortType sortType) {
		// update menu
		item.setChecked(!item.isChecked());

		// Update the albumSortType
		this.albumSortType = sortType;

		// Store
		appPreference.putAlbumSortType(this.albumSortType.name());

		// if current context is search, reload the search album item
		if (isCurrentContextSearchAlbum()) {
			// A search is re-run from its current token so its results come back in the new order.
			loadContext(contextStack.current());
		} else {
			// reload album or albumItemBy
			switch (this.albumSortType) {
			// NAME, TYPE and AUTHOR all show the plain album list; only the sorting differs.
			case NAME:
			case TYPE:
			case AUTHOR:
				loadAlbums();
				break;
			// DATE also forces date-ordered items, the same pairing onViewCreated applies at
			// start-up.
			case DATE:
				itemSortType = SortType.DATE;
				loadAlbumItemsByMonth();
				break;
			case GEO:
				loadAlbumItemsByGeo();
				break;
			}

		}

	}

	/**
	 * Chooses the displayed view from the top context, treating an empty stack as the album list;
	 * a context type not listed leaves the view unchanged.
	 */
	private void switchView() {

		if (contextStack.isEmpty() || isCurrentContextAlbum() || isCurrentContextSearchAlbum()) {
			// Displays the list of albums
			switchToAlbums();
		} else if (isCurrentContextAlbumItemByMonth()) {
			// Switch to month view
			switchToAlbumItemsByMonth();
		} else if (isCurrentContextAlbumItem() || isCurrentContextAlbumItemForOneMonth()) {
			// Switch to Album view
			switchToAlbumItems();
		} else if (isCurrentContextAlbumItemByGeo()) {
			// Switch to map view
			switchToAlbumItemsByGeo();
		}

	}

	/**
	 * Each load override switches the grid to the matching adapter before the parent load starts,
	 * so results arriving through the loaded callbacks go to the adapter on screen; the title is
	 * refreshed afterwards so it reflects the context the load leaves on top.
	 */
	@Override
	protected void loadAlbumItems(Album album) {
		// Switch to album item view
		switchToAlbumItems();
		// Load album items
		super.loadAlbumItems(album);

		// Update title
		updateActionBarTitle();
	}

	@Override
	protected void loadAlbums() {
		// Switch to albums view
		switchToAlbums();
		// Load the album list
		super.loadAlbums();

		// Update title
		updateActionBarTitle();
	}

	@Override
	protected void loadAlbumItemsByGeo() {
		// Switch to map view
		switchToAlbumItemsByGeo();
		// Load albums items
		super.loadAlbumItemsByGeo();

		// Update title
		updateActionBarTitle();
	}

	@Override
	protected void loadAlbumItemsForOneMonth(String date) {
		// Switching to item mode clears the item adapter when another adapter was on the grid, and
		// the selection is dropped because it belonged to the previous list.
		switchToAlbumItems();
		clearSelection();
		showLoadingView(R.string.LOADING);

		super.loadAlbumItemsForOneMonth(date);

		// Update title
		updateActionBarTitle();
	}

	@Override
	protected void loadAlbumItemsByMonth() {
		switchToAlbumItemsByMonth();
		// Clearing drops stale month columns and their cached month adapters, so isEmpty is true
		// until the first pass arrives and the loading text stays up.
		albumItemsByMonthAdapter.clear();
		showLoadingView(R.string.LOADING);
		super.loadAlbumItemsByMonth();

		// Update title
		updateActionBarTitle();
	}

	@Override
	protected boolean backContext() {
		// The title is refreshed whether or not the parent handled the back step.
		boolean handled = super.backContext();
		// update title
		updateActionBarTitle();
		return handled;
	}

	@Override
	protected void onAlbumLoaded(List<Album> albums, boolean finalPass) {
		// Non-final passes only show the loading text while nothing has arrived yet; the final
		// pass decides between the grid and the empty message. For example, an empty first pass
		// shows LOADING and an empty final pass shows NO_ALBUM.
		super.onAlbumLoaded(albums, finalPass);
		// Sort choosen
		sortAlbums(albums);

		// populate adapter
		albumsAdapter.populate(albums);

		if (finalPass) {
			showHideAlbumEmptyView();
		} else {
			// Display loading screen
			if (albumsAdapter.isEmpty()) {
				showLoadingView(R.string.LOADING);
			}
		}
	}

	@Override
	protected void onAlbumItemLoaded(List<Item> albumItems, boolean finalPass) {
		// Same pass handling as albums, with ALBUM_EMPTY as the empty message.
		super.onAlbumItemLoaded(albumItems, finalPass);
		// Sort choosen
		sortItems(albumItems);
		// populate the items
		albumItemsAdapter.populate(albumItems);

		if (finalPass) {
			showHideAlbumItemEmptyView();
		} else {
			// Display loading screen
			if (albumItemsAdapter.isEmpty()) {
				showLoadingView(R.string.LOADING);
			}
		}
	}

	@Override
	protected void onAlbumItemsByMonthLoaded(List<AlbumItemsByMonth> monthList, boolean finalPass) {
		// Month groups are not sorted here; they are shown in the order received.
		super.onAlbumItemsByMonthLoaded(monthList, finalPass);

		// populate ui
		albumItemsByMonthAdapter.populate(monthList);

		if (finalPass) {
			showHideAlbumItemsByMonthEmptyView();
		} else {
			// Display loading screen
			if (albumItemsByMonthAdapter.isEmpty()) {
				showLoadingView(R.string.LOADING);
			}
		}
	}

	/**
	 * Notifies only the adapter on screen: the month adapter in month view, the item adapter
	 * otherwise. The action mode starts on the first selected item and ends when the selection
	 * becomes empty.
	 */
	@Override
	protected void onAlbumItemSelectionChanged(boolean notifyDataSetChanged) {
		if (notifyDataSetChanged) {
			if (isCurrentContextAlbumItemByMonth()) {
				albumItemsByMonthAdapter.notifyDataSetChanged();
			} else {
				albumItemsAdapter.notifyDataSetChanged();
			}
		}

		if (selectedAlbumItems.isEmpty()) {
			// Cancel selection mode
			if (mSelectionActionMode != null) {
				// Finishing the mode runs onDestroyActionMode, which clears the selection.
				mSelectionActionMode.finish();
				mSelectionActionMode = null;
			}

		} else {
			// Start selection mode
			if (mSelectionActionMode == null) {
				// The title shows the selection count, and invalidate makes the callback re-run
				// onPrepareActionMode so visible actions follow the new selection.
				mSelectionActionMode = getActionBarActivity().startSupportActionMode(mSelectionActionModeCallback);
			}

			// Update title
			mSelectionActionMode.setTitle(selectedAlbumItems != null ? ("" + selectedAlbumItems.size()) : "");
			mSelectionActionMode.invalidate();
		}
	}

	/**
	 * Album selection shares the same action mode field and callback as item selection, so only
	 * one selection mode is open at a time.
	 */
	@Override
	protected void onAlbumSelectionChanged(boolean notifyDataSetChanged) {
		if (notifyDataSetChanged) {
			albumsAdapter.notifyDataSetChanged();
		}

		if (selectedAlbums.isEmpty()) {
			// Cancel selection mode
			if (mSelectionActionMode != null) {
				mSelectionActionMode.finish();
				mSelectionActionMode = null;
			}

		} else {
			// Start selection mode
			if (mSelectionActionMode == null) {
				mSelectionActionMode = getActionBarActivity().startSupportActionMode(mSelectionActionModeCallback);
			}

			// Update title
			mSelectionActionMode.setTitle(selectedAlbums != null ? ("" + selectedAlbums.size()) : "");
			mSelectionActionMode.invalidate();
		}
	}

	@Override
	protected void onConnectivityChange(boolean online) {
		// Connectivity only affects which menu entries are visible, so the menu is rebuilt.
		requireActivity().invalidateOptionsMenu();
	}

	@Override
	public void onSearchStart(String query) {
		// The menu is rebuilt because the sort and filter entries depend on the search context.
		requireActivity().invalidateOptionsMenu();

		showLoadingView(R.string.SEARCHING);
		super.onSearchStart(query);

		// Update title
		updateActionBarTitle();

		// Clear previous results
		albumsAdapter.clear();

		// Switch to albums view
		switchToAlbums();
	}

	@Override
	protected void onSearchLoaded(List<Album> albums) {
		// populate the UI
		albumsAdapter.populate(albums);
		showHideSearchEmptyView();

		// Update title
		updateActionBarTitle();
	}

	/**
	 * One callback serves both album and item selection; each action branches on the current
	 * context to pick the selected albums or items.
	 */
	private final ActionMode.Callback mSelectionActionModeCallback = new ActionMode.Callback() {

		@Override
		public boolean onCreateActionMode(ActionMode mode, Menu menu) {
			return true;
		}

		@Override
		public boolean onPrepareActionMode(ActionMode mode, Menu menu) {

			// The menu is inflated only when empty, since invalidate calls prepare again on the
			// same menu.
			if (menu.size() == 0) {
				requireActivity().getMenuInflater().inflate(R.menu.selection_menu, menu);
			}

			filterMenu(menu);

			return true;
		}

		// Online-only actions are hidden while offline; rename, move, versions and sync are always
		// hidden, select-all is always shown, and delete is shown only inside an album while
		// selecting. Open-with and edit-photo depend only on the selection.
		private void filterMenu(Menu menu) {
			// Enable menu relative to context
			menu.findItem(R.id.menu_download).setVisible(selectionAcceptDownloadFeature() && isOnline());
			menu.findItem(R.id.menu_share).setVisible(selectionAcceptShareByMailFeature() && isOnline());
			menu.findItem(R.id.menu_sharelink).setVisible(selectionAcceptShareByLinkFeature() && isOnline());
			menu.findItem(R.id.menu_sharelink_social).setVisible(selectionAcceptShareByLinkSocialFeature() && isOnline());
			menu.findItem(R.id.menu_properties).setVisible(selectionAcceptPropertiesFeature() && isOnline());
			menu.findItem(R.id.menu_delete).setVisible(isCurrentContextAlbumItem() && isInSelectionMode && isOnline());
			menu.findItem(R.id.menu_rename).setVisible(false);
			menu.findItem(R.id.menu_selectall).setVisible(true);
			menu.findItem(R.id.menu_move).setVisible(false);
			menu.findItem(R.id.menu_versions).setVisible(false);

			menu.findItem(R.id.menu_openwith).setVisible(selectionAcceptOpenWithFeature());
			menu.findItem(R.id.menu_editphoto).setVisible(selectionAcceptEditPhotoFeature());
			menu.findItem(R.id.menu_sync).setVisible(false);

		}

		@Override
		public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
			switch (item.getItemId()) {

			case R.id.menu_delete:
				// The selection passes through ItemUtils.copy before the call, because mode.finish
				// below ends in clearSelection.
				delete(ItemUtils.copy(selectedAlbumItems));
				break;
			case R.id.menu_download:
				// Album contexts act on selectedAlbums, every other context on selectedAlbumItems;
				// album download takes only the first selected album.
				if (isCurrentContextAlbum() || isCurrentContextSearchAlbum()) {
					// single download
					downloadAlbum(ItemUtils.firstAlbum(selectedAlbums));
				} else {
					download(ItemUtils.copy(selectedAlbumItems));
				}
				break;
			case R.id.menu_share:
				if (isCurrentContextAlbum() || isCurrentContextSearchAlbum()) {
					shareByMailIds(ItemUtils.toAlbumIds(selectedAlbums), ShareByMailFileCreation.ShareByMailCreationType.ALBUM, false);
				} else {
					shareByMail(ItemUtils.copy(selectedAlbumItems), ShareByMailFileCreation.ShareByMailCreationType.ITEM);
				}
				break;
			case R.id.menu_sharelink:
				if (isCurrentContextAlbum() || isCurrentContextSearchAlbum()) {
					shareByLink(ItemUtils.toAlbumIds(selectedAlbums), ShareByLinkOperation.ShareLinkType.ALBUM);
				} else {
					shareByLink(ItemUtils.toItemIds(selectedAlbumItems), ShareByLinkOperation.ShareLinkType.ITEM);
				}
				break;

			case R.id.menu_sharelink_social:
				if (isCurrentContextAlbum() || isCurrentContextSearchAlbum()) {
					shareByLinkSocial(ItemUtils.toAlbumIds(selectedAlbums), ShareByLinkOperation.ShareLinkType.ALBUM);
				} else {
					shareByLinkSocial(ItemUtils.toItemIds(selectedAlbumItems), ShareByLinkOperation.ShareLinkType.ITEM);
				}
				break;

			case R.id.menu_openwith:
				// Open-with and edit-photo act on the first selected item only.
				openItem(ItemUtils.first(selectedAlbumItems));
				break;

			case R.id.menu_editphoto:
				editPhoto(ItemUtils.first(selectedAlbumItems));
				break;

			case R.id.menu_properties:
				if (isCurrentContextAlbum() || isCurrentContextSearchAlbum()) {
					properties(ItemUtils.firstAlbum(selectedAlbums));
				} else {
					properties(ItemUtils.first(selectedAlbumItems));
				}
				break;

			case R.id.menu_selectall:
				// Select-all keeps the mode open so the toggled selection stays visible.
				selectOrDeselectAll();
				return true;
			}
			// Every other action ends the mode; onDestroyActionMode then clears the selection.
			mode.finish();
			return true;
		}

		// Runs however the mode ends, whether from finish or from the user closing it, so the
		// selection is always cleared with it.
		@Override
		public void onDestroyActionMode(ActionMode mode) {
			clearSelection();
		}
	};

	/**
	 * Toggles by size only: if the selection size equals the size of the shown list it is cleared,
	 * otherwise it is replaced by every shown entry. For example, 3 of 5 selected becomes 5, and 5
	 * of 5 becomes 0. isInSelectionMode is then updated so taps select rather than open.
	 */
	private void selectOrDeselectAll() {

		if (isCurrentContextAlbum() || isCurrentContextSearchAlbum()) {
			List<Album> albums = getAllAlbums();
			if (selectedAlbums.size() == albums.size()) {
				selectedAlbums.clear();
			} else {
				selectedAlbums.clear();
				selectedAlbums.addAll(albums);
			}
			isInSelectionMode = !selectedAlbums.isEmpty();
			onAlbumSelectionChanged(true);
		} else {
			if (isCurrentContextAlbumItemByMonth()) {
				// In month view only the items loaded into month columns are collected; hidden
				// items behind a more cell are not selected.
				List<Item> albumItems = getAllAlbumItemsByMonth();
				if (selectedAlbumItems.size() == albumItems.size()) {
					selectedAlbumItems.clear();
				} else {
					selectedAlbumItems.clear();
					selectedAlbumItems.addAll(albumItems);
				}
				isInSelectionMode = !selectedAlbumItems.isEmpty();
				onAlbumItemSelectionChanged(true);
			} else if (isCurrentContextAlbumItem() || isCurrentContextAlbumItemForOneMonth()) {
				List<Item> albumItems = getAllAlbumItems();
				if (selectedAlbumItems.size() == albumItems.size()) {
					selectedAlbumItems.clear();
				} else {
					selectedAlbumItems.clear();
					selectedAlbumItems.addAll(albumItems);
				}
				isInSelectionMode = !selectedAlbumItems.isEmpty();
				onAlbumItemSelectionChanged(true);
			}
		}
	}

	/**
	 * Flattens every month's items in adapter order; the more cells are not part of these lists.
	 */
	private List<Item> getAllAlbumItemsByMonth() {
		List<Item> list = new ArrayList<>();

		for (AlbumItemsByMonth month : albumItemsByMonthAdapter.albumItemsByMonths) {
			list.addAll(month.items);
		}
		return list;
	}

	/**
	 * Returns the adapter's backing list itself, so a later populate or clear changes what callers
	 * hold.
	 */
	private List<Item> getAllAlbumItems() {
		return albumItemsAdapter.albumItems;
	}

	private List<Album> getAllAlbums() {
		return albumsAdapter.albums;
	}

	/**
	 * Sets the title from the top context: the album list, month and map views share the root
	 * title, while album, month and search contexts cast their user object to an Album, a month
	 * string or SearchInfo. Other context types leave the title unchanged.
	 */
	private void updateActionBarTitle() {
		ContextToken context = contextStack.current();
		switch (context.getType()) {
		case ALBUM:
		case ALBUM_ITEM_BY_MONTH:
		case ALBUM_ITEM_BY_GEO:
			setActionBarTitle(getString(R.string.GALLERY_ROOT));
			break;
		case ALBUM_ITEM: {
			Album album = (Album) context.getUserObject();
			setActionBarTitle(album.name);
		}
			break;
		case ALBUM_ITEM_FOR_ONE_MONTH: {
			String date = (String) context.getUserObject();
			setActionBarTitle(FormatUtils.formatMonthYear(date));
		}
			break;
		case SEARCH_ALBUM: {
			SearchInfo search = (SearchInfo) context.getUserObject();
			setActionBarTitle(getString(R.string.SEARCH_OF, search.searchQuery));
		}
			break;
		}
	}

	/**
	 * Loading and empty messages share one panel; showing it hides the switcher with INVISIBLE, so
	 * the switcher keeps its layout space.
	 */
	private void showLoadingView(int msgId) {
		textViewMsg.setText(msgId);
		linearLayoutEmpty.setVisibility(View.VISIBLE);
		mViewSwitcher.setVisibility(View.INVISIBLE);
	}

	private void hideEmptyView() {
		linearLayoutEmpty.setVisibility(View.INVISIBLE);
		mViewSwitcher.setVisibility(View.VISIBLE);
	}

	/**
	 * While offline, the connection message replaces whatever message was requested.
	 */
	private void showEmptyView(int msgId) {
		if (!isOnline()) {
			textViewMsg.setText(R.string.NO_CONNECTION);
		} else {
			textViewMsg.setText(msgId);
		}

		linearLayoutEmpty.setVisibility(View.VISIBLE);
		mViewSwitcher.setVisibility(View.INVISIBLE);
	}

	/**
	 * Month view and album list share the NO_ALBUM message; albums and search differ only in the
	 * message, both testing the albums adapter.
	 */
	private void showHideAlbumItemsByMonthEmptyView() {

		if (albumItemsByMonthAdapter.isEmpty()) {
			showEmptyView(R.string.NO_ALBUM);
		} else {
			hideEmptyView();
		}
	}

	private void showHideAlbumItemEmptyView() {

		if (albumItemsAdapter.isEmpty()) {
			showEmptyView(R.string.ALBUM_EMPTY);
		} else {
			hideEmptyView();
		}
	}

	private void showHideAlbumEmptyView() {
		if (albumsAdapter.isEmpty()) {
			showEmptyView(R.string.NO_ALBUM);
		} else {
			hideEmptyView();
		}
	}

	private void showHideSearchEmptyView() {
		if (albumsAdapter.isEmpty()) {
			showEmptyView(R.string.SEARCH_NO_RESULT);
		} else {
			hideEmptyView();
		}
	}

	/**
	 * Stale items are cleared when another adapter was on the grid, so a newly opened album does
	 * not briefly show the previous list.
	 */
	private void switchToAlbumItems() {
		requireActivity().invalidateOptionsMenu();
		mViewSwitcher.setDisplayedChild(0);
		if (gridViewGallery.getAdapter() != null && gridViewGallery.getAdapter() != albumItemsAdapter) {
			albumItemsAdapter.clear();
		}
		// Row count and spacing are reset because the album and month views change them.
		gridViewGallery.setNumRows(albumItemRowCount);
		gridViewGallery.setStretchMode(2);
		gridViewGallery.setHorizontalSpacing(albumnItemSpacing);
		gridViewGallery.setVerticalSpacing(albumnItemSpacing);
		// The adapter is set only when it differs, so returning to the same list keeps the grid's
		// current adapter.
		if (gridViewGallery.getAdapter() != albumItemsAdapter) {
			gridViewGallery.setAdapter(albumItemsAdapter);
		}
	}

	private void switchToAlbums() {
		requireActivity().invalidateOptionsMenu();
		mViewSwitcher.setDisplayedChild(0);
		gridViewGallery.setNumRows(albumRowCount);
		gridViewGallery.setStretchMode(2);
		gridViewGallery.setHorizontalSpacing(albumnItemSpacing);
		gridViewGallery.setVerticalSpacing(albumnItemSpacing);
		if (gridViewGallery.getAdapter() != albumsAdapter) {
			gridViewGallery.setAdapter(albumsAdapter);
		}
	}

	/**
	 * The map has no adapter to test for emptiness, so the empty panel is hidden and the switcher
	 * shown directly.
	 */
	private void switchToAlbumItemsByGeo() {
		requireActivity().invalidateOptionsMenu();
		mViewSwitcher.setDisplayedChild(1);
		linearLayoutEmpty.setVisibility(View.INVISIBLE);
		mViewSwitcher.setVisibility(View.VISIBLE);
	}

	private void switchToAlbumItemsByMonth() {
		// Invalidate menu for Sort by name
		requireActivity().invalidateOptionsMenu();

		mViewSwitcher.setDisplayedChild(0);
		// Let the grid compute row height, column width and column count
		gridViewGallery.setRowHeight(-1);
		gridViewGallery.setColumnWidth(-1);
		gridViewGallery.setNumColumns(-1);
		// One row: each month is a single tall cell whose inner flow layout stacks thumbnails into
		// albumItemByMonthRowCount lines; vertical spacing is zero because there is only one row.
		gridViewGallery.setNumRows(1);
		gridViewGallery.setHorizontalSpacing(monthSpacing);
		gridViewGallery.setVerticalSpacing(0);
		gridViewGallery.setStretchMode(2);

		if (gridViewGallery.getAdapter() != albumItemsByMonthAdapter) {
			gridViewGallery.setAdapter(albumItemsByMonthAdapter);
		}
	}

	@Override
	public void onDestroyView() {
		// Finishing the mode runs onDestroyActionMode, which clears the selection; the copies are
		// added back so the selection survives the view being rebuilt. onViewCreated then calls
		// onAlbumItemSelectionChanged, which restarts the mode if items are still selected.
		super.onDestroyView();

		// cancel selection mode
		if (mSelectionActionMode != null) {
			// Hack to avoid resetting selection during cancelation
			Set<Item> copy = new HashSet<>(selectedAlbumItems);
			Set<Album> copyAlbum = new HashSet<>(selectedAlbums);

			mSelectionActionMode.finish();
			selectedAlbumItems.addAll(copy);
			selectedAlbums.addAll(copyAlbum);

			isInSelectionMode = !selectedAlbumItems.isEmpty() || !selectedAlbums.isEmpty();
		}
	}

	// ======================================================================
	// Goole Map & Providers
	// ======================================================================

	@Override
	public void onMapReady(GoogleMap googleMap) {
		// Initialize the map
		setupMap(googleMap);
	}

	// ======================================================================
	// View Holders
	// ======================================================================

	private class AlbumItemsByMonthAdapter extends BaseAdapter {

		/**
		 * Month groups shown as columns; monthAdapters is a parallel array with one slot per
		 * month, filled lazily in getView, rebuilt by populate and set to null by clear, when
		 * getCount is zero.
		 */
		private List<AlbumItemsByMonth> albumItemsByMonths = new ArrayList<>();
		private MonthAdapter[] monthAdapters;

		public AlbumItemsByMonthAdapter() {
		}

		public void populate(List<AlbumItemsByMonth> albumItemsByMonths) {
			this.albumItemsByMonths.clear();
			// The array is sized from the incoming list before the elements are copied, so its
			// slots line up with positions.
			this.monthAdapters = new MonthAdapter[albumItemsByMonths.size()];
			this.albumItemsByMonths.addAll(albumItemsByMonths);
			notifyDataSetChanged();
		}

		public void clear() {
			this.albumItemsByMonths.clear();
			this.monthAdapters = null;
			notifyDataSetChanged();
		}

		@Override
		public int getCount() {
			return albumItemsByMonths.size();
		}

		@Override
		public AlbumItemsByMonth getItem(int position) {
			return albumItemsByMonths.get(position);
		}

		@Override
		public long getItemId(int position) {
			// Ids come from the month's date string, so two groups with equal date strings share
			// an id.
			return getItem(position).date.hashCode();
		}

		/**
		 * Whole month columns ignore grid clicks; the thumbnails and the more cell inside register
		 * their own listeners.
		 */
		@Override
		public boolean isEnabled(int position) {
			// Not clickable
			return false;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {

			// Get inflater
			LayoutInflater inflater = requireActivity().getLayoutInflater();

			// Inner geometry is computed once per inflated column from the grid's current row
			// height. Example: row height 600, title 40, spacing 8 and 3 lines give 600 - 40 - 8 *
			// 2 = 544 and 544 / 3 = 181 pixels per line (integer division). Recycled columns keep
			// the sizes computed when they were inflated.
			if (convertView == null) {
				convertView = inflater.inflate(R.layout.griditem_month, parent, false);

				// resize the flow layout
				int height = gridViewGallery.getRowHeight();

				AdvFlowLayout flow = convertView.findViewById(R.id.flowLayoutItems);
				int layoutHeight = height - monthTitleHeight - (GalleryTabletFragment.this.albumnItemSpacing * (albumItemByMonthRowCount - 1));
				int lineHeight = layoutHeight / albumItemByMonthRowCount;

				flow.setLineHeight(lineHeight);
				// Column width equals line height, so each thumbnail slot is as wide as it is
				// tall.
				flow.setColumnWidth(lineHeight);

				// vertical
				flow.setOrientation(1);
			}

			// The holder is created and tagged on first use, so findViewById runs once per column
			// view.
			ViewHolder holder = (ViewHolder) convertView.getTag();

			if (holder == null) {
				holder = new ViewHolder();

				holder.flowLayoutItems = convertView.findViewById(R.id.flowLayoutItems);
				holder.textViewMonth = convertView.findViewById(R.id.textViewMonth);

				convertView.setTag(holder);
			}

			AlbumItemsByMonth albumItemsByMonth = getItem(position);

			if (albumItemsByMonth != null) {

				// Each month keeps its own inner adapter across scrolling, so recycled columns are
				// not rebuilt from scratch.
				MonthAdapter monthAdapter = monthAdapters[position];
				if (monthAdapter == null) {
					monthAdapter = new MonthAdapter(albumItemsByMonth);
					monthAdapters[position] = monthAdapter;
				}
				holder.flowLayoutItems.setAdapter(monthAdapter);

				holder.textViewMonth.setText(FormatUtils.formatMonthYear(albumItemsByMonth.date));

			}

			return convertView;
		}

		private class ViewHolder {
			TextView textViewMonth;
			AdvFlowLayout flowLayoutItems;
		}

	}

	/**
	 * Flat item list for an album or a single month; each cell is as wide as the grid row is high
	 * and matches its height.
	 */
	private class AlbumItemsAdapter extends BaseAdapter {

		private List<Item> albumItems = new ArrayList<>();

		public AlbumItemsAdapter() {
		}

		public void populate(List<Item> albumItems) {
			this.albumItems.clear();
			this.albumItems.addAll(albumItems);
			notifyDataSetChanged();
		}

		public void clear() {
			this.albumItems.clear();
			notifyDataSetChanged();
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {

			// Get inflater
			LayoutInflater inflater = requireActivity().getLayoutInflater();

			final Item albumItem = albumItems.get(position);

			if (convertView == null) {
				convertView = inflater.inflate(R.layout.griditem_albumitem2, parent, false);

				// Set width to height of the gridview
				int height = gridViewGallery.getRowHeight();
				convertView.setLayoutParams(new TwoWayAbsListView.LayoutParams(height, TwoWayAbsListView.LayoutParams.MATCH_PARENT));
			}

			// Binding is shared with MonthAdapter; the null month tells the click handler the item
			// is not inside a month column.
			updateAlbumItemView(albumItem, convertView, null);

			return convertView;
		}

		@Override
		public int getCount() {
			return albumItems.size();
		}

		@Override
		public Object getItem(int position) {
			return albumItems.get(position);
		}

		@Override
		public long getItemId(int position) {
			// Ids are positions, so they change whenever the list is repopulated.
			return position;
		}
	}

	/**
	 * Holder for both item layouts, tagged by updateAlbumItemView; the more cell uses a different
	 * view type and its own holder class, so the two holders never share a view.
	 */
	private class AlbumItemViewHolder {
		FastImageView imageViewThumbnail;
		View textViewIsVideo;
	}

	private class AlbumsAdapter extends BaseAdapter {

		private List<Album> albums = new ArrayList<>();

		public AlbumsAdapter() {
		}

		public void populate(List<Album> albums) {
			this.albums.clear();
			this.albums.addAll(albums);
			notifyDataSetChanged();
		}

		public void clear() {
			this.albums.clear();
			notifyDataSetChanged();
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {

			// Get inflater
			LayoutInflater inflater = requireActivity().getLayoutInflater();

			if (convertView == null) {
				convertView = inflater.inflate(R.layout.griditem_album2, parent, false);

				// Set width to height of the gridview
				int height = gridViewGallery.getRowHeight();
				convertView.setLayoutParams(new TwoWayAbsListView.LayoutParams(height, TwoWayAbsListView.LayoutParams.MATCH_PARENT));
			}

			ViewHolder holder = (ViewHolder) convertView.getTag();

			if (holder == null) {
				holder = new ViewHolder();
				holder.imageViewThumbnail = convertView.findViewById(R.id.imageViewThumbnail);
				holder.textViewName = convertView.findViewById(R.id.textViewName);
				holder.textViewVideoCount = convertView.findViewById(R.id.textViewVideoCount);
				holder.textViewImageCount = convertView.findViewById(R.id.textViewImageCount);
				holder.viewBannerOverlay = convertView.findViewById(R.id.viewBannerOverlay);
				convertView.setTag(holder);
			}
			// A recycled cell may still be loading the previous album's thumbnail, so that load is
			// cancelled before rebinding.
			advImageLoader.cancelImageLoading(holder.imageViewThumbnail);

			final Album album = albums.get(position);

			if (album != null) {

				holder.textViewName.setText(album.name);

				// A null or zero count hides its label instead of showing 0.
				if (album.imageCount != null && album.imageCount > 0) {
					holder.textViewImageCount.setVisibility(View.VISIBLE);
					holder.textViewImageCount.setText(album.imageCount + "");
				} else {
					holder.textViewImageCount.setVisibility(View.GONE);
				}

				if (album.videoCount != null && album.videoCount > 0) {
					holder.textViewVideoCount.setVisibility(View.VISIBLE);
					holder.textViewVideoCount.setText(album.videoCount + "");
				} else {
					holder.textViewVideoCount.setVisibility(View.GONE);
				}

				boolean selected = isAlbumSelected(album);

				((Checkable) convertView).setChecked(selected);

				// The old thumbnail is removed and the background set to the album's predominant
				// color, or grey, as a placeholder until the new image loads.
				holder.imageViewThumbnail.setImageDrawable(null);

				if (album.predominantColor != null) {
					convertView.setBackgroundColor(ItemUtils.getPredominantColor(album));
				} else {
					convertView.setBackgroundColor(getResources().getColor(R.color.grey));
				}
				// load the image
				advImageLoader.displayImage(album.mediumLargeThumbnail, album, holder.imageViewThumbnail, 0, true, true);

				// Register to event
				convertView.setOnClickListener(new View.OnClickListener() {
					// In selection mode a tap toggles the album; otherwise it opens the album's
					// items. Long press always toggles and consumes the event.
					@Override
					public void onClick(View v) {
						// Check if selection mode is active
						if (isInSelectionMode) {
							selectOrDeselectAlbumWithViewUpdate(v, album);
						} else {
							// load item for this album
							loadAlbumItems(album);
						}
					}
				});
				convertView.setOnLongClickListener(new View.OnLongClickListener() {
					@Override
					public boolean onLongClick(View v) {
						selectOrDeselectAlbumWithViewUpdate(v, album);
						return true;
					}
				});

				// The banner overlay is shown only for albums not yet read.
				holder.viewBannerOverlay.setVisibility(album.read ? View.GONE : View.VISIBLE);
			}

			return convertView;
		}

		@Override
		public int getCount() {
			return albums.size();
		}

		@Override
		public Object getItem(int position) {
			return albums.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		private class ViewHolder {
			FastImageView imageViewThumbnail;
			TextView textViewImageCount;
			TextView textViewVideoCount;
			TextView textViewName;
			View viewBannerOverlay;
		}

	}

	/**
	 * Thumbnails for one month plus, when hasMore is set, one trailing more cell; for example, 5
	 * items with hasMore give a count of 6 and position 5 is the more cell.
	 */
	private class MonthAdapter extends BaseAdapter {

		private final AlbumItemsByMonth albumItemsByMonth;
		private static final int ALBUMITEM = 0;
		private static final int ALBUMITEM_MORE = 1;

		public MonthAdapter(AlbumItemsByMonth albumItemsByMonth) {
			this.albumItemsByMonth = albumItemsByMonth;
		}

		@Override
		public int getCount() {
			return albumItemsByMonth.items.size() + ((albumItemsByMonth.hasMore) ? 1 : 0);
		}

		@Override
		public Item getItem(int index) {
			// The last index stands for the more cell, which has no real item, so a blank Item is
			// returned in its place.
			if (albumItemsByMonth.hasMore && (index + 1) >= getCount()) {
				return new Item();
			}

			return albumItemsByMonth.items.get(index);
		}

		@Override
		public long getItemId(int position) {
			return getItem(position).id();
		}

		@Override
		public int getViewTypeCount() {
			// Two view types keep recycled more cells from being bound as thumbnails and the
			// reverse.
			return 2;
		}

		@Override
		public int getItemViewType(int position) {
			if (albumItemsByMonth.hasMore && (position + 1) >= getCount()) {
				return ALBUMITEM_MORE;
			}
			return ALBUMITEM;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {

			LayoutInflater inflater = requireActivity().getLayoutInflater();

			int type = getItemViewType(position);

			// Check convertView
			if (convertView == null) {
				// Inflate the view
				switch (type) {
				case ALBUMITEM:
					// inflate a photo
					convertView = inflater.inflate(R.layout.griditem_albumitem2, parent, false);
					break;
				case ALBUMITEM_MORE:
					// Inflate a more item view
					convertView = inflater.inflate(R.layout.griditem_albumitem_more, parent, false);
					break;
				}
			}

			Item item = getItem(position);
			if (item != null) {

				switch (type) {
				case ALBUMITEM:
					// Update the view

					updateAlbumItemView(item, convertView, albumItemsByMonth);

					break;
				case ALBUMITEM_MORE:
					// Update the view
					ViewHolder holder = (ViewHolder) convertView.getTag();

					if (holder == null) {
						holder = new ViewHolder();
						holder.textViewCount = convertView.findViewById(R.id.textViewCount);
						convertView.setTag(holder);
					}

					// Shows the hidden count with a plus sign, for example "+12".
					holder.textViewCount.setText("+" + albumItemsByMonth.hiddenItemsCount);

					// Register to event
					convertView.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							// Tapping the more cell opens the whole month as an item list, whether
							// or not selection mode is active.
							loadAlbumItemsForOneMonth(albumItemsByMonth.date);
						}
					});
					break;
				}

			}

			return convertView;
		}

		private class ViewHolder {
			TextView textViewCount;
		}

	}

	/**
	 * Binds one thumbnail cell and its listeners. albumItemsByMonth is null for album or
	 * single-month lists and holds the month group when the cell sits inside a month column.
	 */
	private void updateAlbumItemView(final Item albumItem, View convertView, final AlbumItemsByMonth albumItemsByMonth) {

		AlbumItemViewHolder holder = (AlbumItemViewHolder) convertView.getTag();

		if (holder == null) {
			holder = new AlbumItemViewHolder();
			holder.imageViewThumbnail = convertView.findViewById(R.id.imageViewThumbnail);
			holder.textViewIsVideo = convertView.findViewById(R.id.textViewIsVideo);
			convertView.setTag(holder);
		}

		// A recycled cell may still be loading another item's thumbnail, so that load is cancelled
		// first.
		advImageLoader.cancelImageLoading(holder.imageViewThumbnail);

		if (albumItem != null) {

			// The video marker is shown only for items whose type is VIDEO.
			holder.textViewIsVideo.setVisibility(ItemUtils.getItemType(albumItem) == ItemUtils.ItemMimeType.VIDEO ? View.VISIBLE : View.GONE);
			holder.imageViewThumbnail.setImageDrawable(null);

			if (albumItem.predominantColor != null) {
				convertView.setBackgroundColor(ItemUtils.getPredominantColor(albumItem));
			} else {
				convertView.setBackgroundColor(getResources().getColor(R.color.grey));
			}
			// load the image
			advImageLoader.displayImage(albumItem.mediumThumbnail, albumItem, holder.imageViewThumbnail, 0, true, true);

			// The checked state is taken again from the selection on every bind, so recycled cells
			// never keep an old check.
			boolean selected = isAlbumItemSelected(albumItem);
			((Checkable) convertView).setChecked(selected);

			// Register to event
			convertView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Check if selection mode is active
					if (isInSelectionMode) {
						// Outside selection mode a tap opens a slideshow whose source depends on
						// the context: an album passes the item and current sort, a single month
						// passes every item in the item adapter, and month view passes the month's
						// date, its loaded items and the hasMore flag.
						selectOrDeselectAlbumItemWithViewUpdate(v, albumItem);
					} else {
						if (isCurrentContextAlbumItem()) {
							showDiaporama(new ItemDiaporamaSource(albumItem, itemSortType));
						} else if (isCurrentContextAlbumItemForOneMonth()) {
							showDiaporama(new StaticItemDiaporamaSource(albumItem, getAllAlbumItems(), itemSortType));

						} else if (isCurrentContextAlbumItemByMonth()) {
							// Cannot show diaporama, if we click on morecard
							if (albumItemsByMonth != null) {
								showDiaporama(new ItemForOneMonthDiaporamaSource(albumItem, albumItemsByMonth.date, albumItemsByMonth.items, albumItemsByMonth.hasMore));
							}
						}
					}
				}
			});
			convertView.setOnLongClickListener(new View.OnLongClickListener() {
				@Override
				public boolean onLongClick(View v) {
					// Long press always toggles selection, even outside selection mode, and
					// consumes the event so no tap follows.
					selectOrDeselectAlbumItemWithViewUpdate(v, albumItem);
					return true;
				}
			});

		}

	}

}
