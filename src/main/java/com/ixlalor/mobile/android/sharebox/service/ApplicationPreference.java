/*
 * Keeps the gallery's display choices in a preferences file of its own, apart from the "sharebox"
 * file of PreferencesService, so clearing the account's keys there leaves them in place. Each
 * getter reads one key with a default for a value never stored, and each put writes that key
 * through apply().
 */
package com.ixlalor.mobile.android.sharebox.service;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The user's display choices that are not tied to the account: gallery sort order and filters.
 */
public class ApplicationPreference {

    private static final String PREFERENCES_NAME = "application_preferences";
    private static final String KEY_ALBUM_SORT_TYPE = "album_sort_type";
    private static final String KEY_HIDE_SMALL_PICS = "hide_small_pics";
    private static final String KEY_HIDE_SMALL_ALBUMS = "hide_small_albums";
    private static final String KEY_HIDE_BY_TYPE_PICS = "hide_by_type_pics";
    /** Name of the album sort order (an ItemActionFragment.SortType) used until the user picks one. */
    private static final String DEFAULT_ALBUM_SORT_TYPE = "DATE";

    private final SharedPreferences preferences;

    public ApplicationPreference(Context context) {
        preferences = context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
    }

    /**
     * Returns whatever string was last stored, unchecked against the sort types; "DATE" until
     * putAlbumSortType is first called.
     */
    public String albumSortType() {
        return preferences.getString(KEY_ALBUM_SORT_TYPE, DEFAULT_ALBUM_SORT_TYPE);
    }

    /**
     * apply() updates the in-memory values at once and writes to disk in the background, so a
     * getter called right after already sees the new value.
     */
    public void putAlbumSortType(String sortType) {
        preferences.edit().putString(KEY_ALBUM_SORT_TYPE, sortType).apply();
    }

    /**
     * The filters default to false: nothing is hidden until the user turns one on.
     */
    public boolean hideSmallPics() {
        return preferences.getBoolean(KEY_HIDE_SMALL_PICS, false);
    }

    public void putHideSmallPics(boolean hide) {
        preferences.edit().putBoolean(KEY_HIDE_SMALL_PICS, hide).apply();
    }

    public boolean hideSmallAlbums() {
        return preferences.getBoolean(KEY_HIDE_SMALL_ALBUMS, false);
    }

    public void putHideSmallAlbums(boolean hide) {
        preferences.edit().putBoolean(KEY_HIDE_SMALL_ALBUMS, hide).apply();
    }

    public boolean hideByTypePics() {
        return preferences.getBoolean(KEY_HIDE_BY_TYPE_PICS, false);
    }

    public void putHideByTypePics(boolean hide) {
        preferences.edit().putBoolean(KEY_HIDE_BY_TYPE_PICS, hide).apply();
    }
}
