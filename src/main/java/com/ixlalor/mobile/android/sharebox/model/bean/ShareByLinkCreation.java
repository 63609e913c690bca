package com.ixlalor.mobile.android.sharebox.model.bean;

import java.util.List;

/**
 * Request for a share link over the given item (or album) ids.
 */
public class ShareByLinkCreation {

    public List<Integer> itemIds;
}
