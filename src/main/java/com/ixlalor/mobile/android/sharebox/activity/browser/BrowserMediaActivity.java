/*
 * Lets the user pick photos and videos from one device album at a time. One list shows two levels:
 * the album list while album is null, and one album's files otherwise; the adapter, the row tap,
 * the title and the back key all branch on album. Albums load on a background thread and are
 * swapped in on the UI thread. Add returns the checked files keyed by the open album's folder,
 * while Discard, or back at the album list, finishes without setting a result.
 */
package com.ixlalor.mobile.android.sharebox.activity.browser;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;

import com.ixlalor.mobile.android.sharebox.R;
import com.ixlalor.mobile.android.sharebox.activity.ext.BaseShareboxActivity;
import com.ixlalor.mobile.android.sharebox.service.localgallery.LocalGalleryAlbum;
import com.ixlalor.mobile.android.sharebox.service.localgallery.LocalGalleryItem;
import com.ixlalor.mobile.android.sharebox.ui.dialog.BasicDialogFragment;
import com.ixlalor.mobile.android.sharebox.utils.FileUtils;
import com.ixlalor.mobile.android.sharebox.utils.FormatUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;

/**
 * Picks photos and videos of this device, by album (the folder that holds them): returns the
 * album's folder with the chosen files as EXTRA_FILES_WITH_PARENTS.
 */
public class BrowserMediaActivity extends BaseShareboxActivity {

    public static final String EXTRA_FILES_WITH_PARENTS = "EXTRA_FILES_WITH_PARENTS";

