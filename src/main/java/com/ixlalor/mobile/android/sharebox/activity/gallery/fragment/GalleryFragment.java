/*
 * Drives a gallery screen through a stack of context tokens, where each loader pushes its own
 * token before it loads. Most loaders read the local database on a background thread and show that
 * copy at once. They then ask the server and show its answer, or show the database copy again if
 * the request fails, as the final pass that stops the pull-to-refresh spinner. A generation
 * counter, bumped by each new load and by the view's end, lets deliver and GalleryListener drop
 * the results of stale loads. Subclasses draw results through the on...Loaded hooks and selections
 * through the selection-changed hooks.
 */
package com.ixlalor.mobile.android.sharebox.activity.gallery.fragment;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.view.View;
import android.widget.Checkable;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.model.MarkerOptions;
import com.ixlalor.mobile.android.sharebox.R;
import com.ixlalor.mobile.android.sharebox.activity.ItemActionFragment;
import com.ixlalor.mobile.android.sharebox.gallerysync.GallerySyncAdapter;
import com.ixlalor.mobile.android.sharebox.model.bean.Album;
import com.ixlalor.mobile.android.sharebox.model.bean.AlbumItemsByMonth;
import com.ixlalor.mobile.android.sharebox.model.bean.Item;
import com.ixlalor.mobile.android.sharebox.model.context.ContextStack;
import com.ixlalor.mobile.android.sharebox.model.context.ContextToken;
import com.ixlalor.mobile.android.sharebox.model.context.ContextToken.ContextTokenType;
import com.ixlalor.mobile.android.sharebox.model.context.SearchInfo;
import com.ixlalor.mobile.android.sharebox.model.utils.ItemUtils;
import com.ixlalor.mobile.android.sharebox.operation.BaseOperationResultListener;
import com.ixlalor.mobile.android.sharebox.operation.core.Operation;
import com.ixlalor.mobile.android.sharebox.operation.core.exception.OperationException;
import com.ixlalor.mobile.android.sharebox.service.ApplicationPreference;
import com.ixlalor.mobile.android.sharebox.utils.FormatUtils;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

/**
 * The gallery's common part: a stack of contexts (albums, photos by month, one album's items, one
 * month's items, the map, an album search), loaders that show the database's copy first and then
 * the server's, the selection of albums and items, and the gallery filters of the preferences.
 */
public abstract class GalleryFragment extends ItemActionFragment {

    /** Items shown for each month in the by-month view; the rest is behind the "more" tile. */
    static final int MONTH_PREVIEW_COUNT = 7;
    /** Albums holding fewer pictures are hidden by the "small albums" filter. */
    static final int SMALL_ALBUM_PICTURES = 5;

    /**
     * Its top token is the current screen; pushContext clears it before pushing album,
     * month-grouped or map tokens, so those sit alone at the bottom.
     */
    protected ContextStack contextStack = new ContextStack();
    /**
     * Both selection sets count toward isInSelectionMode, and clearSelection empties both of them.
     */
    protected Set<Item> selectedAlbumItems = new HashSet<Item>();
    protected Set<Album> selectedAlbums = new HashSet<Album>();
    protected boolean isInSelectionMode;
    /**
     * Read by sortAlbums' comparator at each comparison; it is NAME unless a subclass changes it.
     */
    protected SortType albumSortType = SortType.NAME;
    protected ApplicationPreference appPreference;
    protected MapView mMapView;
    /**
     * Must be set before onActivityCreated, which uses it without a null check; of the methods
     * here, only stopRefreshing tolerates null.
     */
    protected SwipeRefreshLayout swipeRefreshLayout;

