/*
 * Shows the notes from NotesService as colored cards in a grid and keeps them current. reload
 * refills the adapter when the view is created, when the content observer reports a change under
 * NotesContract.CONTENT_URI and when NoteDetailsActivity returns RESULT_OK. A tap passes the note
 * with the card's on-screen bounds and the orientation to NoteDetailsActivity; the menu opens it
 * with no extras for a new note. The observer is registered and unregistered with the view, and
 * reload does nothing without an adapter or context.
 */
package com.ixlalor.mobile.android.sharebox.activity.note;

import android.app.Activity;
import android.content.Intent;
import android.database.ContentObserver;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.GridView;
import android.widget.TextView;

import androidx.annotation.NonNull;

import com.ixlalor.mobile.android.sharebox.R;
import com.ixlalor.mobile.android.sharebox.activity.main.MainActivityFragment;
import com.ixlalor.mobile.android.sharebox.note.SBNote;
import com.ixlalor.mobile.android.sharebox.note.db.NotesContract;
import com.ixlalor.mobile.android.sharebox.note.db.NotesService;

/**
 * The notes section: the notes as cards in their colours. A tap zooms the note open in
 * NoteDetailsActivity, the menu writes a new one.
 */
public class NotesFragment extends MainActivityFragment {

    /**
     * Shared by new and opened notes; onActivityResult reacts only to this code.
     */
    private static final int REQUEST_NOTE = 1;

    private GridView mGridView;
    private ArrayAdapter<SBNote> mAdapter;

    // The notes sync writes in the background: the cards follow the provider.
    private final ContentObserver mObserver = new ContentObserver(new Handler(Looper.getMainLooper())) {
        @Override
        public void onChange(boolean selfChange) {
            // The observer's handler is on the main looper, so the adapter is refilled on the UI
            // thread.
            reload();
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Needed for onCreateOptionsMenu to be called and add the new-note item.
        setHasOptionsMenu(true);
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_notes, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        mGridView = (GridView) findView(R.id.gridViewNotes);
        mAdapter = new ArrayAdapter<SBNote>(requireContext(), R.layout.listitem_note) {
            @NonNull
            @Override
            public View getView(int position, View convertView, @NonNull ViewGroup parent) {
                // With no text view id given, ArrayAdapter treats the whole listitem_note layout
                // as the TextView, hence the cast.
                final TextView card = (TextView) super.getView(position, convertView, parent);
                final SBNote note = getItem(position);
                // The content is set directly rather than relying on the note's toString, which
                // the adapter would use.
                card.setText(note.mContent);
                card.setBackgroundColor(note.getColor());
                return card;
            }
        };
        mGridView.setAdapter(mAdapter);
        mGridView.setOnItemClickListener((parent, card, position, id) -> openNote(mAdapter.getItem(position), card));
        reload();
        // true also reports changes to URIs under CONTENT_URI, not only the URI itself.
        requireContext().getContentResolver().registerContentObserver(NotesContract.CONTENT_URI, true, mObserver);
    }

    @Override
    public void onDestroyView() {
        // Paired with the registration in onViewCreated, so each view lifetime registers once.
        requireContext().getContentResolver().unregisterContentObserver(mObserver);
        super.onDestroyView();
    }

    @Override
    public void onCreateOptionsMenu(@NonNull Menu menu, @NonNull MenuInflater inflater) {
        inflater.inflate(R.menu.notes_menu, menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if ( item.getItemId() == R.id.menu_new_note ) {
            // No extras: the new note grows from the screen's centre.
            startActivityForResult(new Intent(getActivity(), NoteDetailsActivity.class), REQUEST_NOTE);
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    private void openNote(SBNote note, View card) {
        final int[] location = new int[2];
        // Pixel coordinates on the screen: location[0] is the card's left edge, location[1] its
        // top.
        card.getLocationOnScreen(location);
        final Intent intent = new Intent(getActivity(), NoteDetailsActivity.class);
        intent.putExtra(NoteDetailsActivity.BUNDLE_KEY_NOTE, note);
        intent.putExtra(NoteDetailsActivity.BUNDLE_KEY_LEFT, location[0]);
        intent.putExtra(NoteDetailsActivity.BUNDLER_KEY_TOP, location[1]);
        intent.putExtra(NoteDetailsActivity.BUNDLE_KEY_WIDTH, card.getWidth());
        intent.putExtra(NoteDetailsActivity.BUNDLE_KEY_HEIGHT, card.getHeight());
        // The bounds above hold for the current orientation, which travels with them.
        intent.putExtra(NoteDetailsActivity.BUNDLE_KEY_ORIENTATION, getResources().getConfiguration().orientation);
        startActivityForResult(intent, REQUEST_NOTE);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A cancelled or unrelated result leaves the grid untouched.
        if ( requestCode == REQUEST_NOTE && resultCode == Activity.RESULT_OK ) {
            reload();
            // After a creation or edit the list is scrolled to position 0.
            if ( NoteDetailsActivity.isCreationOrEdition(data) ) {
                // The written note is the newest: show the top.
                mGridView.setSelection(0);
            }
        }
    }

    private void reload() {
        // mAdapter is null before the first onViewCreated and getContext null once detached;
        // either way the refill is skipped.
        if ( mAdapter != null && getContext() != null ) {
            mAdapter.clear();
            mAdapter.addAll(NotesService.getNotes(getContext()));
        }
    }
}
