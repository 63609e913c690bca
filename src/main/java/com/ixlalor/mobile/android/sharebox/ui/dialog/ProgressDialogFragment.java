/*
 * Shows an indeterminate progress dialog and reports its cancellation to the fragment or activity
 * that opened it. newInstance stores the message, the cancelable flag and an optional Intent in
 * the fragment arguments. onCreateDialog reads them back and keeps the Intent in mData. onCancel
 * then passes that Intent and the target request code to the target fragment if it implements
 * OnProgressDialogCallback; otherwise it passes them to the hosting activity if that implements
 * it.
 */
package com.ixlalor.mobile.android.sharebox.ui.dialog;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.WindowManager;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.ixlalor.mobile.android.sharebox.R;

/**
 * Simple Progress dialog.
 */
public class ProgressDialogFragment extends SBDialogFragment {

    public interface OnProgressDialogCallback {

        /**
         * Receives the target request code and the Intent given to newInstance, which may be null.
         */
        void onProgressDialogCancelled(int requestCode, Intent data);
    }

    public static ProgressDialogFragment newInstance(String msg, boolean cancellable, Intent data) {
        final ProgressDialogFragment dialog = new ProgressDialogFragment();

        final Bundle bundle = new Bundle();
        bundle.putString("msg", msg);
        bundle.putBoolean("cancelable", cancellable);
        bundle.putParcelable("data", data);

        dialog.setArguments(bundle);
        // The flag is set on the fragment as well, because DialogFragment applies its own
        // cancelable flag to the dialog it hosts.
        dialog.setCancelable(cancellable);
        return dialog;
    }

    private Intent mData;

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        final ProgressDialog progressDialog = new ProgressDialog(getActivity());

        final Bundle bundle = getArguments();
        // Kept in a field so onCancel can hand the same Intent back to the callback.
        mData = bundle.getParcelable("data");

        progressDialog.setMessage(bundle.getString("msg"));
        progressDialog.setIndeterminate(true);
        progressDialog.setCancelable(bundle.getBoolean("cancelable"));
        progressDialog.show();
        // The width is set after show(), so the customPopupWidth dimension replaces the window's
        // default width while the height wraps the content.
        progressDialog.getWindow().setLayout(
                getResources().getDimensionPixelSize(R.dimen.customPopupWidth), WindowManager.LayoutParams.WRAP_CONTENT);
        return progressDialog;
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        super.onCancel(dialog);
        final Fragment targetFragment = getTargetFragment();
        if (targetFragment != null && targetFragment instanceof OnProgressDialogCallback) {
            ((OnProgressDialogCallback) targetFragment).onProgressDialogCancelled(getTargetRequestCode(), mData);
        } else {
            // Falls back to the activity when there is no target fragment or the target does not
            // implement the callback; the request code is still read from getTargetRequestCode.
            final FragmentActivity activity = getActivity();
            if (activity instanceof OnProgressDialogCallback) {
                ((OnProgressDialogCallback) activity).onProgressDialogCancelled(getTargetRequestCode(), mData);
            }
        }
    }

}