    /**
     * Registered only between onResume and onPause, so onConnectivityChange is called only while
     * the fragment is resumed, and with isOnline() rather than anything read from the intent.
     */
    private final BroadcastReceiver connectivityReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            onConnectivityChange(isOnline());
        }
    };
    /**
     * Null until setupMap runs; showGeoItems does nothing until then.
     */
    private GoogleMap googleMap;
    /**
     * Holds the items last read by loadAlbumItemsByGeo, so a map that arrives later can still draw
     * them.
     */
    private List<Item> geoItems = new ArrayList<Item>();
    /**
     * The server request of the current load, which startLoad and onDestroyView cancel; the
     * request made by downloadAlbum is not stored here.
     */
    private Operation loadOperation;
    /**
     * Set while clearSelection runs, so calls made from its own callbacks return at once.
     */
    private boolean clearingSelection;
    /** Bumped by every load, so the results of a load left behind are dropped. */
    private int loadGeneration;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Read by filterAlbums, so it must be set before any load runs.
        appPreference = getShareBoxApplication().getApplicationPreference();
        setHasOptionsMenu(true);
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The pull starts only at the top of the grid.
        final View grid = findView(R.id.gridViewGallery);
        // Passing -1 asks whether the grid can still scroll upward; only when it can't does a pull
        // down start a refresh.
        swipeRefreshLayout.setOnChildScrollUpCallback(new SwipeRefreshLayout.OnChildScrollUpCallback() {
            @Override
            public boolean canChildScrollUp(SwipeRefreshLayout parent, @Nullable View child) {
                return grid.canScrollVertically(-1);
            }
        });
        swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // A refresh reloads the current context, or the album list when the stack is
                // empty.
                initializeView();
            }
        });
    }

    @Override
    public void onResume() {
        super.onResume();
        // Paired with the unregister in onPause, so the receiver is never registered twice.
        requireActivity().registerReceiver(connectivityReceiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
    }

    @Override
    public void onPause() {
        super.onPause();
        requireActivity().unregisterReceiver(connectivityReceiver);
    }

    /** Told when the connection comes or goes. */
    protected void onConnectivityChange(boolean online) {
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Bumping the generation makes every pending deliver and GalleryListener callback of
        // earlier loads drop its result now that the view is gone.
        loadGeneration++;
        mOperationService.cancelOperation(loadOperation);
    }

    @Override
    public boolean onBackPressed() {
        // Goes back one context; false at the root leaves the back press to the caller.
        return backContext();
    }

    // ======================================================================
    // Contexts
    // ======================================================================

    protected boolean isCurrentContextAlbum() {
        return contextStack.currentType() == ContextTokenType.ALBUM;
    }

    protected boolean isCurrentContextSearchAlbum() {
        return contextStack.currentType() == ContextTokenType.SEARCH_ALBUM;
    }

    protected boolean isCurrentContextAlbumItem() {
        return contextStack.currentType() == ContextTokenType.ALBUM_ITEM;
    }

    protected boolean isCurrentContextAlbumItemByMonth() {
        return contextStack.currentType() == ContextTokenType.ALBUM_ITEM_BY_MONTH;
    }

    protected boolean isCurrentContextAlbumItemForOneMonth() {
        return contextStack.currentType() == ContextTokenType.ALBUM_ITEM_FOR_ONE_MONTH;
    }

    protected boolean isCurrentContextAlbumItemByGeo() {
        return contextStack.currentType() == ContextTokenType.ALBUM_ITEM_BY_GEO;
    }

    /**
     * Puts the context on top of the stack. The albums, the months and the map are roots: they
     * replace the whole stack.
     */
    private void pushContext(ContextTokenType type, Object userObject) {
        // Album, month-grouped and map tokens drop everything below them, so nothing stays
        // underneath. Album-item, one-month and search tokens stack on top of the current one.
        if ( type == ContextTokenType.ALBUM || type == ContextTokenType.ALBUM_ITEM_BY_MONTH
                || type == ContextTokenType.ALBUM_ITEM_BY_GEO ) {
            contextStack.clear();
        }
        contextStack.push(type, userObject);
    }

    protected void initializeView() {
        // An empty stack means nothing has been shown yet, so loading starts from the album list.
        if ( contextStack.isEmpty() ) {
            loadAlbums();
        } else {
            // The top token is removed first because every loader pushes its own token again;
            // without this step the stack would hold it twice.
            loadContext(contextStack.removeLast());
        }
    }

    /**
     * Loads the context again; its loader puts it back on the stack.
     */
    protected void loadContext(ContextToken token) {
        // When called with the token still on top, as onItemDeleted does, the token is removed
        // here for the same reason; a token already off the stack is left as is.
        if ( token == contextStack.current() ) {
            contextStack.removeLast();
        }
        // Each case calls the loader that pushes this type again, with the user object the token
        // carried; ALBUM tokens and any other type fall to default and reload the album list.
        switch ( token.getType() ) {
        case ALBUM_ITEM:
            loadAlbumItems((Album) token.getUserObject());
            break;
        case ALBUM_ITEM_BY_MONTH:
            loadAlbumItemsByMonth();
            break;
        case ALBUM_ITEM_FOR_ONE_MONTH:
            loadAlbumItemsForOneMonth((String) token.getUserObject());
            break;
        case ALBUM_ITEM_BY_GEO:
            loadAlbumItemsByGeo();
            break;
        case SEARCH_ALBUM:
            // The search runs again with its stored query, and onSearchStart gives it a new
            // SearchInfo id.
            onSearchStart(((SearchInfo) token.getUserObject()).searchQuery);
            break;
        default:
            loadAlbums();
            break;
        }
    }

    /**
     * Leaves the current context for the one below it; false at the root.
     */
    protected boolean backContext() {
        // A null parent means no context lies below the current one.
        final ContextToken parent = contextStack.back();
        if ( parent == null ) {
            return false;
        }
        // The selection belongs to the screen being left, so it is cleared before the parent
        // loads.
        clearSelection();
        loadContext(parent);
        return true;
    }

    // ======================================================================
    // Loaders
    // ======================================================================

    protected void loadAlbums() {
        // The token is pushed before loading, so the isCurrentContext checks already answer for
        // the new screen while results are pending.
        pushContext(ContextTokenType.ALBUM, null);
        // startLoad cancels the previous request and returns this load's generation, which every
        // step below captures.
        final int generation = startLoad();
        runInBackground(new Runnable() {
            @Override
            public void run() {
                // Filtering happens on the background thread, and the database copy is shown first
                // as a non-final pass.
                final List<Album> albums = filterAlbums(databaseService.getAlbums());
                deliver(generation, new Runnable() {
                    @Override
                    public void run() {
                        onAlbumLoaded(albums, false);
                        // The server request starts only after the database copy has been shown,
                        // on the UI thread.
                        loadOperation = mOperationService.getAlbums(new GalleryListener<List<Album>>(generation) {
                            @Override
                            void onResult(final List<Album> serverAlbums) {
                                runInBackground(new Runnable() {
                                    @Override
                                    public void run() {
                                        // The server list replaces all stored albums. The stored
                                        // copy is then read back, filtered and shown as the final
                                        // pass, so the screen matches what the database now holds.
                                        databaseService.clearAlbums();
                                        databaseService.createOrUpdateAlbums(serverAlbums);
                                        final List<Album> stored = filterAlbums(databaseService.getAlbums());
                                        deliver(generation, new Runnable() {
                                            @Override
                                            public void run() {
                                                onAlbumLoaded(stored, true);
                                            }
                                        });
                                    }
                                });
                            }

                            @Override
                            void onFailure() {
                                // On failure the database copy read earlier is shown again, this
                                // time as the final pass, which stops the spinner.
                                onAlbumLoaded(albums, true);
                            }
                        });
                    }
                });
            }
        });
    }

    protected void loadAlbumItems(final Album album) {
        pushContext(ContextTokenType.ALBUM_ITEM, album);
        final int generation = startLoad();
        // The database copy is shown first, and its onFinished runnable starts the server request
        // only after that.
        loadAlbumItemsFromDB(album, false, new Runnable() {
            @Override
            public void run() {
                loadOperation = mOperationService.getAlbumItems(album.itemId, new GalleryListener<List<Item>>(generation) {
                    @Override
                    void onResult(final List<Item> items) {
                        runInBackground(new Runnable() {
                            @Override
                            public void run() {
                                // The server's items are stored for the album, then the database
                                // is read again and shown as the final pass.
                                GallerySyncAdapter.storeAlbumItems(databaseService, album, items);
                                deliver(generation, new Runnable() {
                                    @Override
                                    public void run() {
                                        // deliver has already checked the generation here;
                                        // loadAlbumItemsFromDB captures it again before its own
                                        // background read.
                                        loadAlbumItemsFromDB(album, true, null);
                                    }
                                });
                            }
                        });
                    }

                    @Override
                    void onFailure() {
                        loadAlbumItemsFromDB(album, true, null);
                    }
                });
            }
        });
    }

    /**
     * Shows the album's items as the database holds them, filtered; then runs onFinished.
     */
    protected void loadAlbumItemsFromDB(final Album album, final boolean finalPass, final Runnable onFinished) {
        // Uses the current generation without starting a load, so it neither cancels the pending
        // request nor makes the calling load's results stale.
        final int generation = loadGeneration;
        runInBackground(new Runnable() {
            @Override
            public void run() {
                final List<Item> items = filterAlbumItems(databaseService.getAlbumItems(album.itemId));
                deliver(generation, new Runnable() {
                    @Override
                    public void run() {
                        onAlbumItemLoaded(items, finalPass);
                        // When the generation has moved on, onFinished is skipped along with the
                        // result, so a stale load never starts its server request.
                        if ( onFinished != null ) {
                            onFinished.run();
                        }
                    }
                });
            }
        });
    }

    protected void loadAlbumItemsByMonth() {
        pushContext(ContextTokenType.ALBUM_ITEM_BY_MONTH, null);
        final int generation = startLoad();
        runInBackground(new Runnable() {
            @Override
            public void run() {
                // With no month given, groupByMonth keeps at most MONTH_PREVIEW_COUNT items per
                // month and counts the rest as hidden.
                final List<AlbumItemsByMonth> months = groupByMonth(filterAlbumItems(galleryItemsFromDB()), null);
                deliver(generation, new Runnable() {
                    @Override
                    public void run() {
                        onAlbumItemsByMonthLoaded(months, false);
                        loadOperation = mOperationService.getAlbumItemsByMonth(
                                new GalleryListener<List<AlbumItemsByMonth>>(generation) {
                                    @Override
                                    void onResult(List<AlbumItemsByMonth> serverMonths) {
                                        // The server's months are flattened and grouped again
                                        // locally, so both passes get the same filter, order and
                                        // preview limit. Unlike the albums, nothing is written to
                                        // the database here.
                                        final List<Item> items = new ArrayList<Item>();
                                        for ( final AlbumItemsByMonth month : serverMonths ) {
                                            items.addAll(month.items);
                                        }
                                        onAlbumItemsByMonthLoaded(groupByMonth(filterAlbumItems(items), null), true);
                                    }

                                    @Override
                                    void onFailure() {
                                        onAlbumItemsByMonthLoaded(months, true);
                                    }
                                });
                    }
                });
            }
        });
    }

    protected void loadAlbumItemsForOneMonth(final String date) {
        pushContext(ContextTokenType.ALBUM_ITEM_FOR_ONE_MONTH, date);
        final int generation = startLoad();
        runInBackground(new Runnable() {
            @Override
            public void run() {
                // Grouping with the month key keeps only that month, whole; monthItems takes its
                // list, or an empty list when no item falls in that month.
                final List<Item> items = monthItems(groupByMonth(filterAlbumItems(galleryItemsFromDB()), date));
                deliver(generation, new Runnable() {
                    @Override
                    public void run() {
                        onAlbumItemLoaded(items, false);
                        loadOperation = mOperationService.getAlbumItemsForMonth(date,
                                new GalleryListener<List<Item>>(generation) {
                                    @Override
                                    void onResult(List<Item> serverItems) {
                                        // The server's items go through the same filter and month
                                        // check as the database copy.
                                        onAlbumItemLoaded(monthItems(groupByMonth(filterAlbumItems(serverItems), date)), true);
                                    }

                                    @Override
                                    void onFailure() {
                                        onAlbumItemLoaded(items, true);
                                    }
                                });
                    }
                });
            }
        });
    }

    /**
     * The map: one marker for each of the gallery's items the database holds.
     */
    protected void loadAlbumItemsByGeo() {
        pushContext(ContextTokenType.ALBUM_ITEM_BY_GEO, null);
        final int generation = startLoad();
        runInBackground(new Runnable() {
            @Override
            public void run() {
                final List<Item> items = filterAlbumItems(galleryItemsFromDB());
                deliver(generation, new Runnable() {
                    @Override
                    public void run() {
                        // The items are kept in geoItems so setupMap can draw them if the map
                        // isn't ready yet. This loader never asks the server, so its single pass
                        // ends the refresh.
                        geoItems = items;
                        showGeoItems();
                        stopRefreshing();
                    }
                });
            }
        });
    }

    protected void setupMap(GoogleMap googleMap) {
        this.googleMap = googleMap;
        showGeoItems();
    }

    private void showGeoItems() {
        if ( googleMap == null ) {
            return;
        }
        // Clearing first stops markers from earlier calls from piling up.
        googleMap.clear();
        for ( final Item item : geoItems ) {
            googleMap.addMarker(new MarkerOptions().title(item.name));
        }
    }

    @Override
    public void onSearchStart(final String query) {
        // A fresh random id makes each search token distinct, even when the query is the same.
        pushContext(ContextTokenType.SEARCH_ALBUM, new SearchInfo(UUID.randomUUID().toString(), query));
        final int generation = startLoad();
        // Searches ask the server first; the database is used only when that request fails.
        loadOperation = mOperationService.searchAlbums(query, new GalleryListener<List<Album>>(generation) {
            @Override
            void onResult(List<Album> albums) {
                stopRefreshing();
                // Server albums also go through the small-albums filter, but no sort is applied
                // here.
                onSearchLoaded(filterAlbums(albums));
            }

            @Override
            void onFailure() {
                runInBackground(new Runnable() {
                    @Override
                    public void run() {
                        final List<Album> found = new ArrayList<Album>();
                        for ( final Album album : filterAlbums(databaseService.getAlbums()) ) {
                            // The fallback keeps albums whose names contain the query, with both
                            // lower-cased in the default locale, and albums without a name never
                            // match. For example, the query "sea" matches an album named
                            // "Seaside".
                            if ( album.name != null && album.name.toLowerCase(Locale.getDefault())
                                    .contains(query.toLowerCase(Locale.getDefault())) ) {
                                found.add(album);
                            }
                        }
                        deliver(generation, new Runnable() {
                            @Override
                            public void run() {
                                stopRefreshing();
                                onSearchLoaded(found);
                            }
                        });
                    }
                });
            }
        });
    }

    private int startLoad() {
        // Both steps are needed: the cancel stops the old request, and the new generation drops
        // any old result already queued for the UI thread.
        mOperationService.cancelOperation(loadOperation);
        return ++loadGeneration;
    }

    /** Runs the result on the UI thread, unless another load or the view's end came meanwhile. */
    private void deliver(final int generation, final Runnable result) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // The check runs when the runnable runs, not when it was posted, because a new
                // load or onDestroyView may come in between.
                if ( generation == loadGeneration && getView() != null ) {
                    result.run();
                }
            }
        });
    }

    private void stopRefreshing() {
        if ( swipeRefreshLayout != null ) {
            swipeRefreshLayout.setRefreshing(false);
        }
    }

    /**
     * A server answer for the load of the given generation: dropped when a newer load started.
     */
    private abstract class GalleryListener<T> extends BaseOperationResultListener<T> {
        /**
         * The generation of the load that created this listener, compared with loadGeneration when
         * the answer arrives.
         */
        private final int generation;

        GalleryListener(int generation) {
            this.generation = generation;
        }

        abstract void onResult(T result);

        abstract void onFailure();

        @Override
        public void operationFinished(Operation operation, T result) {
            // The base handling runs even for stale answers; only the gallery callback is skipped.
            super.operationFinished(operation, result);
            if ( generation == loadGeneration && getView() != null ) {
                onResult(result);
            }
        }

        @Override
        public void operationFailed(Operation operation, OperationException exception) {
            super.operationFailed(operation, exception);
            if ( generation == loadGeneration && getView() != null ) {
                onFailure();
            }
        }
    }

    // ======================================================================
    // Database and filters
    // ======================================================================

    private List<Item> galleryItemsFromDB() {
        final List<Item> items = new ArrayList<Item>();
        // A null iterator counts as no items.
        final Iterator<Item> iterator = databaseService.getAlbumsItemsIterator();
        if ( iterator != null ) {
            while ( iterator.hasNext() ) {
                items.add(iterator.next());
            }
        }
        return items;
    }

    /** The albums left by the "small albums" filter. */
    protected List<Album> filterAlbums(List<Album> albums) {
        final List<Album> kept = new ArrayList<Album>();
        for ( final Album album : albums ) {
            // Null counts are taken as zero. With the filter on, an album of 3 images and 1 video
            // (4) is hidden, while one of 3 images and 2 videos (5) is kept.
            final int pictures = (album.imageCount != null ? album.imageCount : 0)
                    + (album.videoCount != null ? album.videoCount : 0);
            // With the preference off, every album is kept whatever its counts.
            if ( !appPreference.hideSmallAlbums() || pictures >= SMALL_ALBUM_PICTURES ) {
                kept.add(album);
            }
        }
        return kept;
    }

    /**
     * Groups the items by the month of their date, newest month and newest item first. With a
     * month given, only that month is kept, whole; otherwise each month keeps its first
     * MONTH_PREVIEW_COUNT items and counts the rest as hidden.
     */
    public static List<AlbumItemsByMonth> groupByMonth(List<Item> items, String onlyMonth) {
        final List<Item> sorted = new ArrayList<Item>(items);
        Collections.sort(sorted, new Comparator<Item>() {
            @Override
            public int compare(Item lhs, Item rhs) {
                // Items without a date count as time 0 and sort last, and the loop below skips
                // them anyway.
                final long l = lhs.modificationDate != null ? lhs.modificationDate.getTime() : 0;
                final long r = rhs.modificationDate != null ? rhs.modificationDate.getTime() : 0;
                // Returns 1 when the left item is older, so newer items come first.
                return l < r ? 1 : (l == r ? 0 : -1);
            }
        });
        // Locale.US keeps the month keys independent of the device language, so the same date
        // always gives the same key.
        final SimpleDateFormat format = new SimpleDateFormat(FormatUtils.MONTH_KEY_PATTERN, Locale.US);
        // A LinkedHashMap keeps months in first-seen order, which after the sort is newest month
        // first.
        final Map<String, AlbumItemsByMonth> months = new LinkedHashMap<String, AlbumItemsByMonth>();
        for ( final Item item : sorted ) {
            if ( item.modificationDate == null ) {
                continue;
            }
            final String date = format.format(item.modificationDate);
            if ( onlyMonth != null && !onlyMonth.equals(date) ) {
                continue;
            }
            AlbumItemsByMonth month = months.get(date);
            if ( month == null ) {
                month = new AlbumItemsByMonth();
                month.date = date;
                months.put(date, month);
            }
            // For example, with no month given and 10 items in one month, the 7 newest are kept,
            // hasMore is set and hiddenItemsCount ends at 3.
            if ( onlyMonth != null || month.items.size() < MONTH_PREVIEW_COUNT ) {
                month.items.add(item);
            } else {
                month.hasMore = true;
                month.hiddenItemsCount++;
            }
        }
        return new ArrayList<AlbumItemsByMonth>(months.values());
    }

    private static List<Item> monthItems(List<AlbumItemsByMonth> months) {
        // With onlyMonth set, the grouping holds at most one month, so its first entry is that
        // whole month.
        return months.isEmpty() ? new ArrayList<Item>() : months.get(0).items;
    }

    // ======================================================================
    // Results
    // ======================================================================

    protected void onAlbumLoaded(List<Album> albums, boolean finalPass) {
        // These hooks only stop the spinner on the final pass, so an override that skips super
        // leaves the spinner running.
        if ( finalPass ) {
            stopRefreshing();
        }
    }

    protected void onAlbumItemLoaded(List<Item> items, boolean finalPass) {
        if ( finalPass ) {
            stopRefreshing();
        }
    }

    protected void onAlbumItemsByMonthLoaded(List<AlbumItemsByMonth> months, boolean finalPass) {
        if ( finalPass ) {
            stopRefreshing();
        }
    }

    /**
     * The spinner for search results is stopped in onSearchStart itself, so this base hook does
     * nothing.
     */
    protected void onSearchLoaded(List<Album> albums) {
    }

    /** Deleted items leave the shown context, which is loaded again. */
    @Override
    protected void onItemDeleted(Collection<Item> deletedItems) {
        // Reloads whatever is on top; loadContext removes that token before its loader pushes it
        // back.
        loadContext(contextStack.current());
    }

    /** The slideshow ends with RESULT_OK when it deleted or added items: the shown context is loaded again. */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Any other request code or result is left to the superclass handling called above.
        if ( requestCode == REQUEST_CODE_DIAPORAMA && resultCode == Activity.RESULT_OK ) {
            initializeView();
        }
    }

    /**
     * Sorts the albums in place: by name, or by the date of their newest photo, newest first.
     */
    protected void sortAlbums(List<Album> albums) {
        Collections.sort(albums, new Comparator<Album>() {
            @Override
            public int compare(Album lhs, Album rhs) {
                // albumSortType is read inside compare, so a change between sorts takes effect on
                // the next call.
                if ( albumSortType == SortType.DATE ) {
                    final long l = lhs.modificationDate != null ? lhs.modificationDate.getTime() : 0;
                    final long r = rhs.modificationDate != null ? rhs.modificationDate.getTime() : 0;
                    // Missing dates count as 0, so undated albums come last in date order.
                    return l < r ? 1 : (l == r ? 0 : -1);
                }
                // String.valueOf turns a null name into the text "null", which then sorts among
                // the names starting with n.
                return String.valueOf(lhs.name).compareToIgnoreCase(String.valueOf(rhs.name));
            }
        });
    }

    // ======================================================================
    // Selection
    // ======================================================================

    protected void onAlbumItemSelectionChanged(boolean notify) {
    }

    protected void onAlbumSelectionChanged(boolean notify) {
    }

    /**
     * Empties both selections; the callbacks finish the action mode, whose end asks for this
     * again, which is then left alone.
     */
    protected void clearSelection() {
        if ( clearingSelection ) {
            return;
        }
        clearingSelection = true;
        selectedAlbumItems.clear();
        selectedAlbums.clear();
        isInSelectionMode = false;
        // Both hooks get notify true here, while the toggles below pass false.
        onAlbumItemSelectionChanged(true);
        onAlbumSelectionChanged(true);
        clearingSelection = false;
    }

    protected boolean isAlbumSelected(Album album) {
        return selectedAlbums.contains(album);
    }

    protected boolean isAlbumItemSelected(Item item) {
        return selectedAlbumItems.contains(item);
    }

    protected void selectOrDeselectAlbumWithViewUpdate(View view, Album album) {
        // remove returns false when the album wasn't selected, so one call toggles it; the view's
        // checked state is then read back from the set.
        if ( !selectedAlbums.remove(album) ) {
            selectedAlbums.add(album);
        }
        ((Checkable) view).setChecked(selectedAlbums.contains(album));
        // Selection mode stays on while either set holds anything, so deselecting the last album
        // keeps it on when items are still selected.
        isInSelectionMode = !selectedAlbums.isEmpty() || !selectedAlbumItems.isEmpty();
        onAlbumSelectionChanged(false);
    }

    protected void selectOrDeselectAlbumItemWithViewUpdate(View view, Item item) {
        if ( !selectedAlbumItems.remove(item) ) {
            selectedAlbumItems.add(item);
        }
        ((Checkable) view).setChecked(selectedAlbumItems.contains(item));
        isInSelectionMode = !selectedAlbums.isEmpty() || !selectedAlbumItems.isEmpty();
        onAlbumItemSelectionChanged(false);
    }

    private boolean isAlbumContext() {
        return isCurrentContextAlbum() || isCurrentContextSearchAlbum();
    }

    protected boolean selectionAcceptDownloadFeature() {
        // On album screens, search results included, the checks look at albums, and elsewhere at
        // items; download takes exactly one album but any number of items.
        return isAlbumContext() ? selectedAlbums.size() == 1 : !selectedAlbumItems.isEmpty();
    }

    protected boolean selectionAcceptShareByMailFeature() {
        return isAlbumContext() ? !selectedAlbums.isEmpty() : !selectedAlbumItems.isEmpty();
    }

    protected boolean selectionAcceptShareByLinkFeature() {
        return selectionAcceptShareByMailFeature();
    }

    protected boolean selectionAcceptShareByLinkSocialFeature() {
        return selectionAcceptShareByMailFeature();
    }

    protected boolean selectionAcceptPropertiesFeature() {
        // Properties need exactly one selection of the kind the screen shows.
        return isAlbumContext() ? selectedAlbums.size() == 1 : selectedAlbumItems.size() == 1;
    }

    protected boolean selectionAcceptOpenWithFeature() {
        // Only on item screens, and only with a single selected item.
        return !isAlbumContext() && selectedAlbumItems.size() == 1;
    }

    protected boolean selectionAcceptEditPhotoFeature() {
        // ItemUtils.first takes the single selected item that the check before it requires.
        return selectionAcceptOpenWithFeature()
                && ItemUtils.getItemType(ItemUtils.first(selectedAlbumItems)) == ItemUtils.ItemMimeType.IMAGE;
    }

    // ======================================================================
    // Album actions
    // ======================================================================

    protected void delete(ArrayList<Item> items) {
        confirmDeletion(items);
    }

    /** Downloads the album's photos and videos, as the server lists them. */
    protected void downloadAlbum(final Album album) {
        // This request isn't stored in loadOperation, so a new load does not cancel it.
        mOperationService.getAlbumItems(album.itemId, new BaseOperationResultListener<List<Item>>() {
            @Override
            public void operationFinished(Operation operation, List<Item> items) {
                super.operationFinished(operation, items);
                // The answer may come after the fragment has left its activity, and then nothing
                // is downloaded.
                if ( getActivity() != null ) {
                    download(new ArrayList<Item>(items));
                }
            }
        });
    }

    /** Shows the album's name and counts. */
    protected void properties(Album album) {
        // Null counts show as 0.
        new AlertDialog.Builder(requireActivity()).setTitle(album.name)
                .setMessage(getString(R.string.ALBUM_PROPERTIES, album.imageCount != null ? album.imageCount : 0,
                        album.videoCount != null ? album.videoCount : 0))
                .setPositiveButton(android.R.string.ok, null).show();
    }
}
