/*
 * A clickable text row whose height and padding are set in code; its disabled state is shown
 * through transparency.
 */
package com.ixlalor.mobile.android.sharebox.ui.settings;

import android.content.Context;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatTextView;

/**
 * A settings row that acts as a button: one clickable line of text, greyed out when disabled.
 */
public class SettingsButtonView extends AppCompatTextView {

    public SettingsButtonView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setClickable(true);
        // 56 dp is converted by hand and truncated to whole pixels: at density 1.5 that gives 84
        // px.
        setMinHeight((int) (56 * getResources().getDisplayMetrics().density));
        setGravity(android.view.Gravity.CENTER_VERTICAL);
        int padding = (int) (16 * getResources().getDisplayMetrics().density);
        // 16 dp gives 24 px at density 1.5; setting the padding here replaces any padding given in
        // XML.
        setPadding(padding, 0, padding, 0);
    }

    public void setButtonText(int stringResId) {
        setText(stringResId);
    }

    @Override
    public void setEnabled(boolean enabled) {
        super.setEnabled(enabled);
        // Disabled rows are drawn at 40% opacity.
        setAlpha(enabled ? 1f : 0.4f);
    }
}
