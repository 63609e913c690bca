/*
 * Shows a list of email addresses and lets the user pick the one to use for a share recipient. The
 * recipient and the address array travel in the fragment arguments. A tap writes the chosen
 * address into that recipient's email field and passes the recipient to the activity if it
 * implements OnEmailChoosenDialogCallback; otherwise it only logs a warning.
 */
package com.ixlalor.mobile.android.sharebox.ui.dialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.fragment.app.FragmentActivity;

import com.ixlalor.mobile.android.sharebox.log.ShareBoxLogger;
import com.ixlalor.mobile.android.sharebox.model.bean.ShareRecipient;

/**
 * Let the user choose which email address to use among a list of email addresses.
 */
public class ChooseEmailDialogFragment extends SBDialogFragment {

    /** Arguments */
    public static final String ARG_TITLE = "title";
    public static final String ARG_RECIPIENT = "recipient";
    public static final String ARG_EMAILS = "emails";

    /** Callback interface */
    public interface OnEmailChoosenDialogCallback {
        void onEmailChosen(ShareRecipient shareRecipient);
    }

    /*
     * ========================================================================================================= Life cycle
     * =========================================================================================================
     */

    public static ChooseEmailDialogFragment newInstance(int titleId, ShareRecipient recipient, String[] emails) {
        final ChooseEmailDialogFragment frag = new ChooseEmailDialogFragment();
        final Bundle args = new Bundle();
        // Passed straight to AlertDialog.Builder.setTitle(int), so it must be a valid string
        // resource id.
        args.putInt(ARG_TITLE, titleId);
        args.putStringArray(ARG_EMAILS, emails);
        args.putParcelable(ARG_RECIPIENT, recipient);
        frag.setArguments(args);
        frag.setCancelable(true);
        return frag;
    }

    @Override
    @NonNull
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        final Bundle args = getArguments();
        // This is the instance read back from the arguments; the click handler changes its email
        // field before handing it on.
        final ShareRecipient shareRecipient = args.getParcelable(ARG_RECIPIENT);

        final AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(args.getInt(ARG_TITLE));

        final String[] emails = args.getStringArray(ARG_EMAILS);
        builder.setItems(emails, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                final FragmentActivity activity = getActivity();
                // Checked before the cast so that an activity without the callback logs a warning
                // instead of throwing.
                if (!(activity instanceof OnEmailChoosenDialogCallback)) {
                    ShareBoxLogger.w(this, "Activity caller doesn't implement ConfirmCallback");
                    return;
                }
                // The index that was clicked points into the same array given to setItems, so it
                // is always in range.
                shareRecipient.email = emails[which];
                ((OnEmailChoosenDialogCallback) activity).onEmailChosen(shareRecipient);
            }
        });

        // Create the AlertDialog object and return it
        final AlertDialog dialog = builder.create();
        dialog.show();
        return dialog;
    }
}
