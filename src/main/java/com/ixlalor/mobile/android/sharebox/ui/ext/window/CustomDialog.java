/*
 * Inflates the popup layout once in the constructor and keeps its title, message, content area and
 * two buttons as fields. Each setter fills one part and switches its visibility, so the dialog
 * shows only what the caller has set. The window width is fixed in onCreate, and StayOpenedDialog
 * decides whether dismissing really closes it.
 */
package com.ixlalor.mobile.android.sharebox.ui.ext.window;

import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ixlalor.mobile.android.sharebox.R;

/**
 * The app's popup: a coloured title bar, a message, optional content views and up to two buttons,
 * button 1 on the left (negative) and button 2 on the right (positive). Parts left unset are hidden.
 */
public class CustomDialog extends StayOpenedDialog {

    private final TextView mTitle;
    private final TextView mMessage;
    private final LinearLayout mContent;
    private final Button mButtonAction1;
    private final Button mButtonAction2;

    public CustomDialog(Context context, int titleColorResId) {
        super(context);
        // Android requires window features to be requested before setContentView; requesting one
        // after content is added throws.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.popup_custom);
        mTitle = (TextView) findViewById(R.id.popupTitle);
        mMessage = (TextView) findViewById(R.id.popupMessage);
        mContent = (LinearLayout) findViewById(R.id.popupContent);
        mButtonAction1 = (Button) findViewById(R.id.popupButtonAction1);
        mButtonAction2 = (Button) findViewById(R.id.popupButtonAction2);
        mTitle.setBackgroundColor(context.getResources().getColor(titleColorResId));
        // Starts with title and message hidden; callers reveal them by passing non-null text.
        setTitle((String) null);
        setMessage(null);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Width is the smaller of the customPopupWidth dimension and 95% of the screen width: on a
        // 720 px wide screen that allows 684 px, so a larger dimension is cut down to 684. The
        // height follows the content.
        int width = Math.min(getContext().getResources().getDimensionPixelSize(R.dimen.customPopupWidth),
                (int) (getContext().getResources().getDisplayMetrics().widthPixels * 0.95f));
        getWindow().setLayout(width, ViewGroup.LayoutParams.WRAP_CONTENT);
    }

    public void setTitle(String title) {
        mTitle.setText(title);
        mTitle.setVisibility(title == null ? View.GONE : View.VISIBLE);
    }

    public void setMessage(String message) {
        mMessage.setText(message);
        mMessage.setVisibility(message == null ? View.GONE : View.VISIBLE);
    }

    /**
     * Adds the view (an edit text, ...) below the message.
     */
    public void setPopupContentView(View view) {
        setPopupContent(view);
    }

    /**
     * Adds the view below the message and any content added before.
     */
    public void setPopupContent(View view) {
        // Each call appends, so two calls stack two views under the message in call order.
        mContent.addView(view, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));
        mContent.setVisibility(View.VISIBLE);
    }

    public Button getButtonAction1() {
        return mButtonAction1;
    }

    public Button getButtonAction2() {
        return mButtonAction2;
    }

    public void setButtonAction1(int textResId, View.OnClickListener listener) {
        bindButton(mButtonAction1, textResId, listener);
    }

    public void setButtonAction2(int textResId, View.OnClickListener listener) {
        bindButton(mButtonAction2, textResId, listener);
    }

    private void bindButton(Button button, int textResId, View.OnClickListener listener) {
        button.setText(textResId);
        button.setOnClickListener(listener);
        button.setVisibility(View.VISIBLE);
        // Also reveals the shared button row; binding either button is enough for the row to show,
        // and nothing here hides it again.
        findViewById(R.id.popupButtons).setVisibility(View.VISIBLE);
    }
}
