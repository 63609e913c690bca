package com.ixlalor.mobile.android.sharebox.activity.settings.transfercenter;

import java.util.List;

/**
 * A source of transfers the transfer center shows: its current items, counts, cancellation and
 * one progress callback.
 */
public interface TransferCenterServiceObservable {

    List<TransferCenterServiceItemObservable> items();

    boolean isItemsObservable();

    int total();

    int progress();

    boolean starting();

    boolean isCancellable();

    void cancel(TransferCenterServiceItemObservable item);

    void cancel();

    void setOnProgressChangedCallback(Runnable onProgressChangedCallback);
}
