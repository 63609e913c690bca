package com.ixlalor.mobile.android.sharebox.service.localgallery;

/**
 * A picture or video of the device's own media: its MediaStore id and file.
 */
public class LocalGalleryItem {

    public LocalGalleryAlbum.LocalGalleryType type;
    public long id;
    public String path;
}
