/*
 * Defines the content URIs, MIME types, column names and sort orders that name the notes table and
 * its rows, for use by the provider and the sync code. The nested column class builds its table
 * URI from the root authority URI, and noteUri appends a row id to that table URI.
 */
package com.ixlalor.mobile.android.sharebox.note.db;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.net.Uri;
import android.provider.BaseColumns;

public final class NotesContract {

    public static final String AUTHORITY = "com.ixlalor.mobile.android.sharebox.notes.provider";
    public static final Uri CONTENT_URI = Uri.parse("content://" + AUTHORITY);


    /**
     * Appends the id as the last path segment, so noteUri(7) gives the root URI followed by
     * /notes/7, the single-note form the provider matches.
     */
    public static Uri noteUri(int id) {
        return ContentUris.withAppendedId(NotesColumns.CONTENT_URI, id);
    }

    public static final class NotesColumns implements BaseColumns {

        public static final String NOTES = "notes";
        public static final Uri CONTENT_URI = Uri.withAppendedPath(NotesContract.CONTENT_URI, NOTES);

        public static final String DIR_TYPE = ContentResolver.CURSOR_DIR_BASE_TYPE
                + "/vnd.com.ixlalor.mobile.android.sharebox.notes";
        public static final String ITEM_TYPE = ContentResolver.CURSOR_ITEM_BASE_TYPE
                + "/vnd.com.ixlalor.mobile.android.sharebox.notes";

        public static final String SERVER_ID = "server_id";
        public static final String CONTENT = "content";
        public static final String VERSION = "version";
        public static final String MODIFICATION_DATE = "modification_date";
        public static final String COLOR = "color";
        public static final String FLAG = "flag";

        /**
         * Same ordering as the modification-date constant below: newest note first.
         */
        public static final String SORT_ORDER_DEFAULT = MODIFICATION_DATE + " DESC";

        public static final String SORT_ORDER_MODIFICATION_DATE_DESC = MODIFICATION_DATE + " DESC";

        public static final String SORT_ORDER_COLOR_ASC = COLOR + " ASC";

        public static final String[] PROJECTION_ALL = {_ID, SERVER_ID, CONTENT, VERSION, MODIFICATION_DATE, COLOR};
    }

}
