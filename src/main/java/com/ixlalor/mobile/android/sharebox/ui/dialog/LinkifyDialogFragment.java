/*
 * Shows a titled message in which web URLs become clickable links, with a single OK button. The
 * title and message are stored as arguments and read back when the dialog is built. The message is
 * wrapped in a padded TextView inside a FrameLayout, which becomes the AlertDialog's custom view.
 */
package com.ixlalor.mobile.android.sharebox.ui.dialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.method.LinkMovementMethod;
import android.text.util.Linkify;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.ixlalor.mobile.android.sharebox.R;

/**
 * Display a dialog box that allows to display links.
 */
public class LinkifyDialogFragment extends SBDialogFragment {

    private static final String ARG_MESSAGE = "message";
    private static final String ARG_TITLE = "title";

    /*
     * ========================================================================================================= Life cycle
     * =========================================================================================================
     */

    public static LinkifyDialogFragment newInstance(String title, String message) {
        final LinkifyDialogFragment frag = new LinkifyDialogFragment();
        final Bundle args = new Bundle();
        args.putString(ARG_TITLE, title);
        args.putString(ARG_MESSAGE, message);

        frag.setArguments(args);
        return frag;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        final FrameLayout contentView = new FrameLayout(getActivity());
        final FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.WRAP_CONTENT);
        // These margins are raw pixels, not dp, so the visible inset changes with screen density.
        lp.leftMargin = 50;
        lp.rightMargin = 50;

        final TextView text = new TextView(getActivity());
        // A SpannableString is needed so that Linkify can attach URL spans to the text itself.
        final SpannableString lines = new SpannableString(getArguments().getString(ARG_MESSAGE));

        text.setLayoutParams(lp);
        contentView.addView(text);
        Linkify.addLinks(lines, Linkify.WEB_URLS);
        text.setText(lines);
        // Without LinkMovementMethod the links would be drawn but would not respond to taps.
        text.setMovementMethod(LinkMovementMethod.getInstance());

        // OK has a null listener, so pressing it simply dismisses the dialog.
        return new AlertDialog.Builder(getActivity()).setTitle(getArguments().getString(ARG_TITLE)).setCancelable(true)
                .setPositiveButton(R.string.OK, null).setView(contentView).create();
    }
}
