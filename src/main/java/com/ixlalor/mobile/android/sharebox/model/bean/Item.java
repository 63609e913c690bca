/*
 * Represents one file or folder entry, stored by ORMLite in the item table and passed between
 * Android components as a Parcelable. Each entry may carry a generated localId, a separate indexed
 * id and a parentId that links it to its folder. Creator details arrive in the creator object,
 * which is not a column. fillCreator copies them into the flat creator columns so they can be
 * stored. Equality uses id when both sides have one and falls back to localId, which is why
 * hashCodeId and hashCodeLocalId exist beside the constant hashCode.
 */
package com.ixlalor.mobile.android.sharebox.model.bean;

import android.os.Parcel;
import android.os.Parcelable;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.util.Date;

@DatabaseTable(tableName = Item.ITEM_TABLE)
public class Item implements Parcelable {

    public static final String ITEM_TABLE = "item";
    public static final String LOCAL_ID = "localId";
    public static final String ID = "id";
    public static final String PARENT_ID = "parentId";
    public static final String NAME = "name";
    public static final String SIZE = "size";
    public static final String IS_DIRECTORY = "isDirectory";
    public static final String MODIFICATION_DATE = "modificationDate";
    public static final String MIME_TYPE = "mimeType";
    public static final String LOCAL_STATE = "localState";
    public static final String IS_VERSIONED = "isVersioned";
    public static final String THUMBNAIL = "thumbnail";
    public static final String MEDIUM_THUMBNAIL = "mediumThumbnail";
    public static final String MEDIUM_LARGE_THUMBNAIL = "mediumLargeThumbnail";
    public static final String PREVIEW = "preview";
    public static final String STREAM = "stream";
    public static final String SHARE_LINK = "shareLink";
    public static final String FILES_COUNT = "filesCount";
    public static final String FOLDERS_COUNT = "foldersCount";
    public static final String IS_GALLERYABLE = "isGalleryable";
    public static final String DOCUMENT = "document";
    public static final String SYNC_STATE = "syncState";
    public static final String SHA1 = "sha1";
    public static final String CREATOR_FIRSTNAME = "creator_firstname";
    public static final String CREATOR_LASTNAME = "creator_lasttname";
    public static final String CREATOR_EMAIL = "creator_email";
    public static final String CREATOR_INITIALS = "creator_initials";
    public static final String CREATOR_IS_ME = "creator_is_me";
    public static final String IS_WRITABLE_SHARE = "is_writable_share";
    public static final String PREDOMINANT_COLOR = "predominant_color";
    public static final String COVER = "cover";
    public static final String IS_SHARED_FOLDER = "is_shared_folder";
    public static final String IS_SHARED_FOLDER_CHILD = "is_shared_folder_child";


