package com.ixlalor.mobile.android.sharebox.note;

/**
 * The colours a note can take, as packed ARGB values.
 */
public final class NoteColors {

    private static final int[] COLORS = {
            0xFFFFFFFF, 0xFFFFF59D, 0xFFFFCC80, 0xFFEF9A9A,
            0xFFF48FB1, 0xFFCE93D8, 0xFF90CAF9, 0xFF80DEEA,
            0xFFA5D6A7, 0xFFE6EE9C, 0xFFBCAAA4, 0xFFCFD8DC };

    private NoteColors() {
    }

    public static int defaultColor() {
        return COLORS[1];
    }

    public static int[] all() {
        return COLORS.clone();
    }
}
