package com.ixlalor.mobile.android.sharebox.ui.dialog;

import android.content.Context;
import android.text.InputFilter;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;

import com.ixlalor.mobile.android.sharebox.R;
import com.ixlalor.mobile.android.sharebox.ui.ext.window.CustomDialog;
import com.ixlalor.mobile.android.sharebox.ui.ext.window.StayOpenedDialog;
import com.ixlalor.mobile.android.sharebox.utils.UIUtils;

/**
 * Dialog builder.
 */
public class DialogBuilder {

    /**
     * Values for the actionDoneButton of setContentEditText; any other value leaves the IME done
     * action unbound.
     */
    public static final int BUTTON_ACTION_1 = 0;

    public static final int BUTTON_ACTION_2 = 1;

    private View mContent;
    private String mTitle;
    private String mMessage;
    private int mTitleColorResId;
    private boolean mStayOpened;
    private int mButtonAction1Text;
    private int mButtonAction2Text;
    private OnDialogButtonClickListener mButtonAction1OnClickListener;
    private OnDialogButtonClickListener mButtonAction2OnClickListener;
    private boolean mContentEditText;
    private int mContentEditTextHint;
    private String mContentEditTextText;
    private InputFilter[] mContentEditTextFilters;
    private int mContentEditTextActionDoneButton;

    private Context mContext;
    private final LayoutInflater mLayoutInflater;

