/*
 * Checks that the files screen updates itself when content changes on the server. It reports
 * connected Wi-Fi as the active network, signs in, opens the folder Docs and registers an account
 * modification listener. It waits until a server-side change is actually heard, then creates a
 * folder through the server's HTTP API the way another client would. Finally it waits for that
 * folder to appear in the open listing without any refresh call.
 */
package com.ixlalor.mobile.android.sharebox.activity.file.fragment;

import static com.ixlalor.mobile.android.sharebox.TestServer.app;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;

import com.github.kevinsawicki.http.HttpRequest;
import com.ixlalor.mobile.android.sharebox.R;
import com.ixlalor.mobile.android.sharebox.TestServer;
import com.ixlalor.mobile.android.sharebox.model.bean.Item;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.io.File;
import java.time.Duration;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

@RunWith(RobolectricTestRunner.class)
public class FileFragmentEventsTest {

    @Rule
    public TestServer server = new TestServer();

    /** On Wi-Fi, the folder shown refreshes when another client adds to it. */
    @Test
    public void aFolderAddedElsewhereShowsUp() {
        // The network state is set before the main screen starts, so the app sees Wi-Fi from its
        // first check.
        shadowOf((ConnectivityManager) app().getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(
                ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true,
                        NetworkInfo.State.CONNECTED));
        server.signIn();
        FileFragmentTest.signedInAccount(server);
        final File docs = new File(server.folder, "Docs");
        docs.mkdir();
        // The fragment is read from main_content right after start(), which has already idled the
        // main looper.
        final FilePhoneFragment fragment = (FilePhoneFragment) FileFragmentTest.start().getSupportFragmentManager().findFragmentById(R.id.main_content);
        TestServer.await(() -> FileFragmentTest.names(fragment).equals(Arrays.asList("Docs")));
        // Docs is the only row, so clicking every row opens it.
        for (int i = 0; i < fragment.listView.getCount(); i++) {
            fragment.listView.performItemClick(fragment.listView, i, i);
        }
        // The empty list alone could also mean nothing has loaded yet, so the parent's name
        // confirms that Docs is the folder open.
        TestServer.await(() -> FileFragmentTest.names(fragment).isEmpty() && fragment.currentParentItem.name.equals("Docs"));

        // the channel is open once a change elsewhere is heard
        final List<Integer> heard = new CopyOnWriteArrayList<>();
        // The listener only records event ids; a non-empty list proves the events channel
        // delivers.
        app().getEventsMonitorService().addAccountModificationListener(event -> heard.add(event.id));
        // contentChanged is repeated on every poll, so the test does not depend on when the
        // channel finishes connecting; the loop stops at the first event heard.
        TestServer.await(() -> {
            server.server.contentChanged(server.folder);
            return !heard.isEmpty();
        });

        // another client makes a folder in Docs
        assertTrue(HttpRequest.post(server.server.getBaseUrl() + "items/" + server.server.idOf(docs) + "/folders")
                .basic(TestServer.LOGIN, TestServer.PASSWORD).send("{\"name\":\"New\"}").ok());
        // Each poll idles the main looper for 500 ms of virtual time, so delayed main-thread work
        // that reloads the list gets to run.
        TestServer.await(() -> {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
            return FileFragmentTest.names(fragment).equals(Collections.singletonList("New"));
        });
    }
}
