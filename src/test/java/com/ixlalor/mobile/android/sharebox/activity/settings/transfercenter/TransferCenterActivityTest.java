/*
 * Binds the app to a real FileTransferService instance and queues two uploads toward a loopback
 * socket that never accepts, so both stay pending while the transfer center is shown. The list is
 * then checked for its headers and file rows, one file is cancelled, and the counts and database
 * are checked again. TestServer.await polls for each list state, since uploads run off the main
 * thread.
 */
package com.ixlalor.mobile.android.sharebox.activity.settings.transfercenter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.util.Pair;
import android.widget.ListView;
import android.widget.TextView;

import com.ixlalor.mobile.android.sharebox.R;
import com.ixlalor.mobile.android.sharebox.TestServer;
import com.ixlalor.mobile.android.sharebox.model.ModelDatabaseService;
import com.ixlalor.mobile.android.sharebox.model.bean.Item;
import com.ixlalor.mobile.android.sharebox.model.bean.ItemLocalState;
import com.ixlalor.mobile.android.sharebox.service.android.backgroundoperation.FileTransferService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The transfer center while files upload: each shows with its progress, and one is cancelled.
 */
@RunWith(RobolectricTestRunner.class)
public class TransferCenterActivityTest {

    /**
     * Header and file rows both expose their label through transfer_name, so one helper reads
     * either kind of row by building it from the adapter.
     */
    private static String text(final ListView list, final int position) {
        return ((TextView) list.getAdapter().getView(position, null, list).findViewById(R.id.transfer_name)).getText().toString();
    }

    @Test
    public void showsUploadsAndCancelsOne() throws Exception {
        // Robolectric does not start services on bind; mapping the component to a service created
        // by setupService makes bindService hand back that service's binder.
        shadowOf(TestServer.app()).setComponentNameAndServiceForBindService(new ComponentName(TestServer.app(), FileTransferService.class),
                Robolectric.setupService(FileTransferService.class).onBind(null));
        final ModelDatabaseService db = TestServer.app().getModelDatabaseService();
        final File dir = Files.createTempDirectory("local").toFile();
        final List<Pair<Item, File>> pairs = new ArrayList<>();
        for ( final String name : Arrays.asList("x.txt", "y.txt") ) {
            final File file = new File(dir, name);
            // x is larger than the socket buffers: its upload blocks until the test ends
            Files.write(file.toPath(), name.equals("x.txt") ? new byte[16 << 20] : name.getBytes());
            final Item item = new Item();
            item.parentId = 1;
            item.name = name;
            item.size = file.length();
            item.localState = ItemLocalState.UPLOADING;
            // The item returned by the database, not the local one, is paired with its file for
            // the upload call.
            pairs.add(Pair.create(db.createOrUpdateItem(item), file));
        }
        // A loopback server socket on a free port with a backlog of one that is never accepted;
        // uploads can connect but get no reply, and try-with-resources closes it once the asserts
        // are done.
        try ( ServerSocket silent = new ServerSocket(0, 1, InetAddress.getLoopbackAddress()) ) {
            TestServer.app().getConfiguration().setServerUrl("http://127.0.0.1:" + silent.getLocalPort() + "/");
            // Folder id 1 matches the parentId given to both items.
            TestServer.app().getOperationService().sendFilesInBackground(1, pairs);

            final TransferCenterActivity activity = Robolectric.buildActivity(TransferCenterActivity.class).setup().get();
            final ListView list = activity.findViewById(R.id.transfer_list);
            // Rows 0 to 3 are the uploads header, the two files in order, then the instant upload
            // header.
            TestServer.await(() -> list.getCount() == 7);
            assertEquals("Uploads: 2 left of 2", text(list, 0));
            assertEquals("x.txt", text(list, 1));
            assertEquals("y.txt", text(list, 2));
            assertEquals("Instant upload: 0 left of 0", text(list, 3));

            // Cancelling the second file row drops the list to six rows, lowers the remaining
            // count to one of two and deletes that item from the database.
            list.getAdapter().getView(2, null, list).findViewById(R.id.transfer_cancel).performClick();
            TestServer.await(() -> list.getCount() == 6);
            assertEquals("Uploads: 1 left of 2", text(list, 0));
            assertEquals("1 transfers left", ((TextView) activity.findViewById(R.id.transfer_remaining)).getText().toString());
            assertNull(db.getItemByNameNParentId("y.txt", 1));
        }
    }
}
