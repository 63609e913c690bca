/*
 * Tests ModelBeanService against the application's own database and storage services, fetched in
 * setUp. It covers merging a server listing into a folder, replacing the root item, and moving
 * items between favourite and plain folders. Fixtures come from ModelDatabaseServiceTest.item and
 * results are compared as name sets via names, so row order never matters. Each test seeds rows
 * with createOrUpdateItems, calls one bean-service method, then reads rows back by id to check
 * ids, parents and sync states.
 */
package com.ixlalor.mobile.android.sharebox.model;

import static com.ixlalor.mobile.android.sharebox.model.ModelDatabaseServiceTest.item;
import static com.ixlalor.mobile.android.sharebox.model.ModelDatabaseServiceTest.names;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.ixlalor.mobile.android.sharebox.ShareBoxApplication;
import com.ixlalor.mobile.android.sharebox.model.bean.Item;
import com.ixlalor.mobile.android.sharebox.model.bean.SyncState;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;

@RunWith(RobolectricTestRunner.class)
public class ModelBeanServiceTest {

    private ModelDatabaseService db;
    private ModelBeanService beans;
    private ModelStorageService storage;

    @Before
    public void setUp() {
        final ShareBoxApplication app = (ShareBoxApplication) RuntimeEnvironment.getApplication();
        db = app.getModelDatabaseService();
        beans = app.getModelBeanService();
        storage = app.getModelStorageService();
    }

    /**
     * Sets the size in place and returns the same instance so it can wrap item(...) inside list
     * literals; size is the only field that differs between the stored and listed edited.txt (5
     * then 9).
     */
    private static Item sized(Item item, long size) {
        item.size = size;
        return item;
    }

    /** A server listing brings new rows, updates known ones in place and drops the gone ones. */
    @Test
    public void mergeAddsUpdatesAndRemoves() throws Exception {
        // A synced folder under root; the merge targets it, and new or changed children are
        // expected to come out TO_SYNC.
        final Item fav = item(10, 1, "fav", true, SyncState.SYNCED);
        db.createOrUpdateItems(new ArrayList<>(Arrays.asList(item(1, null, "root", true, null), fav,
                sized(item(11, 10, "same.txt", false, SyncState.SYNCED), 5),
                sized(item(12, 10, "edited.txt", false, SyncState.SYNCED), 5),
                item(13, 10, "gone", true, SyncState.SYNCED), item(14, 13, "inGone.txt", false, SyncState.SYNCED),
                item(null, 10, "uploading.txt", false, null))));
        final Item inGone = db.getItemById(14);
        // A cached copy of an item inside "gone", created so the test can see that removing the
        // folder also deletes the item's cache file.
        final File copy = storage.getPrivateCacheItemFile(inGone);
        assertTrue(copy.createNewFile());
        // localId captured before the merge so the test can prove same.txt was updated in place
        // rather than deleted and re-inserted.
        final int localIdOfSame = db.getItemById(11).localId;

        // The listed items have no parent or sync state of their own. Against the stored rows:
        // same.txt is unchanged, edited.txt grows from 5 to 9, new.txt is new, and "gone" with its
        // child is absent.
        beans.mergeItems(fav, Arrays.asList(sized(item(11, null, "same.txt", false, null), 5),
                sized(item(12, null, "edited.txt", false, null), 9), item(15, null, "new.txt", false, null)));

        assertEquals(new HashSet<>(Arrays.asList("same.txt", "edited.txt", "new.txt", "uploading.txt")),
                names(db.getItems(10)));
        final Item same = db.getItemById(11);
        assertEquals(localIdOfSame, same.localId.intValue());
        assertEquals(SyncState.SYNCED, same.syncState);
        // A size change and a new file inside a synced folder both end up TO_SYNC, while unchanged
        // same.txt keeps SYNCED.
        assertEquals(SyncState.TO_SYNC, db.getItemById(12).syncState);
        assertEquals(SyncState.TO_SYNC, db.getItemById(15).syncState);
        // Dropping "gone" takes its descendant inGone.txt and that item's cached file with it.
        assertNull(db.getItemById(13));
        assertNull(db.getItemById(14));
        assertFalse(copy.exists());
    }

    /** Signing in to another account replaces the old root and all under it. */
    @Test
    public void anotherRootReplacesTheOldTree() {
        // Same root id sent twice, the second time with no parent: updating the root with an
        // unchanged id keeps its children, so old.txt survives.
        beans.updateRootItem(item(1, 5, "root", true, null));
        db.createOrUpdateItem(item(2, 1, "old.txt", false, null));
        beans.updateRootItem(item(1, null, "root", true, null));
        assertEquals(1, db.getItems(1).size());

        // A root with a different id replaces the tree: the old root and its child are both
        // deleted.
        beans.updateRootItem(item(50, null, "other", true, null));
        assertEquals("other", beans.getRootItem().name);
        assertNull(db.getItemById(1));
        assertNull(db.getItemById(2));
    }

    /** Moved items take their favourite marks from the folders they leave and enter. */
    @Test
    public void moveCarriesFavouriteMarks() {
        final Item root = item(1, null, "root", true, null);
        final Item fav = item(2, 1, "fav", true, SyncState.SYNCED);
        final Item plain = item(3, 1, "plain", true, null);
        db.createOrUpdateItems(new ArrayList<>(Arrays.asList(root, fav, plain,
                item(20, 2, "dir", true, SyncState.SYNCED), item(21, 20, "deep.txt", false, SyncState.SYNCED),
                item(22, 2, "kept.txt", false, SyncState.SYNCED), item(30, 3, "p.txt", false, null))));

        // Moving "dir" out of the favourite folder with false as the last argument clears the sync
        // state of the item and of its child deep.txt.
        beans.moveItems(new ArrayList<>(Arrays.asList(db.getItemById(20))), fav, plain, false);
        assertEquals(3, db.getItemById(20).parentId.intValue());
        assertFalse(db.getItemById(20).hasSyncState());
        assertFalse(db.getItemById(21).hasSyncState());

        // With true, kept.txt keeps SYNCED after leaving fav and becomes a favourite root of its
        // own beside fav.
        beans.moveItems(new ArrayList<>(Arrays.asList(db.getItemById(22))), fav, plain, true);
        assertEquals(SyncState.SYNCED, db.getItemById(22).syncState);
        assertEquals(new HashSet<>(Arrays.asList("kept.txt", "fav")), names(db.getHasSyncStateRootItems()));

        // Moving into the favourite folder marks each moved item TO_SYNC, including deep.txt under
        // the moved dir and p.txt, which had no state before.
        beans.moveItems(new ArrayList<>(Arrays.asList(db.getItemById(20), db.getItemById(30))), plain, fav, true);
        assertEquals(SyncState.TO_SYNC, db.getItemById(21).syncState);
        assertEquals(SyncState.TO_SYNC, db.getItemById(30).syncState);
        assertEquals(2, db.getItemById(30).parentId.intValue());
    }
}
