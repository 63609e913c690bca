package com.ixlalor.mobile.android.sharebox.model.search;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The last searches' results by search id, so going back to a search shows it again without a new
 * request. The least recently used search is dropped past MAX_SEARCHES.
 */
public class SearchMemoryCache {

    private static final int MAX_SEARCHES = 10;

    private final Map<String, Search> searches = new LinkedHashMap<String, Search>(MAX_SEARCHES, 0.75f, true) {
        @Override
        protected boolean removeEldestEntry(final Map.Entry<String, Search> eldest) {
            return size() > MAX_SEARCHES;
        }
    };

    public synchronized void cache(final String searchId, final String query, final Object data) {
        searches.put(searchId, new Search(searchId, query, data));
    }

    /**
     * @return the search, or null when it was never cached or has been dropped.
     */
    public synchronized Search get(final String searchId) {
        return searches.get(searchId);
    }
}
