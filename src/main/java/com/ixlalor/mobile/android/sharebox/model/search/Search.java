package com.ixlalor.mobile.android.sharebox.model.search;

/**
 * A search kept in memory: its id, its query and what it found.
 */
public class Search {

    public String searchId;
    public String query;
    public Object searchData;

    public Search(final String searchId, final String query, final Object searchData) {
        this.searchId = searchId;
        this.query = query;
        this.searchData = searchData;
    }
}
