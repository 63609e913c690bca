package com.ixlalor.mobile.android.sharebox.model.bean;

import java.util.Date;

/**
 * One version of a file, as the server keeps them: its number (the current version has the
 * highest), its size and when it was written.
 */
public class ItemVersion {
    public int version;
    public Long size;
    public Date modificationDate;
}
