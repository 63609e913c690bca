/*
 * A content provider registered under MediaStore's authority for tests. install clears the static
 * PHOTOS list and registers the provider. After that, any query whose path contains "images" gets
 * one row per listed file, and every other query gets an empty cursor. Writes change nothing.
 */
package com.ixlalor.mobile.android.sharebox;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.MediaStore;

import org.robolectric.Robolectric;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * The device's media for tests: the photos added here are what MediaStore's images table lists
 * (no selection is applied); videos are none.
 */
public class FakeMediaStore extends ContentProvider {

    /**
     * Static, so it lives across tests until install clears it. Tests fill it after install.
     */
    public static final List<File> PHOTOS = new ArrayList<>();

    public static void install() {
        PHOTOS.clear();
        Robolectric.setupContentProvider(FakeMediaStore.class, MediaStore.AUTHORITY);
    }

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        // The columns are always _ID and DATA, whatever projection is asked for. Example: two
        // photos give rows (1, path0) and (2, path1), so ids start at 1.
        final MatrixCursor cursor = new MatrixCursor(new String[] { MediaStore.MediaColumns._ID, MediaStore.MediaColumns.DATA });
        if ( uri.getPath().contains("images") ) {
            for ( int i = 0; i < PHOTOS.size(); i++ ) {
                cursor.addRow(new Object[] { i + 1, PHOTOS.get(i).getPath() });
            }
        }
        return cursor;
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        return null;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return 0;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return 0;
    }
}
