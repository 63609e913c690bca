/*
 * Settings screen for the gallery: three switches for hide preferences stored in
 * ApplicationPreference, a switch for the system's automatic-sync flag of the gallery content
 * authority on the current account, and a button that forces a full sync. The services are fetched
 * in onCreate, before onViewCreated and the listeners use them. Each hide switch writes its
 * preference, clears the album data held by ModelBeanService and posts an event. An event listener
 * registered in onViewCreated and unregistered in onDestroyView re-reads all three hide
 * preferences into the switches when such an event arrives. The sync switch reads and writes the
 * ContentResolver flag directly, with no event.
 */
package com.ixlalor.mobile.android.sharebox.activity.settings.gallery;

import android.accounts.Account;
import android.content.ContentResolver;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;

import androidx.annotation.NonNull;

import com.ixlalor.mobile.android.sharebox.R;
import com.ixlalor.mobile.android.sharebox.ShareBoxApplication;
import com.ixlalor.mobile.android.sharebox.activity.ItemActionFragment;
import com.ixlalor.mobile.android.sharebox.auth.ShareBoxAccountUtils;
import com.ixlalor.mobile.android.sharebox.gallerysync.GallerySyncUtils;
import com.ixlalor.mobile.android.sharebox.model.ModelBeanService;
import com.ixlalor.mobile.android.sharebox.service.ApplicationPreference;
import com.ixlalor.mobile.android.sharebox.service.EventBusService;
import com.ixlalor.mobile.android.sharebox.ui.settings.SettingsButtonView;
import com.ixlalor.mobile.android.sharebox.ui.settings.SettingsCbxView;

public class SettingsGalleryFragment extends ItemActionFragment {

    private SettingsCbxView mCbxViewHideSmallAlbums;

    private SettingsCbxView mCbxViewHideSmallPics;

    private SettingsCbxView mCbxViewHideByTypePics;

    private SettingsCbxView mCbxViewGallerySync;

    private SettingsButtonView mButtonViewPreload;

    private ApplicationPreference appPreference;

    private EventBusService eventBusService;

    private ModelBeanService beanService;

