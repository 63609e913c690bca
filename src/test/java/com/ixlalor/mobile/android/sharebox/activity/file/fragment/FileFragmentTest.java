/*
 * Tests for the files fragment against the TestServer rule, with server.folder as the account's
 * root. setUp seeds Docs/a.txt and b.txt and waits for the root listing. Each test drives one
 * action through the fragment, such as browse, select, search, create, rename, delete, move, open,
 * properties, versions or favourite. It then checks both the list shown and the files on disk. The
 * public static helpers (signedInAccount, show, start, write, names) are also used by the other
 * screen tests.
 */
package com.ixlalor.mobile.android.sharebox.activity.file.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Looper;
import android.text.format.Formatter;
import android.widget.ListView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;


import com.ixlalor.mobile.android.sharebox.R;
import com.ixlalor.mobile.android.sharebox.TestServer;
import com.ixlalor.mobile.android.sharebox.activity.diaporama.DiaporamaActivity;
import com.ixlalor.mobile.android.sharebox.activity.diaporama.source.DiaporamaSource;
import com.ixlalor.mobile.android.sharebox.activity.file.version.VersionsActivity;
import com.ixlalor.mobile.android.sharebox.activity.main.MainActivity;
import com.ixlalor.mobile.android.sharebox.activity.move.MoveActivity;
import com.ixlalor.mobile.android.sharebox.model.bean.Config;
import com.ixlalor.mobile.android.sharebox.model.bean.Item;
import com.ixlalor.mobile.android.sharebox.model.bean.SyncState;
import com.ixlalor.mobile.android.sharebox.ui.dialog.BasicDialogFragment;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * The files screen's jobs, against the server replacement: each ends in the account's folder and
 * in the list shown.
 */
@RunWith(RobolectricTestRunner.class)
public class FileFragmentTest {

    @Rule
    public TestServer server = new TestServer();

    /**
     * The files fragment of the main screen, as found in main_content after start().
     */
    private FilePhoneFragment fragment;

    @Before
    public void setUp() throws Exception {
        // signIn comes first; signedInAccount then reads server.folder to build the stored Config.
        server.signIn();
        signedInAccount(server);
        new File(server.folder, "Docs").mkdir();
        write(new File(server.folder, "Docs/a.txt"), "hello");
        write(new File(server.folder, "b.txt"), "bee");
        fragment = (FilePhoneFragment) start().getSupportFragmentManager().findFragmentById(R.id.main_content);
        // Folders come before files in the list, and names() keeps list order, so this equality
        // also checks the sort.
        TestServer.await(() -> names(fragment).equals(Arrays.asList("Docs", "b.txt")));
    }

    /** What the sign-in leaves: the Config and the root folder stored. */
    public static void signedInAccount(final TestServer server) {
        final Config config = new Config();
        // The root is the server's item for the account folder; its id is copied into rootItemId
        // so both fields agree.
        config.rootItem = server.server.itemOf(server.folder);
        config.rootItemId = config.rootItem.id;
        TestServer.app().getPreferencesService().setConfig(config);
        // The same root item is stored in the model bean service as well as in the preferences
        // Config.
        TestServer.app().getModelBeanService().updateRootItem(config.rootItem);
    }

    /** The fragment alone in an activity. */
    public static <F extends Fragment> F show(final F fragment) {
        // setup() takes the bare activity through its lifecycle, and commitNow attaches the
        // fragment synchronously, so its view exists when this returns.
        final AppCompatActivity activity = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
        activity.getSupportFragmentManager().beginTransaction().add(android.R.id.content, fragment).commitNow();
        return fragment;
    }

