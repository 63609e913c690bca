package com.ixlalor.mobile.android.sharebox.model.bean;

import java.util.ArrayList;
import java.util.List;

/**
 * The galleryable items of one month: the month key, the items shown and how many more there are.
 */
public class AlbumItemsByMonth {

    public String date;
    public List<Item> items = new ArrayList<>();
    public boolean hasMore;
    public int hiddenItemsCount;
}
