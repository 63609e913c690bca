/*
 * Base for HTTP operations that move a file, exposing their state to a transfer-centre observer.
 * Subclasses report progress through fireProgress. It passes raw byte counts to an optional
 * ProgressHandler, stores the fraction done for progress(), then runs the registered callback.
 * Display name and thumbnail come from the subclass's item, with the file name as a fallback.
 */
package com.ixlalor.mobile.android.sharebox.operation;

import com.ixlalor.mobile.android.sharebox.activity.settings.transfercenter.TransferCenterServiceItemObservable;
import com.ixlalor.mobile.android.sharebox.model.bean.Item;
import com.ixlalor.mobile.android.sharebox.operation.core.service.ProgressHandler;

import java.io.File;

public abstract class FileTransferOperation extends AbstractHttpOperation implements
		TransferCenterServiceItemObservable{

	private static final long serialVersionUID = 8656775639948528867L;
	private File file;
	private float mProgress;
	protected ProgressHandler progressOperationHandler;
	private Runnable mOnProgressCallback;


	public FileTransferOperation(String resourceUrl, File file) {
		super(resourceUrl);
		this.file = file;
	}

	@Override
	public void setProgressOperationHandler(ProgressHandler progressHandler) {
		this.progressOperationHandler = progressHandler;
	}

	protected void fireProgress(long totalSize, long progress) {
		if (this.progressOperationHandler != null)
			this.progressOperationHandler.progress(totalSize, progress);
		// Float division, so 250 of 1000 gives 0.25; a zero totalSize gives NaN or infinity
		// instead of throwing.
		mProgress = (float) progress / (float) totalSize;
		fireOnProgressChanged();
	}
	
	public File getFile() {
		return this.file;
	}

	public abstract Item getItem();
	
	@Override
	public String name() {
		Item pItem = getItem();
		// Falls back to the file's name, and to "unknown" when there is neither an item nor a
		// file.
		if (pItem == null && file != null) return file.getName();
		else if (pItem == null) return "unknown";
		return pItem.name;
	}

	@Override
	public String thumbnailUri() {
		Item pItem = getItem();
		if (pItem != null) return pItem.thumbnail;
		else return null;
	}

	@Override
	public float progress() {
		return mProgress;
	}

	@Override
	public void setOnProgressChangedCallback(final Runnable onProgressCallback) {
		mOnProgressCallback = onProgressCallback;
	}

	@Override
	public void removeOnProgressCallback() {
		mOnProgressCallback = null;
	}

	private void fireOnProgressChanged(){
		// Read once into a local, so a callback removed on another thread between the null check
		// and the call cannot lead to a call on null.
		final Runnable onProgressCallback = mOnProgressCallback;
		if (onProgressCallback != null){
			onProgressCallback.run();
		}
	}
}
