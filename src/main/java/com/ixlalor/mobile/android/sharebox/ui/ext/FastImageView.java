package com.ixlalor.mobile.android.sharebox.ui.ext;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * ImageView for grid tiles: setting a drawable of the same size does not ask the whole grid for a
 * new layout pass, only for a redraw.
 */
public class FastImageView extends ImageView {

    private boolean blockLayout;

    public FastImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public void setImageDrawable(Drawable drawable) {
        blockLayout = true;
        super.setImageDrawable(drawable);
        blockLayout = false;
    }

    @Override
    public void requestLayout() {
        if ( !blockLayout ) {
            super.requestLayout();
        }
    }
}
