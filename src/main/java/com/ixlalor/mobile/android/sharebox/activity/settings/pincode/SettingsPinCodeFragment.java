/*
 * Lets the user turn a PIN code lock on or off and change the code, with all code entry delegated
 * to EnterPinCodeActivity. Whether PreferencesService holds a code drives the UI: updateView
 * labels the first button deactivate or activate, and enables the change button only when a code
 * is stored. Each button launches EnterPinCodeActivity with an interaction type and its own
 * request code. onActivityResult then maps a successful result to storing, removing or replacing
 * the code, notifies the documents provider and refreshes the buttons.
 */
package com.ixlalor.mobile.android.sharebox.activity.settings.pincode;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;

import com.ixlalor.mobile.android.sharebox.R;
import com.ixlalor.mobile.android.sharebox.activity.EnterPinCodeActivity;
import com.ixlalor.mobile.android.sharebox.activity.main.MainActivityFragment;
import com.ixlalor.mobile.android.sharebox.service.PreferencesService;
import com.ixlalor.mobile.android.sharebox.ui.settings.SettingsButtonView;
import com.ixlalor.mobile.android.sharebox.utils.AndroidUtils;

public class SettingsPinCodeFragment extends MainActivityFragment {

    /**
     * These request codes tell the three flows apart when results return, so they must stay
     * distinct.
     */
    private static final int REQUEST_CODE_DESACTIVATE_PINCODE = 5;
    private static final int REQUEST_CODE_ACTIVATE_PINCODE = 6;
    private static final int REQUEST_CODE_CHANGE_PINCODE = 7;

    private SettingsButtonView mBtnViewActivateCode;
    private SettingsButtonView mBtnViewChangeCode;

    private PreferencesService preferencesService;

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Set in onCreate, which runs before onViewCreated, so updateView and the click handlers
        // can rely on it.
        preferencesService = getShareBoxApplication().getPreferencesService();
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_settings_pincode, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        bindViews();
        bindListeners();
        // Runs after bindViews because it writes to the bound buttons.
        updateView();
    }

    private void bindViews() {
        mBtnViewActivateCode = (SettingsButtonView) findView(R.id.btn_activate_pincode);
        mBtnViewChangeCode = (SettingsButtonView) findView(R.id.btn_change_pincode);
    }

    private void bindListeners() {
        mBtnViewChangeCode.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View view) {
                onChangeCodeClick();
            }
        });

        mBtnViewActivateCode.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View view) {
                onActivateCodeClick();
            }
        });
    }

    private void updateView() {
        if (preferencesService.hasPinCode()) {
            mBtnViewActivateCode.setButtonText(R.string.DESACTIVATE_PINCODE);
        } else {
            mBtnViewActivateCode.setButtonText(R.string.ACTIVATE_PINCODE);
        }
        mBtnViewChangeCode.setEnabled(preferencesService.hasPinCode());
    }

    private void onActivateCodeClick() {
        // With a code stored, this button deactivates the lock. The current code is sent with
        // CHECK, so the user must confirm it before onActivityResult removes it.
        if (preferencesService.hasPinCode()) {
            final Intent intent = new Intent(getActivity(), EnterPinCodeActivity.class);
            intent.putExtra(EnterPinCodeActivity.EXTRA_CODE_TO_MATCH,
                    preferencesService.getPinCode());
            intent.putExtra(EnterPinCodeActivity.EXTRA_TYPE,
                    EnterPinCodeActivity.InteractionType.CHECK.name());
            startActivityForResult(intent, REQUEST_CODE_DESACTIVATE_PINCODE);
        } else {
            // With no code stored, CREATE is requested without a code to match, and the new code
            // comes back in EXTRA_PINCODE.
            final Intent intent = new Intent(getActivity(), EnterPinCodeActivity.class);
            intent.putExtra(EnterPinCodeActivity.EXTRA_TYPE,
                    EnterPinCodeActivity.InteractionType.CREATE.name());
            startActivityForResult(intent, REQUEST_CODE_ACTIVATE_PINCODE);
        }
    }

    /**
     * updateView disables this button when no code is stored. The current code is sent with CHANGE
     * so it must be matched before a replacement is returned.
     */
    void onChangeCodeClick() {
        final Intent intent = new Intent(getActivity(), EnterPinCodeActivity.class);
        intent.putExtra(EnterPinCodeActivity.EXTRA_CODE_TO_MATCH,
                preferencesService.getPinCode());
        intent.putExtra(EnterPinCodeActivity.EXTRA_TYPE,
                EnterPinCodeActivity.InteractionType.CHANGE.name());
        startActivityForResult(intent, REQUEST_CODE_CHANGE_PINCODE);
    }

    @Override
    public void onActivityResult(final int requestCode, final int resultCode, final Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);

        // Each branch requires RESULT_OK, so a cancelled entry leaves the stored code untouched.
        // The returned intent is read only in the branches that need the new code.
        if ((requestCode == REQUEST_CODE_ACTIVATE_PINCODE) && (resultCode == Activity.RESULT_OK)) {
            final String newPinCode = intent.getStringExtra(EnterPinCodeActivity.EXTRA_PINCODE);
            preferencesService.setPinCode(newPinCode);
            getShareBoxApplication().getTrackingService().trackEvent("SettingsAction", "SettingsSetupPasscode", "ON");
        } else if ((requestCode == REQUEST_CODE_DESACTIVATE_PINCODE) && (resultCode == Activity.RESULT_OK)) {
            preferencesService.removePinCode();
            getShareBoxApplication().getTrackingService().trackEvent("SettingsAction", "SettingsSetupPasscode", "OFF");
        } else if ((requestCode == REQUEST_CODE_CHANGE_PINCODE) && (resultCode == Activity.RESULT_OK)) {
            final String newPinCode = intent.getStringExtra(EnterPinCodeActivity.EXTRA_PINCODE);
            // The change flow stores the replacement but, unlike activation, sends no tracking
            // event.
            preferencesService.setPinCode(newPinCode);
        }

        // Notify the documents provider
        AndroidUtils.notifyDocumentsProvider(getActivity());
        // This and the provider notification run after every result, including cancelled ones and
        // other request codes, so the button text and enabled state always reflect the stored
        // code.
        updateView();
    }
}
