package com.ixlalor.mobile.android.sharebox.ui.dialog;

import android.app.Dialog;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.AutoCompleteTextView;
import android.widget.TextView;

import com.ixlalor.mobile.android.sharebox.R;
import com.ixlalor.mobile.android.sharebox.ShareBoxApplication;
import com.ixlalor.mobile.android.sharebox.adapter.SearchContactAdapter;
import com.ixlalor.mobile.android.sharebox.model.bean.SBContact;
import com.ixlalor.mobile.android.sharebox.model.bean.ShareRecipient;
import com.ixlalor.mobile.android.sharebox.operation.BaseOperationResultListener;
import com.ixlalor.mobile.android.sharebox.operation.OperationService;
import com.ixlalor.mobile.android.sharebox.operation.core.Operation;
import com.ixlalor.mobile.android.sharebox.utils.TextUtils;
import com.ixlalor.mobile.android.sharebox.utils.UIUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * Dialog to add a {@link ShareRecipient} to a list of recipients.
 */
public class PickShareRecipientDialogFragment extends SBDialogFragment {
    /**
     * Interface definition for a callback to be invoked when a {@link ShareRecipient} is picked.
     */
    public interface OnShareRecipientPickedCallback {
        void onShareRecipientPicked(ShareRecipient shareRecipient);
    }

    /** Operation service */
    private OperationService mOperationService;

    /** Search result */
    private ArrayList<SBContact> mSearchContacts;

    /** The share recipient built */
    private ShareRecipient mShareRecipient;

    /** Adapter for contacts */
    private SearchContactAdapter mContactAdapter;

    /** UI components references */
    private AutoCompleteTextView mEditTextRecipient;

    /*
     * ========================================================================================================= Life cycle
     * =========================================================================================================
     */

    public static PickShareRecipientDialogFragment newInstance() {
        final PickShareRecipientDialogFragment frag = new PickShareRecipientDialogFragment();
        // An empty bundle; the fragment takes no arguments.
        frag.setArguments(new Bundle());
        frag.setCancelable(true);
        return frag;
    }

    /**
     * The operation service is fetched first because buildView starts the contact search through
     * it.
     */
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Get the operation service
        mOperationService = ((ShareBoxApplication) getActivity().getApplication()).getOperationService();

        // Create the dialog and return it
        return DialogBuilder.from(getActivity()).setTitleColorResId(R.color.share).setTitle(R.string.ADD_RECIPIENT)
                .setContent(buildView())
                .setButtonAction1(R.string.CANCEL, new DialogBuilder.OnDialogButtonClickListener() {
                    @Override
                    public boolean onDialogButtonClick(View button, View contentView) {
                        // contentView is null here because the view is set with setContent, not
                        // setContentEditText.
                        return true;
                    }
                }).setButtonAction2(R.string.ADD, new DialogBuilder.OnDialogButtonClickListener() {
                    @Override
                    public boolean onDialogButtonClick(View button, View contentView) {
                        // Empty or invalid text clears mShareRecipient, so the callback gets null
                        // and adds nobody. The activity must implement
                        // OnShareRecipientPickedCallback or the cast throws ClassCastException.
                        buildShareRecipientFromEditText();
                        ((OnShareRecipientPickedCallback) getActivity()).onShareRecipientPicked(mShareRecipient);
                        return true;
                    }
                }).show();
    }

    /**
     * Build the component to inflate in the dialog
     *
     * @return the view
     */
    private View buildView() {
        mEditTextRecipient = new AutoCompleteTextView(getActivity());
        mContactAdapter = new SearchContactAdapter(getActivity());
        mEditTextRecipient.setAdapter(mContactAdapter);

        // 8 dp of padding and a 150 dp dropdown, converted to pixels for the current density.
        final int pddPx = (int) UIUtils.dpToPixel(getActivity(), 8);
        mEditTextRecipient.setPadding(pddPx, pddPx, pddPx, pddPx);

        // Tune the height of the dropdown
        final int dropDownHeight = (int) UIUtils.dpToPixel(getActivity(), 150);
        mEditTextRecipient.setDropDownHeight(dropDownHeight);

        mEditTextRecipient.setHint(R.string.RECIPIENTS);
        mEditTextRecipient.setImeOptions(EditorInfo.IME_ACTION_DONE);
        mEditTextRecipient.setOnEditorActionListener(new TextView.OnEditorActionListener() {

            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Other actions are not consumed, so default handling applies.
                if (actionId != EditorInfo.IME_ACTION_DONE) {
                    return false;
                }

                // Done validates the text and rewrites the field with the recipient's email. It
                // neither closes the dialog nor notifies the activity.
                buildShareRecipientFromEditText();
                preFillEmail();
                return true;
            }
        });

        // Load the search result asynchronously
        if (mSearchContacts == null) {
            // mSearchContacts lives as long as the fragment, so a recreated dialog reuses the
            // earlier result instead of searching again.
            mOperationService.searchContact(null, new BaseOperationResultListener<List<SBContact>>() {

                @Override
                public void operationFinished(Operation operation, List<SBContact> result) {
                    // The result is copied into a list owned by the fragment and must not be null.
                    mSearchContacts = new ArrayList<>(result);
                    onSearchContactLoaded();
                }
            });
        } else {
            onSearchContactLoaded();
        }
        return mEditTextRecipient;
    }

    /** Build the share recipient from the edit text content */
    private void buildShareRecipientFromEditText() {
        // Empty or invalid text leaves no recipient.
        if (UIUtils.isEmpty(mEditTextRecipient)) {
            mShareRecipient = null;
            return;
        }
        final String recipientEmail = UIUtils.getText(mEditTextRecipient).trim();
        if (!TextUtils.isValidEmail(recipientEmail)) {
            // Don't add invalid emails
            mShareRecipient = null;
            return;
        }
        // A picked contact whose email is still in the field keeps its names
        if (mShareRecipient != null && recipientEmail.equals(mShareRecipient.email)) {
            return;
        }

        // Create the share recipient
        mShareRecipient = new ShareRecipient();
        mShareRecipient.email = recipientEmail;
    }

    /** Notify the adapter that it can load search result */
    private void onSearchContactLoaded() {
        mContactAdapter.populate(mSearchContacts);
        // Picking a suggestion is only handled once the contacts are loaded.
        mEditTextRecipient.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                final SBContact c = mContactAdapter.getItem(position);
                // A picked contact gives a fresh recipient with names; typed input gives one with
                // the email only.
                mShareRecipient = new ShareRecipient();
                mShareRecipient.email = c.email;
                mShareRecipient.firstName = c.firstName;
                mShareRecipient.lastName = c.lastName;
                preFillEmail();
            }
        });
    }

    /**
     * Put the email in the dialog once it has been computed.
     */
    private void preFillEmail() {
        // An empty email never clears what the user typed.
        if (mShareRecipient != null && !android.text.TextUtils.isEmpty(mShareRecipient.email)) {
            mEditTextRecipient.setText(mShareRecipient.email);
        }
    }
}
