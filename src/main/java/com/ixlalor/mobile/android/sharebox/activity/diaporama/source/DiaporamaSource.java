package com.ixlalor.mobile.android.sharebox.activity.diaporama.source;

import android.app.Activity;
import android.os.Parcel;
import android.os.Parcelable;

import com.ixlalor.mobile.android.sharebox.ShareBoxApplication;
import com.ixlalor.mobile.android.sharebox.activity.ItemActionFragment.SortType;
import com.ixlalor.mobile.android.sharebox.model.ValueCallback;
import com.ixlalor.mobile.android.sharebox.model.bean.Item;

import java.util.List;

/**
 * Where a slideshow's items come from, and which one it shows first. The items reach the callback
 * on the UI thread, once or twice (the database's copy, then the server's); only the selected
 * item and what the source needs to load again travel in the parcel.
 */
public abstract class DiaporamaSource implements Parcelable {

    private Item selectedItem;
    private final SortType sortType;
    private ValueCallback<List<Item>> callback;

    protected DiaporamaSource(Item selectedItem, SortType sortType) {
        this.selectedItem = selectedItem;
        this.sortType = sortType;
    }

    protected DiaporamaSource(Parcel in) {
        selectedItem = in.readParcelable(Item.class.getClassLoader());
        sortType = SortType.valueOf(in.readString());
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeParcelable(selectedItem, flags);
        dest.writeString(sortType.name());
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public Item selectedItem() {
        return selectedItem;
    }

    public void setSelectedItem(Item selectedItem) {
        this.selectedItem = selectedItem;
    }

    public SortType sortType() {
        return sortType;
    }

    public void setCallback(ValueCallback<List<Item>> callback) {
        this.callback = callback;
    }

    public void removeCallback() {
        this.callback = null;
    }

    /** True when the gallery's filters apply to the items. */
    public boolean applyGalleryFilter() {
        return true;
    }

    /** True when the items may be deleted from the slideshow. */
    public boolean modificationAllowed() {
        return true;
    }

    public abstract void loadItems(Activity activity);

    /** Loads the items again, after a change. */
    public void refreshItems(Activity activity) {
        loadItems(activity);
    }

    protected ShareBoxApplication application(Activity activity) {
        return (ShareBoxApplication) activity.getApplication();
    }

    /** Hands the items to the callback on the UI thread, if one is still set. */
    protected void deliver(Activity activity, final List<Item> items) {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                final ValueCallback<List<Item>> current = callback;
                if ( current != null ) {
                    current.onCallBack(items);
                }
            }
        });
    }
}
