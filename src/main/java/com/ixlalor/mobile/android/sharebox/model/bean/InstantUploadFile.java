/*
 * Records one local file queued for automatic upload: its path, size, date, content hash,
 * thumbnail, resulting item id and upload status, stored by ORMLite in the instant_upload_file
 * table. The same object feeds a transfer-center view through TransferCenterServiceItemObservable,
 * which exposes a file-URI thumbnail, a display name and a progress value. Progress lives only in
 * memory. setProgress stores it and runs the one registered callback at once on the caller's
 * thread. Equality and hashing use path alone, so two records for the same path are treated as
 * one.
 */
package com.ixlalor.mobile.android.sharebox.model.bean;

import android.os.Parcel;
import android.os.Parcelable;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;
import com.ixlalor.mobile.android.sharebox.activity.settings.transfercenter.TransferCenterServiceItemObservable;

import java.io.File;
import java.util.Date;

@DatabaseTable(tableName = InstantUploadFile.INSTANT_UPLOAD_FILE_TABLE)
public class InstantUploadFile implements Parcelable, TransferCenterServiceItemObservable {
    public static final String INSTANT_UPLOAD_FILE_TABLE = "instant_upload_file";
    public static final String ID = "id";
    public static final String PATH = "name";
    public static final String LENGTH = "length";
    public static final String DATE = "date";
    public static final String ITEM_ID = "itemId";
    public static final String LOCAL_ID = "localId";
    public static final String SHA1 = "sha1";
    public static final String THUMBNAIL_PATH = "thumbnail_path";
    public static final String STATUS = "status";
    public static final String FILE_URI_SCHEME = "file://";


    /**
     * fileId is generated by the database on insert.
     */
    @DatabaseField(generatedId = true, columnName = ID)
    public Integer fileId;
    @DatabaseField(columnName = PATH)
    public String path;
    @DatabaseField(columnName = LENGTH)
    public Long length;
    @DatabaseField(columnName = DATE)
    public Date date;
    @DatabaseField(columnName = ITEM_ID)
    public Integer itemId;
    @DatabaseField(columnName = LOCAL_ID)
    public Long localId;
    /**
     * sha1 is indexed so records can be found by content hash.
     */
    @DatabaseField(columnName = SHA1, index = true)
    public String sha1;
    @DatabaseField(columnName = THUMBNAIL_PATH)
    public String thumbnailPath;
    @DatabaseField(columnName = STATUS)
    public Status status;

    /**
     * name() builds this from path the first time it is called and keeps it. A later change of
     * path does not refresh it.
     */
    public File mFile;

    /**
     * Neither the progress value nor its callback is persisted or parcelled.
     */
    private float mProgress;
    private Runnable mOnProgressCallback;

    @Override
    public String toString() {
        return "InstantUploadFile{" + "fileId=" + fileId + ", path='" + path + '\'' + ", length=" + length + ", date=" + date + ", itemId=" + itemId
                + ", localId=" + localId + ", sha1='" + sha1 + '\'' + ", thumbnailPath='" + thumbnailPath + '\'' + ", status=" + status + '}';
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        // Because of the getClass() comparison, a subclass instance never equals a plain
        // InstantUploadFile, even with the same path.
        if (o == null || getClass() != o.getClass()) {
            return false;
        }

        InstantUploadFile that = (InstantUploadFile) o;

        if (path != null ? !path.equals(that.path) : that.path != null) {
            return false;
        }

        return true;
    }

    @Override
    public int hashCode() {
        return path != null ? path.hashCode() : 0;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The parcel holds fileId, path, length, date, itemId, localId and sha1 in this order.
        // thumbnailPath and status are not part of it, so a copy rebuilt from the parcel has both
        // null.
        dest.writeInt(fileId);
        dest.writeString(path);
        dest.writeValue(length);
        // -1 marks a null date, and the reader turns it back into null.
        dest.writeLong(date != null ? date.getTime() : -1);
        dest.writeValue(itemId);
        dest.writeLong(localId);
        dest.writeString(sha1);
    }

    public InstantUploadFile() {
    }

    /**
     * Reads the fields in the exact order writeToParcel wrote them. Changing one side without the
     * other shifts every later value.
     */
    private InstantUploadFile(Parcel in) {
        fileId = in.readInt();
        path = in.readString();
        length = (Long) in.readValue(Long.class.getClassLoader());
        long readDate = in.readLong();
        date = readDate == -1 ? null : new Date(readDate);
        itemId = (Integer) in.readValue(Integer.class.getClassLoader());
        localId = in.readLong();
        sha1 = in.readString();
    }

    @Override
    public String thumbnailUri() {
        return FILE_URI_SCHEME + thumbnailPath;
    }

    @Override
    public String name() {
        if (mFile == null) {
            mFile = new File(path);
        }
        // Returns the last path segment. For example, path /storage/DCIM/a.jpg gives a.jpg.
        return mFile.getName();
    }

    public void setProgress(float progress) {
        // The value is stored before the callback runs, so the callback sees the new value through
        // progress().
        mProgress = progress;
        fireOnProgressChanged();
    }

    @Override
    public float progress() {
        return mProgress;
    }

    @Override
    public void setOnProgressChangedCallback(Runnable onProgressChangedCallback) {
        mOnProgressCallback = onProgressChangedCallback;
    }

    @Override
    public void removeOnProgressCallback() {
        // After this call, setProgress still updates the value but notifies no one.
        mOnProgressCallback = null;
    }

    private void fireOnProgressChanged() {
        if (mOnProgressCallback != null) {
            mOnProgressCallback.run();
        }
    }

    public enum Status {
        TO_UPLOAD,
        UPLOADING,
        UPLOADED,
        UPLOAD_FAILED;
    }

    /**
     * Android rebuilds upload records from a parcel through this public static CREATOR field.
     */
    public static Parcelable.Creator<InstantUploadFile> CREATOR = new Parcelable.Creator<InstantUploadFile>() {
        public InstantUploadFile createFromParcel(Parcel source) {
            return new InstantUploadFile(source);
        }

        public InstantUploadFile[] newArray(int size) {
            return new InstantUploadFile[size];
        }
    };
}
