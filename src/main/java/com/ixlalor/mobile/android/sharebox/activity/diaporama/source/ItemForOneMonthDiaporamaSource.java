/*
 * Slideshow source for one month, always sorted by date. It first hands out the items the caller
 * had already loaded; only when hasMore is set does it fetch the month from the server and deliver
 * the first group that GalleryFragment.groupByMonth returns for monthDate.
 */
package com.ixlalor.mobile.android.sharebox.activity.diaporama.source;

import android.app.Activity;
import android.os.Parcel;

import com.ixlalor.mobile.android.sharebox.activity.ItemActionFragment.SortType;
import com.ixlalor.mobile.android.sharebox.activity.gallery.fragment.GalleryFragment;
import com.ixlalor.mobile.android.sharebox.model.bean.AlbumItemsByMonth;
import com.ixlalor.mobile.android.sharebox.model.bean.Item;
import com.ixlalor.mobile.android.sharebox.operation.BaseOperationResultListener;
import com.ixlalor.mobile.android.sharebox.operation.core.Operation;

import java.util.ArrayList;
import java.util.List;

/**
 * A slideshow of one month's items: those already loaded, then, when the month has more, the whole
 * month from the server.
 */
public class ItemForOneMonthDiaporamaSource extends DiaporamaSource {

    private final String monthDate;
    private final ArrayList<Item> loadedItems;
    private final boolean hasMore;

    public ItemForOneMonthDiaporamaSource(Item selectedItem, String monthDate, List<Item> loadedItems, boolean hasMore) {
        super(selectedItem, SortType.DATE);
        this.monthDate = monthDate;
        // Copied, so later changes to the caller's list do not alter what the slideshow shows or
        // what is parcelled.
        this.loadedItems = new ArrayList<Item>(loadedItems);
        this.hasMore = hasMore;
    }

    /**
     * Reads in the order writeToParcel writes: the base fields, monthDate, the items, then hasMore
     * as a byte where non-zero means true.
     */
    private ItemForOneMonthDiaporamaSource(Parcel in) {
        super(in);
        monthDate = in.readString();
        loadedItems = in.createTypedArrayList(Item.CREATOR);
        hasMore = in.readByte() != 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        dest.writeString(monthDate);
        dest.writeTypedList(loadedItems);
        dest.writeByte((byte) (hasMore ? 1 : 0));
    }

    @Override
    public void loadItems(final Activity activity) {
        // A copy is delivered so the receiver cannot change loadedItems, which a refresh delivers
        // again.
        deliver(activity, new ArrayList<Item>(loadedItems));
        // With hasMore false this copy is the only delivery.
        if ( !hasMore ) {
            return;
        }
        application(activity).getOperationService().getAlbumItemsForMonth(monthDate,
                new BaseOperationResultListener<List<Item>>() {
                    @Override
                    public void operationFinished(Operation operation, List<Item> items) {
                        super.operationFinished(operation, items);
                        final List<AlbumItemsByMonth> months = GalleryFragment.groupByMonth(items, monthDate);
                        // If grouping yields nothing, no second delivery happens and the first one
                        // stands.
                        if ( !months.isEmpty() ) {
                            deliver(activity, months.get(0).items);
                        }
                    }
                });
    }

    public static final Creator<ItemForOneMonthDiaporamaSource> CREATOR = new Creator<ItemForOneMonthDiaporamaSource>() {
        @Override
        public ItemForOneMonthDiaporamaSource createFromParcel(Parcel source) {
            return new ItemForOneMonthDiaporamaSource(source);
        }

        @Override
        public ItemForOneMonthDiaporamaSource[] newArray(int size) {
            return new ItemForOneMonthDiaporamaSource[size];
        }
    };
}
