package com.ixlalor.mobile.android.sharebox.auth;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;

/**
 * The signed-in account as Android's AccountManager knows it (the sync adapters run for it).
 */
public final class ShareBoxAccountUtils {

    public static final String ACCOUNT_TYPE = "com.ixlalor.mobile.android.sharebox";

    private ShareBoxAccountUtils() {
    }

    /** The signed-in account, or null. */
    public static Account getAccount(final Context context) {
        final Account[] accounts = AccountManager.get(context).getAccountsByType(ACCOUNT_TYPE);
        return accounts.length > 0 ? accounts[0] : null;
    }

    /** Makes the login the one account of the app. */
    public static Account addAccount(final Context context, final String login) {
        removeAccount(context);
        final Account account = new Account(login, ACCOUNT_TYPE);
        AccountManager.get(context).addAccountExplicitly(account, null, null);
        return account;
    }

    @SuppressWarnings("deprecation")
    public static void removeAccount(final Context context) {
        final AccountManager accountManager = AccountManager.get(context);
        for (final Account account : accountManager.getAccountsByType(ACCOUNT_TYPE)) {
            accountManager.removeAccount(account, null, null);
        }
    }
}
