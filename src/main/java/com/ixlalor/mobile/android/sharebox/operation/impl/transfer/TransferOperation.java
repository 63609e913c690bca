/*
 * Base for transfers tied to one Item, exposing its name, size, thumbnail and progress to the
 * transfer center. Subclasses call fireProgress with byte counts. It informs the optional
 * ProgressHandler, stores the fraction that progress returns, and then runs the optional change
 * callback, in that order.
 */
package com.ixlalor.mobile.android.sharebox.operation.impl.transfer;

import com.ixlalor.mobile.android.sharebox.activity.settings.transfercenter.TransferCenterServiceItemObservable;
import com.ixlalor.mobile.android.sharebox.model.bean.Item;
import com.ixlalor.mobile.android.sharebox.operation.AbstractHttpOperation;
import com.ixlalor.mobile.android.sharebox.operation.core.service.ProgressHandler;

public abstract class TransferOperation extends AbstractHttpOperation implements TransferCenterServiceItemObservable {

    private final Item item;

    protected ProgressHandler progressOperationHandler;

    private float mProgress;

    private Runnable mOnProgressCallback;

    protected TransferOperation(final String resourceUrl, final Item item) {
        super(resourceUrl);
        this.item = item;
    }

    @Override
    public void setProgressOperationHandler(final ProgressHandler progressOperationHandler) {
        this.progressOperationHandler = progressOperationHandler;
    }

    protected void fireProgress(final long size, final long progress) {
        final ProgressHandler progressOperationHandler = this.progressOperationHandler;
        if (progressOperationHandler != null) {
            progressOperationHandler.progress(size, progress);
        }

        // Stored after the handler is told; for example 300 of 1200 bytes gives 0.25, and the
        // callback run next reads the new value through progress.
        mProgress = (float) progress / size;

        fireOnProgressChanged();
    }

    public Item getItem() {
        return item;
    }

    @Override
    public String name() {
        return item.name;
    }

    public long size() {
        return item.size;
    }

    @Override
    public String thumbnailUri() {
        // Goes through getItem, which subclasses may override, whereas name and size read the
        // constructor's item directly.
        final Item item = getItem();

        if (item != null) {
            return item.thumbnail;
        }

        return null;
    }

    @Override
    public float progress() {
        return mProgress;
    }

    @Override
    public void setOnProgressChangedCallback(final Runnable callback) {
        this.mOnProgressCallback = callback;
    }

    @Override
    public void removeOnProgressCallback() {
        this.mOnProgressCallback = null;
    }

    private void fireOnProgressChanged() {
        // Local copy so that a removeOnProgressCallback call between the check and the run cannot
        // lead to a call on null.
        final Runnable mOnProgressCallback = this.mOnProgressCallback;
        if (mOnProgressCallback != null) {
            mOnProgressCallback.run();
        }
    }

}
