package com.ixlalor.mobile.android.sharebox.operation.impl;

/**
 * Shares items or an album by a link.
 */
public class ShareByLinkOperation {

    /** What the link shares. */
    public enum ShareLinkType {
        ITEM, ALBUM
    }
}
