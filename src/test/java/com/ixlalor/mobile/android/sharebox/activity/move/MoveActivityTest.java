/*
 * Checks the move screen and the move operation against the test server. Before each test a user
 * is signed in with a device account, and the server folder gets Docs with an empty Sub,
 * Docs/a.txt and a root b.txt. The helpers open MoveActivity for one item and its old parent, wait
 * for the folder list, and press done in the action bar. The last test skips the screen, calls the
 * operation service directly and keeps the error code given to the failure callback.
 */
package com.ixlalor.mobile.android.sharebox.activity.move;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.ListView;

import com.ixlalor.mobile.android.sharebox.R;
import com.ixlalor.mobile.android.sharebox.TestServer;
import com.ixlalor.mobile.android.sharebox.activity.file.fragment.FileFragmentTest;
import com.ixlalor.mobile.android.sharebox.http.ErrorCodeUtils;
import com.ixlalor.mobile.android.sharebox.model.bean.Item;
import com.ixlalor.mobile.android.sharebox.model.bean.SyncState;
import com.ixlalor.mobile.android.sharebox.operation.BaseOperationResultListener;
import com.ixlalor.mobile.android.sharebox.operation.core.Operation;
import com.ixlalor.mobile.android.sharebox.operation.core.exception.OperationException;
import com.ixlalor.mobile.android.sharebox.ui.dialog.BasicDialogFragment;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

/**
 * The move's rules: no request into the items' own folder, a destination only listed by the
 * server, the keep-favourite question answered, and what the server refuses.
 */
@RunWith(RobolectricTestRunner.class)
public class MoveActivityTest {

    @Rule
    public TestServer server = new TestServer();

    private Item root;

    @Before
    public void setUp() throws Exception {
        server.signIn();
        FileFragmentTest.signedInAccount(server);
        root = TestServer.app().getModelBeanService().getRootItem();
        new File(server.folder, "Docs/Sub").mkdirs();
        FileFragmentTest.write(new File(server.folder, "Docs/a.txt"), "hello");
        FileFragmentTest.write(new File(server.folder, "b.txt"), "bee");
    }

    /**
     * Returns the server's own item for a path, built from the server rather than read from the
     * local database.
     */
    private Item item(final String path) {
        return server.server.itemOf(new File(server.folder, path));
    }

    /**
     * The intent carries the old parent and a one-item list; the class is set afterwards, when the
     * activity is built.
     */
    private MoveActivity move(final Item oldParent, final Item item) {
        final Intent intent = new Intent().putExtra(MoveActivity.EXTRA_OLD_PARENT_ITEM, oldParent)
                .putParcelableArrayListExtra(MoveActivity.EXTRA_ITEMS_TO_MOVE, new ArrayList<>(Collections.singletonList(item)));
        final MoveActivity move = Robolectric.buildActivity(MoveActivity.class, intent.setClass(TestServer.app(), MoveActivity.class)).setup().get();
        final ListView folders = move.findViewById(R.id.listViewItems);
        // Waits until the folder list has at least one entry, so the tests can tap into it.
        TestServer.await(() -> folders.getCount() > 0);
        return move;
    }

    private static void done(final MoveActivity move) {
        move.getSupportActionBar().getCustomView().findViewById(R.id.actionbar_done).performClick();
    }

    @Test
    public void noMoveIntoTheItemsOwnFolder() {
        // b.txt already sits in the root the picker shows. Done therefore shows no loading dialog,
        // keeps the screen open and leaves the file in place.
        final MoveActivity move = move(root, item("b.txt"));
        done(move);
        assertNull(move.getSupportFragmentManager().findFragmentByTag("loading"));
        assertFalse(move.isFinishing());
        assertTrue(new File(server.folder, "b.txt").exists());
    }

    @Test
    public void intoAFolderNotStoredLocally() {
        final MoveActivity move = move(root, item("b.txt"));
        final ListView folders = move.findViewById(R.id.listViewItems);
        // Position 0 is Docs; once it opens, its only folder, Sub, is listed.
        folders.performItemClick(folders, 0, 0);
        TestServer.await(() -> folders.getCount() == 1);
        done(move);
        TestServer.await(move::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(move).getResultCode());
        assertTrue(new File(server.folder, "Docs/b.txt").exists());
    }

    @Test
    public void outOfAFavouriteFolderAsksWhetherToKeepTheMark() {
        final Item docs = item("Docs");
        // Docs and a.txt are stored locally as SYNCED, so moving a.txt out of Docs is a move out
        // of a favourite folder.
        docs.syncState = SyncState.SYNCED;
        final Item a = item("Docs/a.txt");
        a.syncState = SyncState.SYNCED;
        TestServer.app().getModelDatabaseService().createOrUpdateItems(new ArrayList<>(List.of(docs, a)));

        final MoveActivity move = move(docs, a);
        done(move);
        // The question appears asynchronously. It cannot be cancelled, so the move waits for an
        // answer.
        TestServer.await(() -> move.getSupportFragmentManager().findFragmentByTag("EXTRA_TAG_KEEP_FAVORITE") != null);
        final BasicDialogFragment question = (BasicDialogFragment) move.getSupportFragmentManager().findFragmentByTag("EXTRA_TAG_KEEP_FAVORITE");
        assertFalse(question.isCancelable());
        // Answering with RESULT_CANCELED still moves a.txt to the root and finishes the screen,
        // but clears its local syncState to null.
        move.onDialogResult("EXTRA_TAG_KEEP_FAVORITE", Activity.RESULT_CANCELED, question.getArguments().getParcelable("intent"));
        assertTrue(move.isFinishing());
        assertNull(TestServer.app().getModelDatabaseService().getItemById(a.id).syncState);
        assertTrue(new File(server.folder, "a.txt").exists());
    }

    private ErrorCodeUtils.ErrorCode moveFailure(final Item item, final Item into) {
        final AtomicReference<ErrorCodeUtils.ErrorCode> failure = new AtomicReference<>();
        // Only the detailed failure callback is overridden, so the reference holds a code only
        // once the move has failed.
        TestServer.app().getOperationService().moveItemsV2(Collections.singletonList(item), into.id, new BaseOperationResultListener<List<Item>>() {
            @Override
            public void operationFailedDetailed(final Operation operation, final OperationException e, final ErrorCodeUtils.ErrorCode errorCode) {
                failure.set(errorCode);
            }
        });
        TestServer.await(() -> failure.get() != null);
        return failure.get();
    }

    @Test
    public void theServerRefusesImpossibleMoves() throws Exception {
        // Moving Docs into its own Sub fails with UNKNOWN, and so does moving b.txt into Docs once
        // a Docs/b.txt exists.
        assertEquals(ErrorCodeUtils.ErrorCode.UNKNOWN, moveFailure(item("Docs"), item("Docs/Sub")));
        FileFragmentTest.write(new File(server.folder, "Docs/b.txt"), "other");
        assertEquals(ErrorCodeUtils.ErrorCode.UNKNOWN, moveFailure(item("b.txt"), item("Docs")));
        final Item gone = item("b.txt");
        new File(server.folder, "b.txt").delete();
        // An item read before its file was deleted fails with ITEM_NOT_EXISTS.
        assertEquals(ErrorCodeUtils.ErrorCode.ITEM_NOT_EXISTS, moveFailure(gone, root));
        // Sub is still a directory, so the refused move into it left the tree as it was.
        assertTrue(new File(server.folder, "Docs/Sub").isDirectory());
    }
}
