/*
 * Shows a yes/no or OK-style message dialog and reports which button was pressed. The factory
 * methods pack a title, title color, message, button labels and an optional Intent into the
 * fragment arguments, and onCreateDialog rebuilds the dialog from them through DialogBuilder. A
 * click on either button reports its result to the target fragment through onActivityResult, or,
 * if there is none, to the activity when it implements OnDialogResultCallback. Every result
 * carries the Intent given at creation.
 */
package com.ixlalor.mobile.android.sharebox.ui.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;

import com.ixlalor.mobile.android.sharebox.R;

/**
 * Simple dialog.
 */
public class BasicDialogFragment extends SBDialogFragment {

    private static final String ARG_MSG = "msg";
    private static final String ARG_POSITIVE = "positive";
    private static final String ARG_NEGATIVE = "negative";

    private static final String ARG_TITLE = "title";
    private static final String ARG_TITLE_COLOR_RES_ID = "title_color_resid";

    private static final String ARG_INTENT = "intent";

    /*
     * ========================================================================================================= Life cycle
     * =========================================================================================================
     */

    public static BasicDialogFragment newInstance(String message) {
        // Goes through the title-plus-intent overload with a title id of 0, so the dialog has no
        // title but still gets the YES and NO buttons.
        return newInstance(0, message, null);
    }

    public static BasicDialogFragment newInstance(String message, int positive, int negative) {
        // Title and title color are both 0, so newInstance stores no title keys and the dialog
        // shows only the message and the two buttons.
        return newInstance(0, 0, message, positive, negative, null);
    }

    public static BasicDialogFragment newInstance(String message, int positive, int negative, Intent intent) {
        return newInstance(0, 0, message, positive, negative, intent);
    }

    public static BasicDialogFragment newInstance(int titleResId, String message, Intent intent) {
        return newInstance(titleResId, R.color.cloud, message, R.string.YES, R.string.NO, intent);
    }

    public static BasicDialogFragment help(String message) {
        // A negative label of 0 keeps ARG_NEGATIVE out of the arguments, so help dialogs get a
        // single OK button.
        return newInstance(R.string.HELP, R.color.cloud, message, R.string.OK, 0, null);
    }

    public static BasicDialogFragment warning(String message) {
        return newInstance(R.string.WARNING, R.color.warning_red, message, R.string.OK, 0, null);
    }

    public static BasicDialogFragment warning(String message, int positive, int negative) {
        return newInstance(R.string.WARNING, R.color.warning_red, message, positive, negative, null);
    }

    public static BasicDialogFragment ask(int messageResId, String query) {
        return ask(messageResId, query, null);
    }

    public static BasicDialogFragment ask(int messageResId, String query, Intent intent) {
        return newInstance(messageResId, R.color.cloud, query, R.string.YES, R.string.NO, intent);
    }

    public static BasicDialogFragment confirmWarning(String query, Intent intent) {
        return newInstance(R.string.WARNING, R.color.warning_red, query, R.string.OK, R.string.CANCEL, intent);
    }

    public static BasicDialogFragment confirmWarning(String query, int positive) {
        return confirmWarning(query, positive, null);
    }

    public static BasicDialogFragment confirmWarning(String query, int positive, Intent intent) {
        return newInstance(R.string.WARNING, R.color.warning_red, query, positive, R.string.CANCEL, intent);
    }

    public static BasicDialogFragment confirmWarning(String query, int positive, int negative, Intent intent) {
        return newInstance(R.string.WARNING, R.color.warning_red, query, positive, negative, intent);
    }

    public static BasicDialogFragment newInstance(int titleResId, int titleResIdColor, String message, int positive,
            int negative, Intent intent) {
        final BasicDialogFragment frag = new BasicDialogFragment();
        final Bundle args = new Bundle();
        // The title color is stored only with a title, and onCreateDialog applies it only when
        // ARG_TITLE exists. A color of 0 still passes through, and DialogBuilder then uses its
        // default title color.
        if (titleResId != 0) {
            args.putInt(ARG_TITLE, titleResId);
            args.putInt(ARG_TITLE_COLOR_RES_ID, titleResIdColor);
        }
        args.putString(ARG_MSG, message);
        // The positive label is always stored, but DialogBuilder adds button 2 only when the id is
        // non-zero, so passing 0 leaves no positive button.
        args.putInt(ARG_POSITIVE, positive);
        // Leaving the key out, rather than storing 0, is what onCreateDialog tests with
        // containsKey to decide whether a cancel button exists.
        if (negative != 0)
            args.putInt(ARG_NEGATIVE, negative);
        // The Intent may be null; it is returned unchanged as the data of whichever result is
        // reported.
        args.putParcelable(ARG_INTENT, intent);
        frag.setArguments(args);
        frag.setCancelable(true);
        return frag;
    }

    @Override
    @NonNull
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        final Bundle args = getArguments();
        // Assumes the arguments set by a factory method; an instance built without them has no
        // Bundle to read here.
        final Intent intent = args.getParcelable(ARG_INTENT);

        final DialogBuilder dialogBuilder = DialogBuilder.from(getActivity());
        if (args.containsKey(ARG_TITLE))
            dialogBuilder.setTitle(args.getInt(ARG_TITLE)).setTitleColorResId(args.getInt(ARG_TITLE_COLOR_RES_ID));
        if (args.containsKey(ARG_NEGATIVE)) {
            // The negative button always reports RESULT_CANCELED.
            dialogBuilder.setButtonAction1(args.getInt(ARG_NEGATIVE), new DialogBuilder.OnDialogButtonClickListener() {
                @Override
                public boolean onDialogButtonClick(View button, View contentView) {
                    // A target fragment takes precedence over the activity; if neither applies,
                    // the click only closes the dialog.
                    final Fragment targetFragment = getTargetFragment();
                    if (targetFragment == null) {
                        if (getActivity() instanceof OnDialogResultCallback) {
                            ((OnDialogResultCallback) getActivity()).onDialogResult(getTag(), Activity.RESULT_CANCELED, intent);
                        }
                    } else {
                        targetFragment.onActivityResult(getTargetRequestCode(), Activity.RESULT_CANCELED, intent);
                    }
                    // Force de-activation
                    return true;
                }
            });
        }
        // Stay-opened mode lets the dialog close only through the listeners, which return true so
        // DialogBuilder force-dismisses it after the result is delivered.
        return dialogBuilder.setMessage(args.getString(ARG_MSG))
                .setStayOpened(true)
                .setButtonAction2(args.getInt(ARG_POSITIVE), new DialogBuilder.OnDialogButtonClickListener() {
                    @Override
                    public boolean onDialogButtonClick(View button, View contentView) {
                        final Fragment targetFragment = getTargetFragment();
                        if (targetFragment == null) {
                            if (getActivity() instanceof OnDialogResultCallback) {
                                ((OnDialogResultCallback) getActivity()).onDialogResult(getTag(), Activity.RESULT_OK, intent);
                            }
                        } else {
                            // Same routing as the negative button, but with RESULT_OK and the
                            // target's stored request code.
                            targetFragment.onActivityResult(getTargetRequestCode(), Activity.RESULT_OK, intent);
                        }
                        // Force de-activation
                        return true;
                    }
                })
                .show();
    }

    /**
     * Interface definition for a callback to be invoked when dialog is dismissed.
     */
    public interface OnDialogResultCallback {
        /**
         * The tag is the fragment's tag, so one activity can tell several dialogs apart; answer is
         * RESULT_OK or RESULT_CANCELED.
         */
        public void onDialogResult(String tag, int answer, Intent intent);
    }
}
