package com.ixlalor.mobile.android.sharebox.utils;

import android.content.Context;
import android.provider.DocumentsContract;

/**
 * Platform helpers.
 */
public final class AndroidUtils {

    private AndroidUtils() {
    }

    /**
     * Authority under which the app would publish its files to the system's document picker.
     */
    public static String documentsAuthority(Context context) {
        return context.getPackageName() + ".documents";
    }

    /**
     * Tells the system's document picker that the app's roots changed (e.g. a PIN lock was set or
     * removed), so it reloads them.
     */
    public static void notifyDocumentsProvider(Context context) {
        context.getContentResolver().notifyChange(DocumentsContract.buildRootsUri(documentsAuthority(context)), null);
    }
}
