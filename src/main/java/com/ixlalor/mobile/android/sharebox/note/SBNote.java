/*
 * Holds one note as plain public fields, filled either from a notes table cursor row or from a
 * Parcel, and written to a Parcel so it can pass between components. writeToParcel and CREATOR
 * must write and read the six fields in the same order. Both encode a missing modification date as
 * -1.
 */
package com.ixlalor.mobile.android.sharebox.note;

import android.database.Cursor;
import android.os.Parcel;
import android.os.Parcelable;

import com.ixlalor.mobile.android.sharebox.note.db.NotesContract.NotesColumns;

import java.util.Date;

/**
 * A note as the notes table stores it.
 */
public class SBNote implements Parcelable {

    public int mId;
    public String mServerId;
    public String mContent;
    public long mVersion;
    public Date mModificationDate;
    /**
     * A note made with the empty constructor starts with the palette's default colour; the cursor
     * constructor overwrites it.
     */
    public int mColor = NoteColors.defaultColor();

    public SBNote() {
    }

    /**
     * Reads a row queried with NotesColumns.PROJECTION_ALL.
     */
    public SBNote(Cursor cursor) {
        // getColumnIndexOrThrow throws IllegalArgumentException when a column is missing from the
        // cursor, so the query must include every column read here.
        mId = cursor.getInt(cursor.getColumnIndexOrThrow(NotesColumns._ID));
        mServerId = cursor.getString(cursor.getColumnIndexOrThrow(NotesColumns.SERVER_ID));
        mContent = cursor.getString(cursor.getColumnIndexOrThrow(NotesColumns.CONTENT));
        mVersion = cursor.getLong(cursor.getColumnIndexOrThrow(NotesColumns.VERSION));
        final int dateIndex = cursor.getColumnIndexOrThrow(NotesColumns.MODIFICATION_DATE);
        // The null check keeps a missing date null instead of turning it into the epoch.
        mModificationDate = cursor.isNull(dateIndex) ? null : new Date(cursor.getLong(dateIndex));
        mColor = cursor.getInt(cursor.getColumnIndexOrThrow(NotesColumns.COLOR));
    }

    public int getColor() {
        return mColor;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(mId);
        dest.writeString(mServerId);
        dest.writeString(mContent);
        dest.writeLong(mVersion);
        // -1 stands for no date, and createFromParcel turns it back into null.
        dest.writeLong(mModificationDate == null ? -1 : mModificationDate.getTime());
        dest.writeInt(mColor);
    }

    public static final Parcelable.Creator<SBNote> CREATOR = new Parcelable.Creator<SBNote>() {
        @Override
        public SBNote createFromParcel(Parcel in) {
            final SBNote note = new SBNote();
            note.mId = in.readInt();
            note.mServerId = in.readString();
            note.mContent = in.readString();
            note.mVersion = in.readLong();
            final long date = in.readLong();
            note.mModificationDate = date == -1 ? null : new Date(date);
            note.mColor = in.readInt();
            return note;
        }

        @Override
        public SBNote[] newArray(int size) {
            return new SBNote[size];
        }
    };
}
