package com.ixlalor.mobile.android.sharebox.model.context;

/**
 * A search in the navigation stack: its id in the search memory cache and its query.
 */
public class SearchInfo {

    public String searchId;
    public String searchQuery;

    public SearchInfo(final String searchId, final String searchQuery) {
        this.searchId = searchId;
        this.searchQuery = searchQuery;
    }
}
