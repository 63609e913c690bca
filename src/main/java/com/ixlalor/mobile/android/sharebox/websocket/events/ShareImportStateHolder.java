package com.ixlalor.mobile.android.sharebox.websocket.events;

import com.ixlalor.mobile.android.sharebox.activity.settings.transfercenter.TransferCenterServiceItemObservable;

import java.util.Collections;
import java.util.List;

/**
 * The progress of a share import into the account, as the server reports it on the push channel
 * and the transfer center shows it. The server runs the import, so it lists no single transfers
 * and cannot be cancelled from here.
 */
public class ShareImportStateHolder {

    private volatile int total;
    private volatile int progress;
    private Runnable onProgressChangedCallback;

    public List<TransferCenterServiceItemObservable> items() {
        return Collections.emptyList();
    }

    public boolean isItemsObservable() {
        return false;
    }

    public int total() {
        return total;
    }

    public int progress() {
        return progress;
    }

    public boolean starting() {
        return total > 0 && progress == 0;
    }

    public boolean isCancellable() {
        return false;
    }

    public void cancel(TransferCenterServiceItemObservable item) {
    }

    public void cancel() {
    }

    public void setOnProgressChangedCallback(Runnable onProgressChangedCallback) {
        this.onProgressChangedCallback = onProgressChangedCallback;
    }

    void update(int total, int progress) {
        this.total = total;
        this.progress = progress;
        final Runnable callback = onProgressChangedCallback;
        if ( callback != null ) {
            callback.run();
        }
    }
}
