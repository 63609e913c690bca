/*
 * Thin wrappers over android.util.Log that turn any tag object into a tag string and any message
 * into non-null text.
 */
package com.ixlalor.mobile.android.sharebox.log;

import android.util.Log;

/**
 * The app's log. The tag is the calling object (or a class or a string): its simple class name.
 */
public final class ShareBoxLogger {

    private ShareBoxLogger() {
    }

    private static String tag(Object tag) {
        if ( tag instanceof String ) {
            return (String) tag;
        }
        if ( tag instanceof Class ) {
            return ((Class<?>) tag).getSimpleName();
        }
        // A string is used as given and a class gives its simple name. Any other object gives its
        // fully qualified class name, and null falls back to "ShareBox".
        return tag == null ? "ShareBox" : tag.getClass().getName();
    }

    public static void d(Object tag, String msg) {
        // String.valueOf turns a null message into the text "null" before it reaches Log.
        Log.d(tag(tag), String.valueOf(msg));
    }

    public static void i(Object tag, String msg) {
        Log.i(tag(tag), String.valueOf(msg));
    }

    public static void i(Object tag, String msg, Throwable t) {
        Log.i(tag(tag), String.valueOf(msg), t);
    }

    public static void w(Object tag, String msg) {
        Log.w(tag(tag), String.valueOf(msg));
    }

    public static void w(Object tag, String msg, Throwable t) {
        Log.w(tag(tag), String.valueOf(msg), t);
    }

    public static void e(Object tag, String msg) {
        Log.e(tag(tag), String.valueOf(msg));
    }

    public static void e(Object tag, String msg, Throwable t) {
        Log.e(tag(tag), String.valueOf(msg), t);
    }
}
