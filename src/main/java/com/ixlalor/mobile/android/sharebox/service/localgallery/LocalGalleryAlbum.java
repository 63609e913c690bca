package com.ixlalor.mobile.android.sharebox.service.localgallery;

/**
 * An album of the device's own media.
 */
public class LocalGalleryAlbum {

    /** Kind of media, which tells the MediaStore table it lives in. */
    public enum LocalGalleryType {
        IMG,
        VIDEO
    }
}
