package com.ixlalor.mobile.android.sharebox.activity.file.fragment;

import com.ixlalor.mobile.android.sharebox.model.bean.Item;

import java.util.ArrayList;
import java.util.List;

/**
 * The files screen on a tablet: the phone's screen, whose items are handed out as a copy.
 */
public class FileTabletFragment extends FilePhoneFragment {

    public List<Item> copyAllItems() {
        return new ArrayList<Item>(getAllItems());
    }
}
