package com.ixlalor.mobile.android.sharebox.service.android.backgroundoperation;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import com.ixlalor.mobile.android.sharebox.model.bean.Item;

/**
 * Runs the background transfers; the uploads bring its work. Screens hear about uploads through
 * OnItemUploadListener.
 */
public class FileTransferService extends Service {

    public interface OnItemUploadListener {
        void onItemUploadStarted(Item item);

        void onItemUploadProgress(Item item, Long uploaded, Long total);

        void onItemUploadFinished(Item item);

        void onItemUploadStopped(Item item);
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
