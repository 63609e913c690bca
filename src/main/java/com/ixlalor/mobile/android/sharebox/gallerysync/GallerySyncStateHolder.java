package com.ixlalor.mobile.android.sharebox.gallerysync;

import com.ixlalor.mobile.android.sharebox.activity.settings.transfercenter.TransferCenterServiceItemObservable;

import java.util.Collections;
import java.util.List;

/**
 * The gallery sync's progress, as the transfer center shows it: how many albums it has to fetch
 * and how many are done. It lists no single transfers. The sync adapter reports to it from its own
 * thread.
 */
public class GallerySyncStateHolder {

    private volatile boolean running;
    private volatile boolean cancelled;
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

    /** True from the sync's start until it knows how many albums to fetch. */
    public boolean starting() {
        return running && total == 0;
    }

    public boolean isCancellable() {
        return running;
    }

    public void cancel(TransferCenterServiceItemObservable item) {
    }

    public void cancel() {
        cancelled = true;
    }

    public void setOnProgressChangedCallback(Runnable onProgressChangedCallback) {
        this.onProgressChangedCallback = onProgressChangedCallback;
    }

    boolean isCancelled() {
        return cancelled;
    }

    void start() {
        running = true;
        cancelled = false;
        total = 0;
        progress = 0;
        fire();
    }

    void setTotal(int total) {
        this.total = total;
        fire();
    }

    void increment() {
        progress++;
        fire();
    }

    /** Ends the sync: nothing is left to fetch. */
    void finish() {
        running = false;
        total = 0;
        progress = 0;
        fire();
    }

    private void fire() {
        final Runnable callback = onProgressChangedCallback;
        if ( callback != null ) {
            callback.run();
        }
    }
}
