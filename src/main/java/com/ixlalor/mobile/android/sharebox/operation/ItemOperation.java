/*
 * Base for HTTP operations that act on one item. It keeps that item for subclasses and forwards
 * progress counts to an optional ProgressHandler, but unlike the file-transfer base it stores no
 * progress fraction and runs no callback.
 */
package com.ixlalor.mobile.android.sharebox.operation;

import com.ixlalor.mobile.android.sharebox.model.bean.Item;
import com.ixlalor.mobile.android.sharebox.operation.core.service.ProgressHandler;

public abstract class ItemOperation extends AbstractHttpOperation {

	private static final long serialVersionUID = 8656775639948528867L;
	protected Item item;
	private ProgressHandler progressOperationHandler;

	public ItemOperation(String resourceUrl, Item item) {
		super(resourceUrl);
		this.item = item;
	}

	@Override
	public void setProgressOperationHandler(ProgressHandler progressHandler) {
		this.progressOperationHandler = progressHandler;
	}

	protected void fireProgress(Long totalSize, Long progress) {
		if (this.progressOperationHandler != null)
			this.progressOperationHandler.progress(totalSize, progress);
	}

	public Item getItem() {
		return this.item;
	}
}
