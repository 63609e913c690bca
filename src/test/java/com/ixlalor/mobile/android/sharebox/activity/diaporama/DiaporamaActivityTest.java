/*
 * Runs DiaporamaActivity against TestServer. Before each test a Holidays folder gets three 8x8
 * JPEGs and a three-byte v.mp4, and the app signs in without the login screen. open builds the
 * activity with the source as EXTRA_SOURCE and keeps the activity, its DiaporamaFragment and its
 * ViewPager in fields. Tests wait with TestServer.await until the pager has loaded from the
 * server. They cover titles per page, the tap toggle, the slideshow timer, video playback,
 * deleting the last photo and casting to a route.
 */
package com.ixlalor.mobile.android.sharebox.activity.diaporama;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.VideoView;

import androidx.mediarouter.app.MediaRouteActionProvider;
import androidx.mediarouter.media.MediaRouter;
import androidx.viewpager.widget.ViewPager;

import com.ixlalor.mobile.android.sharebox.R;
import com.ixlalor.mobile.android.sharebox.TestServer;
import com.ixlalor.mobile.android.sharebox.activity.ItemActionFragment.SortType;
import com.ixlalor.mobile.android.sharebox.activity.gallery.fragment.GalleryPhoneFragmentTest;
import com.ixlalor.mobile.android.sharebox.activity.diaporama.source.ItemDiaporamaSource;
import com.ixlalor.mobile.android.sharebox.activity.diaporama.source.StaticItemDiaporamaSource;
import com.ixlalor.mobile.android.sharebox.model.bean.Item;
import com.ixlalor.mobile.android.sharebox.ui.dialog.BasicDialogFragment;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Arrays;
import java.util.Collections;

import javax.imageio.ImageIO;

/**
 * The slideshow of an album from the server replacement: swipe, the interface toggle, the
 * slideshow, a video, deletion and the cast device.
 */
@RunWith(RobolectricTestRunner.class)
public class DiaporamaActivityTest {

    @Rule
    public TestServer server = new TestServer();

    private Item first;
    private DiaporamaActivity activity;
    private DiaporamaFragment fragment;
    private ViewPager pager;

    @Before
    public void setUp() throws IOException {
        for (String name : new String[] { "a.jpg", "b.jpg", "c.jpg" }) {
            final File file = new File(server.folder, "Holidays/" + name);
            file.getParentFile().mkdirs();
            ImageIO.write(new BufferedImage(8, 8, BufferedImage.TYPE_INT_RGB), "jpg", file);
        }
        Files.write(new File(server.folder, "Holidays/v.mp4").toPath(), new byte[] { 1, 2, 3 });
        // The server's Item for a.jpg, which is the starting photo of most sources here.
        first = server.server.itemOf(new File(server.folder, "Holidays/a.jpg").getCanonicalFile());
        // Stores the credentials and fetches the Config, so the activity can load without the
        // login screen.
        server.signIn();
    }

    @After
    public void releaseDatabase() {
        GalleryPhoneFragmentTest.releaseWhenIdle();
    }

    private ActivityController<DiaporamaActivity> open(Object source) {
        // The cast selects the Parcelable overload of putExtra. A null source stays null in the
        // extra.
        final Intent intent = new Intent(TestServer.app(), DiaporamaActivity.class).putExtra("EXTRA_SOURCE", (android.os.Parcelable) source);
        final ActivityController<DiaporamaActivity> controller = Robolectric.buildActivity(DiaporamaActivity.class, intent).setup();
        activity = controller.get();
        // The fragment sits directly in the activity's content frame.
        fragment = (DiaporamaFragment) activity.getSupportFragmentManager().findFragmentById(android.R.id.content);
        pager = activity.findViewById(R.id.viewPagerDiapo);
        return controller;
    }

