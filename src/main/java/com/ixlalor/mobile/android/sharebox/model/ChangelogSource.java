/*
 * Static changelog table: each version string is paired with the string resource ids of what it
 * brought, kept newest first, and the constructor wraps each id into an entry.
 */
package com.ixlalor.mobile.android.sharebox.model;

import java.util.Arrays;
import java.util.List;

import com.ixlalor.mobile.android.sharebox.R;

/**
 * The app's versions, newest first, each with the string ids of what it brought.
 */
public class ChangelogSource {

    /**
     * Fixed-size list from Arrays.asList; its order is the display order, newest version first.
     */
    public static final List<ChangelogVersion> sVersions = Arrays.asList(
            new ChangelogVersion("3.2", R.string.CHANGELOG_PINCODE, R.string.CHANGELOG_NOTES),
            new ChangelogVersion("3.1", R.string.CHANGELOG_GALLERY_FILTERS, R.string.CHANGELOG_SLIDESHOW),
            new ChangelogVersion("3.0", R.string.CHANGELOG_INSTANT_UPLOAD, R.string.CHANGELOG_SHARE_BY_MAIL,
                    R.string.CHANGELOG_FAVORITES));

    public static class ChangelogVersion {
        public final String version;
        public final List<ChangelogEntry> entries;

        /**
         * Each id becomes one entry, in the order given; "3.0" with three ids gets three entries.
         */
        ChangelogVersion(String version, int... textIds) {
            this.version = version;
            ChangelogEntry[] array = new ChangelogEntry[textIds.length];
            for ( int i = 0; i < textIds.length; i++ ) {
                array[i] = new ChangelogEntry(textIds[i]);
            }
            this.entries = Arrays.asList(array);
        }
    }

    public static class ChangelogEntry {
        public final int textId;

        ChangelogEntry(int textId) {
            this.textId = textId;
        }
    }
}
