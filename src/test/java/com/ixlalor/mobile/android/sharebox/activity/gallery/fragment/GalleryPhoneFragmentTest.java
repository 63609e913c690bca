/*
 * Exercises the phone gallery fragment inside MainActivity against the test server. Photos are
 * written into the server folder as tiny JPEGs with chosen modification times, then the fragment
 * is swapped into the main content. Because loads run on AsyncTask threads, every check polls the
 * grid adapter's count and the empty-message view rather than asserting straight away. The tests
 * cover the album list and one album, month grouping with its preview limit, album and item sorts,
 * the small-album filter, search, selection actions, a slideshow result and the map fed by one
 * gallery sync run. After each test the shared database helper is released, but only once the
 * background pool is idle.
 */
package com.ixlalor.mobile.android.sharebox.activity.gallery.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.accounts.Account;
import android.content.SyncResult;
import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.view.Menu;
import android.view.View;
import android.widget.GridView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.google.android.gms.maps.MapView;
import com.ixlalor.mobile.android.sharebox.R;
import com.ixlalor.mobile.android.sharebox.TestServer;
import com.ixlalor.mobile.android.sharebox.activity.main.MainActivity;
import com.ixlalor.mobile.android.sharebox.auth.ShareBoxAccountUtils;
import com.ixlalor.mobile.android.sharebox.gallerysync.GallerySyncAdapter;
import com.ixlalor.mobile.android.sharebox.model.bean.Album;
import com.ixlalor.mobile.android.sharebox.model.bean.AlbumItemsByMonth;
import com.ixlalor.mobile.android.sharebox.model.bean.Item;
import com.ixlalor.mobile.android.sharebox.ui.dialog.BasicDialogFragment;
import com.ixlalor.mobile.android.sharebox.ui.layout.CheckableFrameLayout;

import com.j256.ormlite.android.apptools.OpenHelperManager;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.fakes.RoboMenuItem;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.util.List;
import java.util.concurrent.ThreadPoolExecutor;

import javax.imageio.ImageIO;

/**
 * The gallery on a phone, against the server replacement: albums, an album, months, sorts,
 * filters, search, selection, map and the gallery sync.
 */
@RunWith(RobolectricTestRunner.class)
public class GalleryPhoneFragmentTest {

    /**
     * DAY is one day in milliseconds. JAN_2020 lies in mid-January 2020, so offsets of a few hours
     * or days stay in January, while 60 days earlier falls in November 2019.
     */
    private static final long DAY = 24L * 3600 * 1000;
    private static final long JAN_2020 = 1579000000000L;

    @Rule
    public TestServer server = new TestServer();

    @After
    public void releaseDatabase() {
        releaseWhenIdle();
    }

