/*
 * Registers the app's account type with Android's account manager. The system creates the service,
 * which builds one authenticator in onCreate and hands out that authenticator's binder from
 * onBind. The account manager then calls the authenticator's methods through that binder. Only
 * adding an account does any work: it returns the login screen's intent for the caller to start.
 * Property editing and token requests throw, and the other requests answer null or false.
 */
package com.ixlalor.mobile.android.sharebox.auth;

import android.accounts.AbstractAccountAuthenticator;
import android.accounts.Account;
import android.accounts.AccountAuthenticatorResponse;
import android.accounts.AccountManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;

import com.ixlalor.mobile.android.sharebox.ShareBoxApplication;

/**
 * Android's authenticator for the app's account type, which AccountManager needs before the app may
 * add its account. Adding an account from the system settings opens the login screen.
 */
public class ShareBoxAuthenticatorService extends Service {

    /**
     * Set in onCreate, which the system runs before any bind, so onBind always has an
     * authenticator to return.
     */
    private Authenticator authenticator;

    @Override
    public void onCreate() {
        super.onCreate();
        authenticator = new Authenticator(this);
    }

    @Override
    public IBinder onBind(final Intent intent) {
        return authenticator.getIBinder();
    }

    private static class Authenticator extends AbstractAccountAuthenticator {

        private final Context context;

        Authenticator(final Context context) {
            super(context);
            this.context = context;
        }

        @Override
        public Bundle addAccount(final AccountAuthenticatorResponse response, final String accountType,
                final String authTokenType, final String[] requiredFeatures, final Bundle options) {
            final Bundle bundle = new Bundle();
            // The bundle carries KEY_INTENT rather than an account name, so the account manager
            // launches that screen; no account is created by this method itself.
            bundle.putParcelable(AccountManager.KEY_INTENT, ShareBoxApplication.loginActivityIntent(context));
            return bundle;
        }

        @Override
        public Bundle editProperties(final AccountAuthenticatorResponse response, final String accountType) {
            // Property editing is not offered: any call throws UnsupportedOperationException.
            throw new UnsupportedOperationException();
        }

        @Override
        public Bundle confirmCredentials(final AccountAuthenticatorResponse response, final Account account,
                final Bundle options) {
            return null;
        }

        @Override
        public Bundle getAuthToken(final AccountAuthenticatorResponse response, final Account account,
                final String authTokenType, final Bundle options) {
            // Tokens are not handed out through the account manager; asking for one throws.
            throw new UnsupportedOperationException();
        }

        @Override
        public String getAuthTokenLabel(final String authTokenType) {
            return null;
        }

        @Override
        public Bundle updateCredentials(final AccountAuthenticatorResponse response, final Account account,
                final String authTokenType, final Bundle options) {
            return null;
        }

        @Override
        public Bundle hasFeatures(final AccountAuthenticatorResponse response, final Account account,
                final String[] features) {
            final Bundle result = new Bundle();
            // Whatever features are asked about, the answer is that the account lacks them.
            result.putBoolean(AccountManager.KEY_BOOLEAN_RESULT, false);
            return result;
        }
    }
}
