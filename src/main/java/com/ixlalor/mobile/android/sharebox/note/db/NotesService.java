package com.ixlalor.mobile.android.sharebox.note.db;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import com.ixlalor.mobile.android.sharebox.note.SBNote;
import com.ixlalor.mobile.android.sharebox.note.db.NotesContract.NotesColumns;

import java.util.ArrayList;
import java.util.List;

/**
 * Reads and writes the notes through NotesProvider. Every write marks the note for the notes sync
 * in its FLAG column.
 */
public final class NotesService {

    /** FLAG values: in step with the server, changed here since the last sync, deleted here. */
    public static final int FLAG_SYNCED = 0;
    public static final int FLAG_MODIFIED = 1;
    public static final int FLAG_DELETED = 2;

    private NotesService() {
    }

    /**
     * The notes not deleted, newest modification first.
     */
    public static List<SBNote> getNotes(Context context) {
        final List<SBNote> notes = new ArrayList<SBNote>();
        final Cursor cursor = context.getContentResolver().query(NotesColumns.CONTENT_URI, NotesColumns.PROJECTION_ALL,
                NotesColumns.FLAG + " != ?", new String[] { String.valueOf(FLAG_DELETED) }, NotesColumns.SORT_ORDER_DEFAULT);
        if ( cursor != null ) {
            try {
                while ( cursor.moveToNext() ) {
                    notes.add(new SBNote(cursor));
                }
            } finally {
                cursor.close();
            }
        }
        return notes;
    }

    public static void createNote(Context context, String content, int color) {
        final ContentValues values = new ContentValues();
        values.put(NotesColumns.CONTENT, content);
        values.put(NotesColumns.COLOR, color);
        values.put(NotesColumns.MODIFICATION_DATE, System.currentTimeMillis());
        values.put(NotesColumns.FLAG, FLAG_MODIFIED);
        context.getContentResolver().insert(NotesColumns.CONTENT_URI, values);
    }

    public static void updateNoteContent(Context context, int id, String content) {
        final ContentValues values = new ContentValues();
        values.put(NotesColumns.CONTENT, content);
        values.put(NotesColumns.MODIFICATION_DATE, System.currentTimeMillis());
        values.put(NotesColumns.FLAG, FLAG_MODIFIED);
        context.getContentResolver().update(NotesContract.noteUri(id), values, null, null);
    }

    public static void updateNoteColor(Context context, int id, int color) {
        final ContentValues values = new ContentValues();
        values.put(NotesColumns.COLOR, color);
        values.put(NotesColumns.FLAG, FLAG_MODIFIED);
        context.getContentResolver().update(NotesContract.noteUri(id), values, null, null);
    }

    /**
     * A note the server never had goes at once; one it has is kept, flagged, until the sync deletes
     * it there.
     */
    public static void deleteNotes(Context context, SBNote... notes) {
        final ContentResolver resolver = context.getContentResolver();
        final ContentValues values = new ContentValues();
        values.put(NotesColumns.FLAG, FLAG_DELETED);
        for ( SBNote note : notes ) {
            resolver.delete(NotesContract.noteUri(note.mId), NotesColumns.SERVER_ID + " IS NULL", null);
            resolver.update(NotesContract.noteUri(note.mId), values, NotesColumns.SERVER_ID + " IS NOT NULL", null);
        }
    }
}