    /**
     * The theme wrapper makes views inflated here use AppTheme whatever the caller's theme is.
     */
    private DialogBuilder(Context context) {
        // Create a context wrapper with the intended theme
        mContext = new ContextThemeWrapper(context, R.style.AppTheme);
        // Get an inflater for this context
        mLayoutInflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    /**
     * Create a new builder.
     */
    public static DialogBuilder from(Context context) {
        return new DialogBuilder(context);
    }

    /**
     * @return the inflater to use for the dialog.
     */
    public LayoutInflater getLayoutInflater() {
        return mLayoutInflater;
    }

    /**
     * @param message the message for the dialog.
     */
    public DialogBuilder setMessage(String message) {
        mMessage = message;
        return this;
    }

    /**
     * @param messageResId the message for the dialog.
     */
    public DialogBuilder setMessage(int messageResId) {
        // The string is resolved immediately, so the id must exist at call time.
        mMessage = mContext.getString(messageResId);
        return this;
    }

    /**
     * @param titleResId the title resource id for the dialog.
     */
    public DialogBuilder setTitle(int titleResId) {
        mTitle = mContext.getString(titleResId);
        return this;
    }

    /**
     * @param content the content view for the dialog.
     */
    public DialogBuilder setContent(View content) {
        mContent = content;
        return this;
    }

    /**
     * @param buttonText the text for the button 1.
     * @param listener the algorithm-driven callback for this button. Return true to force the dismissal of the popup.
     */
    public DialogBuilder setButtonAction1(int buttonText, OnDialogButtonClickListener listener) {
        // A text id of 0 means show() does not add this button.
        mButtonAction1Text = buttonText;
        mButtonAction1OnClickListener = listener;
        return this;
    }

    /**
     * @param buttonText the text for the button 1.
     * @param dismissOnClick True to force the dismissal of the popup on button click.
     */
    public DialogBuilder setButtonAction1(int buttonText, final boolean dismissOnClick) {
        // This listener ignores the views and returns the fixed dismiss choice.
        return setButtonAction1(buttonText, new OnDialogButtonClickListener() {
            @Override
            public boolean onDialogButtonClick(View buttonView, View contentView) {
                return dismissOnClick;
            }
        });
    }

    /**
     * @param buttonText the text for the button 2.
     * @param listener the algorithm-driven callback for this button. Return true to force the dismissal of the popup.
     */
    public DialogBuilder setButtonAction2(int buttonText, OnDialogButtonClickListener listener) {
        mButtonAction2Text = buttonText;
        mButtonAction2OnClickListener = listener;
        return this;
    }

    /**
     * @param buttonText the text for the button 2.
     * @param dismissOnClick True to force the dismissal of the popup on button click.
     */
    public DialogBuilder setButtonAction2(int buttonText, final boolean dismissOnClick) {
        return setButtonAction2(buttonText, new OnDialogButtonClickListener() {
            @Override
            public boolean onDialogButtonClick(View buttonView, View contentView) {
                return dismissOnClick;
            }
        });
    }

    /**
     * @param resId the color id to set as background color for the title component
     * @return the current builder
     */
    public DialogBuilder setTitleColorResId(int resId) {
        // 0 selects the default popup title color in show().
        mTitleColorResId = resId;
        return this;
    }

    /**
     * @param stayOpened True to force the dialog to stay opened.
     */
    public DialogBuilder setStayOpened(boolean stayOpened) {
        mStayOpened = stayOpened;
        return this;
    }

    /**
     * Add an edit text to the content view.
     *
     * @param hintResId the hint in the edit text.
     * @param inputText the default input text in the edit text.
     * @param actionDoneButton the button to bind the IME action_done.
     * @param filters the filter to apply to the input text.
     * @return the current builder
     */
    public DialogBuilder setContentEditText(int hintResId, String inputText, int actionDoneButton,
            InputFilter... filters) {
        // With no filters an empty array is stored, and setFilters then replaces any filters from
        // the layout.
        mContentEditText = true;
        mContentEditTextHint = hintResId;
        mContentEditTextText = inputText;
        mContentEditTextFilters = filters;
        mContentEditTextActionDoneButton = actionDoneButton;
        return this;
    }

    /**
     * @return a new {@link StayOpenedDialog} modal dialog box.
     */
    public StayOpenedDialog show() {

        final CustomDialog dialog = new CustomDialog(mContext, mTitleColorResId == 0 ? R.color.default_popup_title_color
                : mTitleColorResId);
        dialog.setMessage(mMessage);
        dialog.setTitle(mTitle);
        dialog.setStayOpen(mStayOpened);

        // Inflate the content
        View popupContentView = null;
        if (mContentEditText) {
            // Inflated without a parent; the dialog receives it through setPopupContentView.
            final EditText contentText = (EditText) mLayoutInflater
                    .inflate(R.layout.popupcontent_edittext_normal, null);
            popupContentView = contentText;
            contentText.setHint(mContentEditTextHint);
            contentText.setText(mContentEditTextText);
            contentText.setFilters(mContentEditTextFilters);

            // Bind the IME button to an action button
            switch (mContentEditTextActionDoneButton) {
                case BUTTON_ACTION_1:
                    UIUtils.bindIMEActionDone(contentText, dialog.getButtonAction1());
                    break;
                case BUTTON_ACTION_2:
                    UIUtils.bindIMEActionDone(contentText, dialog.getButtonAction2());
                    break;
            }
            dialog.setPopupContentView(contentText);
        }
        // Both kinds of content can be requested on one dialog; the edit text is handed over
        // first.
        if (mContent != null) {
            dialog.setPopupContent(mContent);
        }

        if (mButtonAction1Text != 0) {
            // popupContentView is non-null only when an edit text was requested. Listeners of
            // dialogs built with setContent receive null as contentView.
            final View finalPopupContentView = popupContentView;
            final View.OnClickListener listener = new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    final boolean result;
                    // A missing listener counts as true and dismisses the dialog.
                    if (mButtonAction1OnClickListener != null) {
                        result = mButtonAction1OnClickListener.onDialogButtonClick(v, finalPopupContentView);
                    } else {
                        result = true;
                    }

                    // Only a true result triggers forceDismiss here.
                    if (result)
                        dialog.forceDismiss();
                }
            };
            dialog.setButtonAction1(mButtonAction1Text, listener);
        }
        if (mButtonAction2Text != 0) {
            final View finalPopupContentView = popupContentView;
            final View.OnClickListener listener = new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    final boolean result;
                    if (mButtonAction2OnClickListener != null) {
                        result = mButtonAction2OnClickListener.onDialogButtonClick(v, finalPopupContentView);
                    } else {
                        result = true;
                    }

                    if (result)
                        dialog.forceDismiss();
                }
            };
            dialog.setButtonAction2(mButtonAction2Text, listener);
        }

        // The returned dialog is already shown.
        dialog.show();
        return dialog;
    }

    /**
     * Shared by both buttons. contentView is the edit text from setContentEditText, or null.
     */
    public static interface OnDialogButtonClickListener {
        /**
         *
         * @param button the button clicked
         * @param contentView the content view of the dialog if it contains an Edit Text
         * @return True to cause dismissal of the dialog.
         */
        boolean onDialogButtonClick(View button, View contentView);
    }
}
