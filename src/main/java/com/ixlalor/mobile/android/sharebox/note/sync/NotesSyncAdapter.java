/*
 * Runs the notes sync in two steps, in a fixed order. sendLocalChanges pushes each locally flagged
 * note to the server and marks it synced. takeServerNotes then fetches the server's full list and
 * applies updates, deletions and insertions to the local table in one batch. Both steps read rows
 * through PROJECTION by column position and convert notes to and from JSON as ServerNote with
 * Gson. HTTP failures are counted as I/O errors in the SyncResult, and provider failures as a
 * database error.
 */
package com.ixlalor.mobile.android.sharebox.note.sync;

import android.accounts.Account;
import android.content.AbstractThreadedSyncAdapter;
import android.content.ContentProviderClient;
import android.content.ContentProviderOperation;
import android.content.ContentValues;
import android.content.Context;
import android.content.OperationApplicationException;
import android.content.SyncResult;
import android.database.Cursor;
import android.os.Bundle;
import android.os.RemoteException;

import com.github.kevinsawicki.http.HttpRequest;
import com.google.gson.Gson;
import com.ixlalor.mobile.android.sharebox.ShareBoxApplication;
import com.ixlalor.mobile.android.sharebox.http.AdvHttpRequester;
import com.ixlalor.mobile.android.sharebox.log.ShareBoxLogger;
import com.ixlalor.mobile.android.sharebox.note.db.NotesContract;
import com.ixlalor.mobile.android.sharebox.note.db.NotesContract.NotesColumns;
import com.ixlalor.mobile.android.sharebox.note.db.NotesService;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * Syncs the notes table with the server's "notes" resource: first sends the notes written,
 * recoloured or deleted here (FLAG), then takes the server's list, which wins for every note not
 * changed here since.
 */
public class NotesSyncAdapter extends AbstractThreadedSyncAdapter {

    private static final String NOTES_URI = "notes";

    /**
     * Columns are read below by position (0 id, 1 server id, 2 content, 3 version, 4 date, 5
     * colour, 6 flag), so reordering this array breaks both sync steps.
     */
    private static final String[] PROJECTION = { NotesColumns._ID, NotesColumns.SERVER_ID, NotesColumns.CONTENT,
            NotesColumns.VERSION, NotesColumns.MODIFICATION_DATE, NotesColumns.COLOR, NotesColumns.FLAG };

    /** A note as the server sends and takes it. */
    static class ServerNote {
        /**
         * Gson maps these field names to the JSON keys; id holds the server's id, which is stored
         * locally as SERVER_ID.
         */
        String id;
        String content;
        int color;
        long version;
        long modificationDate;
    }

    private final Gson mGson = new Gson();

    public NotesSyncAdapter(Context context) {
        super(context, true);
    }

    @Override
    public void onPerformSync(Account account, Bundle extras, String authority, ContentProviderClient provider,
            SyncResult syncResult) {
        final AdvHttpRequester requester = ((ShareBoxApplication) getContext().getApplicationContext()).getAdvHttpRequester();
        try {
            // Sending first means the list fetched next already includes this device's edits, and
            // leaves that step only rows that are in step to overwrite.
            sendLocalChanges(requester, provider, syncResult);
            takeServerNotes(requester, provider, syncResult);
        } catch (HttpRequest.HttpRequestException e) {
            ShareBoxLogger.w(this, "notes sync failed: " + e.getMessage());
            syncResult.stats.numIoExceptions++;
        } catch (RemoteException | OperationApplicationException e) {
            ShareBoxLogger.w(this, "notes sync failed: " + e.getMessage());
            syncResult.databaseError = true;
        }
    }

