/*
 * Runs the notes flow end to end under Robolectric. A signed-in MainActivity switches its drawer
 * to the notes section, and the notes fragment's new-note menu starts the editor. The editor's
 * result is handed back by hand, and the grid must then show one card that reopens the editor with
 * the note and its card geometry. The provider must be registered and the user signed in before
 * the activity is built.
 */
package com.ixlalor.mobile.android.sharebox.activity.note;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import com.ixlalor.mobile.android.sharebox.R;
import com.ixlalor.mobile.android.sharebox.TestServer;
import com.ixlalor.mobile.android.sharebox.activity.main.MainActivity;
import com.ixlalor.mobile.android.sharebox.note.NoteColors;
import com.ixlalor.mobile.android.sharebox.note.SBNote;
import com.ixlalor.mobile.android.sharebox.note.db.NotesContract;
import com.ixlalor.mobile.android.sharebox.note.db.NotesProvider;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowActivity;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class NotesFragmentTest {

    @Rule
    public TestServer server = new TestServer();

    @Test
    public void aNewNoteShowsInTheListAndOpensFromIt() {
        // Registers the notes provider under its contract authority before any activity exists, so
        // queries on that authority reach this instance.
        Robolectric.setupContentProvider(NotesProvider.class, NotesContract.AUTHORITY);
        server.signIn();
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        ListView drawer = activity.findViewById(R.id.main_drawer);
        int section = 0;
        // Finds the notes entry by its label rather than a fixed position, so the test follows any
        // reordering of the drawer items.
        while ( !activity.getString(R.string.NOTES).equals(drawer.getItemAtPosition(section)) ) {
            section++;
        }
        drawer.performItemClick(drawer, section, section);
        // The fragment transaction started by the drawer click only commits when the main looper
        // drains; before that, main_content still holds the previous fragment.
        shadowOf(Looper.getMainLooper()).idle();
        NotesFragment notes = (NotesFragment) activity.getSupportFragmentManager().findFragmentById(R.id.main_content);

        notes.onOptionsItemSelected(new RoboMenuItem(R.id.menu_new_note));
        ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
        // A new note starts the editor without a note extra; opening an existing note is checked
        // below with one.
        assertFalse(started.intent.hasExtra(NoteDetailsActivity.BUNDLE_KEY_NOTE));
        NoteDetailsActivity editor = Robolectric.buildActivity(NoteDetailsActivity.class, started.intent).setup().get();
        // Advances the paused main looper clock by a second, so work the editor posts with a delay
        // has run before the text is entered.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        ((EditText) editor.findViewById(R.id.editTextContent)).setText("call the plumber");
        editor.onBackPressed();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        // Robolectric does not pass the editor's result back to the caller on its own, so it is
        // delivered with the same request intent the fragment used.
        shadowOf(activity).receiveResult(started.intent, shadowOf(editor).getResultCode(), shadowOf(editor).getResultIntent());
        shadowOf(Looper.getMainLooper()).idle();

        GridView grid = activity.findViewById(R.id.gridViewNotes);
        assertEquals(1, grid.getCount());
        TextView card = (TextView) grid.getChildAt(0);
        assertEquals("call the plumber", card.getText().toString());
        assertEquals(NoteColors.defaultColor(), ((ColorDrawable) card.getBackground()).getColor());

        // Clicking the card must start the editor again for a result, carrying the note as a
        // parcel and the five position, size and orientation extras; a positive width shows the
        // card's measured bounds were sent.
        grid.performItemClick(card, 0, 0);
        Intent open = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals("call the plumber", ((SBNote) open.getParcelableExtra(NoteDetailsActivity.BUNDLE_KEY_NOTE)).mContent);
        for ( String key : new String[] { NoteDetailsActivity.BUNDLER_KEY_TOP, NoteDetailsActivity.BUNDLE_KEY_LEFT,
                NoteDetailsActivity.BUNDLE_KEY_WIDTH, NoteDetailsActivity.BUNDLE_KEY_HEIGHT,
                NoteDetailsActivity.BUNDLE_KEY_ORIENTATION } ) {
            assertTrue(key, open.hasExtra(key));
        }
        assertTrue(open.getIntExtra(NoteDetailsActivity.BUNDLE_KEY_WIDTH, 0) > 0);
    }
}
