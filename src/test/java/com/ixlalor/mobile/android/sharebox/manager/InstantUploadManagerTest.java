/*
 * Tests instant upload end to end against the TestServer rule. setUp signs in, grants storage read
 * permission, installs FakeMediaStore with one camera photo (p1.jpg) and opens the settings
 * activity, so each test starts with one photo on the device. Tests turn the feature on through
 * the activity's checkbox or the preferences service, then wait for uploads or call scanAndUpload
 * themselves. They check both the server's "Instant upload" folder and the instant-upload rows in
 * the model database. One checkbox click is asserted to enable the feature, so it starts disabled.
 */
package com.ixlalor.mobile.android.sharebox.manager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.os.Environment;

import com.ixlalor.mobile.android.sharebox.FakeMediaStore;
import com.ixlalor.mobile.android.sharebox.R;
import com.ixlalor.mobile.android.sharebox.TestServer;
import com.ixlalor.mobile.android.sharebox.activity.settings.instantupload.SettingsInstantUploadActivity;
import com.ixlalor.mobile.android.sharebox.model.bean.InstantUploadFile;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/**
 * Instant upload, turned on and off from its settings screen: the camera's photos go once into the
 * account's instant-upload folder.
 */
@RunWith(RobolectricTestRunner.class)
public class InstantUploadManagerTest {

    @Rule
    public TestServer server = new TestServer();

    /**
     * Server-side folder where uploaded photos are expected to land, under the signed-in account's
     * folder.
     */
    private File sent;
    private SettingsInstantUploadActivity settings;

    @Before
    public void setUp() throws Exception {
        server.signIn();
        shadowOf(TestServer.app()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        FakeMediaStore.install();
        photo("p1.jpg", "one");
        sent = new File(server.folder, "Instant upload");
        // Built only after p1.jpg exists and taken through setup(), so the activity is live and
        // its checkbox can be clicked.
        settings = Robolectric.buildActivity(SettingsInstantUploadActivity.class).setup().get();
    }

    /**
     * Writes a real file under external storage DCIM/Camera and registers it in
     * FakeMediaStore.PHOTOS. mkdirs covers the first call, when the folder may not exist yet. The
     * content is what makes two photos duplicates, not their name.
     */
    private static void photo(final String name, final String content) throws Exception {
        final File photo = new File(Environment.getExternalStorageDirectory(), "DCIM/Camera/" + name);
        photo.getParentFile().mkdirs();
        Files.write(photo.toPath(), content.getBytes(StandardCharsets.UTF_8));
        FakeMediaStore.PHOTOS.add(photo);
    }

    /**
     * Counts database rows in UPLOADED status, not files on the server, so it can be polled while
     * uploads run in the background.
     */
    private static int uploaded() {
        return TestServer.app().getModelDatabaseService().getInstantUploadFilesByStatus(InstantUploadFile.Status.UPLOADED).size();
    }

    private void toggle() {
        settings.findViewById(R.id.cbx_instant_upload).performClick();
    }

    @Test
    public void turnedOnSendsEachCameraPhotoOnce() throws Exception {
        photo("p2.jpg", "two");
        // Same bytes as p1.jpg under another name: three photos but only two uploads are expected,
        // so a duplicate by content is sent once.
        photo("same-as-p1.jpg", "one");
        toggle();
        assertTrue(TestServer.app().getPreferencesService().isInstantUploadEnabled());
        // Uploading runs in the background after the toggle, so the test polls until both rows are
        // UPLOADED.
        TestServer.await(() -> uploaded() == 2);
        assertEquals("two", new String(Files.readAllBytes(new File(sent, "p2.jpg").toPath()), StandardCharsets.UTF_8));
        assertEquals(2, sent.list().length);

        // Removing p1.jpg from the server and scanning again checks that a photo already recorded
        // is not sent a second time; the database still holds exactly two rows.
        new File(sent, "p1.jpg").delete();
        TestServer.app().getInstantUploadManager().scanAndUpload();
        assertFalse(new File(sent, "p1.jpg").exists());
        assertEquals(2, TestServer.app().getModelDatabaseService().getInstantUploadFiles().size());
    }

    @Test
    public void turnedOffSendsNothingNew() throws Exception {
        toggle();
        // Waits for p1.jpg before turning the feature off, so the later count of one row shows
        // p2.jpg was never even recorded.
        TestServer.await(() -> uploaded() == 1);
        toggle();
        assertFalse(TestServer.app().getPreferencesService().isInstantUploadEnabled());
        photo("p2.jpg", "two");
        TestServer.app().getInstantUploadManager().scanAndUpload();
        assertFalse(new File(sent, "p2.jpg").exists());
        assertEquals(1, TestServer.app().getModelDatabaseService().getInstantUploadFiles().size());
    }

    @Test
    public void aFailedUploadIsTriedAgainAtTheNextLook() {
        TestServer.app().getPreferencesService().setInstantUploadEnabled(true);
        final String serverUrl = server.server.getBaseUrl();
        // Points the configuration at a loopback port the upload cannot reach, so the scan records
        // p1.jpg but its upload fails and the row stays TO_UPLOAD; the real URL is kept to restore
        // below.
        TestServer.app().getConfiguration().setServerUrl("http://127.0.0.1:1/");
        TestServer.app().getInstantUploadManager().scanAndUpload();
        assertEquals(1, TestServer.app().getModelDatabaseService().getInstantUploadFilesByStatus(InstantUploadFile.Status.TO_UPLOAD).size());

        TestServer.app().getConfiguration().setServerUrl(serverUrl);
        // With the working URL restored, the next scan retries the pending row, giving exactly one
        // UPLOADED row and the file on the server.
        TestServer.app().getInstantUploadManager().scanAndUpload();
        assertEquals(1, uploaded());
        assertTrue(new File(sent, "p1.jpg").exists());
    }
}