    /**
     * Starts empty so the list shows its empty view until the background load replaces it; the
     * list is swapped whole, never changed in place.
     */
    private List<LocalGalleryAlbum> albums = new ArrayList<LocalGalleryAlbum>();
    /** The album shown, or null while the albums are listed. */
    private LocalGalleryAlbum album;
    /**
     * Only filled while an album is open, and cleared whenever the list goes back to the albums,
     * so it never mixes albums; returnSelection relies on this.
     */
    private final HashSet<File> selection = new HashSet<File>();
    private final MediaAdapter adapter = new MediaAdapter();
    private TextView currentTv;
    private TextView doneTv;

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.fragment_file_browser2);
        setCustomActionBar();
        currentTv = (TextView) findView(R.id.current_dir);
        final ListView list = (ListView) findView(R.id.files);
        list.setAdapter(adapter);
        list.setEmptyView(findView(R.id.empty));
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(final AdapterView<?> parent, final View view, final int position, final long id) {
                // In the album list a tap opens that album; inside an album it flips the file's
                // checked state, the same as the check box.
                if ( album == null ) {
                    album = albums.get(position);
                    show();
                } else {
                    toggle(new File(album.items.get(position).path));
                }
            }
        });
        // show() reads currentTv and doneTv, so it must come after setCustomActionBar and the
        // findView above; this first call shows the albums title over an empty list.
        show();
        // The query runs off the UI thread; the result is assigned and shown back on the UI
        // thread, so albums only changes there.
        new Thread(new Runnable() {
            @Override
            public void run() {
                final List<LocalGalleryAlbum> loaded = LocalGalleryAlbum.albums(BrowserMediaActivity.this);
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        albums = loaded;
                        show();
                    }
                });
            }
        }).start();
    }

    private void setCustomActionBar() {
        final ActionBar actionBar = getSupportActionBar();
        final View customAb = LayoutInflater.from(actionBar.getThemedContext()).inflate(R.layout.view_ab_upload_discard, null);
        customAb.findViewById(R.id.actionbar_done).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                returnSelection();
            }
        });
        customAb.findViewById(R.id.actionbar_discard).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                finish();
            }
        });
        doneTv = (TextView) customAb.findViewById(R.id.actionbar_done).findViewById(R.id.text);
        // The mask covers home, title and custom while only custom is set, so the bar shows the
        // Add and Discard view alone.
        actionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM, ActionBar.DISPLAY_SHOW_HOME | ActionBar.DISPLAY_SHOW_TITLE
                | ActionBar.DISPLAY_SHOW_CUSTOM);
        actionBar.setCustomView(customAb, new ActionBar.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
    }

    /**
     * remove returns false when the file was not checked, and only then is it added, so each call
     * flips it: with {a}, toggle(a) leaves {}, then toggle(b) gives {b}. File equality is by path,
     * so separate File objects for the same path hit the same entry.
     */
    private void toggle(final File file) {
        if ( !selection.remove(file) ) {
            selection.add(file);
        }
        show();
    }

    private void show() {
        currentTv.setText(album == null ? getString(R.string.MEDIA_ALBUMS) : album.name);
        // The count is appended only when something is checked: three files give the ADD text
        // followed by " (3)"; with none the bare text shows.
        doneTv.setText(getString(R.string.ADD) + (selection.isEmpty() ? "" : " (" + selection.size() + ")"));
        adapter.notifyDataSetChanged();
    }

    private void returnSelection() {
        if ( selection.isEmpty() ) {
            BasicDialogFragment.warning(getString(R.string.MSG_ERROR_FILE_SELECTION_NOT_ALLOWED)).show(getSupportFragmentManager(),
                    "selection_not_allowed");
            return;
        }
        final HashMap<File, HashSet<File>> filesWithParents = new HashMap<File, HashSet<File>>();
        // The selection is non-empty here, which only happens while an album is open, so album is
        // set. The map has one entry, the album's folder with its checked files; HashMap and
        // HashSet are Serializable, so the whole map travels as one extra.
        filesWithParents.put(album.folder, selection);
        setResult(Activity.RESULT_OK, new Intent().putExtra(EXTRA_FILES_WITH_PARENTS, filesWithParents));
        finish();
    }

    @Override
    public void onBackPressed() {
        // Back first leaves an open album for the album list, dropping its checks so they cannot
        // be returned under another folder; only at the list does it finish the activity.
        if ( album == null ) {
            super.onBackPressed();
            return;
        }
        album = null;
        selection.clear();
        show();
    }

    private final class MediaAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            return album == null ? albums.size() : album.items.size();
        }

        @Override
        public Object getItem(final int position) {
            return album == null ? albums.get(position) : album.items.get(position);
        }

        @Override
        public long getItemId(final int position) {
            return position;
        }

        @Override
        public View getView(final int position, final View convertView, final ViewGroup parent) {
            // Rows are recycled between albums and files, so each branch sets again what it shows:
            // album rows hide the check box container, file rows show it and rebind its state.
            final View view = convertView != null ? convertView
                    : getLayoutInflater().inflate(R.layout.listitem_disk_filedir, parent, false);
            final ImageView icon = (ImageView) view.findViewById(R.id.imageViewIcon);
            final TextView name = (TextView) view.findViewById(R.id.textViewName);
            final TextView detail = (TextView) view.findViewById(R.id.textViewDetail);
            final CheckBox checkBox = (CheckBox) view.findViewById(R.id.checkBoxItem);
            final View cbxContainer = view.findViewById(R.id.cbx_container);
            if ( album == null ) {
                final LocalGalleryAlbum localAlbum = albums.get(position);
                icon.setImageResource(R.drawable.ic_type_folder);
                name.setText(localAlbum.name);
                detail.setText(getString(R.string.MEDIA_COUNT, localAlbum.items.size()));
                cbxContainer.setVisibility(View.GONE);
            } else {
                final LocalGalleryItem item = album.items.get(position);
                final File file = new File(item.path);
                icon.setImageResource(FileUtils.getIconResourceByExtension(file.getName()));
                name.setText(file.getName());
                detail.setText(FormatUtils.formatLength(BrowserMediaActivity.this, file.length()));
                cbxContainer.setVisibility(View.VISIBLE);
                checkBox.setChecked(selection.contains(file));
                // A fresh listener per bind captures this row's file, so a recycled row never
                // toggles the file it showed before; the box and its container both go through
                // toggle.
                final View.OnClickListener toggle = new View.OnClickListener() {
                    @Override
                    public void onClick(final View v) {
                        toggle(file);
                    }
                };
                checkBox.setOnClickListener(toggle);
                cbxContainer.setOnClickListener(toggle);
            }
            return view;
        }
    }
}
