/*
 * Carries the creator fields between components through a Parcel; the private constructor reads
 * the fields in exactly the order writeToParcel writes them.
 */
package com.ixlalor.mobile.android.sharebox.model.bean;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * The "creator" object of an item as the server sends it; Item.fillCreator() copies it into columns.
 */
public class ItemCreator implements Parcelable {

    public String email;
    public String firstName;
    public String lastName;
    public String initials;
    /**
     * Boolean and not boolean, so an absent value stays null.
     */
    public Boolean isMe;

    public ItemCreator() {
    }

    /**
     * Reads must keep the write order: email, firstName, lastName, initials, isMe.
     */
    private ItemCreator(Parcel in) {
        email = in.readString();
        firstName = in.readString();
        lastName = in.readString();
        initials = in.readString();
        // readValue with a class loader, paired with writeValue, keeps a null isMe as null.
        isMe = (Boolean) in.readValue(Boolean.class.getClassLoader());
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
        dest.writeString(initials);
        dest.writeValue(isMe);
    }

    @Override
    public String toString() {
        return "ItemCreator(" + firstName + " " + lastName + "," + email + "," + isMe + ")";
    }

    /**
     * Required by Parcelable to rebuild instances and arrays from a Parcel.
     */
    public static Parcelable.Creator<ItemCreator> CREATOR = new Parcelable.Creator<ItemCreator>() {
        public ItemCreator createFromParcel(Parcel source) {
            return new ItemCreator(source);
        }

        public ItemCreator[] newArray(int size) {
            return new ItemCreator[size];
        }
    };
}
