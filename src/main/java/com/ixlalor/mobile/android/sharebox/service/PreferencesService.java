/*
 * Reads and writes the app's settings and account state in the private "sharebox" preferences
 * file, one key per value. Strings and flags are stored as they are, the account's Config as JSON
 * through JsonTransformer, and the favourites search history as a single newline-joined string.
 * Every write goes through apply(), and clearCredentials drops the login and password together
 * with the keys tied to that account.
 */
package com.ixlalor.mobile.android.sharebox.service;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import com.ixlalor.mobile.android.sharebox.model.bean.Config;
import com.ixlalor.mobile.android.sharebox.model.json.JsonTransformer;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The app's stored settings and account state, kept in the app's shared preferences.
 */
public class PreferencesService {

    private static final String PREFERENCES_NAME = "sharebox";

    private static final String KEY_LOGIN = "login";

    private static final String KEY_PASSWORD = "password";

    private static final String KEY_CRYPTO_KEY = "cryptoKey";

    private static final String KEY_UNIQUE_IDENTIFIER = "uniqueIdentifier";

    private static final String KEY_CONFIG = "config";

    /**
     * Protected so subclasses can read and write the same file directly.
     */
    protected final SharedPreferences preferences;

    private final JsonTransformer jsonTransformer = new JsonTransformer();

    public PreferencesService(final Context context) {
        preferences = context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
    }

    /**
     * True only when both the login and password keys exist; it checks presence only, so empty
     * strings still count.
     */
    public boolean containsCredentials() {
        return preferences.contains(KEY_LOGIN) && preferences.contains(KEY_PASSWORD);
    }

    public String getLogin() {
        return preferences.getString(KEY_LOGIN, null);
    }

    public String getPassword() {
        return preferences.getString(KEY_PASSWORD, null);
    }

    public void setCredentials(final String login, final String password) {
        preferences.edit().putString(KEY_LOGIN, login).putString(KEY_PASSWORD, password).apply();
    }

    /**
     * Forgets the credentials and what belongs to the account (passphrase, Config).
     */
    public void clearCredentials() {
        // Leaves the PIN code, unique identifier, search history and instant-upload flag in place;
        // only these four account keys go.
        preferences.edit().remove(KEY_LOGIN).remove(KEY_PASSWORD).remove(KEY_CRYPTO_KEY).remove(KEY_CONFIG).apply();
    }

    /** The signed-in account's Config, or null. */
    public Config getConfig() {
        final String json = preferences.getString(KEY_CONFIG, null);
        // With no stored JSON this returns null without parsing; otherwise the JSON is parsed
        // again on every call.
        return json != null ? jsonTransformer.transform(json, Config.class) : null;
    }

    public void setConfig(final Config config) {
        preferences.edit().putString(KEY_CONFIG, jsonTransformer.transform(config)).apply();
    }

    /** The passphrase of the account's secure space, or null. */
    public String getCryptoKey() {
        return preferences.getString(KEY_CRYPTO_KEY, null);
    }

    public void setCryptoKey(final String cryptoKey) {
        preferences.edit().putString(KEY_CRYPTO_KEY, cryptoKey).apply();
    }

    public String getUniqueIdentifier() {
        return preferences.getString(KEY_UNIQUE_IDENTIFIER, null);
    }

    public void setUniqueIdentifier(final String uniqueIdentifier) {
        preferences.edit().putString(KEY_UNIQUE_IDENTIFIER, uniqueIdentifier).apply();
    }

    /* PIN code lock */

    private static final String KEY_PIN_CODE = "pinCode";

    /**
     * Tests that the key exists, not its value, so a stored empty PIN still counts as set.
     */
    public boolean hasPinCode() {
        return preferences.contains(KEY_PIN_CODE);
    }

    public String getPinCode() {
        return preferences.getString(KEY_PIN_CODE, null);
    }

    public void setPinCode(final String pinCode) {
        preferences.edit().putString(KEY_PIN_CODE, pinCode).apply();
    }

    public void removePinCode() {
        preferences.edit().remove(KEY_PIN_CODE).apply();
    }

    /* Favourites search history: the last queries, newest first */

    private static final String KEY_SEARCH_FAVORITE_HISTORY = "searchFavoriteHistory";

    public List<String> getSearchFavoriteHistory() {
        final String history = preferences.getString(KEY_SEARCH_FAVORITE_HISTORY, "");
        // An empty stored string means no history. Entries are split on newlines, so a query that
        // itself contains a newline comes back as two entries, and split drops trailing empty
        // entries: the list "a", "" is saved as "a" plus a newline and read back as just "a". The
        // result is a new modifiable list.
        return history.isEmpty() ? new ArrayList<String>() : new ArrayList<String>(Arrays.asList(history.split("\n")));
    }

    public void setSearchFavoriteHistory(final List<String> history) {
        // Joins in list order, so the caller's order (newest first) is kept as is; no limit on the
        // number of entries is applied here.
        preferences.edit().putString(KEY_SEARCH_FAVORITE_HISTORY, TextUtils.join("\n", history)).apply();
    }

    /* Instant upload of the camera's photos and videos */

    private static final String KEY_INSTANT_UPLOAD = "instantUpload";

    public boolean isInstantUploadEnabled() {
        // Off until setInstantUploadEnabled(true) is called.
        return preferences.getBoolean(KEY_INSTANT_UPLOAD, false);
    }

    public void setInstantUploadEnabled(final boolean enabled) {
        preferences.edit().putBoolean(KEY_INSTANT_UPLOAD, enabled).apply();
    }
}
