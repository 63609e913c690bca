/*
 * Groups the device's images and videos into albums by the folder that holds each file. albums
 * queries the MediaStore image table, then the video table, each newest first, and files every row
 * under its parent folder's album, creating the album the first time that folder is seen.
 */
package com.ixlalor.mobile.android.sharebox.service.localgallery;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;

import java.io.File;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * An album of the device's own media: the photos and videos of one folder.
 */
public class LocalGalleryAlbum {

    /** Kind of media, which tells the MediaStore table it lives in. */
    public enum LocalGalleryType {
        IMG,
        VIDEO
    }

    public File folder;
    public String name;
    public final List<LocalGalleryItem> items = new ArrayList<LocalGalleryItem>();

    /**
     * The device's photos and videos by folder, newest first in each.
     */
    public static List<LocalGalleryAlbum> albums(final Context context) {
        // Insertion order keeps albums in the order their folders were first met: folders with
        // images come first, ordered by their newest image, then folders holding only videos.
        final Map<File, LocalGalleryAlbum> byFolder = new LinkedHashMap<File, LocalGalleryAlbum>();
        addItems(context, MediaStore.Images.Media.EXTERNAL_CONTENT_URI, LocalGalleryType.IMG, byFolder);
        // Videos are added after the images, so an album with both lists its images newest first
        // and then its videos newest first.
        addItems(context, MediaStore.Video.Media.EXTERNAL_CONTENT_URI, LocalGalleryType.VIDEO, byFolder);
        return new ArrayList<LocalGalleryAlbum>(byFolder.values());
    }

    private static void addItems(final Context context, final Uri uri, final LocalGalleryType type, final Map<File, LocalGalleryAlbum> byFolder) {
        final Cursor cursor = context.getContentResolver().query(uri, new String[] { MediaStore.MediaColumns._ID, MediaStore.MediaColumns.DATA },
                null, null, MediaStore.MediaColumns.DATE_ADDED + " DESC");
        // A null cursor skips that kind of media; the other is still read.
        if ( cursor == null ) {
            return;
        }
        try {
            while ( cursor.moveToNext() ) {
                final LocalGalleryItem item = new LocalGalleryItem();
                item.type = type;
                item.id = cursor.getLong(cursor.getColumnIndexOrThrow(MediaStore.MediaColumns._ID));
                item.path = cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.MediaColumns.DATA));
                // Files with the same parent path share one album; its name is that folder's last
                // path part.
                final File folder = new File(item.path).getParentFile();
                LocalGalleryAlbum album = byFolder.get(folder);
                if ( album == null ) {
                    album = new LocalGalleryAlbum();
                    album.folder = folder;
                    album.name = folder.getName();
                    byFolder.put(folder, album);
                }
                album.items.add(item);
            }
        } finally {
            cursor.close();
        }
    }
}
