package com.ixlalor.mobile.android.sharebox.activity.settings.transfercenter;

/**
 * A transfer the transfer center lists: its name, thumbnail, progress and progress callback.
 */
public interface TransferCenterServiceItemObservable {

    String name();

    String thumbnailUri();

    float progress();

    void setOnProgressChangedCallback(Runnable onProgressChangedCallback);

    void removeOnProgressCallback();
}