    /**
     * With allowGeneratedIdInsert, an insert keeps a localId that is already set. When localId is
     * left null, the database assigns one.
     */
    @DatabaseField(columnName = LOCAL_ID, generatedId = true, allowGeneratedIdInsert = true)
    public Integer localId;
    /**
     * id is indexed but not unique, and it may be null; id() then falls back to localId, and
     * equals decides through localId.
     */
    @DatabaseField(columnName = ID, index = true)
    public Integer id;
    @DatabaseField(columnName = PARENT_ID, index = true)
    public Integer parentId;
    @DatabaseField(columnName = NAME)
    public String name;
    @DatabaseField(columnName = SIZE)
    public Long size;
    @DatabaseField(columnName = IS_DIRECTORY)
    public boolean isDir;
    @DatabaseField(columnName = MODIFICATION_DATE)
    public Date modificationDate;
    @DatabaseField(columnName = MIME_TYPE)
    public String mimeType;
    @DatabaseField(columnName = LOCAL_STATE)
    public ItemLocalState localState;
    @DatabaseField(columnName = IS_VERSIONED)
    public boolean isVersioned;
    @DatabaseField(columnName = THUMBNAIL)
    public String thumbnail;
    @DatabaseField(columnName = MEDIUM_THUMBNAIL)
    public String mediumThumbnail;
    @DatabaseField(columnName = MEDIUM_LARGE_THUMBNAIL)
    public String mediumLargeThumbnail;
    @DatabaseField(columnName = PREVIEW)
    public String preview;
    @DatabaseField(columnName = STREAM)
    public String stream;
    @DatabaseField(columnName = SHARE_LINK)
    public String shareLink;
    @DatabaseField(columnName = FILES_COUNT)
    public Integer filesCount;
    @DatabaseField(columnName = FOLDERS_COUNT)
    public Integer foldersCount;
    @DatabaseField(columnName = IS_GALLERYABLE)
    public boolean isGalleryable;
    @DatabaseField(columnName = DOCUMENT)
    public String document;
    /**
     * hasSyncState treats a null syncState the same as NO_SYNC.
     */
    @DatabaseField(columnName = SYNC_STATE)
    public SyncState syncState;
    @DatabaseField(columnName = SHA1)
    public String sha1;
    @DatabaseField(columnName = CREATOR_FIRSTNAME)
    public String creatorFirstname;
    @DatabaseField(columnName = CREATOR_LASTNAME)
    public String creatorLastname;
    @DatabaseField(columnName = CREATOR_EMAIL)
    public String creatorEmail;
    @DatabaseField(columnName = CREATOR_INITIALS)
    public String creatorInitials;
    @DatabaseField(columnName = IS_WRITABLE_SHARE)
    public boolean isWritableShare;


    /**
     * This object is not a database column. Its values reach the table only after fillCreator
     * copies them into the creator* fields.
     */
    public ItemCreator creator;

    @DatabaseField(columnName = PREDOMINANT_COLOR)
    public String predominantColor;
    @DatabaseField(columnName = COVER)
    public String cover;
    @DatabaseField(columnName = IS_SHARED_FOLDER)
    public boolean isSharedFolder;
    @DatabaseField(columnName = IS_SHARED_FOLDER_CHILD)
    public boolean isSharedFolderChild;

    /**
     * Boxed, so it can be null here and in the table. The parcel still turns null into false.
     */
    @DatabaseField(columnName = CREATOR_IS_ME)
    public Boolean creatorIsMe;

    public Item() {
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The writes below define the parcel layout, and the Parcel constructor reads them in the
        // same order. A field added here must be read at the same point there. writeValue keeps
        // null for the boxed numbers.
        dest.writeValue(localId);
        dest.writeValue(id);
        dest.writeValue(parentId);
        dest.writeString(name);
        dest.writeValue(size);
        dest.writeByte((byte) (isDir ? 1 : 0));
        dest.writeLong(modificationDate != null ? modificationDate.getTime() : -1);
        dest.writeString(mimeType);
        // Enums travel as ordinals, with -1 for null. The reader rebuilds them with
        // values()[ordinal], so writer and reader rely on the same constant order.
        dest.writeInt(localState == null ? -1 : localState.ordinal());
        dest.writeByte((byte) (isVersioned ? 1 : 0));
        dest.writeString(thumbnail);
        dest.writeString(mediumThumbnail);
        dest.writeString(mediumLargeThumbnail);
        dest.writeString(preview);
        dest.writeString(stream);
        dest.writeString(shareLink);
        dest.writeValue(filesCount);
        dest.writeValue(foldersCount);
        dest.writeByte((byte) (isGalleryable ? 1 : 0));
        dest.writeString(document);
        dest.writeInt(syncState != null ? syncState.ordinal() : -1);
        dest.writeString(sha1);
        dest.writeString(creatorFirstname);
        dest.writeString(creatorLastname);
        dest.writeString(creatorEmail);
        dest.writeString(creatorInitials);
        dest.writeByte((byte) (isWritableShare ? 1 : 0));
        // creator travels as a nested Parcelable and is read back with ItemCreator's class loader.
        dest.writeParcelable(creator, flags);

        dest.writeString(predominantColor);
        dest.writeString(cover);
        dest.writeByte((byte) (isSharedFolder ? 1 : 0));
        dest.writeByte((byte) (isSharedFolderChild ? 1 : 0));

        // Both null and false are written as 0, so a null creatorIsMe reads back as false.
        dest.writeByte((byte) (creatorIsMe != null && creatorIsMe ? 1 : 0));

    }

