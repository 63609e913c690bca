/*
 * Walks a list of recipients by index, showing one recipient's email and editable names at a time.
 * The list comes from the fragment arguments and is edited in place. keep() copies the trimmed
 * field texts into the current recipient before every move, forward through next() or back through
 * onBackPressed(), so nothing typed is lost. When next() runs on the last recipient, the host
 * activity finishes with RESULT_OK and that same list as its result.
 */
package com.ixlalor.mobile.android.sharebox.activity.share.fragment;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;

import com.ixlalor.mobile.android.sharebox.R;
import com.ixlalor.mobile.android.sharebox.activity.share.FillContactActivity;
import com.ixlalor.mobile.android.sharebox.model.bean.ShareRecipient;
import com.ixlalor.mobile.android.sharebox.utils.UIUtils;

import java.util.ArrayList;

/**
 * Asks the names of the recipients, one at a time (back goes to the previous one). After the last
 * one, the activity ends with the named recipients in FillContactActivity.EXTRA_RECIPIENTS_TO_FILL.
 */
public class FillContactFragment extends Fragment {

    private ArrayList<ShareRecipient> mRecipients;
    /**
     * Index of the recipient on screen; next and onBackPressed check the bounds before moving,
     * which keeps it between 0 and size - 1.
     */
    private int mPosition;

    private TextView mTextEmail;
    private TextView mEditFirstName;
    private TextView mEditLastName;
    private TextView mButtonNext;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Missing arguments or a missing key yield an empty list rather than null, so the other
        // methods need no null checks.
        mRecipients = getArguments() != null ? getArguments().<ShareRecipient>getParcelableArrayList("ARG_RECIPIENTS_TO_FILL") : null;
        if ( mRecipients == null ) {
            mRecipients = new ArrayList<>();
        }
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final View view = inflater.inflate(R.layout.fragment_fill_contact, container, false);
        mTextEmail = view.findViewById(R.id.textEmail);
        mEditFirstName = view.findViewById(R.id.editFirstName);
        mEditLastName = view.findViewById(R.id.editLastName);
        mButtonNext = view.findViewById(R.id.buttonNext);
        mButtonNext.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                next();
            }
        });
        // Fills the fields for the current recipient before the view is returned.
        show();
        return view;
    }

    private void show() {
        // With no recipients there is nothing to show, and get(0) would throw.
        if ( mRecipients.isEmpty() ) {
            return;
        }
        final ShareRecipient recipient = mRecipients.get(mPosition);
        mTextEmail.setText(recipient.email);
        mEditFirstName.setText(recipient.firstName);
        mEditLastName.setText(recipient.lastName);
        // The last recipient's button reads OK, since pressing it ends the activity; earlier ones
        // read NEXT.
        mButtonNext.setText(mPosition == mRecipients.size() - 1 ? R.string.OK : R.string.NEXT);
    }

    private void keep() {
        if ( !mRecipients.isEmpty() ) {
            final ShareRecipient recipient = mRecipients.get(mPosition);
            // Stored trimmed, so a name of only spaces becomes empty.
            recipient.firstName = UIUtils.getText(mEditFirstName).trim();
            recipient.lastName = UIUtils.getText(mEditLastName).trim();
        }
    }

    private void next() {
        keep();
        // Not yet the last recipient: move one forward and redisplay.
        if ( mPosition < mRecipients.size() - 1 ) {
            mPosition++;
            show();
            return;
        }
        // With an empty list, keep() does nothing and this branch runs at once, ending with an
        // empty result.
        final Activity activity = requireActivity();
        activity.setResult(Activity.RESULT_OK, new Intent().putParcelableArrayListExtra(FillContactActivity.EXTRA_RECIPIENTS_TO_FILL, mRecipients));
        activity.finish();
    }

    /**
     * @return true when back went to the previous recipient
     */
    public boolean onBackPressed() {
        // At the first recipient, false lets the host handle back as usual.
        if ( mPosition == 0 ) {
            return false;
        }
        keep();
        mPosition--;
        show();
        return true;
    }
}
