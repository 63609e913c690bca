/*
 * Slideshow source over a fixed list carried inside the parcel; loading, and refreshing through
 * the inherited refreshItems, deliver a copy of that same list each time.
 */
package com.ixlalor.mobile.android.sharebox.activity.diaporama.source;

import android.app.Activity;
import android.os.Parcel;

import com.ixlalor.mobile.android.sharebox.activity.ItemActionFragment.SortType;
import com.ixlalor.mobile.android.sharebox.model.bean.Item;

import java.util.ArrayList;
import java.util.List;

/**
 * A slideshow of a fixed list of items.
 */
public class StaticItemDiaporamaSource extends DiaporamaSource {

    private final ArrayList<Item> items;
    private final boolean applyGalleryFilter;

    public StaticItemDiaporamaSource(Item selectedItem, List<Item> items, SortType sortType) {
        // The three-argument form applies the gallery's filters.
        this(selectedItem, items, sortType, true);
    }

    public StaticItemDiaporamaSource(Item selectedItem, List<Item> items, SortType sortType, boolean applyGalleryFilter) {
        super(selectedItem, sortType);
        // Copied, so the caller's list can change afterwards without affecting the slideshow.
        this.items = new ArrayList<Item>(items);
        this.applyGalleryFilter = applyGalleryFilter;
    }

    private StaticItemDiaporamaSource(Parcel in) {
        super(in);
        items = in.createTypedArrayList(Item.CREATOR);
        // Field order must match writeToParcel: base fields, items, then the flag as a byte where
        // non-zero means true.
        applyGalleryFilter = in.readByte() != 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        dest.writeTypedList(items);
        dest.writeByte((byte) (applyGalleryFilter ? 1 : 0));
    }

    @Override
    public boolean applyGalleryFilter() {
        return applyGalleryFilter;
    }

    @Override
    public void loadItems(Activity activity) {
        // A fresh copy each time, so the receiver cannot alter the stored list.
        deliver(activity, new ArrayList<Item>(items));
    }

    public static final Creator<StaticItemDiaporamaSource> CREATOR = new Creator<StaticItemDiaporamaSource>() {
        @Override
        public StaticItemDiaporamaSource createFromParcel(Parcel source) {
            return new StaticItemDiaporamaSource(source);
        }

        @Override
        public StaticItemDiaporamaSource[] newArray(int size) {
            return new StaticItemDiaporamaSource[size];
        }
    };
}
