package com.ixlalor.mobile.android.sharebox.service.android.backgroundoperation;

import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;

import com.ixlalor.mobile.android.sharebox.ShareBoxApplication;
import com.ixlalor.mobile.android.sharebox.model.bean.Item;

/**
 * The Android service under which the background uploads run: started while files are queued (so
 * the app stays alive for them), stopped when the queue is empty, and bound by the transfer center
 * to read the queue.
 */
public class FileTransferService extends Service {

    /** Hears each background upload: started, its bytes sent, finished with the server's item, or stopped. */
    public interface OnItemUploadListener {
        void onItemUploadStarted(Item item);

        void onItemUploadProgress(Item item, Long uploaded, Long total);

        void onItemUploadFinished(Item item);

        void onItemUploadStopped(Item item);
    }

    public class LocalBinder extends Binder {
        public FileTransferService getService() {
            return FileTransferService.this;
        }
    }

    private final IBinder binder = new LocalBinder();

    @Override
    public IBinder onBind(final Intent intent) {
        return binder;
    }

    @Override
    public int onStartCommand(final Intent intent, final int flags, final int startId) {
        return START_NOT_STICKY;
    }

    public UploadOperationService getUploadOperationService() {
        return ((ShareBoxApplication) getApplication()).getOperationService().getUploadOperationService();
    }
}
