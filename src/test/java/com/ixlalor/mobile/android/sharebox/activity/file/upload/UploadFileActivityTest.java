/*
 * Drives the share-into-folder screen with Robolectric against the test server that the TestServer
 * rule provides. The share helper builds the ACTION_SEND_MULTIPLE intent another app would send.
 * The first test writes two files outside the server folder and picks the Docs folder. It then
 * presses done and runs the PrepareUploadService the activity started, waiting for both files to
 * reach the server. The second test covers the two refusals: a signed-out start is sent to the
 * login screen, and a signed-in start with no stream extra is cancelled.
 */
package com.ixlalor.mobile.android.sharebox.activity.file.upload;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.widget.ListView;

import com.ixlalor.mobile.android.sharebox.R;
import com.ixlalor.mobile.android.sharebox.TestServer;
import com.ixlalor.mobile.android.sharebox.activity.login.LoginActivity;
import com.ixlalor.mobile.android.sharebox.model.bean.Item;
import com.ixlalor.mobile.android.sharebox.service.PrepareUploadService;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;

/**
 * Files shared into the app from another app go into the folder picked.
 */
@RunWith(RobolectricTestRunner.class)
public class UploadFileActivityTest {

    /**
     * Everything written under server.folder is what the server lists, so creating Docs there
     * makes it appear as a folder in the picker.
     */
    @Rule
    public TestServer server = new TestServer();

    /**
     * A null list leaves EXTRA_STREAM out entirely, which is how the no-stream case is built; an
     * empty list still sets the extra.
     */
    private static Intent share(final ArrayList<Uri> uris) {
        final Intent intent = new Intent(TestServer.app(), UploadFileActivity.class).setAction(Intent.ACTION_SEND_MULTIPLE);
        return uris == null ? intent : intent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris);
    }

    @Test
    public void shareTwoFilesIntoAFolder() throws Exception {
        server.signIn();
        // Stores the configured root item in the model service before the activity opens, so the
        // folder picker has a root to list from.
        TestServer.app().getModelBeanService().updateRootItem(TestServer.app().getPreferencesService().getConfig().rootItem);
        new File(server.folder, "Docs").mkdir();
        // The shared files sit in a temporary directory outside the server folder, as they would
        // in another app, and are passed as file URIs.
        final File dir = Files.createTempDirectory("shared").toFile();
        final ArrayList<Uri> uris = new ArrayList<>();
        for ( final String name : Arrays.asList("a.txt", "b.txt") ) {
            Files.write(new File(dir, name).toPath(), name.getBytes(StandardCharsets.UTF_8));
            uris.add(Uri.fromFile(new File(dir, name)));
        }

        final UploadFileActivity activity = Robolectric.buildActivity(UploadFileActivity.class, share(uris)).setup().get();
        final ListView folders = activity.findViewById(R.id.listViewItems);
        // The folder list loads in the background, so the test polls until exactly the Docs folder
        // is listed instead of asserting at once.
        TestServer.await(() -> folders.getCount() == 1);
        assertEquals("Docs", ((Item) folders.getItemAtPosition(0)).name);
        // Opening Docs shows its empty view. The wait confirms the picker is inside Docs before
        // done is pressed, so Docs is the destination and not the root.
        folders.performItemClick(folders, 0, 0);
        TestServer.await(() -> activity.findViewById(R.id.linearLayoutEmpty).isShown());
        activity.getSupportActionBar().getCustomView().findViewById(R.id.actionbar_done).performClick();
        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());

        // The activity only starts PrepareUploadService, which Robolectric records but does not
        // run. The test therefore builds the service from the recorded intent and delivers one
        // start command.
        final Intent prepare = shadowOf(TestServer.app()).getNextStartedService();
        assertEquals(PrepareUploadService.class.getName(), prepare.getComponent().getClassName());
        Robolectric.buildService(PrepareUploadService.class, prepare).create().startCommand(0, 1);
        TestServer.await(() -> new File(server.folder, "Docs/a.txt").exists() && new File(server.folder, "Docs/b.txt").exists());
        // Each file was written with its own name as UTF-8 content, so Docs/b.txt must read
        // exactly "b.txt".
        assertEquals("b.txt", new String(Files.readAllBytes(new File(server.folder, "Docs/b.txt").toPath()), StandardCharsets.UTF_8));
    }

    @Test
    public void noStreamIsRefusedAndSignedOutAsksToSignIn() {
        // Not yet signed in, the activity hands off to LoginActivity and finishes, even though a
        // stream list is present.
        final UploadFileActivity signedOut = Robolectric.buildActivity(UploadFileActivity.class, share(new ArrayList<>())).setup().get();
        assertEquals(LoginActivity.class.getName(), shadowOf(signedOut).getNextStartedActivity().getComponent().getClassName());
        assertTrue(signedOut.isFinishing());

        server.signIn();
        // Once signed in, a share intent with no EXTRA_STREAM at all finishes with
        // RESULT_CANCELED.
        final UploadFileActivity noStream = Robolectric.buildActivity(UploadFileActivity.class, share(null)).setup().get();
        assertTrue(noStream.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(noStream).getResultCode());
    }
}
