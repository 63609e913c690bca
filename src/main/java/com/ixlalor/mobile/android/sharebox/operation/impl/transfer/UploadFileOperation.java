package com.ixlalor.mobile.android.sharebox.operation.impl.transfer;

import com.ixlalor.mobile.android.sharebox.model.bean.Item;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.InputStream;

/**
 * Uploads a file of this device into a folder of the account; the item is its pending local row.
 */
public class UploadFileOperation extends UploadTransferOperation {

    private static final long serialVersionUID = 1L;

    private final File file;

    public UploadFileOperation(final Integer parentId, final Item item, final File file) {
        super("items/" + parentId + "/upload", item);
        this.file = file;
    }

    public File getFile() {
        return file;
    }

    @Override
    protected InputStream getInputStream() throws FileNotFoundException {
        return new FileInputStream(file);
    }
}
