package com.ixlalor.mobile.android.sharebox.ui.settings;

import android.content.Context;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatCheckBox;

/**
 * A settings row: its label and a check box, the whole row toggling it.
 */
public class SettingsCbxView extends AppCompatCheckBox {

    public SettingsCbxView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setMinHeight((int) (56 * getResources().getDisplayMetrics().density));
    }
}
