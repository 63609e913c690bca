package com.ixlalor.mobile.android.sharebox;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.ixlalor.mobile.android.sharebox.model.bean.Config;
import com.ixlalor.mobile.android.sharebox.operation.core.exception.OperationException;
import com.ixlalor.mobile.android.sharebox.operation.impl.GetConfigOperation;

import org.junit.rules.ExternalResource;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.util.function.BooleanSupplier;

import sharebox.server.ShareBoxServer;

/**
 * For Robolectric tests: {@code @Rule public TestServer server = new TestServer();} starts the
 * server replacement on a free port with a fresh temporary account folder ({@link #folder}) and
 * points the app's Configuration at it; it is stopped and the folder deleted after the test.
 */
public class TestServer extends ExternalResource {

    public static final String LOGIN = "user@example.org";

    public static final String PASSWORD = "secret";

    public ShareBoxServer server;

    public File folder;

    @Override
    protected void before() throws Throwable {
        folder = Files.createTempDirectory("account").toFile();
        server = new ShareBoxServer(0, LOGIN, PASSWORD, folder, ShareBoxServer.GB).start();
        app().getConfiguration().setServerUrl(server.getBaseUrl());
    }

    @Override
    protected void after() {
        server.stop();
        delete(folder);
    }

    public static ShareBoxApplication app() {
        return (ShareBoxApplication) RuntimeEnvironment.getApplication();
    }

    /** Signed in without the login screen: the credentials are stored and sent, the Config kept. */
    public void signIn() {
        app().getPreferencesService().setCredentials(LOGIN, PASSWORD);
        app().getAdvHttpRequester().setAuthorization(LOGIN, PASSWORD);
        try {
            app().getPreferencesService().setConfig((Config) app().getOperationService()
                    .executeRestOperationSync(new GetConfigOperation()));
        } catch (OperationException e) {
            throw new AssertionError(e);
        }
    }

    /** Runs the UI thread's posted work until the condition holds; fails after 30 s (a loaded machine is slow). */
    public static void await(final BooleanSupplier condition) {
        final long end = System.currentTimeMillis() + 30000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("condition not met within 30 s");
            }
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    private static void delete(final File file) {
        final File[] children = file.listFiles();
        if (children != null) {
            for (final File child : children) {
                delete(child);
            }
        }
        file.delete();
    }
}
