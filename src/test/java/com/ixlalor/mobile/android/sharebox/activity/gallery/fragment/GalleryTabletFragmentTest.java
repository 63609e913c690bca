/*
 * Runs the tablet gallery fragment in a large landscape configuration against the test server. The
 * server folder holds three tiny JPEGs making two albums. The test waits for both albums to fill
 * the horizontal grid under the root title, then checks select-all through the selection bar.
 * Finally it taps the first album and waits for its two photos and its name as the title.
 * Afterwards the phone test's idle-then-release step frees the database.
 */
package com.ixlalor.mobile.android.sharebox.activity.gallery.fragment;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.ViewGroup;

import androidx.appcompat.app.AppCompatActivity;

import com.ixlalor.mobile.android.sharebox.R;
import com.ixlalor.mobile.android.sharebox.TestServer;
import com.ixlalor.mobile.android.sharebox.activity.main.MainActivity;
import com.jess.ui.TwoWayGridView;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.time.Duration;

import javax.imageio.ImageIO;

/**
 * The gallery on a tablet: the albums in the horizontal grid, a tap opens one.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "sw800dp-w1280dp-h800dp-land")
public class GalleryTabletFragmentTest {

    @Rule
    public TestServer server = new TestServer();

    @After
    public void releaseDatabase() {
        GalleryPhoneFragmentTest.releaseWhenIdle();
    }

    @Test
    public void albumsThenAnAlbum() throws IOException {
        for (String name : new String[] { "Holidays/a.jpg", "Holidays/b.jpg", "Work/c.jpg" }) {
            final File file = new File(server.folder, name);
            file.getParentFile().mkdirs();
            ImageIO.write(new BufferedImage(8, 8, BufferedImage.TYPE_INT_RGB), "jpg", file);
        }
        // Sorting by name makes Holidays the first cell and Work the second.
        TestServer.app().getApplicationPreference().putAlbumSortType("NAME");
        server.signIn();
        final AppCompatActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        final GalleryTabletFragment fragment = new GalleryTabletFragment();
        activity.getSupportFragmentManager().beginTransaction().replace(R.id.main_content, fragment).commitNow();
        final TwoWayGridView grid = fragment.getView().findViewById(R.id.gridViewGallery);
        TestServer.await(() -> grid.getAdapter().getCount() == 2);
        assertEquals(activity.getString(R.string.GALLERY_ROOT), activity.getTitle());

        // The grid's children only exist once the main looper has run a layout pass. The first
        // child is itself a group holding both album cells.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        ViewGroup cells = (ViewGroup) grid.getChildAt(0);
        assertEquals(2, cells.getChildCount());
        // select-all from the selection bar keeps the bar and selects every album
        cells.getChildAt(0).performLongClick();
        // A long click opens the selection bar, and select-all from it selects both albums.
        fragment.mSelectionActionMode.getMenu().performIdentifierAction(R.id.menu_selectall, 0);
        assertEquals(2, fragment.selectedAlbums.size());
        fragment.mSelectionActionMode.finish();
        // After the action mode ends and the looper idles, the cell group is looked up again
        // before the tap.
        shadowOf(Looper.getMainLooper()).idle();
        cells = (ViewGroup) grid.getChildAt(0);
        cells.getChildAt(0).performClick();
        // The title changes from the root's name to the album's name once its items are shown.
        TestServer.await(() -> fragment.isCurrentContextAlbumItem() && grid.getAdapter().getCount() == 2);
        assertEquals("Holidays", activity.getTitle());
    }
}
