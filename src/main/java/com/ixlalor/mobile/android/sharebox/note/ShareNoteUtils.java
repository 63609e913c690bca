package com.ixlalor.mobile.android.sharebox.note;

import android.content.Context;
import android.content.Intent;

/**
 * Hands a note's text to the apps that take plain text.
 */
public final class ShareNoteUtils {

    private ShareNoteUtils() {
    }

    public static void share(Context context, String text) {
        final Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");
        intent.putExtra(Intent.EXTRA_TEXT, text);
        context.startActivity(Intent.createChooser(intent, null));
    }
}