    /** Lets the background loads still running end before the database is closed for the next test. */
    public static void releaseWhenIdle() {
        // The cast relies on THREAD_POOL_EXECUTOR being a ThreadPoolExecutor. getActiveCount is
        // only approximate, hence the poll, and only after it reads zero is the ORMLite helper
        // released. The method is public and static so the tablet test can reuse it.
        TestServer.await(() -> ((ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR).getActiveCount() == 0);
        OpenHelperManager.releaseHelper();
    }

    /**
     * Set by open and read by count and message, so every helper below needs open to have run
     * first.
     */
    private GalleryPhoneFragment fragment;
    private GridView grid;

    private void photo(String path, long time) throws IOException {
        final File file = new File(server.folder, path);
        file.getParentFile().mkdirs();
        // A real 8x8 JPEG makes the file an image to the server. Its modification time is then set
        // explicitly because the month and date checks depend on it.
        ImageIO.write(new BufferedImage(8, 8, BufferedImage.TYPE_INT_RGB), "jpg", file);
        file.setLastModified(time);
    }

    /** Opens the gallery on the album list. */
    private void open() {
        open("NAME");
    }

    private void open(String albumSortType) {
        // The album sort preference is stored before the fragment exists, because the tests choose
        // the opening mode this way; GEO makes the gallery open on the map instead of the grid.
        TestServer.app().getApplicationPreference().putAlbumSortType(albumSortType);
        server.signIn();
        final AppCompatActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        fragment = new GalleryPhoneFragment();
        // commitNow makes the fragment view exist on the next line, where the grid is looked up.
        activity.getSupportFragmentManager().beginTransaction().replace(R.id.main_content, fragment).commitNow();
        grid = fragment.getView().findViewById(R.id.gridViewGallery);
    }

    private int count() {
        return grid.getAdapter().getCount();
    }

    /**
     * Returns null while the empty view is hidden. A wait on message() == null therefore means
     * content is shown, not an empty or error notice.
     */
    private String message() {
        final View empty = fragment.getView().findViewById(R.id.linearLayoutEmpty);
        return empty.getVisibility() == View.VISIBLE
                ? ((TextView) fragment.getView().findViewById(R.id.textViewMsg)).getText().toString() : null;
    }

    @Test
    public void albumsThenAnAlbumThenBack() throws IOException {
        photo("Holidays/a.jpg", JAN_2020);
        photo("Holidays/b.jpg", JAN_2020 + DAY);
        // notes.jpg.txt is not an image, so Docs never becomes an album and the list holds only
        // Holidays.
        photo("Docs/notes.jpg.txt", JAN_2020);
        open();
        TestServer.await(() -> count() == 1 && message() == null);
        assertEquals("Holidays", ((Album) grid.getAdapter().getItem(0)).name);

        // Tapping the first album switches the context to that album's items, the two Holidays
        // photos.
        grid.performItemClick(null, 0, 0);
        TestServer.await(() -> fragment.isCurrentContextAlbumItem() && count() == 2);

        // onBackPressed returns true when the fragment handles back itself, here by returning from
        // the album to the album list.
        assertTrue(fragment.onBackPressed());
        TestServer.await(() -> fragment.isCurrentContextAlbum() && count() == 1);
    }

    @Test
    public void photosByMonthAndOneWholeMonth() throws IOException {
        // Nine photos one hour apart span JAN_2020 to JAN_2020 plus 8 hours, all in January.
        // old.jpg, 60 days earlier, falls in November 2019, which gives the two month groups.
        for (int i = 0; i < 9; i++) {
            photo("Trip/" + i + ".jpg", JAN_2020 + i * 3600 * 1000L);
        }
        photo("Trip/old.jpg", JAN_2020 - 60 * DAY);
        open("DATE");
        TestServer.await(() -> count() == 2 && message() == null);
        final AlbumItemsByMonth january = (AlbumItemsByMonth) grid.getAdapter().getItem(0);
        assertEquals("2020-01", january.date);
        // January shows only MONTH_PREVIEW_COUNT photos and counts the rest as hidden, so preview
        // plus hidden equals the nine photos.
        assertEquals(GalleryFragment.MONTH_PREVIEW_COUNT, january.items.size());
        assertEquals(9 - GalleryFragment.MONTH_PREVIEW_COUNT, january.hiddenItemsCount);

        // Loading the single month lists all nine photos instead of the preview.
        fragment.loadAlbumItemsForOneMonth(january.date);
        TestServer.await(() -> fragment.isCurrentContextAlbumItemForOneMonth() && count() == 9);
    }

    @Test
    public void sortsAlbumsAndItems() throws IOException {
        // Alpha holds old.jpg (day 0) and clip.mp4 (day 2), and Beta holds new.jpg (day 1); sorted
        // by name, Alpha is first.
        photo("Beta/new.jpg", JAN_2020 + DAY);
        photo("Alpha/old.jpg", JAN_2020);
        photo("Alpha/clip.mp4", JAN_2020 + 2 * DAY);
        open();
        TestServer.await(() -> count() == 2 && message() == null);
        assertEquals("Alpha", ((Album) grid.getAdapter().getItem(0)).name);
        // The sort type is set directly and a Beta-first list is passed in, so the assertion shows
        // sortAlbums reorders by date and does not just keep the input order.
        fragment.albumSortType = GalleryFragment.SortType.DATE;
        final List<Album> albums = new java.util.ArrayList<>(java.util.Arrays.asList(
                (Album) grid.getAdapter().getItem(1), (Album) grid.getAdapter().getItem(0)));
        fragment.sortAlbums(albums);
        assertEquals("Alpha", albums.get(0).name);

        // Inside Alpha, clip.mp4 comes first. Sorting by name then leaves old.jpg second, after
        // clip.mp4, and sorting by type moves old.jpg first, ahead of the video.
        fragment.loadAlbumItems((Album) grid.getAdapter().getItem(0));
        TestServer.await(() -> count() == 2 && "clip.mp4".equals(((Item) grid.getAdapter().getItem(0)).name));
        fragment.onOptionsItemSelected(new RoboMenuItem(R.id.menu_sort_name));
        TestServer.await(() -> "old.jpg".equals(((Item) grid.getAdapter().getItem(1)).name));
        fragment.onOptionsItemSelected(new RoboMenuItem(R.id.menu_sort_type));
        TestServer.await(() -> "old.jpg".equals(((Item) grid.getAdapter().getItem(0)).name));
    }

    @Test
    public void filterHidesSmallAlbumsAndSearchFindsByName() throws IOException {
        // Holidays gets five photos and Work one, so only Work counts as a small album.
        for (int i = 0; i < 5; i++) {
            photo("Holidays/" + i + ".jpg", JAN_2020);
        }
        photo("Work/board.jpg", JAN_2020);
        open();
        TestServer.await(() -> count() == 2 && message() == null);
        // An unchecked menu item turns the filter on and hides Work. A checked item, as sent next,
        // turns it off again, so the handler acts on the item's state before the tap.
        fragment.onOptionsItemSelected(new RoboMenuItem(R.id.menu_filter_smallalbum));
        TestServer.await(() -> count() == 1);
        final RoboMenuItem checked = new RoboMenuItem(R.id.menu_filter_smallalbum);
        checked.setChecked(true);
        fragment.onOptionsItemSelected(checked);
        TestServer.await(() -> count() == 2);

        // "holi" finds "Holidays", so the search matches part of a name regardless of case.
        fragment.onSearchStart("holi");
        TestServer.await(() -> fragment.isCurrentContextSearchAlbum() && count() == 1 && message() == null);
        // A search with no match shows SEARCH_NO_RESULT in the empty view instead of an empty
        // grid.
        fragment.onSearchStart("nothing");
        TestServer.await(() -> fragment.getString(R.string.SEARCH_NO_RESULT).equals(message()));
    }

    @Test
    public void selectionActionsOnPhotosAndAlbums() throws IOException {
        photo("Holidays/a.jpg", JAN_2020);
        photo("Holidays/b.jpg", JAN_2020);
        open();
        TestServer.await(() -> count() == 1 && message() == null);
        final Album album = (Album) grid.getAdapter().getItem(0);
        // Selecting an album opens the selection action mode. An album allows properties, but not
        // delete or photo editing.
        fragment.selectOrDeselectAlbumWithViewUpdate(new CheckableFrameLayout(fragment.getContext(), null), album);
        final Menu albumMenu = fragment.selectionActionMode.getMenu();
        assertTrue(albumMenu.findItem(R.id.menu_properties).isVisible());
        assertFalse(albumMenu.findItem(R.id.menu_delete).isVisible());
        assertFalse(albumMenu.findItem(R.id.menu_editphoto).isVisible());
        // Download on an album fetches each of its photos into the app's external Downloads folder
        // and then ends the selection mode.
        albumMenu.performIdentifierAction(R.id.menu_download, 0);
        final File downloads = fragment.requireActivity().getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS);
        TestServer.await(() -> new File(downloads, "a.jpg").exists() && new File(downloads, "b.jpg").exists());
        assertNull(fragment.selectionActionMode);

        fragment.loadAlbumItems(album);
        TestServer.await(() -> count() == 2 && message() == null);
        // Selecting a single photo and choosing delete first shows the confirm_deletion dialog,
        // which nothing here answers on screen.
        fragment.selectOrDeselectAlbumItemWithViewUpdate(new CheckableFrameLayout(fragment.getContext(), null),
                (Item) grid.getAdapter().getItem(0));
        fragment.selectionActionMode.getMenu().performIdentifierAction(R.id.menu_delete, 0);
        final BasicDialogFragment dialog = (BasicDialogFragment) fragment.getParentFragmentManager().findFragmentByTag("confirm_deletion");
        // Feeds back what the dialog would send on OK: its target request code and the intent
        // stored in its arguments.
        fragment.onActivityResult(dialog.getTargetRequestCode(), Activity.RESULT_OK, dialog.getArguments().getParcelable("intent"));
        // The grid drops to one photo and the file is gone from the server folder.
        TestServer.await(() -> count() == 1);
        assertFalse(new File(server.folder, "Holidays/a.jpg").exists());
    }

