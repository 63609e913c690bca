/*
 * Shows the items of a DiaporamaSource, taken from the fragment arguments, as a swipeable
 * full-screen pager, with a thumbnail gallery on non-phone devices, an auto-advancing slideshow,
 * per-item menu actions and casting of the current photo. In onViewCreated the fragment either
 * reuses items it already holds or asks the source to load them. The source answers through
 * onCallBack, which filters and sorts the list and then builds the pager and gallery adapters in
 * initializeViews. Every page change goes through onPhotoPageSelected, which keeps mSelectedItem,
 * the source selection, the gallery, the title, the menu and the cast target in step. The
 * slideshow is the isSlideShowing flag plus the runSlideshow task, which reposts itself on the
 * handler every two seconds. Deletions and finished uploads shrink or refresh the list, and finish
 * reports whether anything changed.
 */
package com.ixlalor.mobile.android.sharebox.activity.diaporama;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Parcelable;
import android.text.TextUtils;
import android.util.Pair;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.Gallery;
import android.widget.ImageView;
import android.widget.ProgressBar;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.ActionMenuView;
import androidx.core.view.MenuItemCompat;
import androidx.mediarouter.app.MediaRouteActionProvider;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.assist.SimpleImageLoadingListener;
import com.ixlalor.mobile.android.sharebox.R;
import com.ixlalor.mobile.android.sharebox.activity.ItemActionFragment;
import com.ixlalor.mobile.android.sharebox.activity.diaporama.source.DiaporamaSource;
import com.ixlalor.mobile.android.sharebox.cast.GoogleCastManager;
import com.ixlalor.mobile.android.sharebox.log.ShareBoxLogger;
import com.ixlalor.mobile.android.sharebox.model.ValueCallback;
import com.ixlalor.mobile.android.sharebox.model.bean.Item;
import com.ixlalor.mobile.android.sharebox.model.bean.ShareByMailFileCreation;
import com.ixlalor.mobile.android.sharebox.model.utils.ItemUtils;
import com.ixlalor.mobile.android.sharebox.operation.impl.ShareByLinkOperation;
import com.ixlalor.mobile.android.sharebox.service.android.backgroundoperation.FileTransferService;
import com.ixlalor.mobile.android.sharebox.utils.PopupUtils;
import com.ixlalor.mobile.android.sharebox.utils.UIUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

import uk.co.senab.photoview.PhotoViewAttacher;

