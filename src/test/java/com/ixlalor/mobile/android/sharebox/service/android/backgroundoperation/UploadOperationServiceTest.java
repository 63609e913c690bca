/*
 * Drives the app's background upload against a TestServer rule. Each test signs in and records
 * every item whose upload finishes or stops. It then sends a temporary file named same.txt and
 * waits on that record before checking the rows that ModelDatabaseService holds for the parent.
 */
package com.ixlalor.mobile.android.sharebox.service.android.backgroundoperation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.util.Pair;

import com.ixlalor.mobile.android.sharebox.TestServer;
import com.ixlalor.mobile.android.sharebox.model.ModelDatabaseService;
import com.ixlalor.mobile.android.sharebox.model.bean.Item;
import com.ixlalor.mobile.android.sharebox.model.bean.ItemLocalState;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The background upload queue's rules: a file sent again keeps one row (which a late cancel leaves),
 * a refused one loses its row.
 */
@RunWith(RobolectricTestRunner.class)
public class UploadOperationServiceTest {

    @Rule
    public TestServer server = new TestServer();

    private final ModelDatabaseService db = TestServer.app().getModelDatabaseService();
    /**
     * Finished and stopped uploads both land here, so its size counts uploads that ended either
     * way. A copy-on-write list lets await read it while callbacks add to it.
     */
    private final List<Item> ended = new CopyOnWriteArrayList<>();
    private int rootId;

    @Before
    public void setUp() {
        server.signIn();
        rootId = TestServer.app().getPreferencesService().getConfig().rootItemId;
        TestServer.app().getOperationService().addOnUploadItemListener(new FileTransferService.OnItemUploadListener() {
            public void onItemUploadStarted(Item item) {
            }

            public void onItemUploadProgress(Item item, Long uploaded, Long total) {
            }

            public void onItemUploadFinished(Item item) {
                ended.add(item);
            }

            public void onItemUploadStopped(Item item) {
                ended.add(item);
            }
        });
    }

    /**
     * Each call makes a fresh temporary directory but uses the same file name, so two sends to one
     * parent meet on the same name. The row is created or updated with state UPLOADING and the
     * file's length before the upload is queued.
     */
    private Item send(final int parentId, final String content) throws Exception {
        final File file = new File(Files.createTempDirectory("local").toFile(), "same.txt");
        Files.write(file.toPath(), content.getBytes());
        final Item item = new Item();
        item.parentId = parentId;
        item.name = file.getName();
        item.size = file.length();
        item.localState = ItemLocalState.UPLOADING;
        TestServer.app().getOperationService().sendFilesInBackground(parentId, Collections.singletonList(Pair.create(db.createOrUpdateItem(item), file)));
        return item;
    }

    @Test
    public void aFileSentAgainKeepsOneRow() throws Exception {
        // "one" is 3 bytes and "two!" is 4, so the asserted size of 4 shows that the one remaining
        // row belongs to the second upload.
        send(rootId, "one");
        TestServer.await(() -> ended.size() == 1);
        final Item pending = send(rootId, "two!");
        TestServer.await(() -> ended.size() == 2);
        // Waiting for two ended uploads first means this cancel arrives after the upload is over.
        // The row must survive it.
        TestServer.app().getOperationService().cancelSendFileInBackground(pending);
        final List<Item> rows = db.getItems(rootId);
        assertEquals(1, rows.size());
        assertEquals(ItemLocalState.UPLOADED, rows.get(0).localState);
        assertEquals(Long.valueOf(4), rows.get(0).size);
    }

    @Test
    public void aRefusedUploadLosesItsRow() throws Exception {
        // The test relies on parent id 9999 not existing on the server, so the upload is refused
        // and still ends through the listener.
        send(9999, "lost");
        TestServer.await(() -> ended.size() == 1);
        // The lookup by name and parent must find nothing once the refused upload has ended.
        assertNull(db.getItemByNameNParentId("same.txt", 9999));
    }
}