    /** The main screen, on its first section: the files. */
    public static MainActivity start() {
        final MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Idling the main looper runs posted work, so the first section's fragment is in
        // main_content when the caller looks it up.
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    public static void write(final File file, final String content) throws Exception {
        // Creates or overwrites the file with the text's UTF-8 bytes.
        Files.write(file.toPath(), content.getBytes(StandardCharsets.UTF_8));
    }

    /**
     * Names in the fragment's list order, so tests comparing with a fixed list check order as well
     * as content.
     */
    public static List<String> names(final FilePhoneFragment fragment) {
        final List<String> names = new ArrayList<>();
        for (final Item item : fragment.getAllItems()) {
            names.add(item.name);
        }
        return names;
    }

    /**
     * Returns the first shown item with exactly this name and fails the test with that name when
     * there is none.
     */
    private Item shown(final String name) {
        for (final Item item : fragment.getAllItems()) {
            if (item.name.equals(name)) {
                return item;
            }
        }
        throw new AssertionError(name + " not shown");
    }

    /**
     * Matches rows by Item name and clicks the first match, passing its index as both position and
     * id.
     */
    private void click(final ListView list, final String name) {
        for (int i = 0; i < list.getCount(); i++) {
            if (((Item) list.getItemAtPosition(i)).name.equals(name)) {
                list.performItemClick(list, i, i);
                return;
            }
        }
        throw new AssertionError(name + " not listed");
    }

    @Test
    public void browseFolderBackAndRefresh() throws Exception {
        click(fragment.listView, "Docs");
        TestServer.await(() -> names(fragment).equals(Collections.singletonList("a.txt")));
        fragment.requireActivity().onBackPressed();
        TestServer.await(() -> names(fragment).equals(Arrays.asList("Docs", "b.txt")));
        // At the root, with no search open, the fragment does not consume back, so it returns
        // false.
        assertFalse(fragment.onBackPressed());

        // A file written straight into the server folder is only listed after onRefresh asks for
        // the listing again.
        write(new File(server.folder, "c.txt"), "sea");
        fragment.onRefresh();
        TestServer.await(() -> names(fragment).equals(Arrays.asList("Docs", "b.txt", "c.txt")));
    }

    @Test
    public void selectionMenuFollowsTheSelection() {
        // A long press on row 0, Docs, opens the selection mode. With one folder selected, rename
        // is offered but photo editing and download are not.
        fragment.listView.getOnItemLongClickListener().onItemLongClick(fragment.listView, null, 0, 0);
        final android.view.Menu menu = fragment.mSelectionActionMode.getMenu();
        assertTrue(menu.findItem(R.id.menu_rename).isVisible());
        assertFalse(menu.findItem(R.id.menu_editphoto).isVisible());
        assertFalse(menu.findItem(R.id.menu_download).isVisible());
        // A click while selecting adds b.txt to the selection; with two items selected, rename is
        // hidden.
        fragment.onItemClicked(shown("b.txt"));
        assertFalse(menu.findItem(R.id.menu_rename).isVisible());
        // Finishing the action mode must also clear the mode field and the selection.
        fragment.mSelectionActionMode.finish();
        assertNull(fragment.mSelectionActionMode);
        assertTrue(fragment.selectedItems.isEmpty());
    }

    @Test
    public void searchThenBack() throws Exception {
        // "A.T" finds a.txt inside Docs, so search ignores case and looks below the current
        // folder.
        fragment.onSearchStart("A.T");
        TestServer.await(() -> names(fragment).equals(Collections.singletonList("a.txt")));
        write(new File(server.folder, "Docs/data.txt"), "new");
        // A refresh during a search re-runs the query, which now also finds data.txt.
        fragment.onRefresh();
        TestServer.await(() -> names(fragment).equals(Arrays.asList("a.txt", "data.txt")));
        assertTrue(fragment.isCurrentContextSearchItem());
        // Back leaves the search and returns to the root listing.
        fragment.onBackPressed();
        TestServer.await(() -> names(fragment).equals(Arrays.asList("Docs", "b.txt")));
    }

    @Test
    public void aPhotoOpensTheSlideshow() throws Exception {
        // The .jpg name makes this file a photo, so a click opens the slideshow for result, with
        // the clicked item selected.
        write(new File(server.folder, "c.jpg"), "jpeg");
        fragment.onRefresh();
        TestServer.await(() -> names(fragment).contains("c.jpg"));
        click(fragment.listView, "c.jpg");
        final Intent slideshow = shadowOf(fragment.requireActivity()).getNextStartedActivityForResult().intent;
        assertEquals(DiaporamaActivity.class.getName(), slideshow.getComponent().getClassName());
        assertEquals("c.jpg", ((DiaporamaSource) slideshow.getParcelableExtra(DiaporamaActivity.EXTRA_SOURCE)).selectedItem().name);
    }

    @Test
    public void aLateFolderLoadIsDropped() throws Exception {
        // The root is captured before the search replaces the current context.
        final Item root = fragment.currentParentItem;
        fragment.onSearchStart("b.");
        TestServer.await(() -> names(fragment).equals(Collections.singletonList("b.txt")));
        // A root load started while search results are shown is awaited with get(); idling then
        // delivers its result, which must leave the search list unchanged.
        fragment.loadItemsFromDB(root, true, null);
        fragment.asyncTaskLoadItemsFromDB.get();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Collections.singletonList("b.txt"), names(fragment));

        fragment.onBackPressed();
        TestServer.await(() -> names(fragment).equals(Arrays.asList("Docs", "b.txt")));
        // This second load runs back at the root but races a logout; after the logout, idling its
        // delivery must not throw.
        fragment.loadItemsFromDB(root, true, null);
        final AsyncTask<Void, Void, List<Item>[]> load = fragment.asyncTaskLoadItemsFromDB;
        TestServer.app().logout(fragment.requireActivity());
        load.get();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void createFolderInNameOrderAndRefuseEmptyName() throws Exception {
        // A name of only spaces is refused before anything is sent.
        assertFalse(fragment.checkItemName("  "));
        // a.md is written directly, so the listing after creating the folder shows the order:
        // folders Archive and Docs, then files a.md and b.txt by name.
        write(new File(server.folder, "a.md"), "a");
        fragment.createDirectory("Archive", null);
        TestServer.await(() -> names(fragment).equals(Arrays.asList("Archive", "Docs", "a.md", "b.txt")));
        assertTrue(new File(server.folder, "Archive").isDirectory());
    }

    @Test
    public void renameFileAndFolder() {
        // A file is renamed first, then a folder; the folder's content must move with it on disk.
        fragment.renameItem(shown("b.txt"), "c.txt");
        TestServer.await(() -> names(fragment).contains("c.txt"));
        fragment.renameItem(shown("Docs"), "Papers");
        TestServer.await(() -> names(fragment).equals(Arrays.asList("Papers", "c.txt")));
        assertTrue(new File(server.folder, "Papers/a.txt").exists());
        assertTrue(new File(server.folder, "c.txt").exists());
    }

    @Test
    public void deleteAfterConfirmation() {
        // Delete only opens the confirm_deletion dialog, so Docs is still on disk after this call.
        fragment.delete(new ArrayList<>(Collections.singletonList(shown("Docs"))));
        final BasicDialogFragment dialog = (BasicDialogFragment) fragment.getParentFragmentManager().findFragmentByTag("confirm_deletion");
        assertTrue(new File(server.folder, "Docs").exists());
        // Replays the dialog's OK with its target request code and stored intent, which is what
        // runs the deletion.
        fragment.onActivityResult(dialog.getTargetRequestCode(), Activity.RESULT_OK, dialog.getArguments().getParcelable("intent"));
        TestServer.await(() -> names(fragment).equals(Collections.singletonList("b.txt")));
        assertFalse(new File(server.folder, "Docs").exists());
    }

    @Test
    public void moveIntoAFolder() {
        // moveItems starts MoveActivity for result; the test runs that activity from the captured
        // intent.
        fragment.moveItems(new ArrayList<>(Collections.singletonList(shown("b.txt"))));
        final Intent intent = shadowOf(fragment.requireActivity()).getNextStartedActivityForResult().intent;
        final ActivityController<MoveActivity> controller = Robolectric.buildActivity(MoveActivity.class, intent).setup();
        final MoveActivity move = controller.get();
        final ListView folders = move.findViewById(R.id.listViewItems);
        // Only one folder, Docs, is offered as a destination.
        TestServer.await(() -> folders.getCount() == 1);
        click(folders, "Docs");
        // Inside Docs there are no subfolders, so the picker shows its empty view.
        TestServer.await(() -> folders.getCount() == 0 && move.findViewById(R.id.linearLayoutEmpty).isShown());
        // Done in the custom action bar confirms Docs as the target and finishes with RESULT_OK.
        move.getSupportActionBar().getCustomView().findViewById(R.id.actionbar_done).performClick();
        TestServer.await(move::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(move).getResultCode());

        // Request code 14 with no data is fed back to the fragment as the move's result, after
        // which the root lists only Docs.
        fragment.onActivityResult(14, Activity.RESULT_OK, null);
        TestServer.await(() -> names(fragment).equals(Collections.singletonList("Docs")));
        assertTrue(new File(server.folder, "Docs/b.txt").exists());
    }

    @Test
    public void openWithAnotherApp() throws Exception {
        // Opening a file first copies it into the private cache, then starts an ACTION_VIEW with a
        // content URI; the await covers the download.
        fragment.openItem(shown("b.txt"));
        TestServer.await(() -> shadowOf(fragment.requireActivity()).peekNextStartedActivity() != null);
        final Intent view = shadowOf(fragment.requireActivity()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("content", view.getData().getScheme());
        final File copy = TestServer.app().getModelStorageService().getPrivateCacheItemFile(shown("b.txt"));
        assertEquals("bee", new String(Files.readAllBytes(copy.toPath()), StandardCharsets.UTF_8));
    }

    @Test
    public void propertiesAndVersions() throws Exception {
        // The properties dialog for Docs carries its size, 5 bytes from "hello" in a.txt,
        // formatted as the platform formats file sizes.
        fragment.properties(shown("Docs"));
        TestServer.await(() -> fragment.getParentFragmentManager().findFragmentByTag("properties") != null);
        final String text = fragment.getParentFragmentManager().findFragmentByTag("properties").requireArguments().getString("msg");
        assertTrue(text, text.contains(Formatter.formatFileSize(fragment.getContext(), 5)));

        final File file = new File(server.folder, "b.txt");
        // keepVersion stores the current b.txt as an older version before it is overwritten, so
        // two versions exist and the newest is listed first as v2.
        server.server.items.keepVersion(file);
        write(file, "bee two");
        fragment.showVersions(shown("b.txt"));
        final Intent intent = shadowOf(fragment.requireActivity()).getNextStartedActivityForResult().intent;
        final VersionsActivity versions = Robolectric.buildActivity(VersionsActivity.class, intent).setup().get();
        final ListView list = versions.findViewById(R.id.listViewItems);
        TestServer.await(() -> list.getAdapter() != null && list.getAdapter().getCount() == 2);
        assertTrue(((String) list.getAdapter().getItem(0)).startsWith("v2"));
    }

    @Test
    public void markAndUnmarkFavourite() {
        // The same call toggles the mark: the first call syncs and caches b.txt, and the second
        // clears syncState to null and deletes the cached copy.
        fragment.syncOrUnSyncItems(Collections.singletonList(shown("b.txt")));
        final File copy = TestServer.app().getModelStorageService().getPrivateCacheItemFile(shown("b.txt"));
        TestServer.await(() -> shown("b.txt").syncState == SyncState.SYNCED && copy.exists());

        fragment.syncOrUnSyncItems(Collections.singletonList(shown("b.txt")));
        TestServer.await(() -> shown("b.txt").syncState == null);
        assertFalse(copy.exists());
    }
}
