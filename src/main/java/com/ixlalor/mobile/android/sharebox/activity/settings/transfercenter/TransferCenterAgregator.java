/*
 * Gives the transfer center screen one entry point over five transfer sources: an upload service
 * reached by binding, the instant upload manager, the gallery sync and share import state holders,
 * and the sync manager. Each query or cancel call takes a TransferCenterType and switches to the
 * matching source. Until the service binding connects, BACKGROUND_UPLOAD queries are answered by
 * the instant upload manager. The constructor gives every source a progress callback. Each
 * callback ends in fireOnTransferProgress, which re-posts the notification through a Handler so
 * the registered listeners run on the thread that built this object.
 */
package com.ixlalor.mobile.android.sharebox.activity.settings.transfercenter;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Handler;
import android.os.IBinder;

import com.ixlalor.mobile.android.sharebox.gallerysync.GallerySyncStateHolder;
import com.ixlalor.mobile.android.sharebox.manager.InstantUploadManager;
import com.ixlalor.mobile.android.sharebox.manager.SyncManager;
import com.ixlalor.mobile.android.sharebox.service.EventBusService;
import com.ixlalor.mobile.android.sharebox.service.android.backgroundoperation.FileTransferService;
import com.ixlalor.mobile.android.sharebox.websocket.events.ShareImportStateHolder;

import java.util.HashSet;
import java.util.Iterator;
import java.util.List;

/** Aggregates the state of every transfer source shown in the transfer center */
public class TransferCenterAgregator {

	/**
	 * Called with no arguments on the Handler's thread, so a listener has to query the getters
	 * again to read the new values.
	 */
	public interface OnTransferCenterProgressListener {
		public void onTransferProgress();
	}

	/**
	 * Keys the switch in every query and cancel method, and each of the five values maps to
	 * exactly one source field.
	 */
	public enum TransferCenterType {
		BACKGROUND_UPLOAD, INSTANT_UPLOAD, GALLERY_SYNC, SHARE_IMPORT, ITEM_SYNC;
	}

	/**
	 * Stays null until the asynchronous service binding connects, which is why every use checks it
	 * first.
	 */
	private TransferCenterServiceObservable mUploadOperationService;
	private final EventBusService mEventBusService;
	private InstantUploadManager instantUploadManager;
	private GallerySyncStateHolder mGallerySyncStateHolder;
	private ShareImportStateHolder mShareImportStateHolder;
	private SyncManager mSyncManager;
	/**
	 * Created during construction, so it is tied to the Looper of the constructing thread; that
	 * thread must have a Looper, and listeners run on it.
	 */
	private Handler mHandler = new Handler();

	/**
	 * Being a set, adding the same listener twice registers it once, and the order in which
	 * listeners are called is not defined.
	 */
	private HashSet<OnTransferCenterProgressListener> mOnTransferCenterProgressListeners = new HashSet<OnTransferCenterProgressListener>();

	public TransferCenterAgregator(final Context context, final InstantUploadManager instantUploadManager,
			GallerySyncStateHolder gallerySyncStateHolder, ShareImportStateHolder shareImportStateHolder,
			EventBusService eventBusService, final SyncManager syncManager) {
		this.mEventBusService = eventBusService;
		// Binding the instant upload manager first gives the BACKGROUND_UPLOAD fallback a source
		// before the service binding is even requested.
		bindInstantUpload(instantUploadManager);
		bindUploadThread(context);
		bindGallerySyncStateHolder(gallerySyncStateHolder);
		bindShareImportStateHolder(shareImportStateHolder);
		bindSyncService(syncManager);
	}

	/**
	 * Returns whatever list the chosen source returns. The default branch cannot be reached with
	 * the five current values, so a null result can only come from a source.
	 */
	public List<TransferCenterServiceItemObservable> items(final TransferCenterType type) {
		List<TransferCenterServiceItemObservable> retour = null;

		switch (type) {
		case BACKGROUND_UPLOAD:
			if (mUploadOperationService != null) {
				retour = mUploadOperationService.items();
			} else {
				// upload service not bound yet: fall back on the instant upload
				retour = instantUploadManager.items();
			}
			break;
		case INSTANT_UPLOAD:
			retour = instantUploadManager.items();
			break;
		case GALLERY_SYNC:
			retour = mGallerySyncStateHolder.items();
			break;
		case SHARE_IMPORT:
			retour = mShareImportStateHolder.items();
			break;
		case ITEM_SYNC:
			retour = mSyncManager.items();
			break;
		default:
			break;
		}

		return retour;
	}

