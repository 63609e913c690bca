package com.ixlalor.mobile.android.sharebox.ui.ext.window;

import android.app.Dialog;
import android.content.Context;

/**
 * A dialog that can be told to stay open: then dismiss() (back key, touch outside, its fragment
 * being dismissed) leaves it on screen, and only forceDismiss() closes it.
 */
public class StayOpenedDialog extends Dialog {

    private boolean mStayOpen;

    public StayOpenedDialog(Context context) {
        super(context);
    }

    public void setStayOpen(boolean stayOpen) {
        mStayOpen = stayOpen;
    }

    @Override
    public void dismiss() {
        if ( !mStayOpen ) {
            super.dismiss();
        }
    }

    public void forceDismiss() {
        super.dismiss();
    }
}
