/*
 * Carries a recipient between components through a Parcel; the private constructor reads the three
 * strings in the same order writeToParcel writes them.
 */
package com.ixlalor.mobile.android.sharebox.model.bean;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * A person items are shared with: an e-mail address and, when known, a name.
 */
public class ShareRecipient implements Parcelable {

    public String email;
    public String firstName;
    public String lastName;

    public ShareRecipient() {
    }

    /**
     * Order must match writeToParcel: email, firstName, lastName.
     */
    private ShareRecipient(Parcel in) {
        email = in.readString();
        firstName = in.readString();
        lastName = in.readString();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(email);
        dest.writeString(firstName);
        dest.writeString(lastName);
    }

    /**
     * Required by Parcelable to rebuild instances and arrays from a Parcel.
     */
    public static Parcelable.Creator<ShareRecipient> CREATOR = new Parcelable.Creator<ShareRecipient>() {
        public ShareRecipient createFromParcel(Parcel source) {
            return new ShareRecipient(source);
        }

        public ShareRecipient[] newArray(int size) {
            return new ShareRecipient[size];
        }
    };
}
