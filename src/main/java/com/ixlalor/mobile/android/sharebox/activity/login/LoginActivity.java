/*
 * Signs in by putting the typed login and password on the shared AdvHttpRequester and asking the
 * operation service for the account's Config: that request succeeding is the credential check.
 * signIn checks the fields, disables the button and keeps the returned operation so onDestroy can
 * cancel it. On success the listener saves the credentials and config, updates the root item,
 * registers the Android account, sets up gallery and notes sync and starts MainActivity in a fresh
 * task. On failure it clears the requester, re-enables the button and picks a message from the
 * error code.
 */
package com.ixlalor.mobile.android.sharebox.activity.login;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.ixlalor.mobile.android.sharebox.R;
import com.ixlalor.mobile.android.sharebox.activity.ext.BaseShareboxActivity;
import com.ixlalor.mobile.android.sharebox.activity.main.MainActivity;
import com.ixlalor.mobile.android.sharebox.auth.ShareBoxAccountUtils;
import com.ixlalor.mobile.android.sharebox.gallerysync.GallerySyncUtils;
import com.ixlalor.mobile.android.sharebox.http.AdvHttpRequester;
import com.ixlalor.mobile.android.sharebox.http.ErrorCodeUtils;
import com.ixlalor.mobile.android.sharebox.model.bean.Config;
import com.ixlalor.mobile.android.sharebox.note.sync.NotesSyncUtils;
import com.ixlalor.mobile.android.sharebox.operation.BaseOperationResultListener;
import com.ixlalor.mobile.android.sharebox.operation.core.Operation;
import com.ixlalor.mobile.android.sharebox.operation.core.exception.OperationException;
import com.ixlalor.mobile.android.sharebox.service.PreferencesService;

/**
 * Sign-in: the login and password are checked by reading the account's Config from the server. On
 * success they are stored, the account is added to Android's accounts and the main screen opens.
 */
public class LoginActivity extends BaseShareboxActivity {

    private EditText editLogin;

    private EditText editPassword;

    private Button buttonSignIn;

    private TextView textMessage;

    /**
     * The pending getConfig call, kept only so onDestroy can hand it to cancelOperation.
     */
    private Operation signInOperation;

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);
        editLogin = (EditText) findView(R.id.editLogin);
        editPassword = (EditText) findView(R.id.editPassword);
        buttonSignIn = (Button) findView(R.id.buttonSignIn);
        textMessage = (TextView) findView(R.id.textLoginMessage);
        buttonSignIn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                signIn();
            }
        });
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        getShareBoxApplication().getOperationService().cancelOperation(signInOperation);
    }

    private void signIn() {
        // The login is trimmed but the password is not: " bob " signs in as "bob", while spaces in
        // a password are sent as typed.
        final String login = editLogin.getText().toString().trim();
        final String password = editPassword.getText().toString();
        // If either field is empty, only the message changes and no request is made.
        if (TextUtils.isEmpty(login) || TextUtils.isEmpty(password)) {
            textMessage.setText(R.string.LOGIN_EMPTY_FIELD);
            return;
        }
        textMessage.setText(R.string.LOGIN_SIGNING_IN);
        // Stays disabled while the request runs so a second tap can't start a second one; the
        // failure path re-enables it, and success finishes the screen.
        buttonSignIn.setEnabled(false);
        final AdvHttpRequester advHttpRequester = getShareBoxApplication().getAdvHttpRequester();
        // Cleared first, then given the typed pair, so the getConfig request below goes out with
        // these credentials.
        advHttpRequester.clear();
        advHttpRequester.setAuthorization(login, password);
        signInOperation = getShareBoxApplication().getOperationService().getConfig(new BaseOperationResultListener<Config>() {
            @Override
            public void operationFinished(final Operation operation, final Config config) {
                super.operationFinished(operation, config);
                final PreferencesService preferencesService = getShareBoxApplication().getPreferencesService();
                // The credentials are saved only here, after the server has accepted them.
                preferencesService.setCredentials(login, password);
                preferencesService.setConfig(config);
                getShareBoxApplication().getModelBeanService().updateRootItem(config.rootItem);
                // The account must be added before getAccount is read for the two sync setups
                // below.
                ShareBoxAccountUtils.addAccount(LoginActivity.this, login);
                GallerySyncUtils.configureGallerySync(ShareBoxAccountUtils.getAccount(LoginActivity.this), false);
                NotesSyncUtils.configureNotesSync(ShareBoxAccountUtils.getAccount(LoginActivity.this), false);
                // NEW_TASK with CLEAR_TASK empties the back stack, so Back from the main screen
                // does not return to this login screen.
                startActivity(new Intent(LoginActivity.this, MainActivity.class)
                        .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK));
                finish();
            }

            @Override
            public void operationFailedDetailed(final Operation operation, final OperationException exception,
                    final ErrorCodeUtils.ErrorCode errorCode) {
                super.operationFailedDetailed(operation, exception, errorCode);
                // The rejected credentials are taken off the shared requester so other requests
                // don't reuse them.
                advHttpRequester.clear();
                buttonSignIn.setEnabled(true);
                // Wrong credentials and an unreachable server get their own messages; every other
                // error code gets the generic failure text.
                if (errorCode == ErrorCodeUtils.ErrorCode.BAD_CREDENTIALS) {
                    textMessage.setText(R.string.LOGIN_BAD_CREDENTIALS);
                } else if (errorCode == ErrorCodeUtils.ErrorCode.NETWORK_ERROR) {
                    textMessage.setText(R.string.LOGIN_SERVER_UNREACHABLE);
                } else {
                    textMessage.setText(R.string.LOGIN_FAILED);
                }
            }
        });
    }
}
