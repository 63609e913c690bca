package com.ixlalor.mobile.android.sharebox.model;

import android.content.Context;

import com.ixlalor.mobile.android.sharebox.model.bean.Item;

import java.io.File;

/**
 * Where the local copies of the account's files live in the app's private storage; the path
 * service the item screens reach as mPathService.
 */
public class ModelStorageService {

    private static final String ITEMS_DIR = "items";

    private final File itemsDir;

    public ModelStorageService(final Context context) {
        itemsDir = new File(context.getFilesDir(), ITEMS_DIR);
    }

    /**
     * The private copy of a file: items/&lt;server id&gt;/&lt;name&gt;. Its folder is made, so a download can
     * write the file straight away; the file itself may not exist.
     */
    public File getPrivateCacheItemFile(final Item item) {
        final File dir = new File(itemsDir, String.valueOf(item.id));
        dir.mkdirs();
        return new File(dir, item.name);
    }
}