    private Item(Parcel in) {
        this();
        localId = (Integer) in.readValue(Integer.class.getClassLoader());
        id = (Integer) in.readValue(Integer.class.getClassLoader());
        parentId = (Integer) in.readValue(Integer.class.getClassLoader());
        name = in.readString();
        size = (Long) in.readValue(Long.class.getClassLoader());
        isDir = in.readByte() != 0;

        long readDate = in.readLong();
        modificationDate = readDate == -1 ? null : new Date(readDate);

        mimeType = in.readString();
        int state = in.readInt();
        localState = state == -1 ? null : ItemLocalState.values()[state];
        isVersioned = in.readByte() != 0;
        thumbnail = in.readString();
        mediumThumbnail = in.readString();
        mediumLargeThumbnail = in.readString();
        preview = in.readString();
        stream = in.readString();
        shareLink = in.readString();
        filesCount = (Integer) in.readValue(Integer.class.getClassLoader());
        foldersCount = (Integer) in.readValue(Integer.class.getClassLoader());
        isGalleryable = in.readByte() != 0;
        document = in.readString();
        int ordinal = in.readInt();
        syncState = ordinal != -1 ? SyncState.values()[ordinal] : null;
        sha1 = in.readString();
        creatorFirstname = in.readString();
        creatorLastname = in.readString();
        creatorEmail = in.readString();
        creatorInitials = in.readString();
        isWritableShare = in.readByte() != 0;
        creator = in.readParcelable(ItemCreator.class.getClassLoader());

        predominantColor = in.readString();
        cover = in.readString();
        isSharedFolder = in.readByte() != 0;
        isSharedFolderChild = in.readByte() != 0;


        creatorIsMe = in.readByte() != 0;
    }

    public boolean hasAllImgTransformations() {
        // mediumLargeThumbnail is not required. A null thumbnail, mediumThumbnail or preview makes
        // the result false.
        return thumbnail != null && mediumThumbnail != null && preview != null;
    }

    public boolean hasSyncState() {
        return syncState != null && syncState != SyncState.NO_SYNC;
    }

    public boolean isSynced() {
        return syncState == SyncState.SYNCED;
    }

    public boolean isToSync() {
        return syncState == SyncState.TO_SYNC;
    }

    public void fillCreator() {
        // Without a creator, the flat creator fields keep their current values.
        if (creator == null) {
            return;
        }
        creatorEmail = creator.email;
        creatorFirstname = creator.firstName;
        creatorLastname = creator.lastName;
        creatorInitials = creator.initials;
        creatorIsMe = creator.isMe;
    }

    public int id() {
        // Prefers localId over id. For example, localId 12 with id 40 gives 12, and localId null
        // with id 40 gives 40. At least one must be set, otherwise unboxing the null id throws a
        // NullPointerException.
        return localId == null ? id.intValue() : localId.intValue();
    }

    @Override
    public String toString() {
        // Keeps the output short; fullDescription prints every field.
        return "Item(" + localId + "," + id + "," + name + "," + syncState + ")";
    }

