/*
 * Base dialog fragment shared by the app's dialogs. Its show commits the fragment at once instead
 * of scheduling the transaction. Its helpers cast the activity's system service and application.
 * Any CustomDialog is force-dismissed before the view is torn down.
 */
package com.ixlalor.mobile.android.sharebox.ui.dialog;

import android.app.Dialog;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.ixlalor.mobile.android.sharebox.ShareBoxApplication;
import com.ixlalor.mobile.android.sharebox.ui.ext.window.CustomDialog;

/**
 * Simple dialog fragment.
 */
public class SBDialogFragment extends DialogFragment {

    @Override
    public void show(FragmentManager manager, String tag) {
        // auto commit
        final FragmentTransaction ft = manager.beginTransaction();
        ft.add(this, tag);
        // Runs synchronously, so the dialog exists when show returns; allowing state loss avoids
        // failing after state was saved, but the add may then not survive recreation.
        ft.commitNowAllowingStateLoss();
        // Flushes any other transactions still queued on the same manager.
        manager.executePendingTransactions();
    }

    /**
     * Unchecked cast: the caller's S must match the service registered under name. This needs an
     * attached activity.
     */
    protected <S> S findSystemService(String name) {
        return (S) getActivity().getSystemService(name);
    }

    /**
     * Requires an attached activity whose application is a ShareBoxApplication.
     */
    protected ShareBoxApplication getApplication() {
        return (ShareBoxApplication) getActivity().getApplication();
    }

    @Override
    public void onDestroyView() {
        // Custom dialogs must be dismissed explicitly before the view goes away
        final Dialog dialog = getDialog();
        if (dialog != null && dialog instanceof CustomDialog) {
            ((CustomDialog) dialog).forceDismiss();
        }
        super.onDestroyView();
    }
}
