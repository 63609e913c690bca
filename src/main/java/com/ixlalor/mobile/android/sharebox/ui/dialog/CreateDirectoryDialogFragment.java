/*
 * Builds a dialog with a folder-name field, Cancel and OK. On OK the trimmed text goes to the
 * target FileFragment, which checks it (checkItemName) and creates the folder (createDirectory).
 * The click handler casts getTargetFragment() to FileFragment, so the target must be set to a
 * FileFragment before the dialog is shown; a missing or other target fails at the click.
 */
package com.ixlalor.mobile.android.sharebox.ui.dialog;

import android.app.Dialog;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;

import androidx.annotation.NonNull;

import com.ixlalor.mobile.android.sharebox.R;
import com.ixlalor.mobile.android.sharebox.activity.file.fragment.FileFragment;

/**
 * Asks for a new folder's name and has the target FileFragment create it.
 */
public class CreateDirectoryDialogFragment extends SBDialogFragment {

    public static CreateDirectoryDialogFragment newInstance() {
        return new CreateDirectoryDialogFragment();
    }

    @Override
    @NonNull
    public Dialog onCreateDialog(final Bundle savedInstanceState) {
        return DialogBuilder.from(getActivity())
                .setTitle(R.string.CREATE_FOLDER)
                .setContentEditText(R.string.FOLDER_NAME, "", DialogBuilder.BUTTON_ACTION_2)
                .setStayOpened(true)
                .setButtonAction1(R.string.CANCEL, true)
                .setButtonAction2(R.string.OK, new DialogBuilder.OnDialogButtonClickListener() {
                    @Override
                    public boolean onDialogButtonClick(final View button, final View contentView) {
                        // Trims surrounding spaces first, so "  Photos " is checked and created as
                        // "Photos", and a name of only spaces becomes the empty string.
                        final String name = ((EditText) contentView).getText().toString().trim();
                        final FileFragment target = (FileFragment) getTargetFragment();
                        // A rejected name returns false before createDirectory, so nothing is
                        // created; only an accepted name reaches createDirectory and returns true.
                        if ( !target.checkItemName(name) ) {
                            return false;
                        }
                        target.createDirectory(name, null);
                        return true;
                    }
                })
                .show();
    }
}
