/*
 * Stateless helpers for the device class, dp-to-pixel conversion, popup window sizing, hit tests,
 * the soft keyboard and text views. resizePopupWindow relies on dpToPixel to turn its 600 dp caps
 * into pixels, and isPhoneDevice compares the configuration with the 600 dp tablet limit.
 */
package com.ixlalor.mobile.android.sharebox.utils;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Rect;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.GridView;
import android.widget.TextView;

/**
 * View and screen helpers.
 */
public final class UIUtils {

    /** Screens at least this wide (smallest width, dp) are tablets. */
    private static final int TABLET_MIN_WIDTH_DP = 600;
    /** Largest size of an activity shown as a popup on a tablet. */
    private static final int POPUP_MAX_WIDTH_DP = 600;
    private static final int POPUP_MAX_HEIGHT_DP = 600;

    private UIUtils() {
    }

    public static boolean isPhoneDevice(Context context) {
        Configuration configuration = context.getResources().getConfiguration();
        // Uses the smallest width, so the answer does not change when the device rotates: a phone
        // 411 dp wide stays a phone in landscape.
        return configuration.smallestScreenWidthDp < TABLET_MIN_WIDTH_DP;
    }

    public static float dpToPixel(Context context, int dp) {
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, context.getResources().getDisplayMetrics());
    }

    /**
     * Sizes the activity's window as a centred popup that leaves the screen's edges visible.
     */
    public static void resizePopupWindow(Window window, Context context) {
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        // The width is 90% of the screen, capped at 600 dp. On a 1080 px screen at density 3, 600
        // dp is 1800 px, so the width is 972 px. On a 1600 px screen at density 2, the cap of 1200
        // px wins.
        int width = Math.min((int) (metrics.widthPixels * 0.9f), (int) dpToPixel(context, POPUP_MAX_WIDTH_DP));
        // Height follows the same rule, so a tall phone gets 90% of its height and a tablet at
        // most 600 dp.
        int height = Math.min((int) (metrics.heightPixels * 0.9f), (int) dpToPixel(context, POPUP_MAX_HEIGHT_DP));
        window.setLayout(width, height);
        window.setGravity(Gravity.CENTER);
    }

    public static int getGridViewColumnWidth(GridView gridView) {
        return gridView.getColumnWidth();
    }

    /**
     * True when the screen point (x, y) lies inside the view; false for a null or hidden view.
     */
    public static boolean isPointInsideView(int x, int y, View view) {
        if ( view == null || view.getVisibility() != View.VISIBLE ) {
            return false;
        }
        int[] location = new int[2];
        view.getLocationOnScreen(location);
        Rect rect = new Rect(location[0], location[1], location[0] + view.getWidth(), location[1] + view.getHeight());
        // Rect.contains excludes the right and bottom edges and returns false for a zero-size
        // view, so a point exactly on the right edge counts as outside.
        return rect.contains(x, y);
    }

    public static void showKeyboard(View view) {
        // Focus comes first so the input method has a view to attach to; SHOW_IMPLICIT makes the
        // request non-forced.
        view.requestFocus();
        InputMethodManager imm = (InputMethodManager) view.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.showSoftInput(view, InputMethodManager.SHOW_IMPLICIT);
    }

    public static void hideKeyboard(View view) {
        InputMethodManager imm = (InputMethodManager) view.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        // Hides by the view's window token, so any view in the same window works, focused or not.
        imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
    }

    @SuppressWarnings("unchecked")
    public static <T extends View> T findViewById(View parent, int id) {
        // The cast is unchecked: asking for the wrong view type fails with ClassCastException
        // where the result is assigned.
        return (T) parent.findViewById(id);
    }

    public static boolean isEmpty(TextView textView) {
        // Only a length of zero is empty; a text of spaces is not.
        return textView.getText().length() == 0;
    }

    public static String getText(TextView textView) {
        return textView.getText().toString();
    }

    /**
     * The keyboard's Done key on the edit text clicks the button.
     */
    public static void bindIMEActionDone(TextView editText, final View button) {
        editText.setImeOptions(EditorInfo.IME_ACTION_DONE);
        editText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Done clicks the button and consumes the action; other actions return false and
                // keep their default handling.
                if ( actionId == EditorInfo.IME_ACTION_DONE ) {
                    button.performClick();
                    return true;
                }
                return false;
            }
        });
    }
}
