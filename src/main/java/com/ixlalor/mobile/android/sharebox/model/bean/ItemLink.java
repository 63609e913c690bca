package com.ixlalor.mobile.android.sharebox.model.bean;

/**
 * A share link the server made for items or albums.
 */
public class ItemLink {

    public String url;
}
