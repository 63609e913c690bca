/*
 * Robolectric tests of the favourites section of the main screen, run against the TestServer rule.
 * setUp signs in, seeds Docs/a.txt, b.txt and c.txt, and marks the first two listed items for sync
 * from the files fragment. It waits until their database rows are SYNCED with a cached copy. It
 * then opens drawer entry 1 and waits for the new fragment to list Docs and b.txt. Each test
 * starts from that favourites list and checks folder opening, search history, sync, unmarking or
 * the tablet fragment classes.
 */
package com.ixlalor.mobile.android.sharebox.activity.favorite;

import static com.ixlalor.mobile.android.sharebox.activity.file.fragment.FileFragmentTest.names;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.widget.ListView;

import com.ixlalor.mobile.android.sharebox.R;
import com.ixlalor.mobile.android.sharebox.TestServer;
import com.ixlalor.mobile.android.sharebox.activity.file.fragment.FileFragmentTest;
import com.ixlalor.mobile.android.sharebox.activity.file.fragment.FilePhoneFragment;
import com.ixlalor.mobile.android.sharebox.activity.file.fragment.FileTabletFragment;
import com.ixlalor.mobile.android.sharebox.activity.main.MainActivity;
import com.ixlalor.mobile.android.sharebox.model.bean.Item;
import com.ixlalor.mobile.android.sharebox.model.bean.SyncState;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.fakes.RoboMenuItem;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * The favourites screen: Docs and b.txt are marked from the files screen and synced, then the
 * Favourites section is opened from the drawer.
 */
@RunWith(RobolectricTestRunner.class)
public class FavoriteFragmentTest {

    @Rule
    public TestServer server = new TestServer();

    /**
     * The main screen started in setUp; shown() reads its content area after each navigation.
     */
    private MainActivity activity;

    /**
     * The files fragment first shown, kept so the tablet test can check its class.
     */
    private FilePhoneFragment files;

    /**
     * The fragment in the content area after the drawer click, which is the one every test works
     * on.
     */
    private FilePhoneFragment favorites;

    @Before
    public void setUp() throws Exception {
        server.signIn();
        FileFragmentTest.signedInAccount(server);
        new File(server.folder, "Docs").mkdir();
        FileFragmentTest.write(new File(server.folder, "Docs/a.txt"), "hello");
        FileFragmentTest.write(new File(server.folder, "b.txt"), "bee");
        FileFragmentTest.write(new File(server.folder, "c.txt"), "sea");
        activity = FileFragmentTest.start();
        files = shown();
        // Only the count is awaited here; the list order the other tests rely on is folders first,
        // then files by name: Docs, b.txt, c.txt.
        TestServer.await(() -> names(files).size() == 3);
        final List<Item> marked = new ArrayList<>(files.getAllItems());
        // Index 2 is c.txt in that order, so only Docs and b.txt are marked.
        marked.remove(2);
        files.syncOrUnSyncItems(marked, null);
        // Waiting on a.txt as well as b.txt checks that marking the folder Docs also syncs the
        // file inside it.
        TestServer.await(() -> isSynced("a.txt") && isSynced("b.txt"));

        final ListView drawer = activity.findViewById(R.id.main_drawer);
        // Drawer position 1 is the entry these tests treat as the favourites section.
        drawer.performItemClick(drawer, 1, 1);
        // Idling the main looper runs the fragment swap, so shown() finds the favourites fragment
        // rather than the files one.
        shadowOf(Looper.getMainLooper()).idle();
        favorites = shown();
        TestServer.await(() -> names(favorites).equals(Arrays.asList("Docs", "b.txt")));
    }

    /**
     * Returns whatever fragment currently fills main_content; the cast fails if it is not a
     * FilePhoneFragment.
     */
    private FilePhoneFragment shown() {
        return (FilePhoneFragment) activity.getSupportFragmentManager().findFragmentById(R.id.main_content);
    }

    /**
     * Looks the name up in the database; the first SYNCED match decides, by whether its private
     * cache file exists. It returns false when no match is SYNCED, so a not-yet-synced item keeps
     * the await polling.
     */
    private static boolean isSynced(final String name) {
        for (final Item item : TestServer.app().getModelDatabaseService().searchItems(name)) {
            if (item.syncState == SyncState.SYNCED) {
                return TestServer.app().getModelStorageService().getPrivateCacheItemFile(item).exists();
            }
        }
        return false;
    }

    @Test
    public void openAFavouriteFolder() {
        assertTrue(favorites instanceof FavoritePhoneFragment);
        // Index 0 is Docs, so loading it should list only its one file.
        favorites.loadItems(favorites.getAllItems().get(0));
        TestServer.await(() -> names(favorites).equals(Collections.singletonList("a.txt")));
    }

    @Test
    public void searchKeepsTheLastQueries() {
        favorites.onSearchStart("b.");
        TestServer.await(() -> names(favorites).equals(Collections.singletonList("b.txt")));
        favorites.onSearchStart("A");
        TestServer.await(() -> names(favorites).equals(Collections.singletonList("a.txt")));
        // The stored history puts the latest query first: "A" was searched after "b.".
        assertEquals(Arrays.asList("A", "b."), TestServer.app().getPreferencesService().getSearchFavoriteHistory());
    }

    @Test
    public void syncDownloadsNewContent() throws Exception {
        FileFragmentTest.write(new File(server.folder, "Docs/d.txt"), "dee");
        // Dispatching the sync menu item should fetch d.txt, which was added to the already marked
        // Docs folder after setUp.
        favorites.onOptionsItemSelected(new RoboMenuItem(R.id.menu_launchsync));
        TestServer.await(() -> isSynced("d.txt"));
    }

    @Test
    public void unmarkLeavesTheList() {
        // Index 1 is b.txt; passing onFavoritesNeedSync as the callback is what makes the list
        // reload without it.
        favorites.syncOrUnSyncItems(Collections.singletonList(favorites.getAllItems().get(1)), favorites::onFavoritesNeedSync);
        TestServer.await(() -> names(favorites).equals(Collections.singletonList("Docs")));
    }

    @Test
    @Config(qualifiers = "sw720dp")
    public void tabletScreens() {
        assertTrue(files instanceof FileTabletFragment);
        assertTrue(favorites instanceof FavoriteTabletFragment);
    }
}
