package com.ixlalor.mobile.android.sharebox.activity.share;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListView;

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
import com.ixlalor.mobile.android.sharebox.utils.PopupUtils;

import java.util.ArrayList;

/**
 * Shares items (or albums) by mail: the user adds the recipients, names those whose names are
 * missing (FillContactActivity), and sends.
 */
public class ShareByMailActivity extends BaseShareboxActivity implements
        PickShareRecipientDialogFragment.OnShareRecipientPickedCallback, ChooseEmailDialogFragment.OnEmailChoosenDialogCallback {

    public static final String EXTRA_ITEM_IDS = "EXTRA_ITEM_IDS";
    public static final String EXTRA_TYPE = "EXTRA_TYPE";

    private static final int REQUEST_FILL_CONTACTS = 1;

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
        mButtonSend = findViewById(R.id.buttonSend);
        mButtonSend.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                send();
            }
        });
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
        onShareRecipientPicked(shareRecipient);
    }

    private int indexOf(String email) {
        for (int i = 0; i < mRecipients.size(); i++) {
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
            if ( android.text.TextUtils.isEmpty(recipient.firstName) && android.text.TextUtils.isEmpty(recipient.lastName) ) {
                toFill.add(recipient);
            }
        }
        if ( toFill.isEmpty() ) {
            share();
            return;
        }
        startActivityForResult(new Intent(this, FillContactActivity.class)
                .putParcelableArrayListExtra(FillContactActivity.EXTRA_RECIPIENTS_TO_FILL, toFill), REQUEST_FILL_CONTACTS);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if ( requestCode == REQUEST_FILL_CONTACTS && resultCode == RESULT_OK && data != null ) {
            final ArrayList<ShareRecipient> filled = data.getParcelableArrayListExtra(FillContactActivity.EXTRA_RECIPIENTS_TO_FILL);
            for (ShareRecipient recipient : filled) {
                final int index = indexOf(recipient.email);
                if ( index >= 0 ) {
                    mRecipients.set(index, recipient);
                }
            }
            showRecipients();
            share();
        }
    }

    private void share() {
        final ShareByMailFileCreation creation = new ShareByMailFileCreation();
        creation.type = ShareByMailFileCreation.ShareByMailCreationType.valueOf(getIntent().getStringExtra(EXTRA_TYPE));
        creation.itemIds = getIntent().getIntegerArrayListExtra(EXTRA_ITEM_IDS);
        creation.recipients = new ArrayList<>(mRecipients);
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
                getShareBoxApplication().getAdvPopupManager().warning(ShareByMailActivity.this, errorCode);
            }
        });
    }
}
