/*
 * Shows a rename dialog prefilled with the item's current name; OK passes the trimmed text to the
 * target FileFragment, which checks it and renames the item. The item travels as a Parcelable in
 * the fragment arguments and is read back in onCreateDialog instead of being held in a field.
 */
package com.ixlalor.mobile.android.sharebox.ui.dialog;

import android.app.Dialog;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;

import androidx.annotation.NonNull;

import com.ixlalor.mobile.android.sharebox.R;
import com.ixlalor.mobile.android.sharebox.activity.file.fragment.FileFragment;
import com.ixlalor.mobile.android.sharebox.model.bean.Item;

/**
 * Asks for an item's new name and hands it to the target FileFragment.
 */
public class RenameItemDialogFragment extends SBDialogFragment {

    private static final String ARG_ITEM = "item";

    /**
     * The item is put in the arguments Bundle, which the framework keeps when the fragment is
     * re-created, so onCreateDialog can read it again under ARG_ITEM.
     */
    public static RenameItemDialogFragment newInstance(final Item item) {
        final RenameItemDialogFragment fragment = new RenameItemDialogFragment();
        final Bundle args = new Bundle();
        args.putParcelable(ARG_ITEM, item);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    @NonNull
    public Dialog onCreateDialog(final Bundle savedInstanceState) {
        // Needs the arguments set by newInstance; a fragment made any other way has no arguments
        // to read.
        final Item item = getArguments().getParcelable(ARG_ITEM);
        return DialogBuilder.from(getActivity())
                .setTitle(R.string.RENAME)
                .setContentEditText(R.string.NEW_NAME, item.name, DialogBuilder.BUTTON_ACTION_2)
                .setStayOpened(true)
                .setButtonAction1(R.string.CANCEL, true)
                .setButtonAction2(R.string.OK, new DialogBuilder.OnDialogButtonClickListener() {
                    @Override
                    public boolean onDialogButtonClick(final View button, final View contentView) {
                        final String name = ((EditText) contentView).getText().toString().trim();
                        final FileFragment target = (FileFragment) getTargetFragment();
                        if ( !target.checkItemName(name) ) {
                            return false;
                        }
                        // An unchanged name is accepted without calling renameItem: for an item
                        // "a.txt", typing "a.txt " trims to "a.txt", so the dialog reports success
                        // and nothing is renamed.
                        if ( !name.equals(item.name) ) {
                            target.renameItem(item, name);
                        }
                        return true;
                    }
                })
                .show();
    }
}