	public boolean isItemsObservable(final TransferCenterType type) {
		boolean retour = false;

		switch (type) {
		case BACKGROUND_UPLOAD:
			if (mUploadOperationService != null) {
				retour = mUploadOperationService.isItemsObservable();
			} else {
				retour = instantUploadManager.isItemsObservable();
			}
			break;
		case INSTANT_UPLOAD:
			retour = instantUploadManager.isItemsObservable();
			break;
		case GALLERY_SYNC:
			retour = mGallerySyncStateHolder.isItemsObservable();
			break;
		case SHARE_IMPORT:
			retour = mShareImportStateHolder.isItemsObservable();
			break;
		case ITEM_SYNC:
			retour = mSyncManager.isItemsObservable();
			break;
		default:
			break;
		}

		return retour;
	}

	public int total(final TransferCenterType type) {
		int retour = 0;

		switch (type) {
		case BACKGROUND_UPLOAD:
			if (mUploadOperationService != null) {
				retour = mUploadOperationService.total();
			} else {
				retour = instantUploadManager.total();
			}
			break;
		case INSTANT_UPLOAD:
			retour = instantUploadManager.total();
			break;
		case GALLERY_SYNC:
			retour = mGallerySyncStateHolder.total();
			break;
		case SHARE_IMPORT:
			retour = mShareImportStateHolder.total();
			break;
		case ITEM_SYNC:
			retour = mSyncManager.total();
			break;
		default:
			break;
		}

		return retour;
	}

	public int progress(final TransferCenterType type) {
		int retour = 0;

		switch (type) {
		case BACKGROUND_UPLOAD:
			if (mUploadOperationService != null) {
				retour = mUploadOperationService.progress();
			} else {
				retour = instantUploadManager.progress();
			}
			break;
		case INSTANT_UPLOAD:
			retour = instantUploadManager.progress();
			break;
		case GALLERY_SYNC:
			retour = mGallerySyncStateHolder.progress();
			break;
		case SHARE_IMPORT:
			retour = mShareImportStateHolder.progress();
			break;
		case ITEM_SYNC:
			retour = mSyncManager.progress();
			break;
		default:
			break;
		}

		return retour;
	}

	public boolean starting(final TransferCenterType type) {
		boolean retour = false;

		switch (type) {
		case BACKGROUND_UPLOAD:
			if (mUploadOperationService != null) {
				retour = mUploadOperationService.starting();
			} else {
				retour = instantUploadManager.starting();
			}
			break;
		case INSTANT_UPLOAD:
			retour = instantUploadManager.starting();
			break;
		case GALLERY_SYNC:
			retour = mGallerySyncStateHolder.starting();
			break;
		case SHARE_IMPORT:
			retour = mShareImportStateHolder.starting();
			break;
		case ITEM_SYNC:
			retour = mSyncManager.starting();
			break;
		default:
			break;
		}

		return retour;
	}
	
	/**
	 * Sums remaining work across sources. For gallery sync, share import and sync it subtracts
	 * progress from total, so total 10 and progress 4 add 6. For the upload service and instant
	 * upload it adds their progress value as it stands. An unbound upload service adds 0, and
	 * instant upload is not counted a second time as its fallback.
	 */
	public int globalRemaining() {
		
		int totalRemainingUpload = 0;
		if (mUploadOperationService != null) {
			totalRemainingUpload = mUploadOperationService.progress();
		}
		
		return totalRemainingUpload + (instantUploadManager.progress())
			+ (mGallerySyncStateHolder.total() - mGallerySyncStateHolder.progress()) 
			+ (mShareImportStateHolder.total() - mShareImportStateHolder.progress())
			+ (mSyncManager.total() - mSyncManager.progress());
	}

	/**
	 * Follows the same routing as the other queries, including the instant upload fallback while
	 * the service is unbound.
	 */
	public boolean isCancellable(final TransferCenterType type) {
		boolean retour = false;

		switch (type) {
		case BACKGROUND_UPLOAD:
			if (mUploadOperationService != null) {
				retour = mUploadOperationService.isCancellable();
			} else {
				retour = instantUploadManager.isCancellable();
			}
			break;
		case INSTANT_UPLOAD:
			retour = instantUploadManager.isCancellable();
			break;
		case GALLERY_SYNC:
			retour = mGallerySyncStateHolder.isCancellable();
			break;
		case SHARE_IMPORT:
			retour = mShareImportStateHolder.isCancellable();
			break;
		case ITEM_SYNC:
			retour = mSyncManager.isCancellable();
			break;
		default:
			break;
		}

		return retour;
	}

	/**
	 * Unlike the query methods, BACKGROUND_UPLOAD has no fallback here: if the service is not
	 * bound yet, the item cancel is dropped without effect.
	 */
	public void cancel(final TransferCenterType type, final TransferCenterServiceItemObservable item) {
		switch (type) {
		case BACKGROUND_UPLOAD:
			if (mUploadOperationService != null) {
				mUploadOperationService.cancel(item);
			}
			break;
		case INSTANT_UPLOAD:
			instantUploadManager.cancel(item);
			break;
		case GALLERY_SYNC:
			mGallerySyncStateHolder.cancel(item);
			break;
		case SHARE_IMPORT:
			mShareImportStateHolder.cancel(item);
			break;
		case ITEM_SYNC:
			mSyncManager.cancel(item);
			break;
		default:
			break;
		}
	}

