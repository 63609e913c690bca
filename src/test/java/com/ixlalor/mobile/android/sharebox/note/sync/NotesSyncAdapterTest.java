/*
 * Runs the notes sync adapter end to end against TestServer's notes endpoints. Each run registers
 * the local provider, signs in and adds an account, then sync drives the adapter through
 * NotesSyncService's binder and waits for its SyncResult. The single test syncs twice: first it
 * checks that a note written on each side reaches the other. Then it checks how a local colour
 * change, a local delete and a server-side edit meet. Server state is read and changed directly on
 * server.server.notes.byId.
 */
package com.ixlalor.mobile.android.sharebox.note.sync;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.accounts.Account;
import android.content.ISyncAdapter;
import android.content.ISyncContext;
import android.content.Intent;
import android.content.SyncResult;
import android.os.Bundle;
import android.os.Process;

import com.ixlalor.mobile.android.sharebox.TestServer;
import com.ixlalor.mobile.android.sharebox.auth.ShareBoxAccountUtils;
import com.ixlalor.mobile.android.sharebox.note.SBNote;
import com.ixlalor.mobile.android.sharebox.note.db.NotesContract;
import com.ixlalor.mobile.android.sharebox.note.db.NotesProvider;
import com.ixlalor.mobile.android.sharebox.note.db.NotesService;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowBinder;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

import sharebox.server.NotesEndpoints;

@RunWith(RobolectricTestRunner.class)
public class NotesSyncAdapterTest {

    @Rule
    public TestServer server = new TestServer();

    /** Runs the adapter through its service's binder, as the system's sync manager does. */
    private SyncResult sync(Account account) throws Exception {
        // The service is created, then bound with the SyncAdapter action to obtain its
        // ISyncAdapter binder.
        NotesSyncService service = Robolectric.buildService(NotesSyncService.class).create().get();
        ISyncAdapter adapter = ISyncAdapter.Stub.asInterface(service.onBind(new Intent("android.content.SyncAdapter")));
        // the adapter's binder takes sync requests from the system only
        ShadowBinder.setCallingUid(Process.SYSTEM_UID);
        // onFinished runs on the adapter's thread; the queue hands the result back to this test
        // thread.
        BlockingQueue<SyncResult> results = new ArrayBlockingQueue<>(1);
        adapter.startSync(new ISyncContext.Stub() {
            @Override
            public void sendHeartbeat() {
            }

            @Override
            public void onFinished(SyncResult result) {
                results.add(result);
            }
        }, NotesContract.AUTHORITY, account, new Bundle());
        SyncResult result = results.poll(20, TimeUnit.SECONDS);
        // the previous run's thread may not have ended yet
        return result.syncAlreadyInProgress ? sync(account) : result;
    }

    /**
     * Contents of every note currently listed in the local provider.
     */
    private List<String> localTexts() {
        List<String> texts = new ArrayList<>();
        for ( SBNote note : NotesService.getNotes(TestServer.app()) ) {
            texts.add(note.mContent);
        }
        return texts;
    }

    @Test
    public void notesGoToTheServerAndComeBack() throws Exception {
        Robolectric.setupContentProvider(NotesProvider.class, NotesContract.AUTHORITY);
        server.signIn();
        Account account = ShareBoxAccountUtils.addAccount(TestServer.app(), TestServer.LOGIN);
        NotesService.createNote(TestServer.app(), "written here", 0xFF112233);
        NotesEndpoints.Note there = new NotesEndpoints.Note();
        there.id = "x1";
        there.content = "written there";
        there.version = 3;
        // A note that exists only on the server, with id x1 and version 3.
        server.server.notes.byId.put(there.id, there);

        assertFalse(sync(account).hasError());
        // After the first sync the server holds both notes and the local list includes the
        // server's note.
        assertEquals(2, server.server.notes.byId.size());
        assertTrue(localTexts().contains("written there"));

        // changed and deleted here, changed there
        List<SBNote> notes = NotesService.getNotes(TestServer.app());
        // The local note is picked by content; the other one, which came from the server, is then
        // deleted here.
        SBNote mine = notes.get(0).mContent.equals("written here") ? notes.get(0) : notes.get(1);
        NotesService.updateNoteColor(TestServer.app(), mine.mId, 0xFF445566);
        NotesService.deleteNotes(TestServer.app(), notes.get(0) == mine ? notes.get(1) : notes.get(0));
        // The server edits the same note and raises its version to 10 while the colour is changed
        // locally.
        server.server.notes.byId.get(mine.mServerId).content = "edited there";
        server.server.notes.byId.get(mine.mServerId).version = 10;
        assertFalse(sync(account).hasError());
        // The local delete removed x1 from the server, leaving only this side's note.
        assertEquals(1, server.server.notes.byId.size());
        assertEquals(0xFF445566, server.server.notes.byId.get(mine.mServerId).color);
        // the colour changed here went up with this side's text; the server's next version came back
        assertEquals(List.of("written here"), localTexts());
        assertEquals(11, NotesService.getNotes(TestServer.app()).get(0).mVersion);
    }
}
