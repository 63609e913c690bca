/*
 * Builds a photo tree in the test server's folder, signs in, then runs GallerySyncAdapter directly
 * and reads the albums and items it wrote to the model database. A forced sync is requested first
 * so its recorded extras drive the adapter, while a plain sync uses empty extras. One test only
 * parses the adapter's XML declaration. The database helper is released after each test.
 */
package com.ixlalor.mobile.android.sharebox.gallerysync;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.accounts.Account;
import android.content.SyncResult;
import android.content.res.XmlResourceParser;
import android.os.Bundle;

import com.ixlalor.mobile.android.sharebox.R;
import com.ixlalor.mobile.android.sharebox.TestServer;
import com.ixlalor.mobile.android.sharebox.auth.ShareBoxAccountUtils;
import com.ixlalor.mobile.android.sharebox.model.ModelDatabaseService;
import com.ixlalor.mobile.android.sharebox.model.bean.Album;

import com.j256.ormlite.android.apptools.OpenHelperManager;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowContentResolver;
import org.xmlpull.v1.XmlPullParser;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.util.List;

import javax.imageio.ImageIO;

/**
 * The settings' preload: a forced gallery sync fetches the albums (folders holding photos or
 * videos) and their items into the database.
 */
@RunWith(RobolectricTestRunner.class)
public class GallerySyncTest {

    /**
     * Sync authority under which the gallery sync is requested and recorded.
     */
    private static final String AUTHORITY = "com.ixlalor.mobile.android.sharebox.gallery.stub.provider";

    @Rule
    public TestServer server = new TestServer();

    @After
    public void releaseDatabase() {
        // Releases the ORMLite helper that OpenHelperManager hands out, so the next test gets its
        // own helper instead of this one.
        OpenHelperManager.releaseHelper();
    }

    private void photo(String path) throws IOException {
        final File file = new File(server.folder, path);
        file.getParentFile().mkdirs();
        // Writes a small 8 by 8 RGB JPEG, creating its folders first.
        ImageIO.write(new BufferedImage(8, 8, BufferedImage.TYPE_INT_RGB), "jpg", file);
    }

    @Test
    public void forcedSyncFetchesAlbumsAndTheirItems() throws IOException {
        // Two photos in Holidays, one in its Beach subfolder and an empty Docs folder: two albums
        // are expected, and Holidays counts only its own two images.
        photo("Holidays/a.jpg");
        photo("Holidays/b.jpg");
        photo("Holidays/Beach/c.jpg");
        new File(server.folder, "Docs").mkdirs();
        server.signIn();
        final Account account = new Account(TestServer.LOGIN, ShareBoxAccountUtils.ACCOUNT_TYPE);

        GallerySyncUtils.forceFullSync(account);
        // The shadow resolver only records the request; the adapter is then run by hand with the
        // recorded extras.
        final ShadowContentResolver.Status status = ShadowContentResolver.getStatus(account, AUTHORITY);
        assertEquals(1, status.syncRequests);
        final Bundle extras = ShadowContentResolver.getStatus(account, AUTHORITY).syncExtras;
        new GallerySyncAdapter(TestServer.app()).onPerformSync(account, extras, AUTHORITY, null, new SyncResult());

        final ModelDatabaseService database = TestServer.app().getModelDatabaseService();
        final List<Album> albums = database.getAlbums();
        assertEquals(2, albums.size());
        // Album order is not fixed, so Holidays is picked by name.
        final Album holidays = albums.get(0).name.equals("Holidays") ? albums.get(0) : albums.get(1);
        assertEquals(Integer.valueOf(2), holidays.imageCount);
        assertEquals(2, database.getAlbumItems(holidays.itemId).size());
        assertFalse(TestServer.app().getGallerySyncStateHolder().isCancellable());
    }

    @Test
    public void declaredForTheAppsAccounts() throws Exception {
        final XmlResourceParser adapter = TestServer.app().getResources().getXml(R.xml.gallerysync_adapter);
        // Skips to the first start tag, the root element, whose android:accountType must name the
        // app's accounts.
        while (adapter.getEventType() != XmlPullParser.START_TAG) {
            adapter.next();
        }
        assertEquals(ShareBoxAccountUtils.ACCOUNT_TYPE, adapter.getAttributeValue("http://schemas.android.com/apk/res/android", "accountType"));
    }

    @Test
    public void plainSyncFetchesOnlyTheAlbums() throws IOException {
        photo("Holidays/a.jpg");
        server.signIn();
        final Account account = new Account(TestServer.LOGIN, ShareBoxAccountUtils.ACCOUNT_TYPE);
        // Empty extras make a plain sync, which stores the album but none of its items.
        new GallerySyncAdapter(TestServer.app()).onPerformSync(account, new Bundle(), AUTHORITY, null, new SyncResult());

        final ModelDatabaseService database = TestServer.app().getModelDatabaseService();
        assertEquals(1, database.getAlbums().size());
        assertEquals(0, database.getAlbumItems(database.getAlbums().get(0).itemId).size());
    }
}
