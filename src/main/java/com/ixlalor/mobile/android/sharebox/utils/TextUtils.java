/*
 * Null-aware emptiness and e-mail format checks.
 */
package com.ixlalor.mobile.android.sharebox.utils;

import android.util.Patterns;

/**
 * Text checks beside android.text.TextUtils.
 */
public final class TextUtils {

    private TextUtils() {
    }

    public static boolean isEmpty(CharSequence text) {
        return text == null || text.length() == 0;
    }

    public static boolean isValidEmail(String email) {
        // Checking emptiness first keeps null away from the matcher, which would throw on it.
        return !isEmpty(email) && Patterns.EMAIL_ADDRESS.matcher(email).matches();
    }
}