    private void sendLocalChanges(AdvHttpRequester requester, ContentProviderClient provider, SyncResult syncResult)
            throws RemoteException {
        // Selects only rows whose FLAG is not synced, that is, notes modified or deleted here.
        final Cursor cursor = provider.query(NotesColumns.CONTENT_URI, PROJECTION, NotesColumns.FLAG + " != ?",
                new String[] { String.valueOf(NotesService.FLAG_SYNCED) }, null);
        try {
            while ( cursor.moveToNext() ) {
                final int id = cursor.getInt(0);
                final String serverId = cursor.getString(1);
                // A deleted note is removed on the server at its id before its row is dropped
                // here, and no upload follows for it.
                if ( cursor.getInt(6) == NotesService.FLAG_DELETED ) {
                    requester.check(requester.delete(NOTES_URI + "/" + serverId));
                    provider.delete(NotesContract.noteUri(id), null, null);
                    syncResult.stats.numDeletes++;
                    continue;
                }
                final ServerNote note = new ServerNote();
                note.content = cursor.getString(2);
                note.version = cursor.getLong(3);
                note.modificationDate = cursor.getLong(4);
                note.color = cursor.getInt(5);
                // A note with no server id yet is created with POST; a note the server already
                // knows is replaced with PUT at its id.
                final HttpRequest request = serverId == null ? requester.post(NOTES_URI)
                        : requester.put(NOTES_URI + "/" + serverId);
                request.contentType(HttpRequest.CONTENT_TYPE_JSON, HttpRequest.CHARSET_UTF8).send(mGson.toJson(note));
                requester.check(request);
                // The response body is read as the stored note. Its id and version replace the
                // local ones and the row goes back to synced, so it is not sent again. Each row is
                // updated on its own, so a failure part way leaves the rows not yet sent flagged
                // for the next sync.
                final ServerNote sent = mGson.fromJson(request.body(), ServerNote.class);
                final ContentValues values = new ContentValues();
                values.put(NotesColumns.SERVER_ID, sent.id);
                values.put(NotesColumns.VERSION, sent.version);
                values.put(NotesColumns.FLAG, NotesService.FLAG_SYNCED);
                provider.update(NotesContract.noteUri(id), values, null, null);
                syncResult.stats.numUpdates++;
            }
        } finally {
            cursor.close();
        }
    }

    private void takeServerNotes(AdvHttpRequester requester, ContentProviderClient provider, SyncResult syncResult)
            throws RemoteException, OperationApplicationException {
        // Reads the server's full list and indexes it by server id; if an id repeats, the later
        // entry replaces the earlier one.
        final HttpRequest request = requester.get(NOTES_URI);
        requester.check(request);
        final Map<String, ServerNote> serverNotes = new HashMap<String, ServerNote>();
        for ( ServerNote note : mGson.fromJson(request.body(), ServerNote[].class) ) {
            serverNotes.put(note.id, note);
        }

        final ArrayList<ContentProviderOperation> operations = new ArrayList<ContentProviderOperation>();
        final Cursor cursor = provider.query(NotesColumns.CONTENT_URI, PROJECTION, NotesColumns.SERVER_ID + " IS NOT NULL",
                null, null);
        try {
            while ( cursor.moveToNext() ) {
                // The server note is removed from the map before the flag check, so a note skipped
                // for local changes is not inserted again as new at the end.
                final ServerNote note = serverNotes.remove(cursor.getString(1));
                // A note changed here since the first step is sent on the next sync.
                if ( cursor.getInt(6) != NotesService.FLAG_SYNCED ) {
                    continue;
                }
                // Example: the server list is {a v2, b v1} and the local synced rows are a v1 and
                // c. a is updated to v2, c is deleted because the server no longer has it, and b,
                // still in the map, is inserted. Equal versions leave a row untouched.
                if ( note == null ) {
                    operations.add(ContentProviderOperation.newDelete(NotesContract.noteUri(cursor.getInt(0))).build());
                    syncResult.stats.numDeletes++;
                } else if ( note.version != cursor.getLong(3) ) {
                    operations.add(ContentProviderOperation.newUpdate(NotesContract.noteUri(cursor.getInt(0)))
                            .withValues(values(note)).build());
                    syncResult.stats.numUpdates++;
                }
            }
        } finally {
            cursor.close();
        }
        for ( ServerNote note : serverNotes.values() ) {
            operations.add(ContentProviderOperation.newInsert(NotesColumns.CONTENT_URI).withValues(values(note)).build());
            syncResult.stats.numInserts++;
        }
        // All the changes are applied in one applyBatch call, which is skipped when nothing
        // changed.
        if ( !operations.isEmpty() ) {
            provider.applyBatch(operations);
        }
    }

    /**
     * Builds a full row from a server note with FLAG set to synced, and is used for both updates
     * and inserts.
     */
    private static ContentValues values(ServerNote note) {
        final ContentValues values = new ContentValues();
        values.put(NotesColumns.SERVER_ID, note.id);
        values.put(NotesColumns.CONTENT, note.content);
        values.put(NotesColumns.COLOR, note.color);
        values.put(NotesColumns.VERSION, note.version);
        values.put(NotesColumns.MODIFICATION_DATE, note.modificationDate);
        values.put(NotesColumns.FLAG, NotesService.FLAG_SYNCED);
        return values;
    }
}
