/*
 * Turns screen views and user actions into info lines of ShareBoxLogger and does nothing else: the
 * named helpers pass fixed names down to trackScreen or trackEvent, which build the line text.
 */
package com.ixlalor.mobile.android.sharebox.tracking;

import com.ixlalor.mobile.android.sharebox.log.ShareBoxLogger;

/**
 * Records the screens shown and the user's actions, to the log.
 */
public class TrackingService {

    public void trackScreen(String screen) {
        ShareBoxLogger.i(this, "screen " + screen);
    }

    public void trackGalleryScreen() {
        trackScreen("Gallery");
    }

    public void trackDiaporamaScreen() {
        trackScreen("Diaporama");
    }

    public void trackEvent(String category, String action) {
        ShareBoxLogger.i(this, "event " + category + "/" + action);
    }

    public void trackEvent(String category, String action, String label) {
        ShareBoxLogger.i(this, "event " + category + "/" + action + "/" + label);
    }

    public void internalTrackFavoritesUsage() {
        // Goes through the two-part trackEvent and so logs "event FavoritesAction/FavoritesUsage".
        trackEvent("FavoritesAction", "FavoritesUsage");
    }
}
