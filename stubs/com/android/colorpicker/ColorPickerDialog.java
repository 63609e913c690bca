// Stand-in for the AOSP colorpicker's ColorPickerDialog, which no registry serves here: a dialog of colour swatches.
package com.android.colorpicker;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.os.Bundle;
import android.widget.GridLayout;

public class ColorPickerDialog extends DialogFragment implements ColorPickerSwatch.OnColorSelectedListener {

    public static final int SIZE_SMALL = 2;

    private static final String KEY_TITLE_ID = "title_id";
    private static final String KEY_COLORS = "colors";
    private static final String KEY_SELECTED_COLOR = "selected_color";
    private static final String KEY_COLUMNS = "columns";
    private static final String KEY_SIZE = "size";

    private ColorPickerSwatch.OnColorSelectedListener mListener;
    private int mSelectedColor;

    public static ColorPickerDialog newInstance(int titleResId, int[] colors, int selectedColor, int columns, int size) {
        final ColorPickerDialog dialog = new ColorPickerDialog();
        final Bundle args = new Bundle();
        args.putInt(KEY_TITLE_ID, titleResId);
        args.putIntArray(KEY_COLORS, colors);
        args.putInt(KEY_COLUMNS, columns);
        args.putInt(KEY_SIZE, size);
        dialog.setArguments(args);
        dialog.mSelectedColor = selectedColor;
        return dialog;
    }

    public void setOnColorSelectedListener(ColorPickerSwatch.OnColorSelectedListener listener) {
        mListener = listener;
    }

    /**
     * This only stores the colour; an open dialog's rings are not redrawn, whereas the AOSP dialog
     * redraws its palette.
     */
    public void setSelectedColor(int color) {
        mSelectedColor = color;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if ( savedInstanceState != null ) {
            mSelectedColor = savedInstanceState.getInt(KEY_SELECTED_COLOR);
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        final Bundle args = getArguments();
        final float density = getResources().getDisplayMetrics().density;
        final int size = (int) (density * (args.getInt(KEY_SIZE) == SIZE_SMALL ? 48 : 64));
        final int margin = (int) (density * 4);
        final GridLayout grid = new GridLayout(getActivity());
        grid.setColumnCount(args.getInt(KEY_COLUMNS));
        grid.setPadding(margin * 4, margin * 4, margin * 4, margin * 4);
        for ( int color : args.getIntArray(KEY_COLORS) ) {
            final ColorPickerSwatch swatch = new ColorPickerSwatch(getActivity(), color, color == mSelectedColor, this);
            final GridLayout.LayoutParams params = new GridLayout.LayoutParams();
            params.width = size;
            params.height = size;
            params.setMargins(margin, margin, margin, margin);
            grid.addView(swatch, params);
        }
        return new AlertDialog.Builder(getActivity()).setTitle(args.getInt(KEY_TITLE_ID)).setView(grid).create();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt(KEY_SELECTED_COLOR, mSelectedColor);
    }

    /**
     * Only the listener set here hears the colour, whereas the AOSP dialog also tells a target
     * fragment that implements the listener.
     */
    @Override
    public void onColorSelected(int color) {
        if ( mListener != null ) {
            mListener.onColorSelected(color);
        }
        mSelectedColor = color;
        dismiss();
    }
}
