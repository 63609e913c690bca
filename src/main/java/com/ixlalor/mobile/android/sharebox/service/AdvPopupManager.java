package com.ixlalor.mobile.android.sharebox.service;

import androidx.fragment.app.FragmentActivity;

import com.ixlalor.mobile.android.sharebox.R;
import com.ixlalor.mobile.android.sharebox.http.ErrorCodeUtils.ErrorCode;
import com.ixlalor.mobile.android.sharebox.ui.dialog.BasicDialogFragment;

/**
 * Warns the user, in a popup, of the failures that have a message of their own. Other failures are
 * left to the caller, which tells of them in its own words.
 */
public class AdvPopupManager {

    private static final String TAG_WARNING = "adv_popup_warning";

    /**
     * @return true when a popup was shown for the error code
     */
    public boolean warning(FragmentActivity activity, ErrorCode errorCode) {
        int message = messageOf(errorCode);
        if ( message == 0 || activity == null || activity.isFinishing() ) {
            return false;
        }
        BasicDialogFragment.warning(activity.getString(message)).show(activity.getSupportFragmentManager(), TAG_WARNING);
        return true;
    }

    private static int messageOf(ErrorCode errorCode) {
        if ( errorCode == null ) {
            return 0;
        }
        switch ( errorCode ) {
        case NETWORK_ERROR:
            return R.string.MSG_ERROR_NETWORK;
        case BAD_CREDENTIALS:
            return R.string.MSG_ERROR_BAD_CREDENTIALS;
        case ITEM_NOT_EXISTS:
            return R.string.MSG_ERROR_ITEM_NOT_EXISTS;
        default:
            return 0;
        }
    }
}
