package com.ixlalor.mobile.android.sharebox.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.ixlalor.mobile.android.sharebox.R;
import com.ixlalor.mobile.android.sharebox.ShareBoxApplication;
import com.ixlalor.mobile.android.sharebox.activity.ext.BaseShareboxActivity;
import com.ixlalor.mobile.android.sharebox.service.PreferencesService;
import com.ixlalor.mobile.android.sharebox.ui.PinCodeView;

/**
 * Asks for a PIN on the keypad. CHECK: the code must match EXTRA_CODE_TO_MATCH. CREATE: a new code,
 * typed twice, comes back in EXTRA_PINCODE. CHANGE: the current code first, then a new one as CREATE.
 */
public class EnterPinCodeActivity extends BaseShareboxActivity implements PinCodeView.PinCodeViewListener {

    public static final String EXTRA_TYPE = "com.ixlalor.mobile.android.sharebox.activity.EXTRA_TYPE";
    public static final String EXTRA_CODE_TO_MATCH = "com.ixlalor.mobile.android.sharebox.activity.EXTRA_CODE_TO_MATCH";
    public static final String EXTRA_PINCODE = "com.ixlalor.mobile.android.sharebox.activity.EXTRA_PINCODE";
    /** The app is locked behind this CHECK: there is no cancel, and leaving closes the app. */
    private static final String EXTRA_LOCK = "com.ixlalor.mobile.android.sharebox.activity.EXTRA_LOCK";

    public enum InteractionType {
        CHECK, CREATE, CHANGE
    }

    private PinCodeView pinCodeView;
    private InteractionType type;
    /** The code still to match; null once matched (CHANGE) or when there is none (CREATE). */
    private String codeToMatch;
    /** The new code typed once, waiting for its confirmation. */
    private String firstCode;
    private boolean lock;

    /**
     * Asks for the PIN, if one is set and an account signed in, before the app's first screen shows,
     * until it has been given in this process. Leaving without it closes the app.
     */
    public static void askOnOpen(Activity activity) {
        ShareBoxApplication application = (ShareBoxApplication) activity.getApplication();
        PreferencesService preferencesService = application.getPreferencesService();
        if ( preferencesService.hasPinCode() && preferencesService.containsCredentials() && !application.isPinCodeChecked() ) {
            Intent intent = new Intent(activity, EnterPinCodeActivity.class);
            intent.putExtra(EXTRA_TYPE, InteractionType.CHECK.name());
            intent.putExtra(EXTRA_CODE_TO_MATCH, preferencesService.getPinCode());
            intent.putExtra(EXTRA_LOCK, true);
            activity.startActivity(intent);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_enter_pincode);
        type = InteractionType.valueOf(getIntent().getStringExtra(EXTRA_TYPE));
        codeToMatch = getIntent().getStringExtra(EXTRA_CODE_TO_MATCH);
        lock = getIntent().getBooleanExtra(EXTRA_LOCK, false);
        pinCodeView = (PinCodeView) findViewById(R.id.pinCodeView);
        pinCodeView.setListener(this);
        if ( lock ) {
            pinCodeView.hideCancelButton();
        }
        pinCodeView.setTitle(codeToMatch != null ? R.string.PINCODE_ENTER : R.string.PINCODE_NEW);
    }

    @Override
    public void onCompletePinCodeView(String pinCode) {
        pinCodeView.clear();
        if ( codeToMatch != null ) {
            if ( !codeToMatch.equals(pinCode) ) {
                pinCodeView.setTitle(R.string.PINCODE_WRONG);
            } else if ( type == InteractionType.CHECK ) {
                if ( lock ) {
                    getShareBoxApplication().setPinCodeChecked(true);
                }
                setResult(RESULT_OK);
                finish();
            } else {
                codeToMatch = null;
                pinCodeView.setTitle(R.string.PINCODE_NEW);
            }
        } else if ( firstCode == null ) {
            firstCode = pinCode;
            pinCodeView.setTitle(R.string.PINCODE_CONFIRM);
        } else if ( !firstCode.equals(pinCode) ) {
            firstCode = null;
            pinCodeView.setTitle(R.string.PINCODE_MISMATCH);
        } else {
            setResult(RESULT_OK, new Intent().putExtra(EXTRA_PINCODE, pinCode));
            finish();
        }
    }

    @Override
    public void onCancelPinCodeView() {
        setResult(RESULT_CANCELED);
        finish();
    }

    @Override
    public void onBackPressed() {
        if ( lock ) {
            finishAffinity();
        } else {
            super.onBackPressed();
        }
    }
}
