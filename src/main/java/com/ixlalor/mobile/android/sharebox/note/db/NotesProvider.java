/*
 * Serves the notes table through a content provider. A static URI matcher sorts each URI into a
 * whole-table form or a single-row form ending in a numeric id, and query, insert, update and
 * delete build their SQL from that form. Each successful write notifies the content resolver
 * unless the calling thread is inside applyBatch. applyBatch wraps all operations in one database
 * transaction and sends a single root-URI notification once the batch succeeds. Cursors from query
 * are registered on that root URI, so they hear about both kinds of change.
 */
package com.ixlalor.mobile.android.sharebox.note.db;

import android.content.ContentProvider;
import android.content.ContentProviderOperation;
import android.content.ContentProviderResult;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.OperationApplicationException;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;
import android.text.TextUtils;

import com.ixlalor.mobile.android.sharebox.note.db.NotesContract.NotesColumns;

import java.util.ArrayList;

public class NotesProvider extends ContentProvider {

    private static final int NOTES_URI_CODE = 0;
    private static final int NOTE_URI_CODE = 1;
    private static final UriMatcher sUriMatcher = new UriMatcher(
            UriMatcher.NO_MATCH);

    private NotesOpenHelper mHelper;
    /**
     * Per-thread flag, so a batch on one thread suppresses notifications only for writes made by
     * that thread; an unset value means no batch.
     */
    private final ThreadLocal<Boolean> mIsInBatchMode = new ThreadLocal<Boolean>();

    static {
        sUriMatcher.addURI(NotesContract.AUTHORITY, NotesColumns.NOTES, NOTES_URI_CODE);
        // The # wildcard matches digits only, so the id later inlined into WHERE clauses is always
        // numeric.
        sUriMatcher.addURI(NotesContract.AUTHORITY, NotesColumns.NOTES + "/#", NOTE_URI_CODE);
    }

    @Override
    public boolean onCreate() {
        mHelper = new NotesOpenHelper(getContext());
        return true;
    }

    @Override
    public String getType(Uri uri) {
        // Dir type for the table URI, item type for a single-row URI; any other URI, including one
        // with another authority, throws.
        switch (sUriMatcher.match(uri)) {
            case NOTES_URI_CODE:
                return NotesColumns.DIR_TYPE;
            case NOTE_URI_CODE:
                return NotesColumns.ITEM_TYPE;
            default:
                throw new IllegalArgumentException(
                        "Unsupported URI: " + uri);
        }
    }

    @Override
    public Cursor query(final Uri uri, final String projection[], final String selection, final String[] selectionArgs, final String sortOrder) {
        final SQLiteDatabase db = mHelper.getReadableDatabase();
        final SQLiteQueryBuilder qb = new SQLiteQueryBuilder();
        String orderBy;
        switch (sUriMatcher.match(uri)) {
            case NOTES_URI_CODE:
                qb.setTables(NotesColumns.NOTES);
                // An empty or null sort order falls back to newest modification first; the
                // single-row case passes the caller's order through unchanged.
                orderBy = TextUtils.isEmpty(sortOrder)
                        ? NotesColumns.SORT_ORDER_MODIFICATION_DATE_DESC
                        : sortOrder;
                break;

            case NOTE_URI_CODE:
                qb.setTables(NotesColumns.NOTES);
                qb.appendWhere(NotesColumns._ID + " = " + uri.getLastPathSegment());
                orderBy = sortOrder;
                break;

            default:
                throw new IllegalArgumentException(
                        "Unsupported URI: " + uri);
        }
        final Cursor c = qb.query(db, projection, selection, selectionArgs,
                null, null, orderBy);
        // Registered on the root URI, which also covers its descendants, so a change notified on
        // .../notes/5 or after a batch reaches this cursor.
        c.setNotificationUri(getContext().getContentResolver(), NotesContract.CONTENT_URI);
        return c;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        if (sUriMatcher.match(uri) != NOTES_URI_CODE) {
            throw new IllegalArgumentException("Unsupported URI for insertion: " + uri);
        }

        final SQLiteDatabase db = mHelper.getWritableDatabase();
        // SQLiteDatabase.insert returns -1 when the row cannot be inserted, so only a positive id
        // yields a URI; otherwise null is returned and nothing is notified.
        final long id = db.insert(NotesColumns.NOTES, null, values);
        if (id > 0) {
            // Built from the incoming table URI, so row 12 becomes .../notes/12.
            Uri itemUri = ContentUris.withAppendedId(uri, id);
            if (!isInBatchMode()) {
                // notify all listeners of changes and return itemUri
                getContext().getContentResolver().notifyChange(itemUri, null);
            }
            return itemUri;
        }

        return null;
    }

