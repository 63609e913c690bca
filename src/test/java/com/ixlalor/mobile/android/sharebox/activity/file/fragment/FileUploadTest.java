/*
 * Upload tests for the files fragment. pick() runs the file or media picker the fragment started,
 * makes a choice and returns the picker's result intent. The test then feeds that intent to
 * onActivityResult as the user's return would. Other tests skip the picker and build the
 * EXTRA_FILES intent by hand, to hit the size and name limits or to hold an upload pending behind
 * a socket that never answers. uploaded() confirms success on the server disk and in the database.
 */
package com.ixlalor.mobile.android.sharebox.activity.file.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.os.Environment;
import android.view.View;
import android.widget.ListView;

import androidx.appcompat.app.AppCompatActivity;

import com.ixlalor.mobile.android.sharebox.FakeMediaStore;
import com.ixlalor.mobile.android.sharebox.R;
import com.ixlalor.mobile.android.sharebox.TestServer;
import com.ixlalor.mobile.android.sharebox.activity.browser.BrowserFileActivity;
import com.ixlalor.mobile.android.sharebox.activity.browser.BrowserMediaActivity;
import com.ixlalor.mobile.android.sharebox.model.bean.Item;
import com.ixlalor.mobile.android.sharebox.model.bean.ItemLocalState;
import com.ixlalor.mobile.android.sharebox.service.localgallery.LocalGalleryAlbum;
import com.ixlalor.mobile.android.sharebox.service.localgallery.LocalGalleryItem;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.function.Consumer;

/**
 * Uploads from the files screen: files, a folder or photos picked on the device reach the shown
 * folder and the account's folder; the account's limits refuse them; a pending upload is cancelled.
 */
@RunWith(RobolectricTestRunner.class)
public class FileUploadTest {

    @Rule
    public TestServer server = new TestServer();

    private FilePhoneFragment fragment;
    /**
     * Robolectric's external storage directory, where the tests put the files the pickers offer.
     */
    private final File storage = Environment.getExternalStorageDirectory();

