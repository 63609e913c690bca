/*
 * Runs the app against a ShareBoxServer through the TestServer rule. It checks that
 * account-modification events reach a listener registered on EventsMonitorService in three cases:
 * on a fresh channel, after the network goes away and comes back, and after a server restart while
 * the network stays up. Each check creates a folder on the server and waits until that folder's id
 * is heard.
 */
package com.ixlalor.mobile.android.sharebox.websocket.events;

import static com.ixlalor.mobile.android.sharebox.TestServer.app;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;

import com.ixlalor.mobile.android.sharebox.TestServer;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import sharebox.server.ShareBoxServer;

@RunWith(RobolectricTestRunner.class)
public class EventsMonitorServiceTest {

    @Rule
    public TestServer server = new TestServer();

    /**
     * Ids of the folders the listener was told about. Events are added while await reads the list,
     * hence a copy-on-write list.
     */
    private final List<Integer> changedFolders = new CopyOnWriteArrayList<>();

    @Before
    public void listen() {
        server.signIn();
        app().getEventsMonitorService().addAccountModificationListener(event -> changedFolders.add(event.id));
    }

    /**
     * The server announces a change of a new folder (again, while the channel is still opening)
     * until the app hears it.
     */
    private void awaitChangeHeard(String name) {
        final File folder = new File(server.folder, name);
        folder.mkdir();
        final int id = server.server.idOf(folder);
        // The change is announced again on every poll of await, so a channel that connects late
        // still hears one. Polling stops once the folder's id is in the list.
        TestServer.await(() -> {
            server.server.contentChanged(folder);
            return changedFolders.contains(id);
        });
    }

    /**
     * The new server reuses the old port, credentials and folder, so the app can reach it at the
     * same address. Stopping the old server drops the open channel.
     */
    private void restartServer() throws Exception {
        final int port = server.server.getPort();
        server.server.stop();
        server.server = new ShareBoxServer(port, TestServer.LOGIN, TestServer.PASSWORD, server.folder, ShareBoxServer.GB).start();
        // the folder heard before keeps its id, so the next folder's id is new
        server.server.idOf(new File(server.folder, "docs"));
    }

    /**
     * Sets what the shadow ConnectivityManager reports, broadcasts CONNECTIVITY_ACTION and idles
     * the looper so receivers act before the next step. A null network means there is no active
     * connection.
     */
    private void setNetwork(NetworkInfo network) {
        shadowOf((ConnectivityManager) app().getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(network);
        app().sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void aChangeOnTheServerReachesTheListener() {
        awaitChangeHeard("docs");
    }

    @Test
    public void theChannelComesBackAfterTheNetworkDropsAndReturns() throws Exception {
        awaitChangeHeard("docs");
        final NetworkInfo network = ((ConnectivityManager) app().getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
        // The network is reported present, then absent, and the server restarts while it is
        // absent. The channel can therefore only come back by reconnecting once the network
        // returns.
        setNetwork(network);
        setNetwork(null);
        restartServer();
        setNetwork(network);
        awaitChangeHeard("photos");
    }

    /** A drop seen while online is retried after the backoff. */
    @Test
    public void aDropWhileOnlineIsRetried() throws Exception {
        awaitChangeHeard("docs");
        // The network never drops here; only the restart closes the channel.
        restartServer();
        awaitChangeHeard("photos");
    }
}