    /**
     * Kept in a field so the same listener object registered in onViewCreated can be unregistered
     * in onDestroyView.
     */
    private EventBusService.EventBusListener mPrefListener;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The application-wide services are fetched once per fragment instance, ahead of
        // onViewCreated, which reads preferences from them.
        super.onCreate(savedInstanceState);
        final ShareBoxApplication shareBoxApplication = getShareBoxApplication();
        appPreference = shareBoxApplication.getApplicationPreference();
        beanService = shareBoxApplication.getModelBeanService();
        eventBusService = shareBoxApplication.getEventBusService();
    }

    @Override
    public View onCreateView(@NonNull final LayoutInflater inflater, final ViewGroup container,
            final Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_settings_gallery, container, false);
    }

    @Override
    public void onViewCreated(final View view, final Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        mCbxViewHideSmallPics = (SettingsCbxView) view.findViewById(R.id.cbx_hide_pic_100k);
        mCbxViewHideSmallAlbums = (SettingsCbxView) view.findViewById(R.id.cbx_hide_dir_5pics);
        mCbxViewHideByTypePics = (SettingsCbxView) view.findViewById(R.id.cbx_hide_pic_gif_bitmap);
        mCbxViewGallerySync = (SettingsCbxView) view.findViewById(R.id.cbx_gallery_sync);
        mButtonViewPreload = (SettingsButtonView) view.findViewById(R.id.btn_preload);
        // Each initializer sets the checked state before attaching its listener, so the initial
        // setChecked neither writes preferences nor posts events.
        initializeSwitchHideAlbum5Pics();
        initializeSwitchHidePicsLess100k();
        initializeSwitchPicsGifOrBitmap();
        initializeSwitchGallerySync();
        initializeButtonPreload();
        // Re-reads all three hide preferences when any of them changes. This includes events
        // posted by this screen's own switch listeners, so every switch ends up matching the
        // stored values. The listener lives as long as the view.
        mPrefListener = new EventBusService.EventBusListener() {
            @Override
            public void onEvent(final EventBusService.Event event) {
                switch (event.mEventType) {
                case PREF_HIDE_SMALL_ALBUMS:
                case PREF_HIDE_BYTYPE_PICS:
                case PREF_HIDE_SMALL_PICS:
                    mCbxViewHideByTypePics.setChecked(appPreference.hideByTypePics());
                    mCbxViewHideSmallPics.setChecked(appPreference.hideSmallPics());
                    mCbxViewHideSmallAlbums.setChecked(appPreference.hideSmallAlbums());
                    break;
                default:
                    break;
                }
            }
        };
        eventBusService.register(mPrefListener);
    }

    @Override
    public void onDestroyView() {
        // Pairs with the register call in onViewCreated; without it the bus would keep the
        // listener and call setChecked on switches of a destroyed view.
        eventBusService.unregister(mPrefListener);
        super.onDestroyView();
    }

    private void initializeButtonPreload() {
        mButtonViewPreload.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Forces a full sync for the account ShareBoxAccountUtils returns, then records
                // the action with the tracking service.
                GallerySyncUtils.forceFullSync(ShareBoxAccountUtils.getAccount(getActivity()));
                getShareBoxApplication().getTrackingService().trackEvent("SettingsAction",
                        "SettingsStartGalleryPreloading");
            }
        });
    }

    private void initializeSwitchGallerySync() {
        // The account is captured once per view and reused by the toggle listener below.
        final Account account = ShareBoxAccountUtils.getAccount(getActivity());
        // Excluded from the view hierarchy's saved state, so the value read from the system flag
        // is what shows after recreation, not a restored one.
        mCbxViewGallerySync.setSaveFromParentEnabled(false);
        // The initial state comes from the system's per-account sync flag for this provider
        // authority, not from app preferences.
        mCbxViewGallerySync.setChecked(ContentResolver.getSyncAutomatically(account,
                GallerySyncUtils.CONTENT_AUTHORITY));
        mCbxViewGallerySync.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Every toggle writes the per-account automatic-sync flag for the gallery
                // authority; nothing is stored in app preferences.
                ContentResolver
                        .setSyncAutomatically(account, GallerySyncUtils.CONTENT_AUTHORITY, isChecked);
            }
        });
    }

    private void initializeSwitchHideAlbum5Pics() {
        // Excluded from saved view state, so the stored preference decides the initial checked
        // state.
        mCbxViewHideSmallAlbums.setSaveFromParentEnabled(false);
        mCbxViewHideSmallAlbums.setChecked(appPreference.hideSmallAlbums());
        mCbxViewHideSmallAlbums.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // The preference is written before the event is posted, because the listener
                // re-reads it. Clearing beanService's albums drops data gathered under the old
                // setting. CompoundButton.setChecked calls listeners only when the state changes,
                // so the listener's setChecked with the same value does not loop back here.
                appPreference.putHideSmallAlbums(isChecked);
                beanService.clearAlbums();
                eventBusService.post(EventBusService.EventType.PREF_HIDE_SMALL_ALBUMS);
            }
        });
    }

    private void initializeSwitchHidePicsLess100k() {
        mCbxViewHideSmallPics.setSaveFromParentEnabled(false);
        mCbxViewHideSmallPics.setChecked(appPreference.hideSmallPics());
        mCbxViewHideSmallPics.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Same order as the album switch: store the preference, clear album data, then
                // post so the listener syncs all three switches.
                appPreference.putHideSmallPics(isChecked);
                beanService.clearAlbums();
                eventBusService.post(EventBusService.EventType.PREF_HIDE_SMALL_PICS);
            }
        });
    }

    private void initializeSwitchPicsGifOrBitmap() {
        mCbxViewHideByTypePics.setSaveFromParentEnabled(false);
        mCbxViewHideByTypePics.setChecked(appPreference.hideByTypePics());
        mCbxViewHideByTypePics.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Same order again: store the preference, clear album data, then post
                // PREF_HIDE_BYTYPE_PICS.
                appPreference.putHideByTypePics(isChecked);
                beanService.clearAlbums();
                eventBusService.post(EventBusService.EventType.PREF_HIDE_BYTYPE_PICS);
            }
        });
    }

}
