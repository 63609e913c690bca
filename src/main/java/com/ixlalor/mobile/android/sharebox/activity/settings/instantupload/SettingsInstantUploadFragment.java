/*
 * Binds a checkbox to the instant-upload setting. The box starts from the stored preference, and
 * its listener turns upload on or off through InstantUploadManager, asking for the storage
 * permission first when turning it on without it. The permission result then enables upload
 * through the callback given to handlePermissionRequestResult and resets the box from the
 * preference, so a refused request leaves it unchecked. The early return when the box matches the
 * stored state keeps these resets from acting again.
 */
package com.ixlalor.mobile.android.sharebox.activity.settings.instantupload;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;

import androidx.annotation.NonNull;

import com.ixlalor.mobile.android.sharebox.R;
import com.ixlalor.mobile.android.sharebox.activity.main.MainActivityFragment;
import com.ixlalor.mobile.android.sharebox.manager.InstantUploadManager;
import com.ixlalor.mobile.android.sharebox.service.PreferencesService;
import com.ixlalor.mobile.android.sharebox.ui.settings.SettingsCbxView;
import com.ixlalor.mobile.android.sharebox.ui.utils.ContextExtensionKt;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;

/**
 * The instant-upload switch: on, the camera's photos and videos are sent to the account (after
 * the storage permission is granted); off, no more are sent.
 */
public class SettingsInstantUploadFragment extends MainActivityFragment {

    /**
     * Matched in onRequestPermissionsResult to recognise this fragment's request.
     */
    private static final int REQUEST_CODE_PERMISSION_STORAGE = 125;

    private SettingsCbxView mCbxInstantUpload;
    private InstantUploadManager instantUploadManager;
    private PreferencesService preferencesService;

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Both are fetched in onCreate, before the view's listener can use them.
        instantUploadManager = getShareBoxApplication().getInstantUploadManager();
        preferencesService = getShareBoxApplication().getPreferencesService();
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_settings_instant_upload, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        mCbxInstantUpload = (SettingsCbxView) findView(R.id.cbx_instant_upload);
        // Set before the listener is attached, so the initial value triggers nothing.
        mCbxInstantUpload.setChecked(preferencesService.isInstantUploadEnabled());
        mCbxInstantUpload.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(final CompoundButton buttonView, final boolean isChecked) {
                // A box that already matches the stored setting needs no action; this also stops
                // setChecked calls that only mirror the preference.
                if ( isChecked == preferencesService.isInstantUploadEnabled() ) {
                    return;
                }
                // Turning on without the permission only asks for it; the box stays checked until
                // the result resets it.
                if ( isChecked && !ContextExtensionKt.hasPermission(getActivity(), android.Manifest.permission.READ_EXTERNAL_STORAGE) ) {
                    requestPermissions(new String[] { android.Manifest.permission.READ_EXTERNAL_STORAGE }, REQUEST_CODE_PERMISSION_STORAGE);
                    return;
                }
                // Reached when turning off, which needs no permission, or turning on with the
                // permission held.
                instantUploadManager.setEnabled(isChecked);
                trackingService.trackEvent("SettingsAction", isChecked ? "InstantUploadOn" : "InstantUploadOff"); //$NON-NLS-1$ //$NON-NLS-2$
            }
        });
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if ( requestCode == REQUEST_CODE_PERMISSION_STORAGE ) {
            // For this request, the callback passed here is the path that enables upload.
            ContextExtensionKt.handlePermissionRequestResult(getActionBarActivity(), grantResults,
                    android.Manifest.permission.READ_EXTERNAL_STORAGE, R.string.storage_permission_refused, R.string.go_to_app_settings,
                    new Function0<Unit>() {
                        @Override
                        public Unit invoke() {
                            instantUploadManager.setEnabled(true);
                            return Unit.INSTANCE;
                        }
                    });
            // If the permission was refused the preference is still off, so the box unchecks; its
            // listener then sees false equal to the stored false and returns.
            mCbxInstantUpload.setChecked(preferencesService.isInstantUploadEnabled());
        }
    }
}