	/**
	 * Cancels every item of one source. Only the bound upload service path posts a REFRESH event
	 * afterwards; the other branches post nothing from here.
	 */
	public void cancel(final TransferCenterType type) {
		switch (type) {
		case BACKGROUND_UPLOAD:
			if (mUploadOperationService != null) {
				mUploadOperationService.cancel();
				// refresh everything thanks the eventbusService
				mEventBusService.post(EventBusService.EventType.REFRESH);
			}
			break;
		case INSTANT_UPLOAD:
			instantUploadManager.cancel();
			break;
		case GALLERY_SYNC:
			mGallerySyncStateHolder.cancel();
			break;
		case SHARE_IMPORT:
			mShareImportStateHolder.cancel();
			break;
		case ITEM_SYNC:
			mSyncManager.cancel();
			break;
		default:
			break;
		}
	}

	/**
	 * The set keeps a strong reference to each listener until it is removed.
	 */
	public void addOnTransferCenterProgressListener(final OnTransferCenterProgressListener onTransferCenterProgressListener) {
		mOnTransferCenterProgressListeners.add(onTransferCenterProgressListener);
	}

	public void removeOnTransferCenterProgressListener(final OnTransferCenterProgressListener onTransferCenterProgressListener) {
		mOnTransferCenterProgressListeners.remove(onTransferCenterProgressListener);
	}

	/**
	 * Each bind method stores its source and hands it a Runnable that only forwards to
	 * fireOnTransferProgress, so sources never touch the listener set directly.
	 */
	private void bindGallerySyncStateHolder(final GallerySyncStateHolder gallerySyncStateHolder) {
		mGallerySyncStateHolder = gallerySyncStateHolder;
		mGallerySyncStateHolder.setOnProgressChangedCallback(new Runnable() {
			@Override
			public void run() {
				fireOnTransferProgress();
			}
		});
	}

	private void bindShareImportStateHolder(final ShareImportStateHolder shareImportStateHolder) {
		mShareImportStateHolder = shareImportStateHolder;
		mShareImportStateHolder.setOnProgressChangedCallback(new Runnable() {
			@Override
			public void run() {
				fireOnTransferProgress();
			}
		});
	}

	private void bindInstantUpload(final InstantUploadManager instantUploadManager) {
		this.instantUploadManager = instantUploadManager;
		this.instantUploadManager.setOnProgressChangedCallback(new Runnable() {
			@Override
			public void run() {
				fireOnTransferProgress();
			}
		});

	}

	private void bindSyncService(final SyncManager syncManager) {
		mSyncManager = syncManager;
		mSyncManager.setOnProgressChangedCallback(new Runnable() {
			@Override
			public void run() {
				fireOnTransferProgress();
			}
		});

	}

	/**
	 * BIND_AUTO_CREATE starts FileTransferService if needed. The connection object is anonymous,
	 * so nothing else in this class refers to it.
	 */
	private void bindUploadThread(final Context context) {
		final Intent uploadServiceIntent = new Intent(context, FileTransferService.class);
		context.bindService(uploadServiceIntent, new ServiceConnection() {

			@Override
			public void onServiceConnected(final ComponentName name, final IBinder service) {
				// Only a LocalBinder gives in-process access to the service object. Any other
				// binder is ignored, and the instant upload fallback stays in use.
				if (service != null && service instanceof FileTransferService.LocalBinder) {
					final FileTransferService fileTransferService = ((FileTransferService.LocalBinder) service).getService();
					mUploadOperationService = fileTransferService.getUploadOperationService();
					mUploadOperationService.setOnProgressChangedCallback(new Runnable() {
						@Override
						public void run() {
							fireOnTransferProgress();
						}
					});
					// the listeners were shown the instant upload fallback until now
					fireOnTransferProgress();
				}
			}

			@Override
			public void onServiceDisconnected(final ComponentName name) {
			}
		}, Context.BIND_AUTO_CREATE);
	}
	
	/**
	 * Progress callbacks may arrive on any thread. Posting moves the listener loop onto the
	 * Handler's thread, and calls made close together each post their own pass over the listeners.
	 */
	private void fireOnTransferProgress() {
		mHandler.post(new Runnable() {
			@Override
			public void run() {
				Iterator<OnTransferCenterProgressListener> iterator = mOnTransferCenterProgressListeners.iterator();
				while (iterator.hasNext()) {
					OnTransferCenterProgressListener onTransferCenterProgressListener = iterator.next();
					onTransferCenterProgressListener.onTransferProgress();
				}

			}
		});
	}
}
