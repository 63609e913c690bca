package com.ixlalor.mobile.android.sharebox.model.bean;

import java.util.List;

/**
 * Request to share items or albums by mail.
 */
public class ShareByMailFileCreation {

    public enum ShareByMailCreationType {
        ITEM,
        ALBUM
    }

    public ShareByMailCreationType type;
    /** Item ids, or album ids for ALBUM. */
    public List<Integer> itemIds;
    public List<ShareRecipient> recipients;
}
