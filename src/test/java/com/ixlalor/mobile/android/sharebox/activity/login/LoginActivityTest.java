/*
 * Drives the login screen against the test server and checks what a sign-in leaves behind. A
 * success stores the password, the root item id the server gives its folder, the model root and a
 * device account named after the login; a failure stores none of these. Further tests cover an
 * empty field, an unreachable server and logout from the main screen. signIn fills both fields,
 * taps the button and returns the message view, and awaitMessage polls that view because the
 * request ends in the background.
 */
package com.ixlalor.mobile.android.sharebox.activity.login;

import static com.ixlalor.mobile.android.sharebox.TestServer.app;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.EditText;
import android.widget.TextView;

import com.ixlalor.mobile.android.sharebox.R;
import com.ixlalor.mobile.android.sharebox.TestServer;
import com.ixlalor.mobile.android.sharebox.activity.main.MainActivity;
import com.ixlalor.mobile.android.sharebox.auth.ShareBoxAccountUtils;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LoginActivityTest {

    @Rule
    public TestServer server = new TestServer();

    /**
     * Created by the field initializer, so each test gets a new activity; JUnit builds it before
     * the rule runs.
     */
    private final LoginActivity activity = Robolectric.buildActivity(LoginActivity.class).setup().get();

    private TextView signIn(final String login, final String password) {
        ((EditText) activity.findViewById(R.id.editLogin)).setText(login);
        ((EditText) activity.findViewById(R.id.editPassword)).setText(password);
        activity.findViewById(R.id.buttonSignIn).performClick();
        return activity.findViewById(R.id.textLoginMessage);
    }

    private void awaitMessage(final TextView message, final int stringId) {
        // Compares against the resolved resource string, so the message text must match that
        // string exactly.
        TestServer.await(() -> message.getText().toString().equals(activity.getString(stringId)));
    }

    @Test
    public void rightPasswordStoresTheAccountAndOpensTheMainScreen() {
        signIn(TestServer.LOGIN, TestServer.PASSWORD);
        // A successful sign-in closes the login screen; its next started activity is then
        // MainActivity.
        TestServer.await(activity::isFinishing);

        final Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(TestServer.PASSWORD, app().getPreferencesService().getPassword());
        // The stored root id must be the id the server gives its own folder, and the model root
        // must carry the same id.
        assertEquals(server.server.idOf(server.folder.getAbsoluteFile()), app().getPreferencesService().getConfig().rootItemId);
        assertEquals(app().getPreferencesService().getConfig().rootItemId, app().getModelBeanService().getRootItem().id.intValue());
        assertEquals(TestServer.LOGIN, ShareBoxAccountUtils.getAccount(activity).name);
    }

    @Test
    public void wrongPasswordIsRefused() {
        // With a wrong password the bad-credentials message appears, and no credentials, requester
        // login or device account are left behind.
        awaitMessage(signIn(TestServer.LOGIN, "wrong"), R.string.LOGIN_BAD_CREDENTIALS);

        assertFalse(app().getPreferencesService().containsCredentials());
        assertNull(app().getAdvHttpRequester().getLogin());
        assertNull(ShareBoxAccountUtils.getAccount(activity));
    }

    @Test
    public void emptyFieldIsRefused() {
        // The empty-field message is set at once, so it is asserted without a wait, and the screen
        // stays open.
        assertEquals(activity.getString(R.string.LOGIN_EMPTY_FIELD), signIn(TestServer.LOGIN, "").getText().toString());
        assertFalse(activity.isFinishing());
    }

    @Test
    public void unreachableServerIsTold() {
        // With the server stopped, the same right credentials give the unreachable message
        // instead.
        server.server.stop();
        awaitMessage(signIn(TestServer.LOGIN, TestServer.PASSWORD), R.string.LOGIN_SERVER_UNREACHABLE);
    }

    @Test
    public void logoutForgetsTheAccountAndReturnsToTheLoginScreen() {
        signIn(TestServer.LOGIN, TestServer.PASSWORD);
        TestServer.await(activity::isFinishing);
        final MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();

        // Logout clears the stored credentials, the requester login and the account. It then
        // finishes the main screen and starts LoginActivity.
        app().logout(main);

        assertFalse(app().getPreferencesService().containsCredentials());
        assertNull(app().getAdvHttpRequester().getLogin());
        assertNull(ShareBoxAccountUtils.getAccount(main));
        assertTrue(main.isFinishing());
        assertEquals(LoginActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
    }
}
