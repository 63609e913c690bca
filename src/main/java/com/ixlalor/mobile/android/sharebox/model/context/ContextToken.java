package com.ixlalor.mobile.android.sharebox.model.context;

/**
 * One place in the navigation stack: its kind and what it shows (a folder Item, an Album, a month
 * String, a SearchInfo, or nothing).
 */
public class ContextToken {

    public enum ContextTokenType {
        ITEM,
        QUICK_SEARCH_ITEM,
        SEARCH_ITEM,
        ALBUM,
        SEARCH_ALBUM,
        ALBUM_ITEM,
        ALBUM_ITEM_BY_MONTH,
        ALBUM_ITEM_FOR_ONE_MONTH,
        ALBUM_ITEM_BY_GEO
    }

    private final ContextTokenType type;
    private final Object userObject;

    public ContextToken(final ContextTokenType type, final Object userObject) {
        this.type = type;
        this.userObject = userObject;
    }

    public ContextTokenType getType() {
        return type;
    }

    public Object getUserObject() {
        return userObject;
    }

    /**
     * Same kind and same object: reloading the current place must not stack it twice.
     */
    boolean sameAs(final ContextToken other) {
        return other != null && type == other.type
                && (userObject == null ? other.userObject == null : userObject.equals(other.userObject));
    }

    @Override
    public String toString() {
        return "ContextToken(" + type + "," + userObject + ")";
    }
}
