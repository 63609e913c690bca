/*
 * Collects mail recipients, either typed through a dialog or taken from the device contacts once
 * READ_CONTACTS is granted, and sends the share request through the application's operation
 * service. mRecipients holds them, deduplicated by trimmed, case-insensitive email. showRecipients
 * mirrors them into a text list and enables Send only when the list is non-empty. Before sending,
 * recipients with neither name go to FillContactActivity; its result returns through
 * onActivityResult, replaces those entries by email and triggers share. Contact picking and naming
 * both come back through onActivityResult, told apart by request code.
 */
package com.ixlalor.mobile.android.sharebox.activity.share;

import android.Manifest;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import androidx.annotation.NonNull;

import com.ixlalor.mobile.android.sharebox.R;
import com.ixlalor.mobile.android.sharebox.activity.ext.BaseShareboxActivity;
import com.ixlalor.mobile.android.sharebox.http.ErrorCodeUtils;
import com.ixlalor.mobile.android.sharebox.model.bean.ShareByMailFileCreation;
import com.ixlalor.mobile.android.sharebox.model.bean.ShareRecipient;
import com.ixlalor.mobile.android.sharebox.operation.BaseOperationResultListener;
import com.ixlalor.mobile.android.sharebox.operation.core.Operation;
import com.ixlalor.mobile.android.sharebox.operation.core.exception.OperationException;
import com.ixlalor.mobile.android.sharebox.ui.dialog.ChooseEmailDialogFragment;
import com.ixlalor.mobile.android.sharebox.ui.dialog.PickShareRecipientDialogFragment;
import com.ixlalor.mobile.android.sharebox.ui.utils.ContextExtensionKt;
import com.ixlalor.mobile.android.sharebox.utils.PopupUtils;

import java.util.ArrayList;
import java.util.List;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;

/**
 * Shares items (or albums) by mail: the user adds the recipients, names those whose names are
 * missing (FillContactActivity), and sends.
 */
