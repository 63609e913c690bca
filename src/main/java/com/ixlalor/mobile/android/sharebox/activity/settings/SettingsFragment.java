/*
 * Lists the settings screens and opens the one tapped. Titles and activity classes sit in two
 * parallel lists filled together by add, so index i of one always matches index i of the other and
 * a row's position picks its class. The lists belong to the fragment instance and are filled only
 * once, while the labels are resolved from them each time the view is created.
 */
package com.ixlalor.mobile.android.sharebox.activity.settings;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import androidx.annotation.NonNull;
import androidx.fragment.app.ListFragment;

import com.ixlalor.mobile.android.sharebox.R;
import com.ixlalor.mobile.android.sharebox.activity.settings.faq.SettingsFaqActivity;
import com.ixlalor.mobile.android.sharebox.activity.settings.gallery.SettingsGalleryActivity;
import com.ixlalor.mobile.android.sharebox.activity.settings.news.SettingsNewsActivity;
import com.ixlalor.mobile.android.sharebox.activity.settings.pincode.SettingsPinCodeActivity;
import com.ixlalor.mobile.android.sharebox.activity.settings.instantupload.SettingsInstantUploadActivity;
import com.ixlalor.mobile.android.sharebox.activity.settings.transfercenter.TransferCenterActivity;

import java.util.ArrayList;
import java.util.List;

/**
 * The drawer's settings section: a list that opens each settings screen.
 */
public class SettingsFragment extends ListFragment {

    /**
     * Parallel lists: titles.get(i) labels the row that opens screens.get(i).
     */
    private final List<Integer> titles = new ArrayList<>();
    private final List<Class<?>> screens = new ArrayList<>();

    private void addScreens() {
        add(R.string.FAQ, SettingsFaqActivity.class);
        add(R.string.SETTINGS_GALLERY, SettingsGalleryActivity.class);
        add(R.string.NEWS, SettingsNewsActivity.class);
        add(R.string.PINCODE_LOCK, SettingsPinCodeActivity.class);
        add(R.string.INSTANT_UPLOAD, SettingsInstantUploadActivity.class);
        add(R.string.TRANSFER_CENTER, TransferCenterActivity.class);
    }

    private void add(int titleResId, Class<?> activity) {
        titles.add(titleResId);
        screens.add(activity);
    }

    @Override
    public void onViewCreated(@NonNull View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // onViewCreated runs again when the view is recreated; without this check the six entries
        // would be added again, giving twelve rows.
        if ( screens.isEmpty() ) {
            addScreens();
        }
        List<String> labels = new ArrayList<>();
        for ( int titleResId : titles ) {
            labels.add(getString(titleResId));
        }
        setListAdapter(new ArrayAdapter<>(requireContext(), android.R.layout.simple_list_item_1, labels));
    }

    @Override
    public void onListItemClick(@NonNull ListView listView, @NonNull View view, int position, long id) {
        // The position indexes screens in the same order as the labels built above.
        startActivity(new Intent(getActivity(), screens.get(position)));
    }
}
