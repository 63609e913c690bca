/*
 * Creates notes.db with the single notes table whose column names come from NotesContract. Version
 * 1 is the only schema, so onUpgrade does nothing.
 */
package com.ixlalor.mobile.android.sharebox.note.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.ixlalor.mobile.android.sharebox.note.db.NotesContract.NotesColumns;

/**
 * The notes database: one table, as NotesContract describes it.
 */
public class NotesOpenHelper extends SQLiteOpenHelper {

    private static final String DATABASE_NAME = "notes.db";
    private static final int DATABASE_VERSION = 1;

    public NotesOpenHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // VERSION and FLAG default to 0 and are never null, while COLOR and MODIFICATION_DATE may
        // be null. AUTOINCREMENT stops SQLite from reusing the ids of deleted rows.
        db.execSQL("CREATE TABLE " + NotesColumns.NOTES + " ("
                + NotesColumns._ID + " INTEGER PRIMARY KEY AUTOINCREMENT, "
                + NotesColumns.SERVER_ID + " TEXT, "
                + NotesColumns.CONTENT + " TEXT, "
                + NotesColumns.VERSION + " INTEGER NOT NULL DEFAULT 0, "
                + NotesColumns.MODIFICATION_DATE + " INTEGER, "
                + NotesColumns.COLOR + " INTEGER, "
                + NotesColumns.FLAG + " INTEGER NOT NULL DEFAULT 0)");
    }

    /**
     * SQLiteOpenHelper calls this only when DATABASE_VERSION is higher than the version stored in
     * an existing database.
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }
}
