/*
 * Tests of sharing by link from the files screen, with a.txt as the only file in the account. The
 * dialog test waits for the link, compares it with the text shown, copies it to the clipboard and
 * fetches it over HTTP without credentials. A second test asks for an unknown id and expects the
 * error text. The third shares to other apps and expects a chooser wrapping a send intent whose
 * text is a working link.
 */
package com.ixlalor.mobile.android.sharebox.activity.file.fragment;

import static com.ixlalor.mobile.android.sharebox.TestServer.app;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import com.github.kevinsawicki.http.HttpRequest;
import com.ixlalor.mobile.android.sharebox.R;
import com.ixlalor.mobile.android.sharebox.TestServer;
import com.ixlalor.mobile.android.sharebox.operation.impl.ShareByLinkOperation.ShareLinkType;
import com.ixlalor.mobile.android.sharebox.ui.dialog.ShareLinkDialogFragment;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.util.Collections;

/**
 * Share by link from the files screen: the dialog with its link, and the link offered to other apps.
 */
@RunWith(RobolectricTestRunner.class)
public class ShareByLinkTest {

    @Rule
    public TestServer server = new TestServer();

    private FilePhoneFragment fragment;

    /**
     * The server's id for a.txt; the error test adds 100 to get an id the server does not know.
     */
    private int fileId;

    @Before
    public void setUp() throws Exception {
        server.signIn();
        FileFragmentTest.signedInAccount(server);
        final File file = new File(server.folder, "a.txt");
        FileFragmentTest.write(file, "hello");
        fileId = server.server.idOf(file);
        fragment = (FilePhoneFragment) FileFragmentTest.start().getSupportFragmentManager().findFragmentById(R.id.main_content);
        TestServer.await(() -> FileFragmentTest.names(fragment).equals(Collections.singletonList("a.txt")));
    }

    /**
     * Requests an ITEM link for one id, then idles the main looper so the dialog tagged share_link
     * is shown; the link itself arrives later.
     */
    private ShareLinkDialogFragment openDialog(int id) {
        fragment.shareByLink(Collections.singletonList(id), ShareLinkType.ITEM);
        shadowOf(Looper.getMainLooper()).idle();
        return (ShareLinkDialogFragment) fragment.getParentFragmentManager().findFragmentByTag("share_link");
    }

    @Test
    public void theDialogShowsACopiableLinkServingTheFile() {
        final ShareLinkDialogFragment dialog = openDialog(fileId);
        // mLink stays null until the server has answered.
        TestServer.await(() -> dialog.mLink != null);
        final TextView text = dialog.getDialog().findViewById(R.id.textViewLink);
        assertEquals(dialog.mLink, text.getText().toString());

        // The first action button copies the link to the clipboard.
        dialog.getDialog().findViewById(R.id.popupButtonAction1).performClick();
        final ClipboardManager clipboard = (ClipboardManager) app().getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals(dialog.mLink, clipboard.getPrimaryClip().getItemAt(0).getText().toString());

        // anyone with the link gets the file, without signing in
        assertEquals("hello", HttpRequest.get(dialog.mLink).body());
    }

    @Test
    public void anUnknownItemShowsTheError() {
        final ShareLinkDialogFragment dialog = openDialog(fileId + 100);
        final TextView text = dialog.getDialog().findViewById(R.id.textViewLink);
        // With an unknown id the link text becomes the SHARE_LINK_ERROR string.
        TestServer.await(() -> text.getText().toString().equals(app().getString(R.string.SHARE_LINK_ERROR)));
    }

    @Test
    public void theLinkIsOfferedToOtherApps() {
        // The chooser is started only after the link is fetched, hence the await before reading
        // it.
        fragment.shareByLinkSocial(Collections.singletonList(fileId), ShareLinkType.ITEM);
        TestServer.await(() -> shadowOf(fragment.requireActivity()).peekNextStartedActivity() != null);
        final Intent chooser = shadowOf(fragment.requireActivity()).getNextStartedActivity();
        final Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        final String link = send.getStringExtra(Intent.EXTRA_TEXT);
        // The link must be served by the test server, and a plain GET must return the file's
        // content.
        assertTrue(link, link.startsWith(server.server.getBaseUrl()));
        assertEquals("hello", HttpRequest.get(link).body());
    }
}
