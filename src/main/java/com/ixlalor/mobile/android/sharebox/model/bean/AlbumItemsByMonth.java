package com.ixlalor.mobile.android.sharebox.model.bean;

import java.util.ArrayList;
import java.util.List;

/**
 * The gallery's photos and videos of one month. date is the month as "yyyy-MM"; items holds the
 * first items of the month, and hasMore / hiddenItemsCount tell how many more it has.
 */
public class AlbumItemsByMonth {

    public String date;
    public List<Item> items = new ArrayList<Item>();
    public boolean hasMore;
    public int hiddenItemsCount;
}