    @Before
    public void setUp() {
        server.signIn();
        // Stores the signed-in root item from the Config, so the fragment has a folder to upload
        // into.
        TestServer.app().getModelBeanService().updateRootItem(TestServer.app().getPreferencesService().getConfig().rootItem);
        // Granting read access lets the pickers list the device storage.
        shadowOf(TestServer.app()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        storage.mkdirs();
        fragment = (FilePhoneFragment) FileFragmentTest.start().getSupportFragmentManager().findFragmentById(R.id.main_content);
        // Any non-null list means the first load finished, even an empty one.
        TestServer.await(() -> fragment.getAllItems() != null);
    }

    /** The picker the screen started, run by the user; returns its result. */
    private Intent pick(final Class<? extends AppCompatActivity> picker, final Consumer<ListView> choose) {
        // Checks that the started activity is the expected picker before running it.
        final Intent started = shadowOf(fragment.requireActivity()).getNextStartedActivityForResult().intent;
        assertEquals(picker.getName(), started.getComponent().getClassName());
        final AppCompatActivity activity = Robolectric.buildActivity(picker, started).setup().get();
        final ListView list = activity.findViewById(R.id.files);
        // Rows are filled asynchronously, so choosing waits for at least one row.
        TestServer.await(() -> list.getCount() > 0);
        choose.accept(list);
        // Done in the custom action bar returns the selection, and the picker must finish with
        // RESULT_OK.
        activity.getSupportActionBar().getCustomView().findViewById(R.id.actionbar_done).performClick();
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        return shadowOf(activity).getResultIntent();
    }

    /**
     * Matches gallery albums by name, gallery items by path and other rows by toString, each by
     * suffix; the first match wins.
     */
    private static int position(final ListView list, final String name) {
        for ( int i = 0; i < list.getCount(); i++ ) {
            final Object row = list.getItemAtPosition(i);
            final String shown = row instanceof LocalGalleryAlbum ? ((LocalGalleryAlbum) row).name
                    : row instanceof LocalGalleryItem ? ((LocalGalleryItem) row).path : row.toString();
            if ( shown.endsWith(name) ) {
                return i;
            }
        }
        throw new AssertionError(name + " not listed");
    }

    private static void click(final ListView list, final String name) {
        final int i = position(list, name);
        list.performItemClick(list, i, i);
    }

    /**
     * True only when the file is on the server disk and its database row, found by the server's
     * id, is UPLOADED.
     */
    private boolean uploaded(final String path) {
        final File file = new File(server.folder, path);
        final Item item = TestServer.app().getModelDatabaseService().getItemById(server.server.idOf(file));
        return file.exists() && item != null && item.localState == ItemLocalState.UPLOADED;
    }

    private static String read(final File file) throws Exception {
        return new String(Files.readAllBytes(file.toPath()), "UTF-8");
    }

    @Test
    public void addTwoFilesFromStorage() throws Exception {
        FileFragmentTest.write(new File(storage, "one.txt"), "first");
        FileFragmentTest.write(new File(storage, "two.txt"), "second");
        fragment.addFile();
        final Intent result = pick(BrowserFileActivity.class, list -> {
            click(list, "one.txt");
            click(list, "two.txt");
        });
        // Request code 1 is the one these tests use for every picker result.
        fragment.onActivityResult(1, Activity.RESULT_OK, result);
        // The rows appear first; the upload states are awaited separately.
        TestServer.await(() -> FileFragmentTest.names(fragment).containsAll(Arrays.asList("one.txt", "two.txt")));
        TestServer.await(() -> uploaded("one.txt") && uploaded("two.txt"));
        assertEquals("first", read(new File(server.folder, "one.txt")));
        assertEquals("second", read(new File(server.folder, "two.txt")));
    }

    @Test
    public void addAFolderFromStorage() throws Exception {
        new File(storage, "Trip").mkdir();
        FileFragmentTest.write(new File(storage, "Trip/a.txt"), "aa");
        FileFragmentTest.write(new File(storage, "Trip/b.txt"), "bb");
        fragment.addFile();
        // Clicking the checkbox container of a freshly made row view for Trip selects the whole
        // folder, so both its files upload.
        final Intent result = pick(BrowserFileActivity.class, list -> list.getAdapter()
                .getView(position(list, "Trip"), null, list).findViewById(R.id.cbx_container).performClick());
        fragment.onActivityResult(1, Activity.RESULT_OK, result);
        TestServer.await(() -> uploaded("Trip/a.txt") && uploaded("Trip/b.txt"));
        assertEquals("bb", read(new File(server.folder, "Trip/b.txt")));
    }

    @Test
    public void addPhotosFromTheMedia() throws Exception {
        // The fake media store supplies the photo list the media picker reads; the photo is
        // registered after it is written.
        FakeMediaStore.install();
        final File photo = new File(storage, "DCIM/Camera/p1.jpg");
        photo.getParentFile().mkdirs();
        FileFragmentTest.write(photo, "jpeg");
        FakeMediaStore.PHOTOS.add(photo);
        fragment.addMedia();
        final Intent result = pick(BrowserMediaActivity.class, list -> {
            // The media picker lists albums first; Camera is opened, then p1.jpg is chosen.
            click(list, "Camera");
            click(list, "p1.jpg");
        });
        fragment.onActivityResult(1, Activity.RESULT_OK, result);
        // The photo lands in a folder named after its album.
        TestServer.await(() -> uploaded("Camera/p1.jpg"));
    }

    @Test
    public void tooLargeOrTooLongNameIsRefused() throws Exception {
        // The server's limit drops to 4 bytes and the app signs in again; the 5-byte file is then
        // refused with the file_toolarge dialog.
        server.server.maxFileSize = 4;
        server.signIn();
        final File large = new File(storage, "large.txt");
        FileFragmentTest.write(large, "12345");
        fragment.onActivityResult(1, Activity.RESULT_OK, new Intent().putExtra("EXTRA_FILES", new HashSet<>(Collections.singleton(large))));
        assertNotNull(fragment.getParentFragmentManager().findFragmentByTag("file_toolarge"));

        // Ten-character "long name " repeated 26 times makes a 260-character name, refused with
        // the filename_toolong dialog; the file is never written.
        final File longName = new File(storage, String.join("", Collections.nCopies(26, "long name ")));
        fragment.onActivityResult(1, Activity.RESULT_OK, new Intent().putExtra("EXTRA_FILES", new HashSet<>(Collections.singleton(longName))));
        assertNotNull(fragment.getParentFragmentManager().findFragmentByTag("filename_toolong"));
        // Neither refused file reached the server folder.
        assertEquals(0, server.folder.list().length);
    }

    @Test
    public void cancelAPendingUpload() throws Exception {
        final File file = new File(storage, "late.txt");
        FileFragmentTest.write(file, "late");
        // A loopback socket on a free port that never calls accept, so the upload gets no reply
        // and stays UPLOADING while the server URL points there.
        try ( ServerSocket silent = new ServerSocket(0, 1, InetAddress.getLoopbackAddress()) ) {
            TestServer.app().getConfiguration().setServerUrl("http://127.0.0.1:" + silent.getLocalPort() + "/");
            fragment.onActivityResult(1, Activity.RESULT_OK, new Intent().putExtra("EXTRA_FILES", new HashSet<>(Collections.singleton(file))));
            TestServer.await(() -> FileFragmentTest.names(fragment).contains("late.txt"));
            final Item pending = fragment.getAllItems().get(FileFragmentTest.names(fragment).indexOf("late.txt"));
            assertEquals(ItemLocalState.UPLOADING, pending.localState);

            final View cancel = new View(fragment.requireContext());
            // The cancel handler is bound to a bare view; clicking it must drop the row and empty
            // the upload queue.
            fragment.bindItemCancelClick(cancel, pending);
            cancel.performClick();
            TestServer.await(() -> !FileFragmentTest.names(fragment).contains("late.txt"));
            assertTrue(TestServer.app().getOperationService().getUploadOperationService().items().isEmpty());
        }
        // Checked after the socket is closed: the cancelled file never reached the account folder.
        assertFalse(new File(server.folder, "late.txt").exists());
    }
}
