// Stand-in for the AOSP colorpicker's ColorPickerSwatch, which no registry serves here: one round colour swatch.
package com.android.colorpicker;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.view.View;

public class ColorPickerSwatch extends View implements View.OnClickListener {

    public interface OnColorSelectedListener {
        void onColorSelected(int color);
    }

    private final int mColor;
    private final OnColorSelectedListener mListener;

    public ColorPickerSwatch(Context context, int color, boolean checked, OnColorSelectedListener listener) {
        super(context);
        mColor = color;
        mListener = listener;
        final GradientDrawable shape = new GradientDrawable();
        shape.setShape(GradientDrawable.OVAL);
        shape.setColor(color);
        // The picked colour gets a thick dark ring, the others a thin grey one.
        final float density = context.getResources().getDisplayMetrics().density;
        shape.setStroke((int) (density * (checked ? 4 : 1)), checked ? Color.DKGRAY : Color.LTGRAY);
        setBackground(shape);
        setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        if ( mListener != null ) {
            mListener.onColorSelected(mColor);
        }
    }
}