public class DiaporamaFragment extends ItemActionFragment implements GoogleCastManager.GoogleCastListener,
        ValueCallback<List<Item>> {

    /**
     * Key under which onSaveInstanceState stores the slideshow flag and restoreSavedInstanceState
     * reads it back.
     */
    public static final String BUNDLE_IS_SLIDE_SHOWING = "isSlideShowing";
    /**
     * Request code for VideoStreamActivity; when that activity returns, onActivityResult calls
     * showInterface to bring the bars back.
     */
    private static final int REQUEST_CODE_VIDEOSTREAM = 1;

    /**
     * Every post and removal of runSlideshow goes through this single handler, so removeCallbacks
     * here reliably cancels the pending slideshow step.
     */
    private Handler handler = new Handler();
    /**
     * Survives recreation through the saved bundle; initializeViews restarts the slideshow when
     * this is true and more than one item is loaded.
     */
    private boolean isSlideShowing = false;
    /**
     * Set by a deletion or by files queued for upload; finish turns it into RESULT_OK instead of
     * RESULT_CANCELED for the calling activity.
     */
    protected boolean isItemsModified;

    private ViewPager viewPagerDiapo;
    private Gallery galleryThumbnails;
    private GestureDetector gestureDetector;
    private ActionMenuView actionMenuView;

    private PhotoPagerAdapter photoPagerAdapter;
    private GalleryAdapter galleryAdapter;

    /**
     * Starts as source.selectedItem() and is replaced on every page selection; the menu actions
     * that use this field act on this item.
     */
    private Item mSelectedItem;
    /**
     * The filtered and sorted list shown to the user; null until the first onCallBack. Each
     * adapter copies it in populate, so after a change to this list both adapters must be
     * populated again.
     */
    private List<Item> items;
    public static final String BUNDLE_KEY_SOURCE = "BUNDLE_KEY_SOURCE";
    /**
     * Read from the fragment arguments; it supplies the items, the sort type and the filtering and
     * modification flags, and it is told about each newly selected item.
     */
    protected DiaporamaSource source;
    /**
     * Set by runSlideShow so that the single tap confirmed right after the menu action does not
     * toggle the interface straight back.
     */
    private boolean mIgnoredNextTouch;

    /**
     * Registered in onViewCreated and removed in onDestroyView, so it lives as long as the view.
     * Only the finished event has any effect.
     */
    private FileTransferService.OnItemUploadListener onUploadItemListener = new FileTransferService.OnItemUploadListener() {

        @Override
        public void onItemUploadStarted(final Item item) {
        }

        @Override
        public void onItemUploadProgress(Item item, Long uploaded, Long total) {
        }

        @Override
        public void onItemUploadFinished(final Item item) {
            // The work is moved to the UI thread before the fragment state and the source are
            // touched.
            runOnUiThread(new Runnable() {

                @Override
                public void run() {
                    // Die in time
                    if (getActivity() == null) {
                        return;
                    }

                    // Asks the source to refresh its items so the newly uploaded item can appear
                    // in the list.
                    source.refreshItems(getActivity());
                }
            });
        }

        @Override
        public void onItemUploadStopped(Item item) {
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The slideshow flag is restored before any view exists, so initializeViews sees it once
        // the items arrive.
        restoreSavedInstanceState(savedInstanceState);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Without this call the fragment would not receive onCreateOptionsMenu and
        // onPrepareOptionsMenu, and neither the cast item nor the action visibility would be set
        // up.
        setHasOptionsMenu(true);
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_diaporama, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        bindViews();

        // When the layout has its own ActionMenuView, the item actions are inflated there instead
        // of the action bar; onCreateOptionsMenu then only adds the cast item.
        if (actionMenuView != null) {
            actionMenuView.setPopupTheme(R.style.Theme_AppTheme_OverlayLight);
            Menu menu = actionMenuView.getMenu();
            getActionBarActivity().getMenuInflater().inflate(R.menu.diaporama_menu, menu);

            actionMenuView.setOnMenuItemClickListener(new ActionMenuView.OnMenuItemClickListener() {
                @Override
                public boolean onMenuItemClick(MenuItem item) {
                    return handleItemMenuSelected(item);
                }
            });
        }

        // mOnGestureListener is a field initializer, so it is already set when this detector is
        // built; dispatchTouchEvent feeds events into the detector.
        gestureDetector = new GestureDetector(getActivity(), mOnGestureListener);

        trackingService.trackDiaporamaScreen();
        ((AppCompatActivity) getActivity()).getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        source = getArguments().getParcelable(BUNDLE_KEY_SOURCE);
        // Without a source there is nothing to show, so the activity finishes with a result that
        // reflects isItemsModified.
        if (source == null) {
            // Nothing to do
            finish();
            return;
        }

        mSelectedItem = source.selectedItem();
        // The sort type is stored in the inherited itemSortType field before any items arrive,
        // ready for sortItems in onCallBack.
        itemSortType = source.sortType();
        updateTitle(mSelectedItem);
        // items is non-null only when this fragment instance already received a list earlier, for
        // example when its view is recreated; the list is then filtered again and bound to the new
        // views without a reload.
        if (items != null) {
            // Already loaded as part of the savedInstanceState
            onCallBack(items);
        } else {
            // Load items
            source.setCallback(this);
            source.loadItems(getActivity());
        }

        // Paired with the removal in onDestroyView, so upload events never reach a fragment that
        // has no view.
        mOperationService.addOnUploadItemListener(onUploadItemListener);
    }

    @Override
    public void onDestroyView() {
        mOperationService.removeOnUploadItemListener(onUploadItemListener);
        // A running slideshow stops with its view; a new view resumes it from the saved flag.
        handler.removeCallbacks(runSlideshow);
        super.onDestroyView();
    }

    private void bindViews() {
        viewPagerDiapo = (ViewPager) findView(R.id.viewPagerDiapo);
        galleryThumbnails = (Gallery) findView(R.id.galleryThumbnails);
        actionMenuView = (ActionMenuView) findView(R.id.menuView);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Only the flag is saved; the items are loaded again from the source after recreation.
        outState.putBoolean(BUNDLE_IS_SLIDE_SHOWING, isSlideShowing);
    }

    private void restoreSavedInstanceState(Bundle savedInstanceState) {
        if (savedInstanceState == null) {
            return;
        }

        isSlideShowing = savedInstanceState.getBoolean(BUNDLE_IS_SLIDE_SHOWING);
    }



    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // The actions are inflated here only when no ActionMenuView exists, so they appear once;
        // the cast item is added to the options menu in both cases.
        if (actionMenuView == null) {
            inflater.inflate(R.menu.diaporama_menu, menu);
        }
        setupMenuWithCast(menu);
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);

        // The visibility rules are applied to whichever menu actually holds the item actions.
        if (actionMenuView != null) {
            Menu actionMenu = actionMenuView.getMenu();
            updateMenu(actionMenu);
        } else {
            updateMenu(menu);
        }
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The inherited handling gets the first chance; anything it leaves goes to
        // handleItemMenuSelected, which the ActionMenuView listener also uses.
        if (super.onOptionsItemSelected(item)) {
            return true;
        }

        return handleItemMenuSelected(item);
    }

    @Override
    public void onCallBack(List<Item> items) {
        // galleryThumbnails && photoPageAdapter needed
        this.items = items;

        // Only items that ItemUtils considers displayable in a gallery are kept; when the source
        // asks for it, album filtering is applied on top, and the result is sorted in place.
        this.items = ItemUtils.filterIsGalleryable(items);
        if (source.applyGalleryFilter()) {
            this.items = filterAlbumItems(this.items);
        }

        sortItems(this.items);

        // A non-null adapter means the views were already set up once; the new list is pushed into
        // it before initializeViews replaces the adapters.
        if (photoPagerAdapter != null) {
            photoPagerAdapter.populate(this.items);
        }

        initializeViews();
    }

    /**
     * Initialize the viewpager and the gallery
     */
    void initializeViews() {
        // On phones the gallery is never configured and galleryAdapter stays null, which is why
        // every later gallery access checks the device type first.
        if (!UIUtils.isPhoneDevice(getActivity())) {
            initializeGallery();
        }
        initializeViewPagerDiapo();

        // Restarts a slideshow restored from saved state; as in runSlideShow, at least two items
        // are needed.
        if (items != null && items.size() > 1 && isSlideShowing) {
            runSlideShow();
        }

    }

    @Override
    public void onStart() {
        super.onStart();
        // Casting is enabled from onStart to onStop with this fragment as the listener, so
        // onGoogleCastReady can cast the current item.
        getShareBoxApplication().getGoogleCastManager().enableCast(this);
    }

    @Override
    public void onResume() {
        super.onResume();
        if (source != null) {
            // The source callback is attached while resumed and removed in onPause and onStop, so
            // load results are delivered only while the fragment is active.
            source.setCallback(this);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        if (source != null) {
            source.removeCallback();
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        if (source != null) {
            source.removeCallback();
        }
        getShareBoxApplication().getGoogleCastManager().disableCast(this);
    }

    private void setupMenuWithCast(Menu menu) {
        // A fresh cast item is added each time the options menu is built; it always shows as an
        // action and uses the route selector from the cast manager.
        MediaRouteActionProvider mediaRouteActionProvider = new MediaRouteActionProvider(getActivity());
        MenuItem mediaRouteMenuItem = menu
                .add(0, R.id.media_route_menu_item, 0, "Google Cast");
        mediaRouteMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        MenuItemCompat.setActionProvider(mediaRouteMenuItem, mediaRouteActionProvider);
        mediaRouteActionProvider.setRouteSelector(getShareBoxApplication().getGoogleCastManager()
                .getMediaRouteSelector());
    }

    private void updateMenu(Menu menu) {
        // Network actions are hidden offline. Delete also needs the source to allow modification,
        // open-with stays available offline when a cached copy exists, and photo editing is always
        // hidden.
        menu.findItem(R.id.menu_download).setVisible(isOnline());
        menu.findItem(R.id.menu_share).setVisible(isOnline());
        menu.findItem(R.id.menu_sharelink).setVisible(isOnline());
        menu.findItem(R.id.menu_sharelink_social).setVisible(isOnline());
        menu.findItem(R.id.menu_delete).setVisible(isOnline() && source != null && source.modificationAllowed());
        menu.findItem(R.id.menu_openwith).setVisible(currentItemAcceptOpenWithFeature() || isOnline());
        menu.findItem(R.id.menu_editphoto).setVisible(false);
    }

    /**
     * Returns true for every recognised id so the caller stops there; any other id returns false
     * and falls through to other handlers.
     */
    private boolean handleItemMenuSelected(MenuItem item) {
        final int id = item.getItemId();
        if (id == R.id.menu_openwith) {
            onMenuOpenWith();
        } else if (id == R.id.menu_download) {
            onMenuDownload();
        } else if (id == R.id.menu_properties) {
            onMenuProperties();
        } else if (id == R.id.menu_editphoto) {
            onMenuEditPhoto();
        } else if (id == R.id.menu_share) {
            onMenuShareMail();
        } else if (id == R.id.menu_delete) {
            onMenuDelete();
        } else if (id == R.id.menu_slideshow) {
            onMenuSlideshow();
        } else if (id == R.id.menu_sharelink) {
            onMenuShareLink();
        } else if (id == R.id.menu_sharelink_social) {
            onMenuShareLinkSocial();
        } else {
            return false;
        }

        return true;
    }

    /**
     * Reverses hideInterface: system bars and the action bar come back, the gallery reappears
     * unless the current item is a video, and the ActionMenuView slides back to its resting
     * position.
     */
    void showInterface() {
        showSystemUI();
        ((AppCompatActivity) getActivity()).getSupportActionBar().show();
        if (!UIUtils.isPhoneDevice(getActivity())) {
            galleryThumbnails.setVisibility(ItemUtils.getItemType(mSelectedItem) == ItemUtils.ItemMimeType.VIDEO
                    ? View.GONE : View.VISIBLE);
        }
        if (actionMenuView != null) {
            actionMenuView.animate().translationY(0.0F).start();
        }
    }

    /**
     * Puts the screen into immersive mode and clears every overlay so the photo fills the screen;
     * the ActionMenuView slides down by its own height instead of being hidden.
     */
    void hideInterface() {
        hideSystemUI();
        // hide the action bar
        ((AppCompatActivity) getActivity()).getSupportActionBar().hide();
        // hide the gallery or info layout
        if (!UIUtils.isPhoneDevice(getActivity())) {
            galleryThumbnails.setVisibility(View.GONE);
        }

        if (actionMenuView != null) {
            actionMenuView.animate().translationY(actionMenuView.getHeight()).start();
        }
    }

    private void hideSystemUI() {
        // Set the IMMERSIVE flag and hide the navigation and status bars.
        getActivity().findViewById(android.R.id.content).setSystemUiVisibility(
                View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_FULLSCREEN
                        | View.SYSTEM_UI_FLAG_IMMERSIVE);
    }

    private void showSystemUI() {
        // Clearing all system UI flags brings the status and navigation bars back.
        getActivity().findViewById(android.R.id.content).setSystemUiVisibility(View.SYSTEM_UI_FLAG_VISIBLE);
    }

    /**
     * Removing the pending step and clearing the flag together ensure that no later step runs and
     * that a saved state will not restart the slideshow.
     */
    private void stopSlideShow() {
        ShareBoxLogger.d(this, "stop diaporama");
        showInterface();
        handler.removeCallbacks(runSlideshow);
        isSlideShowing = false;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Coming back from the video player, the interface is shown again.
        if (requestCode == REQUEST_CODE_VIDEOSTREAM) {
            showInterface();
        }

        // For this request and result code pair, the id in EXTRA_ITEM_ID goes to onItemDeleted; a
        // missing extra gives -1, which onItemDeleted ignores.
        if (resultCode == 4 && requestCode == 13) {
            onItemDeleted(data.getIntExtra("EXTRA_ITEM_ID", -1));
        }

    }

    @Override
    public void onGoogleCastReady() {
        // The current pager item is cast once the cast manager reports it is ready; nothing
        // happens while no items are loaded.
        Item item = getSelectedItem();
        if (item == null) {
            return;
        }
        castItemIfAvailable(item);
    }

    @Override
    public void onGoogleCastConnectionLost() {
    }

    @Override
    public void onGoogleCastConnectionRecovered() {
    }

    @Override
    public void onGoogleCastVideoPlaybackHasChanged(GoogleCastManager.PlaybackStatus status) {
    }

    @Override
    public void onGoogleCastVideoPlaybackProgressHasChanged(long current, long total) {
    }

    @Override
    public void onGoogleCastStopped() {
    }

    /**
     * While a slideshow runs, any finger down stops it and consumes the event; otherwise the
     * gesture detector decides whether the event is consumed.
     */
    public boolean dispatchTouchEvent(MotionEvent ev) {
        if (ev.getAction() == MotionEvent.ACTION_DOWN && isSlideShowing) {
            stopSlideShow();
            return true;
        }
        return gestureDetector.onTouchEvent(ev);
    }


    private GestureDetector.SimpleOnGestureListener mOnGestureListener = new GestureDetector.SimpleOnGestureListener() {

        // Reused buffer for getLocationOnScreen, so no array is allocated on each tap.
        int location[] = new int[2];

        @Override
        public boolean onSingleTapConfirmed(MotionEvent e) {
            // Exactly one confirmed single tap is swallowed after a slideshow starts, then the
            // flag is cleared.
            if (mIgnoredNextTouch) {
                // Ignore this touch event, it is used to activate slideshow
                // from diaporama menu
                mIgnoredNextTouch = false;
                return false;
            }

            // Taps on the thumbnail strip are left to the gallery and do not toggle the interface.
            if (UIUtils.isPointInsideView((int) e.getX(), (int) e.getY(), galleryThumbnails)) {
                return false;
            }

            AppCompatActivity act = (AppCompatActivity) getActivity();
            if (act == null) {
                return false;
            }
            viewPagerDiapo.getLocationOnScreen(location);
            // Taps close to the top or bottom edge of the pager are ignored. The band is 1.2 times
            // the action bar height: a 56 px bar gives 67 px, so with the pager at y 0 and 1000 px
            // tall, only taps between y 67 and y 933 toggle the interface.
            int offsetLimit = (int) (act.getSupportActionBar().getHeight() * 1.2);

            int minY = location[1];
            int maxY = minY + viewPagerDiapo.getHeight();
            // On offset start top screen border.
            if (act != null && e.getY() < minY + offsetLimit) {
                return false;
            }
            // On offset start bottom screen border.
            if (act != null && e.getY() > maxY - offsetLimit) {
                return false;
            }

            if (act != null) {
                // The visibility of the action bar decides whether the tap hides or shows the
                // whole interface.
                if (act.getSupportActionBar().isShowing()) {
                    hideInterface();
                } else {
                    showInterface();
                }
            }
            return true;
        }
    };

    /**
     * Each run advances one page and schedules the next run two seconds later; retryCount keeps
     * its value between runs because this single instance is reused.
     */
    private Runnable runSlideshow = new Runnable() {

        int retryCount = 0;

        @Override
        public void run() {
            // While the current preview is not in the memory cache, the advance is put off two
            // seconds at a time. retryCount goes 0 to 3 through four delays, so a page waits at
            // most about eight more seconds before the show moves on anyway.
            if (retryCount <= 3 && !advImageLoader.isInCacheMemory(mSelectedItem.preview)) {
                ++retryCount;
                // Wait for the image bitmap a few times before loading the next item
                handler.removeCallbacks(runSlideshow);
                handler.postDelayed(runSlideshow, 2000);
                return;
            }
            retryCount = 0;

            // Wraps around after the last page: with 5 items at index 4, nextItem becomes 5, which
            // is not below 5, so it resets to 0 and jumps without the smooth scroll.
            int nbItems = photoPagerAdapter.getCount();
            int nextItem = viewPagerDiapo.getCurrentItem() + 1;
            boolean smoothScroll = true;

            if (nextItem >= nbItems) {
                nextItem = 0;
                smoothScroll = false;
            }

            ShareBoxLogger.d(this, "diaporama nextitem " + nextItem);
            viewPagerDiapo.setCurrentItem(nextItem, smoothScroll);
            // The pending step is removed before posting so that only one step is ever queued.
            handler.removeCallbacks(runSlideshow);
            handler.postDelayed(runSlideshow, 2000);
        }
    };

    private boolean currentItemAcceptEditPhotoFeature() {
        if (mSelectedItem == null) {
            return false;
        }
        File itemFile = mPathService.getPrivateCacheItemFile(mSelectedItem);
        if (!isOnline() && !itemFile.exists()) {
            return false;
        }

        return ItemUtils.getItemType(mSelectedItem) == ItemUtils.ItemMimeType.IMAGE;
    }

    /**
     * Online, every selected item can be opened; offline, only items with a file in the private
     * cache.
     */
    private boolean currentItemAcceptOpenWithFeature() {
        if (mSelectedItem == null) {
            return false;
        }
        if (isOnline()) {
            return true;
        }

        File itemFile = mPathService.getPrivateCacheItemFile(mSelectedItem);
        return itemFile.exists();
    }

    //
    // Menu Item onclick
    //

    void onMenuSlideshow() {
        runSlideShow();
    }

    void onMenuDelete() {
        // getSelectedItem reads the pager position, so this acts on the page on screen and
        // receives null when nothing is loaded.
        delete(getSelectedItem());
    }

    void onMenuShareMail() {
        shareByMail(Collections.singletonList(getSelectedItem()),
                ShareByMailFileCreation.ShareByMailCreationType.ITEM);
    }

    void onMenuProperties() {
        properties(mSelectedItem);
    }

    void onMenuOpenWith() {
        openItem(mSelectedItem);
    }

    void onMenuEditPhoto() {
        editPhoto(mSelectedItem);
    }

    void onMenuShareLink() {
        shareByLink(mSelectedItem.id, ShareByLinkOperation.ShareLinkType.ITEM);
    }

    void onMenuShareLinkSocial() {
        shareByLinkSocial(Collections.singletonList(mSelectedItem.id), ShareByLinkOperation.ShareLinkType.ITEM);
    }

    void onMenuDownload() {
        download(getSelectedItem());
    }

    /**
     * Returns the item at the current pager position, or null when no items are loaded or the
     * position lies outside the list.
     */
    protected Item getSelectedItem() {
        if (items == null) {
            return null;
        }
        final int position = viewPagerDiapo.getCurrentItem();
        if (position < 0 || position >= items.size()) {
            // Wrong index
            return null;
        }
        return items.get(viewPagerDiapo.getCurrentItem());
    }

    protected void delete(Item item) {
        // confirmDeletion asks the user first; a confirmed deletion comes back through
        // onItemDeleted.
        confirmDeletion(item);
    }

    @Override
    protected void onItemDeleted(Collection<Item> items) {
        // Only single-item deletions are handled here; any other collection is ignored.
        if (items == null || items.size() != 1) {
            return;
        }

        onItemDeleted(items.iterator().next().id);
    }

    /**
     * Ignores negative ids, marks the list as modified, removes the matching item and finishes
     * when nothing is left. Otherwise both adapters are refilled and the page selection is run
     * again, because the same position now holds another item: with 3 items and the one at
     * position 1 deleted, position 1 shows the former third item.
     */
    private void onItemDeleted(int itemId) {
        if (itemId < 0) {
            return;
        }

        isItemsModified = true;

        // Remove local reference
        Item deletedItem = null;
        // If the id occurs more than once, the last match is the one removed.
        for (Item currentItem : items) {
            if (currentItem.id == itemId) {
                deletedItem = currentItem;
            }
        }
        if (deletedItem != null) {
            items.remove(deletedItem);
        }

        // Update views
        if (items == null || items.isEmpty()) {
            finish();
            return;
        }

        photoPagerAdapter.populate(items);
        if (!UIUtils.isPhoneDevice(getActivity())) {
            galleryAdapter.populate(items);
        }
        onPhotoPageSelected(viewPagerDiapo.getCurrentItem());
    }

    /**
     * The result tells the calling activity whether items were deleted or files were queued for
     * upload.
     */
    private void finish() {
        getActivity().setResult(isItemsModified ? Activity.RESULT_OK : Activity.RESULT_CANCELED);
        getActivity().finish();
    }

    /**
     * Needs at least two items. It hides the interface, drops any pending step and runs the first
     * step at once, so a cached preview advances immediately, while an uncached one starts the
     * wait loop.
     */
    private void runSlideShow() {
        if (items == null || items.size() <= 1) {
            return;
        }

        mIgnoredNextTouch = true;
        hideInterface();
        handler.removeCallbacks(runSlideshow);
        isSlideShowing = true;
        runSlideshow.run();
    }

    /**
     * Gallery selections move the pager without animation; the position check stops a loop with
     * onPhotoPageSelected, which sets the gallery selection itself.
     */
    private void initializeGallery() {
        galleryAdapter = new GalleryAdapter();
        galleryThumbnails.setAdapter(galleryAdapter);
        // With this off, selection is reported only when a fling settles, not for each thumbnail
        // passed.
        galleryThumbnails.setCallbackDuringFling(false);
        galleryThumbnails.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

            @Override
            public void onNothingSelected(android.widget.AdapterView<?> parent) {
            }

            @Override
            public void onItemSelected(android.widget.AdapterView<?> parent, View view, int position, long id) {
                if (viewPagerDiapo.getCurrentItem() != position) {
                    viewPagerDiapo.setCurrentItem(position, false);
                }
            }
        });
        galleryAdapter.populate(items);
        if (mSelectedItem != null) {
            int itemIdx = items.indexOf(mSelectedItem);
            // Index 0 is where the pager starts anyway, and -1 means the item is not in the
            // filtered list, so only positive indexes move the pager.
            if (itemIdx > 0) {
                viewPagerDiapo.setCurrentItem(itemIdx, false);
            }
        }
    }

    /**
     * If diaporama is running, stop slide show.
     */
    @Override
    public boolean onBackPressed() {
        if (isSlideShowing) {
            stopSlideShow();
            return true;
        } else {
            return super.onBackPressed();
        }
    }

    /**
     * A new adapter is built on each call and the page listeners are cleared first, so repeated
     * calls never stack listeners. An offscreen limit of 1 keeps one page on each side of the
     * current one loaded.
     */
    private void initializeViewPagerDiapo() {
        photoPagerAdapter = new PhotoPagerAdapter();
        viewPagerDiapo.setAdapter(photoPagerAdapter);
        viewPagerDiapo.setOffscreenPageLimit(1);

        photoPagerAdapter.populate(items);
        viewPagerDiapo.clearOnPageChangeListeners();
        viewPagerDiapo.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {

            // isScrollDragging marks the first scroll callback of a drag; isScrollStarted stops a
            // continued drag from counting as a new one.
            private boolean isScrollDragging;
            private boolean isScrollStarted;
            private static final float thresholdOffset = 0.5f;

            @Override
            public void onPageSelected(int position) {
                onPhotoPageSelected(position);
                ShareBoxLogger.d(this, "position : " + position);
            }


            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
                // On the first scroll callback of a drag that starts on the last page, an offset
                // below 0.5 means the user pulls past the end, and after 500 ms the pager wraps to
                // page 0. Dragging back from the last of 4 pages reports position 2 with an offset
                // near 1, so no wrap happens.
                if (isScrollDragging) {
                    // le temps que la page se stabilise
                    if (thresholdOffset > positionOffset
                            && viewPagerDiapo.getCurrentItem() == items.size() - 1) {
                        viewPagerDiapo.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                viewPagerDiapo.setCurrentItem(0, true);
                            }
                        }, 500);
                    }
                    isScrollDragging = false;
                }
            }

            @Override
            public void onPageScrollStateChanged(int state) {
                // The first DRAGGING state arms both flags; any other state clears isScrollStarted
                // so the next drag is detected again.
                if (!isScrollStarted && state == ViewPager.SCROLL_STATE_DRAGGING) {
                    isScrollStarted = true;
                    isScrollDragging = true;
                } else {
                    isScrollStarted = false;
                }
            }
        });

        // Brings the pager back to the selected item. The explicit onPhotoPageSelected is needed
        // because index 0 never calls setCurrentItem and so would fire no page-selected event.
        if (mSelectedItem != null) {
            int itemIdx = items.indexOf(mSelectedItem);
            if (itemIdx > 0) {
                viewPagerDiapo.setCurrentItem(itemIdx, false);
            }
            if (itemIdx >= 0 && itemIdx < items.size()) {
                onPhotoPageSelected(itemIdx);
            } else {
                // When the selected item was filtered out, only its title is shown and the pager
                // stays on its first page.
                updateTitle(mSelectedItem);
            }
        }
    }

    /**
     * The single place where a page becomes current; position must be valid for items, and the
     * call is skipped once the fragment is detached.
     */
    private void onPhotoPageSelected(int position) {
        if (getActivity() == null) {
            return;
        }
        mSelectedItem = items.get(position);
        source.setSelectedItem(mSelectedItem);

        if (!UIUtils.isPhoneDevice(getActivity())) {
            // While a slideshow runs the gallery stays hidden; otherwise it is hidden only for
            // video items.
            if (!isSlideShowing) {
                galleryThumbnails.setVisibility(ItemUtils.getItemType(mSelectedItem) == ItemUtils.ItemMimeType.VIDEO
                        ? View.GONE : View.VISIBLE);
            }
            // Setting the selection only when it differs avoids a loop through the gallery
            // listener.
            if (galleryThumbnails.getSelectedItemPosition() != position) {
                galleryThumbnails.setSelection(position);
            }
        }
        updateTitle(photoPagerAdapter.items.get(position));
        // The menu is rebuilt because open-with visibility depends on the selected item.
        getActivity().invalidateOptionsMenu();

        castItemIfAvailable(mSelectedItem);
    }

    /**
     * Holds its own copy of the items, refilled by populate, so changes to the fragment list show
     * only after populate is called.
     */
    private class GalleryAdapter extends BaseAdapter {
        private List<Item> items = new ArrayList<Item>();

        public GalleryAdapter() {
        }

        public void populate(List<Item> items) {
            this.items.clear();
            this.items.addAll(items);
            notifyDataSetChanged();
        }

        @Override
        public View getView(int photoPos, View convertView, ViewGroup parent) {
            LayoutInflater layoutInflater = getActivity().getLayoutInflater();
            // Recycled views keep their ViewHolder in the tag, so each view is inflated and its
            // image view looked up only once.
            if (convertView == null) {
                convertView = layoutInflater.inflate(R.layout.galleryitem_thumbnail, parent, false);
            }

            ViewHolder holder = (ViewHolder) convertView.getTag();
            if (holder == null) {
                holder = new ViewHolder();
                holder.imageViewIcon = (ImageView) convertView.findViewById(R.id.imageViewIcon);
                convertView.setTag(holder);
            }

            final Item item = items.get(photoPos);
            if (item != null) {
                ShareBoxLogger.d(this, "thumbnail: " + item.thumbnail);
                // Loads the thumbnail into the cell, using the item type icon as the placeholder
                // resource.
                advImageLoader.displayImage(
                        item.thumbnail, item, holder.imageViewIcon, ItemUtils.getItemIconResource(item), false,
                        true);
            }

            return convertView;
        }

        @Override
        public int getCount() {
            return items.size();
        }

        @Override
        public Item getItem(int position) {
            return items.get(position);
        }

        @Override
        public long getItemId(int position) {
            return items.get(position).id();
        }

        private class ViewHolder {
            ImageView imageViewIcon;
        }
    }

    /**
     * Builds one page view per item from its own copy of the list; the page view itself is the key
     * object returned to the ViewPager.
     */
    public class PhotoPagerAdapter extends PagerAdapter {

        private List<Item> items = new ArrayList<Item>();

        public void populate(List<Item> items) {
            this.items.clear();
            this.items.addAll(items);
            notifyDataSetChanged();
        }

        @Override
        public void destroyItem(@NonNull View collectionView, int position, @NonNull Object view) {
            ((ViewGroup) collectionView).removeView((View) view);
        }

        @Override
        public void finishUpdate(@NonNull ViewGroup arg0) {
        }

        @Override
        public int getCount() {
            return items.size();
        }

        /**
         * POSITION_NONE makes notifyDataSetChanged rebuild every page, so a deleted item never
         * lingers on a cached page.
         */
        @Override
        public int getItemPosition(@NonNull Object object) {
            return POSITION_NONE;
        }

        @Override
        @NonNull
        public Object instantiateItem(@NonNull ViewGroup container, int position) {
            final Item item = items.get(position);
            // The page is inflated without a parent and then added to the container at index 0;
            // isViewFromObject can compare by identity because the view is the returned key.
            View view = getActivity().getLayoutInflater().inflate(R.layout.view_diaporama_item, null);
            final ViewHolder holder = new ViewHolder();

            holder.imageView = (ImageView) view.findViewById(R.id.imageView);
            holder.progressBar = (ProgressBar) view.findViewById(R.id.progressBar);
            holder.buttonPlay = (Button) view.findViewById(R.id.buttonPlay);
            view.setTag(holder);
            holder.buttonPlay.setVisibility(View.GONE);
            holder.imageView.setScaleType(ImageView.ScaleType.CENTER_INSIDE);

            final ImageView pageImageView = holder.imageView;

            final ItemUtils.ItemMimeType mimeType = ItemUtils.getItemType(item);
            // Videos and streamable items show their preview; the play button appears only when a
            // stream exists, and it opens VideoStreamActivity for a result.
            if (mimeType == ItemUtils.ItemMimeType.VIDEO || item.stream != null) {
                // Video
                advImageLoader.displayImage(
                        item.preview, item, holder.imageView, ItemUtils.getItemIconResource(item), holder.progressBar,
                        false, true, ImageView.ScaleType.CENTER_INSIDE, ImageView.ScaleType.FIT_CENTER);

                if (item.stream != null) {
                    // the thumbnail has a player image
                    holder.buttonPlay.setVisibility(View.VISIBLE);
                }

                holder.buttonPlay.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        // it's video stream case
                        Intent videoIntent = new Intent(getActivity(), VideoStreamActivity.class);
                        videoIntent.putExtra("EXTRA_ITEM", item);
                        startActivityForResult(videoIntent, REQUEST_CODE_VIDEOSTREAM);

                        getShareBoxApplication().getTrackingService().trackEvent("FilesAction", "ItemPlayMovie");
                    }
                });

            } else if (mimeType == ItemUtils.ItemMimeType.IMAGE || item.preview != null) {
                // Image
                advImageLoader.displayImage(
                        item.preview,
                        item,
                        holder.imageView,
                        ItemUtils.getItemIconResource(item),
                        android.R.color.black,
                        holder.progressBar,
                        false,
                        false,
                        new SimpleImageLoadingListener() {
                            @Override
                            public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                                // Once the bitmap is in place, a PhotoViewAttacher is attached to
                                // the image view for pinch zoom and pan.
                                new PhotoViewAttacher(pageImageView).update();
                            }

                            @Override
                            public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
                            }
                        });
            } else {
                // Items with neither video, image nor preview show only their type icon, and the
                // spinner is hidden.
                holder.imageView.setVisibility(View.VISIBLE);
                holder.progressBar.setVisibility(View.GONE);
                holder.imageView.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
                holder.imageView.setImageResource(ItemUtils.getItemIconResource(item));
            }

            container.addView(view, 0);
            return view;
        }

        @Override
        public boolean isViewFromObject(@NonNull View view, @NonNull Object object) {
            return view == object;
        }

        @Override
        public void restoreState(Parcelable arg0, ClassLoader arg1) {
        }

        @Override
        public Parcelable saveState() {
            // No pager state is saved; pages are always rebuilt from the item list.
            return null;
        }

        @Override
        public void startUpdate(@NonNull ViewGroup arg0) {
        }

        private class ViewHolder {
            ImageView imageView;
            ProgressBar progressBar;
            Button buttonPlay;
        }
    }

    private void updateTitle(Item item) {
        // A null item gives an empty title instead of keeping the previous one.
        String title = item == null ? "" : item.name;

        ((AppCompatActivity) getActivity()).getSupportActionBar().setTitle(title);
    }

    private void castItemIfAvailable(Item item) {
        GoogleCastManager gcm = getShareBoxApplication().getGoogleCastManager();
        // Casts only when the manager is ready and the item has a non-empty preview URL. The
        // PendingIntent reopens DiaporamaActivity with the same source; with request code 0 and
        // FLAG_UPDATE_CURRENT, each cast replaces the extras of the earlier intent.
        if (gcm.isReadyToCast() && !TextUtils.isEmpty(item.preview)) {
            Intent intent = new Intent(getShareBoxApplication(), DiaporamaActivity.class);
            intent.putExtra(DiaporamaActivity.EXTRA_SOURCE, source);
            PendingIntent pendingIntent = PendingIntent.getActivity(
                    getShareBoxApplication(), 0,
                    intent,
                    PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
            gcm.castPhoto(item, pendingIntent);
        }
    }

    @Override
    protected void onItemPreCreated(final Item parentItem, final List<Pair<Item, File>> data) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (getActivity() == null) {
                    return;
                }
                PopupUtils.hideWaiting(DiaporamaFragment.this);
                mOperationService.sendFilesInBackground(parentItem.id, data);
                isItemsModified = true;
            }
        });
    }

}