    private void tap() {
        // A down and an up 50 ms apart at the pager's centre. Then 1 s of looper time lets delayed
        // tap handling run.
        final long now = SystemClock.uptimeMillis();
        final float x = pager.getWidth() / 2f;
        final float y = pager.getHeight() / 2f;
        activity.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        activity.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    @Test
    public void swipeAndTapToggleTheInterface() {
        open(new ItemDiaporamaSource(first, SortType.NAME));
        // The count is 4: three photos and the video. Sorted by name that is a, b, c, v, so page 3
        // is the video.
        TestServer.await(() -> pager.getAdapter() != null && pager.getAdapter().getCount() == 4);
        assertEquals("a.jpg", activity.getSupportActionBar().getTitle());
        pager.setCurrentItem(1);
        // The title follows the page at once, with no looper idle in between.
        assertEquals("b.jpg", activity.getSupportActionBar().getTitle());

        tap();
        assertFalse(activity.getSupportActionBar().isShowing());
        tap();
        assertTrue(activity.getSupportActionBar().isShowing());
    }

    @Test
    public void slideshowAdvancesAndStopsOnATouch() {
        final ActivityController<DiaporamaActivity> controller = open(new ItemDiaporamaSource(first, SortType.NAME));
        TestServer.await(() -> pager.getAdapter() != null && pager.getAdapter().getCount() == 4);
        fragment.onOptionsItemSelected(new RoboMenuItem(R.id.menu_slideshow));
        assertFalse(activity.getSupportActionBar().isShowing());
        // Up to 10 steps of 2 s of looper time, so at most 20 virtual seconds for the show to turn
        // a page.
        for (int i = 0; i < 10 && pager.getCurrentItem() == 0; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        }
        assertTrue(pager.getCurrentItem() > 0);

        final int shown = pager.getCurrentItem();
        tap();
        assertTrue(activity.getSupportActionBar().isShowing());
        // Twenty virtual seconds pass after the tap with no page change, which shows the tap
        // stopped the show.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(20));
        assertEquals(shown, pager.getCurrentItem());

        // a show still running when the screen goes away stops with it
        fragment.onOptionsItemSelected(new RoboMenuItem(R.id.menu_slideshow));
        controller.pause().stop().destroy();
        final int left = pager.getCurrentItem();
        // After destroy, ten 2-second steps must all leave the page where it was.
        for (int i = 0; i < 10; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
            assertEquals(left, pager.getCurrentItem());
        }
    }

    @Test
    public void openedWithoutASourceCloses() {
        open(null);
        // With no source the activity finishes during setup.
        assertTrue(activity.isFinishing());
    }

    @Test
    public void playAVideo() {
        open(new ItemDiaporamaSource(first, SortType.NAME));
        TestServer.await(() -> pager.getAdapter() != null && pager.getAdapter().getCount() == 4);
        pager.setCurrentItem(3);
        shadowOf(Looper.getMainLooper()).idle();
        View play = null;
        // The pager also holds off-screen pages, so the play button is found as the one visible
        // button. If several were visible the last would be kept.
        for (int i = 0; i < pager.getChildCount(); i++) {
            final View button = pager.getChildAt(i).findViewById(R.id.buttonPlay);
            if (button.getVisibility() == View.VISIBLE) {
                play = button;
            }
        }
        play.performClick();
        final Intent intent = shadowOf(activity).getNextStartedActivityForResult().intent;
        final Item video = intent.getParcelableExtra("EXTRA_ITEM");
        // The stream address is the server base URL, then "gallery/stream/", then the file's id.
        assertEquals(server.server.getBaseUrl() + "gallery/stream/" + server.server.idOf(new File(server.folder, "Holidays/v.mp4")),
                video.stream);
        final VideoStreamActivity player = Robolectric.buildActivity(VideoStreamActivity.class, intent).setup().get();
        assertTrue(((android.view.ViewGroup) player.findViewById(android.R.id.content)).getChildAt(0) instanceof VideoView);
    }

    @Test
    public void deletingTheLastPhotoClosesWithAChange() throws IOException {
        // A static list holding only the first photo, so the pager has a single page.
        open(new StaticItemDiaporamaSource(first, Collections.singletonList(first), SortType.NAME));
        TestServer.await(() -> pager.getAdapter() != null && pager.getAdapter().getCount() == 1);
        fragment.onOptionsItemSelected(new RoboMenuItem(R.id.menu_delete));
        final BasicDialogFragment dialog = (BasicDialogFragment) fragment.getParentFragmentManager().findFragmentByTag("confirm_deletion");
        // The dialog's answer is fed straight to the fragment, using the dialog's request code and
        // the intent stored in its arguments, instead of clicking a button.
        fragment.onActivityResult(dialog.getTargetRequestCode(), Activity.RESULT_OK, dialog.getArguments().getParcelable("intent"));
        TestServer.await(() -> activity.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        // The deletion reached the server, whose account folder no longer holds the file.
        assertFalse(new File(server.folder, "Holidays/a.jpg").exists());
    }

    @Test
    public void castTheShownPhoto() throws IOException {
        final ActivityController<DiaporamaActivity> controller = open(new ItemDiaporamaSource(first, SortType.NAME));
        TestServer.await(() -> pager.getAdapter() != null && pager.getAdapter().getCount() == 4);
        // The route button is built by hand with the cast manager's selector. The selected route's
        // received list records what was sent to it, and its last entry is checked.
        final MediaRouteActionProvider routeButton = new MediaRouteActionProvider(activity);
        routeButton.setRouteSelector(TestServer.app().getGoogleCastManager().getMediaRouteSelector());
        routeButton.onPerformDefaultAction();
        final MediaRouter.RouteInfo device = MediaRouter.getInstance(activity).getSelectedRoute();
        // The first cast is the shown photo's preview address.
        assertEquals(first.preview, device.received.get(device.received.size() - 1).getDataString());
        pager.setCurrentItem(1);
        // Turning the page casts the new photo: an address ending in /preview/ and b.jpg's id.
        assertTrue(device.received.get(device.received.size() - 1).getDataString().endsWith("/preview/"
                + server.server.idOf(new File(server.folder, "Holidays/b.jpg"))));

        // after a reload a page change still casts once
        final Object adapter = pager.getAdapter();
        // A refresh replaces the adapter, so the wait compares identity with the old one.
        fragment.source.refreshItems(activity);
        TestServer.await(() -> pager.getAdapter() != adapter);
        final int casts = device.received.size();
        pager.setCurrentItem(2);
        // Exactly one more cast for the page change after the reload, not one per adapter.
        assertEquals(casts + 1, device.received.size());
        routeButton.onPerformDefaultAction();
        controller.pause().stop();

        // opened with no photo chosen, with a file that is no photo: the photo alone is shown, and cast
        // once the device is ready
        final File notes = new File(server.folder, "Holidays/notes.txt");
        Files.write(notes.toPath(), new byte[] { 1 });
        // No chosen photo and a list holding a text file and one photo. Only the photo becomes a
        // page, and the count is checked without waiting for a load.
        open(new StaticItemDiaporamaSource(null, Arrays.asList(server.server.itemOf(notes.getCanonicalFile()), first), SortType.NAME));
        assertEquals(1, pager.getAdapter().getCount());
        routeButton.onPerformDefaultAction();
        // Once the route action runs on the new screen, the lone photo's preview is cast.
        assertEquals(first.preview, device.received.get(device.received.size() - 1).getDataString());
        routeButton.onPerformDefaultAction();
    }
}