    @Override
    public int delete(final Uri uri, final String selection, final String[] selectionArgs) {
        final SQLiteDatabase db = mHelper.getWritableDatabase();
        int delCount = 0;
        switch (sUriMatcher.match(uri)) {
            case NOTES_URI_CODE:
                delCount = db.delete(NotesColumns.NOTES, selection, selectionArgs);
                break;
            case NOTE_URI_CODE:
                String idStr = uri.getLastPathSegment();
                // The caller's selection is joined with AND inside parentheses, so it can only
                // narrow the id restriction. selectionArgs only fill placeholders in that
                // selection, because the id is inlined.
                String where = NotesColumns._ID + " = " + idStr;
                if (!TextUtils.isEmpty(selection)) {
                    where += " AND (" + selection + ")";
                }
                delCount = db.delete(NotesColumns.NOTES, where, selectionArgs);
                break;
            default:
                throw new IllegalArgumentException(
                        "Unsupported URI: " + uri);
        }
        // notify all listeners of changes:
        if (delCount > 0 && !isInBatchMode()) {
            getContext().getContentResolver().notifyChange(uri, null);
        }

        return delCount;
    }

    @Override
    public int update(final Uri uri, final ContentValues values, final String selection, final String[] selectionArgs) {
        final SQLiteDatabase db = mHelper.getWritableDatabase();
        int updateCount = 0;
        switch (sUriMatcher.match(uri)) {
            case NOTES_URI_CODE:
                updateCount = db.update(NotesColumns.NOTES, values, selection, selectionArgs);
                break;
            case NOTE_URI_CODE:
                String idStr = uri.getLastPathSegment();
                // The id restriction is always kept, and the caller's selection, in parentheses,
                // can only narrow it further.
                String where = NotesColumns._ID + " = " + idStr;
                if (!TextUtils.isEmpty(selection)) {
                    where += " AND (" + selection + ")";
                }
                updateCount = db.update(NotesColumns.NOTES, values, where, selectionArgs);
                break;
            default:
                throw new IllegalArgumentException(
                        "Unsupported URI: " + uri);
        }
        // notify all listeners of changes:
        if (updateCount > 0 && !isInBatchMode()) {
            getContext().getContentResolver().notifyChange(uri, null);
        }

        return updateCount;
    }

    @Override
    public ContentProviderResult[] applyBatch(ArrayList<ContentProviderOperation>
                                                      operations) throws OperationApplicationException {
        final SQLiteDatabase db = mHelper.getWritableDatabase();
        // Set before the batch so every insert, update and delete that super.applyBatch runs on
        // this thread skips its own notification.
        mIsInBatchMode.set(true);
        db.beginTransaction();
        try {
            // The base implementation applies each operation through this provider's own insert,
            // update and delete, all inside the open transaction.
            final ContentProviderResult[] retResult = super.applyBatch(operations);
            db.setTransactionSuccessful();
            // This one root-URI notification replaces the per-row ones suppressed during the
            // batch.
            getContext().getContentResolver().notifyChange(NotesContract.CONTENT_URI, null);
            return retResult;
        } finally {
            mIsInBatchMode.remove();
            db.endTransaction();
        }
    }

    private boolean isInBatchMode() {
        // Checks for null first, because unboxing an unset value would throw.
        return mIsInBatchMode.get() != null && mIsInBatchMode.get();
    }
}
