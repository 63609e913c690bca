package com.ixlalor.mobile.android.sharebox.activity.main;

/**
 * What a MainActivityFragment asks of the activity that hosts it.
 */
public interface MainActivityFragmentListener {

    void setSearchQuery(String query);

    void collapseSearch();

    void collapseMenuDrawer();

    int getDarkCloudColor();
}
