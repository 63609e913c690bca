package com.ixlalor.mobile.android.sharebox.model.bean;

import java.util.List;

/**
 * Items found by a search, their parent folders, and whether the server cut the list short.
 */
public class SearchItemsResult {

    public List<Item> items;
    public List<Item> parents;
    public boolean isTruncated;
}
