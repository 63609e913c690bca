/*
 * Drives a share by mail against the test server. A first share made through the operation service
 * creates a known contact. The activity's add-recipient dialog then rejects invalid addresses and
 * accepts a picked contact and a typed one. On send, the typed recipient's name is filled in on
 * FillContactActivity, whose result is delivered by hand. The server must record the second share
 * with both files and recipients, and the new recipient must come back from a contact search.
 */
package com.ixlalor.mobile.android.sharebox.activity.share;

import static com.ixlalor.mobile.android.sharebox.TestServer.app;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AutoCompleteTextView;
import android.widget.ListView;
import android.widget.TextView;

import com.ixlalor.mobile.android.sharebox.R;
import com.ixlalor.mobile.android.sharebox.TestServer;
import com.ixlalor.mobile.android.sharebox.model.bean.SBContact;
import com.ixlalor.mobile.android.sharebox.model.bean.ShareByMailFileCreation;
import com.ixlalor.mobile.android.sharebox.model.bean.ShareRecipient;
import com.ixlalor.mobile.android.sharebox.operation.BaseOperationResultListener;
import com.ixlalor.mobile.android.sharebox.operation.core.Operation;
import com.ixlalor.mobile.android.sharebox.ui.dialog.PickShareRecipientDialogFragment;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ShareByMailActivityTest {

    @Rule
    public TestServer server = new TestServer();

    /**
     * Set by the test before any helper runs; the helpers all read their views through it.
     */
    private ShareByMailActivity activity;

    /**
     * Writes a file in the server folder whose content is its own name and returns the server's id
     * for it.
     */
    private int fileId(String name) throws Exception {
        final File file = new File(server.folder, name);
        Files.write(file.toPath(), name.getBytes());
        return server.server.idOf(file);
    }

    /** Opens the add-recipient dialog and returns its field, once the contact suggestions are in. */
    private AutoCompleteTextView openPicker() {
        activity.findViewById(R.id.buttonAddRecipient).performClick();
        // Drains the looper so the dialog fragment is added and shown before it is looked up by
        // tag.
        shadowOf(Looper.getMainLooper()).idle();
        final PickShareRecipientDialogFragment dialog = (PickShareRecipientDialogFragment) activity.getSupportFragmentManager()
                .findFragmentByTag("pick_recipient");
        final AutoCompleteTextView field = find(dialog.getDialog().getWindow().getDecorView());
        TestServer.await(() -> field.getOnItemClickListener() != null);
        return field;
    }

    /**
     * Depth-first search of the view tree that returns the first AutoCompleteTextView, or null
     * when the subtree holds none.
     */
    private static AutoCompleteTextView find(View view) {
        if ( view instanceof AutoCompleteTextView ) {
            return (AutoCompleteTextView) view;
        }
        if ( view instanceof ViewGroup ) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                final AutoCompleteTextView found = find(((ViewGroup) view).getChildAt(i));
                if ( found != null ) {
                    return found;
                }
            }
        }
        return null;
    }

    /**
     * Presses the dialog's second action button, found from the field's root view, then idles so
     * the recipient list is updated before counting.
     */
    private void add(AutoCompleteTextView field) {
        field.getRootView().findViewById(R.id.popupButtonAction2).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private int recipientsShown() {
        return ((ListView) activity.findViewById(R.id.listRecipients)).getCount();
    }

    @Test
    public void shareTwoFilesWithAPickedAndATypedRecipient() throws Exception {
        server.signIn();
        // Ids are kept in this order; the server's share must list them the same way.
        final List<Integer> ids = Arrays.asList(fileId("a.txt"), fileId("b.txt"));
        // Alice is a contact since the account shared with her before
        final ShareByMailFileCreation before = new ShareByMailFileCreation();
        before.type = ShareByMailFileCreation.ShareByMailCreationType.ITEM;
        before.itemIds = Collections.singletonList(ids.get(0));
        final ShareRecipient alice = new ShareRecipient();
        alice.email = "alice@example.org";
        alice.firstName = "Alice";
        alice.lastName = "Martin";
        before.recipients = Collections.singletonList(alice);
        app().getOperationService().shareByMail(before, null);
        // Waits until the server has recorded the first share, so the contact exists before the
        // activity loads suggestions.
        TestServer.await(() -> server.server.sharing.sharesByMail.size() == 1);

        activity = Robolectric.buildActivity(ShareByMailActivity.class, new Intent(app(), ShareByMailActivity.class)
                .putIntegerArrayListExtra(ShareByMailActivity.EXTRA_ITEM_IDS, new ArrayList<>(ids))
                .putExtra(ShareByMailActivity.EXTRA_TYPE, "ITEM")).setup().get();

        // a picked contact whose address is then typed over with an invalid one adds nobody
        AutoCompleteTextView field = openPicker();
        // Picking suggestion 0 fills the field, but the invalid text typed over it is what the add
        // button reads, so the list stays empty.
        field.getOnItemClickListener().onItemClick(null, null, 0, 0);
        field.setText("alice at example.org");
        add(field);
        assertEquals(0, recipientsShown());

        // Picking the same suggestion again fills the field with the contact's address, which is
        // added as the first recipient.
        field = openPicker();
        field.getOnItemClickListener().onItemClick(null, null, 0, 0);
        assertEquals("alice@example.org", field.getText().toString());
        add(field);

        // A typed address without an at sign is refused, leaving one recipient.
        field = openPicker();
        field.setText("bob at example.org");
        add(field);
        assertEquals(1, recipientsShown());

        field = openPicker();
        field.setText("bob@example.org");
        add(field);
        assertEquals(2, recipientsShown());

        // Bob's name is asked before sending
        activity.findViewById(R.id.buttonSend).performClick();
        final ShadowActivity.IntentForResult fill = shadowOf(activity).getNextStartedActivityForResult();
        final FillContactActivity fillActivity = Robolectric.buildActivity(FillContactActivity.class, fill.intent).setup().get();
        ((TextView) fillActivity.findViewById(R.id.editFirstName)).setText("Bob");
        ((TextView) fillActivity.findViewById(R.id.editLastName)).setText("Durand");
        assertEquals("bob@example.org", ((TextView) fillActivity.findViewById(R.id.textEmail)).getText().toString());
        fillActivity.findViewById(R.id.buttonNext).performClick();
        assertTrue(fillActivity.isFinishing());
        shadowOf(activity).receiveResult(fill.intent, Activity.RESULT_OK, shadowOf(fillActivity).getResultIntent());

        TestServer.await(() -> server.server.sharing.sharesByMail.size() == 2);
        // The second recorded share is the one just sent; the first recipient keeps the contact's
        // first name and the second carries the names entered.
        final ShareByMailFileCreation share = server.server.sharing.sharesByMail.get(1);
        assertEquals(ids, share.itemIds);
        assertEquals("alice@example.org Alice, bob@example.org Bob Durand",
                share.recipients.get(0).email + " " + share.recipients.get(0).firstName + ", "
                        + share.recipients.get(1).email + " " + share.recipients.get(1).firstName + " " + share.recipients.get(1).lastName);
        TestServer.await(activity::isFinishing);

        // Bob joined the contacts
        final List<SBContact> contacts = new ArrayList<>();
        // The search result arrives through the listener on another thread, so it is collected
        // into a list and awaited.
        app().getOperationService().searchContact("bob", new BaseOperationResultListener<List<SBContact>>() {
            @Override
            public void operationFinished(Operation operation, List<SBContact> result) {
                contacts.addAll(result);
            }
        });
        TestServer.await(() -> contacts.size() == 1);
        assertEquals("Durand", contacts.get(0).lastName);
    }
}
