/*
 * Provides the shared fixture helpers item and names, which ModelBeanServiceTest imports, and
 * tests ModelDatabaseService on two points: item equality as the server id changes, and the raw
 * queries behind favourites, search, the root and directory deletion. item builds an unsaved Item
 * with only id, parent id, name, directory flag and sync state set. names reduces a result list to
 * a set of names, so assertions ignore order and duplicates.
 */
package com.ixlalor.mobile.android.sharebox.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.robolectric.RuntimeEnvironment;

import com.ixlalor.mobile.android.sharebox.ShareBoxApplication;
import com.ixlalor.mobile.android.sharebox.model.bean.Item;
import com.ixlalor.mobile.android.sharebox.model.bean.SyncState;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

@RunWith(RobolectricTestRunner.class)
public class ModelDatabaseServiceTest {

    static Item item(Integer id, Integer parentId, String name, boolean dir, SyncState state) {
        final Item item = new Item();
        item.id = id;
        item.parentId = parentId;
        item.name = name;
        item.isDir = dir;
        item.syncState = state;
        return item;
    }

    static Set<String> names(List<Item> items) {
        final Set<String> names = new HashSet<>();
        for (final Item item : items) {
            names.add(item.name);
        }
        return names;
    }

    /** A row before and after its server id is one item, in a list as in a set. */
    @Test
    public void anItemStaysTheSameOnceItHasAServerId() {
        // Same localId 5 with server id null, then 9, then 10. The test expects these equal and
        // findable in hash sets, so equals and hashCode cannot rest on the server id alone.
        final Item uploading = item(null, 1, "a.txt", false, SyncState.NO_SYNC);
        uploading.localId = 5;
        final Item uploaded = item(9, 1, "a.txt", false, SyncState.NO_SYNC);
        uploaded.localId = 5;
        final Item renumbered = item(10, 1, "a.txt", false, SyncState.NO_SYNC);
        renumbered.localId = 5;
        assertEquals(uploading, uploaded);
        assertTrue(new HashSet<>(Arrays.asList(uploading)).contains(uploaded));
        assertTrue(new HashSet<>(Arrays.asList(uploaded)).contains(renumbered));
    }

    /** Favourite roots: marked items whose parent is not marked (raw LEFT JOIN queries). */
    @Test
    public void favouriteRootsComeFromRawQueries() {
        final ShareBoxApplication app = (ShareBoxApplication) RuntimeEnvironment.getApplication();
        final ModelDatabaseService db = app.getModelDatabaseService();
        // Tree: root is NO_SYNC; docs is SYNCED and holds inDocs.txt and sub; single.txt is
        // TO_SYNC directly under root; plain.txt is NO_SYNC; orphan.txt is SYNCED with parent 99,
        // which has no row.
        db.createOrUpdateItems(new ArrayList<>(Arrays.asList(
                item(1, null, "root", true, SyncState.NO_SYNC),
                item(2, 1, "docs", true, SyncState.SYNCED),
                item(3, 2, "inDocs.txt", false, SyncState.SYNCED),
                item(4, 2, "sub", true, SyncState.SYNCED),
                item(5, 1, "single.txt", false, SyncState.TO_SYNC),
                item(6, 1, "plain.txt", false, SyncState.NO_SYNC),
                item(7, 99, "orphan.txt", false, SyncState.SYNCED))));

        // docs counts as a root favourite because its parent is unmarked, while sub does not
        // because docs is marked. orphan.txt counts as a root because the LEFT JOIN finds no
        // parent row at all.
        assertEquals(new HashSet<>(Arrays.asList("docs")), names(db.getHasSyncStateRootDirItems()));
        assertEquals(new HashSet<>(Arrays.asList("single.txt", "orphan.txt")), names(db.getHasSyncStateRootFileItems()));
        assertEquals(new HashSet<>(Arrays.asList("docs", "single.txt", "orphan.txt")), names(db.getHasSyncStateRootItems()));
        // Every marked directory is listed (docs and sub), but files only when they are favourite
        // roots, so inDocs.txt is left out.
        assertEquals(new HashSet<>(Arrays.asList("docs", "sub", "single.txt", "orphan.txt")),
                names(db.getSyncDirAndSingleFileItems()));
        // Ids of every row with a state other than NO_SYNC, so root (1) and plain.txt (6) are
        // excluded.
        assertEquals(new HashSet<>(Arrays.asList(2, 3, 4, 5, 7)), new HashSet<>(db.getItemIdsWithSyncState()));
        // single.txt is the one TO_SYNC row, and the test expects it first.
        assertEquals("single.txt", db.getItemsToSync().get(0).name);

        // "txt" matches the four .txt names: inDocs.txt, single.txt, plain.txt and orphan.txt.
        final List<Item> found = db.searchItems("txt");
        assertEquals(4, found.size());
        // The parents found for these hits are root (of single.txt and plain.txt) and docs (of
        // inDocs.txt); orphan.txt's parent 99 adds nothing because it has no row.
        assertEquals(new HashSet<>(Arrays.asList("root", "docs")), names(db.getParentItemsWithSyncState(found)));
        assertEquals("root", db.getRootItem().name);
        // Deleting docs yields a one-entry list, and afterwards no items remain under id 2.
        assertTrue(db.deleteDirectoryItem(db.getItemById(2)).size() == 1);
        assertEquals(0, db.getItems(2).size());
    }
}
