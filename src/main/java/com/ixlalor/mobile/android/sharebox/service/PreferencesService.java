package com.ixlalor.mobile.android.sharebox.service;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The app's stored settings and account state, kept in the app's shared preferences.
 */
public class PreferencesService {

    private static final String PREFERENCES_NAME = "sharebox";

    private static final String KEY_LOGIN = "login";

    private static final String KEY_PASSWORD = "password";

    private static final String KEY_CRYPTO_KEY = "cryptoKey";

    private static final String KEY_UNIQUE_IDENTIFIER = "uniqueIdentifier";

    protected final SharedPreferences preferences;

    public PreferencesService(final Context context) {
        preferences = context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
    }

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
     * Forgets the credentials and what belongs to the account (passphrase, config).
     */
    public void clearCredentials() {
        preferences.edit().remove(KEY_LOGIN).remove(KEY_PASSWORD).remove(KEY_CRYPTO_KEY).apply();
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
}