public class ShareByMailActivity extends BaseShareboxActivity implements
        PickShareRecipientDialogFragment.OnShareRecipientPickedCallback, ChooseEmailDialogFragment.OnEmailChoosenDialogCallback {

    /**
     * Extras the caller must set: the item ids as an integer list, and the name of a
     * ShareByMailCreationType constant read by share().
     */
    public static final String EXTRA_ITEM_IDS = "EXTRA_ITEM_IDS";
    public static final String EXTRA_TYPE = "EXTRA_TYPE";

    /**
     * Distinct codes let onActivityResult and onRequestPermissionsResult tell the three round
     * trips apart.
     */
    private static final int REQUEST_FILL_CONTACTS = 1;
    private static final int REQUEST_PICK_CONTACT = 2;
    private static final int REQUEST_PERMISSION_CONTACTS = 3;

    /**
     * The source of truth for recipients; the adapter holds only display strings rebuilt from it.
     */
    private final ArrayList<ShareRecipient> mRecipients = new ArrayList<>();
    private ArrayAdapter<String> mRecipientsAdapter;
    private View mButtonSend;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_share_by_mail);
        mRecipientsAdapter = new ArrayAdapter<>(this, android.R.layout.simple_list_item_1);
        ((ListView) findViewById(R.id.listRecipients)).setAdapter(mRecipientsAdapter);
        findViewById(R.id.buttonAddRecipient).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                PickShareRecipientDialogFragment.newInstance().show(getSupportFragmentManager(), "pick_recipient"); //$NON-NLS-1$
            }
        });
        findViewById(R.id.buttonPickContact).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Picks at once when already granted; otherwise the pick resumes from
                // onRequestPermissionsResult.
                if ( ContextExtensionKt.hasPermission(ShareByMailActivity.this, Manifest.permission.READ_CONTACTS) ) {
                    pickContact();
                } else {
                    requestPermissions(new String[] { Manifest.permission.READ_CONTACTS }, REQUEST_PERMISSION_CONTACTS);
                }
            }
        });
        mButtonSend = findViewById(R.id.buttonSend);
        mButtonSend.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                send();
            }
        });
        // Starts with Send disabled, since the list is still empty.
        showRecipients();
    }

    /**
     * The dialog hands on null when the typed text is no email: nothing is added then.
     */
    @Override
    public void onShareRecipientPicked(ShareRecipient shareRecipient) {
        if ( shareRecipient == null || indexOf(shareRecipient.email) >= 0 ) {
            return;
        }
        mRecipients.add(shareRecipient);
        showRecipients();
    }

    @Override
    public void onEmailChosen(ShareRecipient shareRecipient) {
        // The email chooser routes back here, so a contact with several emails goes through the
        // same null and duplicate checks.
        onShareRecipientPicked(shareRecipient);
    }

    private void pickContact() {
        // The result returns in onActivityResult as a contact URI under REQUEST_PICK_CONTACT.
        startActivityForResult(new Intent(Intent.ACTION_PICK, ContactsContract.Contacts.CONTENT_URI), REQUEST_PICK_CONTACT);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if ( requestCode == REQUEST_PERMISSION_CONTACTS ) {
            // Hands the grant results to the shared helper together with the refusal and settings
            // strings, and pickContact as the action it may invoke.
            ContextExtensionKt.handlePermissionRequestResult(this, grantResults, Manifest.permission.READ_CONTACTS,
                    R.string.CONTACTS_PERMISSION_REFUSED, R.string.go_to_app_settings, new Function0<Unit>() {
                        @Override
                        public Unit invoke() {
                            pickContact();
                            return Unit.INSTANCE;
                        }
                    });
        }
    }

    /**
     * A contact of the device: its name and emails; with several emails the user chooses one.
     */
    private void onContactPicked(Uri contactUri) {
        final String contactId;
        // The first query resolves the picked URI to a contact id; with no row, the pick is
        // dropped silently.
        try (Cursor cursor = getContentResolver().query(contactUri, new String[] { ContactsContract.Contacts._ID }, null, null, null)) {
            if ( cursor == null || !cursor.moveToFirst() ) {
                return;
            }
            contactId = cursor.getString(0);
        }
        final ShareRecipient recipient = new ShareRecipient();
        // Names come from this contact's Data rows whose MIME type is StructuredName; with no such
        // row both stay null, and send() will ask for them later.
        try (Cursor cursor = getContentResolver().query(ContactsContract.Data.CONTENT_URI,
                new String[] { ContactsContract.CommonDataKinds.StructuredName.GIVEN_NAME, ContactsContract.CommonDataKinds.StructuredName.FAMILY_NAME },
                ContactsContract.Data.CONTACT_ID + "=? AND " + ContactsContract.Data.MIMETYPE + "=?",
                new String[] { contactId, ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE }, null)) {
            if ( cursor != null && cursor.moveToFirst() ) {
                recipient.firstName = cursor.getString(0);
                recipient.lastName = cursor.getString(1);
            }
        }
        final List<String> emails = new ArrayList<>();
        // Collects every email row of the contact, in the provider's order.
        try (Cursor cursor = getContentResolver().query(ContactsContract.CommonDataKinds.Email.CONTENT_URI,
                new String[] { ContactsContract.CommonDataKinds.Email.ADDRESS }, ContactsContract.CommonDataKinds.Email.CONTACT_ID + "=?",
                new String[] { contactId }, null)) {
            while ( cursor != null && cursor.moveToNext() ) {
                emails.add(cursor.getString(0));
            }
        }
        // No email means nothing can be added, so only a toast; one email is added directly; with
        // several the user chooses, and the choice arrives in onEmailChosen carrying this
        // recipient's names.
        if ( emails.isEmpty() ) {
            PopupUtils.showToast(this, R.string.CONTACT_WITHOUT_EMAIL);
        } else if ( emails.size() == 1 ) {
            recipient.email = emails.get(0);
            onShareRecipientPicked(recipient);
        } else {
            ChooseEmailDialogFragment.newInstance(R.string.CHOOSE_EMAIL, recipient, emails.toArray(new String[0]))
                    .show(getSupportFragmentManager(), "choose_email"); //$NON-NLS-1$
        }
    }

    private int indexOf(String email) {
        for (int i = 0; i < mRecipients.size(); i++) {
            // Both sides are trimmed before comparing, so stray spaces do not create a second
            // entry.
            if ( mRecipients.get(i).email.trim().equalsIgnoreCase(email.trim()) ) {
                return i;
            }
        }
        return -1;
    }

    private void showRecipients() {
        mRecipientsAdapter.clear();
        for (ShareRecipient recipient : mRecipients) {
            final String name = ((recipient.firstName != null ? recipient.firstName : "") + " "
                    + (recipient.lastName != null ? recipient.lastName : "")).trim();
            mRecipientsAdapter.add(name.isEmpty() ? recipient.email : name + " <" + recipient.email + ">");
        }
        mButtonSend.setEnabled(!mRecipients.isEmpty());
    }

    /** Recipients without a name are named first. */
    private void send() {
        final ArrayList<ShareRecipient> toFill = new ArrayList<>();
        for (ShareRecipient recipient : mRecipients) {
            // Only recipients missing both names need filling; one name is enough.
            if ( android.text.TextUtils.isEmpty(recipient.firstName) && android.text.TextUtils.isEmpty(recipient.lastName) ) {
                toFill.add(recipient);
            }
        }
        if ( toFill.isEmpty() ) {
            share();
            return;
        }
        // Sharing resumes in onActivityResult once the naming screen returns RESULT_OK; if it is
        // cancelled, nothing is sent and the list stays as it was.
        startActivityForResult(new Intent(this, FillContactActivity.class)
                .putParcelableArrayListExtra(FillContactActivity.EXTRA_RECIPIENTS_TO_FILL, toFill), REQUEST_FILL_CONTACTS);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if ( requestCode == REQUEST_PICK_CONTACT && resultCode == RESULT_OK && data != null && data.getData() != null ) {
            onContactPicked(data.getData());
        }
        if ( requestCode == REQUEST_FILL_CONTACTS && resultCode == RESULT_OK && data != null ) {
            // Filled recipients are matched back by email, not position, and each replaces the
            // stored entry; an email no longer in the list is ignored.
            final ArrayList<ShareRecipient> filled = data.getParcelableArrayListExtra(FillContactActivity.EXTRA_RECIPIENTS_TO_FILL);
            for (ShareRecipient recipient : filled) {
                final int index = indexOf(recipient.email);
                if ( index >= 0 ) {
                    mRecipients.set(index, recipient);
                }
            }
            showRecipients();
            // Sends right after naming, with the completed names in place.
            share();
        }
    }

    private void share() {
        final ShareByMailFileCreation creation = new ShareByMailFileCreation();
        // valueOf throws when EXTRA_TYPE is absent or names no constant, so callers must always
        // pass it.
        creation.type = ShareByMailFileCreation.ShareByMailCreationType.valueOf(getIntent().getStringExtra(EXTRA_TYPE));
        creation.itemIds = getIntent().getIntegerArrayListExtra(EXTRA_ITEM_IDS);
        // A copy, so later edits to mRecipients do not change the list in the pending request.
        creation.recipients = new ArrayList<>(mRecipients);
        // Disabled while the request runs so a second tap cannot send again; success finishes the
        // activity, and failure enables the button again.
        mButtonSend.setEnabled(false);
        getShareBoxApplication().getOperationService().shareByMail(creation, new BaseOperationResultListener<Object>() {
            @Override
            public void operationFinished(Operation operation, Object result) {
                super.operationFinished(operation, result);
                PopupUtils.showToast(ShareByMailActivity.this, R.string.SHARE_BY_MAIL_SENT);
                setResult(RESULT_OK);
                finish();
            }

            @Override
            public void operationFailedDetailed(Operation operation, OperationException opException, ErrorCodeUtils.ErrorCode errorCode) {
                super.operationFailedDetailed(operation, opException, errorCode);
                mButtonSend.setEnabled(true);
                // The error code selects the warning shown; the user stays on this screen and can
                // retry.
                getShareBoxApplication().getAdvPopupManager().warning(ShareByMailActivity.this, errorCode);
            }
        });
    }
}