    public String fullDescription() {
        return "Item{" +
                "localId=" + localId +
                ", id=" + id +
                ", parentId=" + parentId +
                ", name='" + name + '\'' +
                ", size=" + size +
                ", isDir=" + isDir +
                ", modificationDate=" + modificationDate +
                ", mimeType='" + mimeType + '\'' +
                ", localState=" + localState +
                ", isVersioned=" + isVersioned +
                ", thumbnail='" + thumbnail + '\'' +
                ", mediumThumbnail='" + mediumThumbnail + '\'' +
                ", mediumLargeThumbnail='" + mediumLargeThumbnail + '\'' +
                ", preview='" + preview + '\'' +
                ", stream='" + stream + '\'' +
                ", shareLink='" + shareLink + '\'' +
                ", filesCount=" + filesCount +
                ", foldersCount=" + foldersCount +
                ", isGalleryable=" + isGalleryable +
                ", document='" + document + '\'' +
                ", syncState=" + syncState +
                ", sha1='" + sha1 + '\'' +
                ", creatorFirstname='" + creatorFirstname + '\'' +
                ", creatorLastname='" + creatorLastname + '\'' +
                ", creatorEmail='" + creatorEmail + '\'' +
                ", creatorInitials='" + creatorInitials + '\'' +
                ", creatorIsMe=" + creatorIsMe +
                ", isWritableShare=" + isWritableShare +
                ", predominantColor='" + predominantColor + '\'' +
                ", cover='" + cover + '\'' +
                ", isSharedFolder=" + isSharedFolder +
                ", isSharedFolderChild=" + isSharedFolderChild +
                ", creator=" + creator +
                ", properties=" + properties +
                ", details='" + details + '\'' +
                '}';
    }

    /**
     * Two items are equal through their server id or through their localId, and either may be
     * missing, so neither can feed the hash: all items hash alike and equals decides.
     */
    @Override
    public int hashCode() {
        return 0;
    }

    @Override
    public boolean equals(Object obj) {
        // When both items have an id, they are equal if the ids match or, failing that, the
        // localIds match. Otherwise only localId decides. For example, id 5/localId 1 and id
        // 5/localId 2 are equal by id, and id null/localId 3 and id 7/localId 3 are equal by
        // localId. Two distinct items with every id null are not equal.
        return id != null && obj instanceof Item && ((Item) obj).id != null ? equalsId(obj) || equalsLocalId(obj) : equalsLocalId(obj);
    }

    public int hashCodeId() {
        final int prime = 31;
        int result = 1;
        // This hash matches equalsId alone. For example, id 5 gives 31*1+5 = 36, and a null id
        // gives 31.
        result = prime * result + ((id == null) ? 0 : id.hashCode());
        return result;
    }

    /**
     * Unlike a plain null-safe comparison, this treats two distinct items whose ids are both null
     * as not equal.
     */
    public boolean equalsId(Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj == null) {
            return false;
        }
        if (!(obj instanceof Item)) {
            return false;
        }
        Item other = (Item) obj;
        if (id == null) {
            if (other.id != null) {
                return false;
            }
        } else if (!id.equals(other.id)) {
            return false;
        }

        // Two null ids pass the block above, and this step turns that case into false.
        if (this.id == null && other.id == null) {
            return false;
        }
        return true;
    }

    public int hashCodeLocalId() {
        final int prime = 31;
        int result = 1;
        // Uses the same formula over localId. For example, localId 12 gives 31+12 = 43.
        result = prime * result + ((localId == null) ? 0 : localId.hashCode());
        return result;
    }

    /**
     * Applies the same rules as equalsId to localId: matching non-null values or the same object.
     */
    public boolean equalsLocalId(Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj == null) {
            return false;
        }
        if (!(obj instanceof Item)) {
            return false;
        }
        Item other = (Item) obj;
        if (localId == null) {
            if (other.localId != null) {
                return false;
            }
        } else if (!localId.equals(other.localId)) {
            return false;
        }

        if (this.localId == null && other.localId == null) {
            return false;
        }
        return true;
    }

    /**
     * Android rebuilds items from a parcel through this public static CREATOR field. Album's
     * parcel code also uses it to read its items list.
     */
    public static Parcelable.Creator<Item> CREATOR = new Parcelable.Creator<Item>() {
        public Item createFromParcel(Parcel source) {
            return new Item(source);
        }

        public Item[] newArray(int size) {
            return new Item[size];
        }
    };

    /**
     * Neither field is a table column or written to the parcel, so both live only in memory.
     * fullDescription still prints them.
     */
    public ItemMetadata properties;
    public String details;


}
