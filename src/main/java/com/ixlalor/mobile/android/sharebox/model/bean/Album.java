/*
 * Album rows are stored by ORMLite in the album table and passed between Android components as a
 * Parcelable. The column-name constants are used by the field annotations to name each column.
 * Identity rests on itemId alone: equals and hashCode ignore every other field, so two albums with
 * the same itemId and different names count as one in a set. The items list has no database
 * annotation, so it is filled only in memory or from a parcel, where it travels after the scalar
 * fields.
 */
package com.ixlalor.mobile.android.sharebox.model.bean;

import android.os.Parcel;
import android.os.Parcelable;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

@DatabaseTable(tableName = Album.ALBUM_TABLE)
public class Album implements Parcelable {

    public static final String ALBUM_TABLE = "album";
    public static final String ID = "id";
    public static final String PARENT_ID = "parentId";
    public static final String NAME = "name";
    public static final String MODIFICATION_DATE = "modificationDate";
    public static final String PREVIEW = "preview";
    public static final String MEDIUM_LARGE_THUMBNAIL = "mediumLargeThumbnail";
    public static final String IMAGE_COUNT = "imageCount";
    public static final String VIDEO_COUNT = "videoCount";
    public static final String PREDOMINANT_COLOR = "predominant_color";
    public static final String READ = "read";

    /**
     * itemId is the primary key and is supplied by the caller, not generated by the database.
     */
    @DatabaseField(columnName = ID, id = true)
    public Integer itemId;
    /**
     * parentId is indexed so albums can be looked up by their parent quickly.
     */
    @DatabaseField(columnName = PARENT_ID, index = true)
    public Integer parentId;
    @DatabaseField(columnName = IMAGE_COUNT)
    public Integer imageCount;
    @DatabaseField(columnName = VIDEO_COUNT)
    public Integer videoCount;
    @DatabaseField(columnName = NAME)
    public String name;
    @DatabaseField(columnName = MODIFICATION_DATE)
    public Date modificationDate;
    @DatabaseField(columnName = PREVIEW)
    public String preview;
    @DatabaseField(columnName = MEDIUM_LARGE_THUMBNAIL)
    public String mediumLargeThumbnail;
    @DatabaseField(columnName = READ)
    public boolean read;
    @DatabaseField(columnName = PREDOMINANT_COLOR)
    public String predominantColor;

    public List<Item> items = new ArrayList<>();

    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        // With prime 31 and a start of 1, itemId 7 gives 31*1+7 = 38. A null itemId gives 31,
        // which agrees with equals, where two null ids count as equal.
        result = prime * result + ((itemId == null) ? 0 : itemId.hashCode());
        return result;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj == null) {
            return false;
        }
        if (!(obj instanceof Album)) {
            return false;
        }
        Album other = (Album) obj;
        // Two albums whose itemId are both null compare equal here.
        if (itemId == null) {
            if (other.itemId != null) {
                return false;
            }
        } else if (!itemId.equals(other.itemId)) {
            return false;
        }
        return true;
    }

    @Override
    public String toString() {
        return "Album [itemId=" + itemId + ", name=" + name + "]";
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The order of the writes below is the parcel layout, and the Parcel constructor reads the
        // same sequence. A new field must be added at the same position in both places. writeValue
        // keeps nulls for the Integer fields.
        dest.writeValue(itemId);
        dest.writeValue(parentId);
        dest.writeValue(imageCount);
        dest.writeValue(videoCount);
        dest.writeString(name);
        // -1 stands for a null date, and the reader maps -1 back to null.
        dest.writeLong(modificationDate != null ? modificationDate.getTime() : -1);
        dest.writeString(preview);
        dest.writeString(mediumLargeThumbnail);
        // The boolean travels as one byte, 1 or 0, and the reader treats any non-zero byte as
        // true.
        dest.writeByte((byte) (read ? 1 : 0));
        dest.writeString(predominantColor);
        dest.writeTypedList(items);
    }

    public Album() {
    }

    private Album(Parcel in) {
        this();
        itemId = (Integer) in.readValue(Integer.class.getClassLoader());
        parentId = (Integer) in.readValue(Integer.class.getClassLoader());
        imageCount = (Integer) in.readValue(Integer.class.getClassLoader());
        videoCount = (Integer) in.readValue(Integer.class.getClassLoader());
        name = in.readString();
        long readDate = in.readLong();
        modificationDate = readDate == -1 ? null : new Date(readDate);
        preview = in.readString();
        mediumLargeThumbnail = in.readString();
        read = in.readByte() != 0;
        predominantColor = in.readString();
        // readTypedList fills the list it is given. It relies on items already holding the
        // non-null empty list from its field initializer.
        in.readTypedList(items, Item.CREATOR);
    }

    /**
     * Android rebuilds albums from a parcel through this public static CREATOR field. newArray
     * only allocates a typed array of the requested size.
     */
    public static Parcelable.Creator<Album> CREATOR = new Parcelable.Creator<Album>() {
        public Album createFromParcel(Parcel source) {
            return new Album(source);
        }

        public Album[] newArray(int size) {
            return new Album[size];
        }
    };
}
