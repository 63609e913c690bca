/*
 * Keeps a checked flag and mirrors it in the foreground: setChecked and toggle both end in the one
 * place that sets or clears the highlight.
 */
package com.ixlalor.mobile.android.sharebox.ui.layout;

import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.util.AttributeSet;
import android.widget.Checkable;
import android.widget.FrameLayout;

/**
 * Tile root that can be checked: a checked tile is covered with a translucent highlight.
 */
public class CheckableFrameLayout extends FrameLayout implements Checkable {

    private boolean checked;

    public CheckableFrameLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public void setChecked(boolean checked) {
        this.checked = checked;
        // Unchecking sets the foreground to null, so any foreground given to this layout elsewhere
        // is lost after the first setChecked call.
        setForeground(checked ? new ColorDrawable(0x803399FF) : null);
    }

    @Override
    public boolean isChecked() {
        return checked;
    }

    @Override
    public void toggle() {
        setChecked(!checked);
    }
}