    @Test
    public void aSlideshowDeletionReloadsTheAlbum() throws IOException {
        photo("Holidays/a.jpg", JAN_2020);
        photo("Holidays/b.jpg", JAN_2020);
        open();
        TestServer.await(() -> count() == 1 && message() == null);
        fragment.loadAlbumItems((Album) grid.getAdapter().getItem(0));
        TestServer.await(() -> count() == 2 && message() == null);
        // getView builds the second photo's cell, and its click starts the slideshow for a result.
        // Deleting b.jpg on the server before the result returns leaves the reload only one photo
        // to show.
        grid.getAdapter().getView(1, null, grid).performClick();
        final ShadowActivity activity = Shadows.shadowOf(fragment.requireActivity());
        final Intent slideshow = activity.getNextStartedActivityForResult().intent;
        new File(server.folder, "Holidays/b.jpg").delete();
        // A RESULT_OK from the slideshow makes the fragment reload the album.
        activity.receiveResult(slideshow, Activity.RESULT_OK, null);
        TestServer.await(() -> count() == 1);
    }

    @Test
    public void mapShowsAMarkerPerPhotoOfTheDatabase() throws IOException {
        photo("Holidays/a.jpg", JAN_2020);
        photo("Holidays/b.jpg", JAN_2020);
        server.signIn();
        // The map shows the photos stored in the database, so one sync run stores them before the
        // gallery opens.
        runGallerySync();
        open("GEO");
        final MapView map = fragment.getView().findViewById(R.id.mapView);
        assertTrue(fragment.isCurrentContextAlbumItemByGeo());
        // Two photos give two child views on the map, one marker each.
        TestServer.await(() -> map.getChildCount() == 2);
    }

    private static final String AUTHORITY = "com.ixlalor.mobile.android.sharebox.gallery.stub.provider";

    private void runGallerySync() {
        final Bundle extras = new Bundle();
        extras.putBoolean("com.ixlalor.mobile.android.sharebox.gallerysync.EXTRAS_REQUESTED", true);
        // onPerformSync is called directly on the test thread, with a null provider client and a
        // fresh SyncResult, so the sync has ended when it returns.
        new GallerySyncAdapter(TestServer.app()).onPerformSync(new Account(TestServer.LOGIN,
                ShareBoxAccountUtils.ACCOUNT_TYPE), extras, AUTHORITY, null, new SyncResult());
    }
}
