/*
 * Tests NotesService and NotesProvider through the application's content resolver, registering the
 * provider at the start of each test. The first test follows a note's sync flag through creation,
 * a colour change and deletion. The second checks that a selection passed with one note's URI
 * cannot reach other notes. flag reads the raw FLAG column through a note's URI and returns -1
 * when no row matches, which separates a removed row from one flagged as deleted.
 */
package com.ixlalor.mobile.android.sharebox.note.db;

import static org.junit.Assert.assertEquals;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;


import com.ixlalor.mobile.android.sharebox.note.SBNote;
import com.ixlalor.mobile.android.sharebox.note.db.NotesContract.NotesColumns;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class NotesServiceTest {

    private final Context context = RuntimeEnvironment.getApplication();

    /** Each write marks the note for the sync; a delete keeps a note the server has until the sync. */
    @Test
    public void writesFlagNotesForTheSync() {
        Robolectric.setupContentProvider(NotesProvider.class, NotesContract.AUTHORITY);
        NotesService.createNote(context, "local", 0xFF000001);
        NotesService.createNote(context, "synced", 0xFF000002);
        List<SBNote> notes = NotesService.getNotes(context);
        assertEquals(2, notes.size());
        // getNotes order is not relied on; each note is picked by its content.
        SBNote synced = notes.get(0).mContent.equals("synced") ? notes.get(0) : notes.get(1);
        SBNote local = notes.get(0) == synced ? notes.get(1) : notes.get(0);
        // Server id and FLAG_SYNCED are written straight through the resolver, as a finished sync
        // would leave them.
        ContentValues values = new ContentValues();
        values.put(NotesColumns.SERVER_ID, "s1");
        values.put(NotesColumns.FLAG, NotesService.FLAG_SYNCED);
        context.getContentResolver().update(NotesContract.noteUri(synced.mId), values, null, null);

        // Changing a synced note is expected to set FLAG_MODIFIED.
        NotesService.updateNoteColor(context, synced.mId, 0xFF000003);
        assertEquals(NotesService.FLAG_MODIFIED, flag(synced.mId));

        // After the delete, getNotes lists neither note. The never-synced note has no row left
        // (-1), while the synced one keeps a row flagged FLAG_DELETED for the sync to pass on.
        NotesService.deleteNotes(context, local, synced);
        assertEquals(0, NotesService.getNotes(context).size());
        assertEquals(-1, flag(local.mId));
        assertEquals(NotesService.FLAG_DELETED, flag(synced.mId));
    }

    /** A selection on one note's URI only narrows it, even with an OR. */
    @Test
    public void oneNoteUriKeepsItsNoteWithAnOrSelection() {
        Robolectric.setupContentProvider(NotesProvider.class, NotesContract.AUTHORITY);
        NotesService.createNote(context, "a", 0xFF000001);
        NotesService.createNote(context, "b", 0xFF000002);
        List<SBNote> notes = NotesService.getNotes(context);
        SBNote a = notes.get(0).mContent.equals("a") ? notes.get(0) : notes.get(1);
        // This selection matches both notes, whose colours are passed as decimal strings.
        String either = NotesColumns.COLOR + " = ? OR " + NotesColumns.COLOR + " = ?";
        String[] colors = { "" + 0xFF000001, "" + 0xFF000002 };
        ContentValues values = new ContentValues();
        values.put(NotesColumns.CONTENT, "c");
        // If the note's id did not restrict the whole OR, both rows would match and these counts
        // would be 2; a count of 1 and one surviving note show only note a was touched.
        assertEquals(1, context.getContentResolver().update(NotesContract.noteUri(a.mId), values, either, colors));
        assertEquals(1, context.getContentResolver().delete(NotesContract.noteUri(a.mId), either, colors));
        assertEquals(1, NotesService.getNotes(context).size());
    }

    private int flag(int id) {
        try (Cursor cursor = context.getContentResolver().query(NotesContract.noteUri(id),
                new String[] { NotesColumns.FLAG }, null, null, null)) {
            return cursor.moveToFirst() ? cursor.getInt(0) : -1;
        }
    }
}
