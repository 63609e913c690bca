/*
 * Opens the note editor with Robolectric over a notes content provider registered before each
 * test, and checks what reaches the store through NotesService. Notes are created directly in the
 * store, passed in the intent and edited through the text field. The screen is closed with back,
 * after which the main looper runs for two seconds. The tests cover edit, recolour, share and
 * delete; the size limit and a note emptied to whitespace; and back during the enter animation
 * plus edits across a rotation. findText walks the view tree to find the too-big notice.
 */
package com.ixlalor.mobile.android.sharebox.activity.note;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import com.android.colorpicker.ColorPickerDialog;
import com.ixlalor.mobile.android.sharebox.R;
import com.ixlalor.mobile.android.sharebox.note.NoteColors;
import com.ixlalor.mobile.android.sharebox.note.SBNote;
import com.ixlalor.mobile.android.sharebox.note.db.NotesContract;
import com.ixlalor.mobile.android.sharebox.note.db.NotesProvider;
import com.ixlalor.mobile.android.sharebox.note.db.NotesService;
import com.ixlalor.mobile.android.sharebox.ui.dialog.BasicDialogFragment;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class NoteDetailsActivityTest {

    private final Context context = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() {
        // Registers NotesProvider under the contract's authority, so NotesService's calls in each
        // test reach a working provider.
        Robolectric.setupContentProvider(NotesProvider.class, NotesContract.AUTHORITY);
    }

    private static void idle() {
        // Runs the main-thread work due within the next two seconds, so animations and posted
        // saves finish before the assertions.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
    }

    private SBNote storedNote(String content) {
        NotesService.createNote(context, content, NoteColors.defaultColor());
        // get(0) is the new note only while the store held no other note, which is true at each
        // call in these tests.
        return NotesService.getNotes(context).get(0);
    }

    private static ActivityController<NoteDetailsActivity> open(SBNote note) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), NoteDetailsActivity.class);
        // With no note in the intent, the editor opens for a new note.
        if ( note != null ) {
            intent.putExtra(NoteDetailsActivity.BUNDLE_KEY_NOTE, note);
        }
        ActivityController<NoteDetailsActivity> controller = Robolectric.buildActivity(NoteDetailsActivity.class, intent).setup();
        idle();
        return controller;
    }

    private static EditText editText(Activity activity) {
        return activity.findViewById(R.id.editTextContent);
    }

    private static void menu(Activity activity, int id) {
        Toolbar toolbar = activity.findViewById(R.id.toolbar);
        toolbar.getMenu().performIdentifierAction(id, 0);
    }

    private static void close(NoteDetailsActivity activity) {
        activity.onBackPressed();
        idle();
    }

    @Test
    public void editRecolourShareAndDeleteANote() {
        SBNote note = storedNote("groceries");
        NoteDetailsActivity activity = open(note).get();
        editText(activity).setText("groceries and milk");
        close(activity);
        assertTrue(activity.isFinishing());
        // The result intent marks a creation or an edit, and the new text is already stored.
        assertTrue(NoteDetailsActivity.isCreationOrEdition(shadowOf(activity).getResultIntent()));
        assertEquals("groceries and milk", NotesService.getNotes(context).get(0).mContent);

        activity = open(NotesService.getNotes(context).get(0)).get();
        menu(activity, R.id.menu_color);
        idle();
        ColorPickerDialog picker = (ColorPickerDialog) activity.getFragmentManager().findFragmentByTag("colorpicker");
        // Picking the seventh colour saves it at once, without closing the screen.
        picker.onColorSelected(NoteColors.all()[6]);
        assertEquals(NoteColors.all()[6], NotesService.getNotes(context).get(0).mColor);

        menu(activity, R.id.menu_share);
        // Share starts a chooser, and the wrapped intent carries the note text.
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        Intent shared = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("groceries and milk", shared.getStringExtra(Intent.EXTRA_TEXT));

        menu(activity, R.id.menu_delete);
        idle();
        // Delete only asks first; the note stays stored until the dialog answers OK.
        assertEquals(1, NotesService.getNotes(context).size());
        BasicDialogFragment dialog = (BasicDialogFragment) activity.getSupportFragmentManager().findFragmentByTag("EXTRA_TAG_DELETE");
        activity.onDialogResult("EXTRA_TAG_DELETE", Activity.RESULT_OK, null);
        idle();
        assertTrue(dialog != null && activity.isFinishing());
        assertTrue(NotesService.getNotes(context).isEmpty());
    }

    @Test
    public void tooBigNoteIsRefusedAndEmptiedNoteIsDeleted() {
        NoteDetailsActivity activity = open(null).get();
        StringBuilder big = new StringBuilder();
        // Appends ten characters at a time until the length passes 75 * 1024 = 76800, ending at
        // 76810 characters.
        while ( big.length() <= 75 * 1024 ) {
            big.append("0123456789");
        }
        editText(activity).setText(big);
        close(activity);
        // The oversized note is refused: the screen stays open, shows NOTE_TOO_BIG and stores
        // nothing.
        assertFalse(activity.isFinishing());
        assertTrue(findText(activity.getWindow().getDecorView(), activity.getString(R.string.NOTE_TOO_BIG)));
        assertTrue(NotesService.getNotes(context).isEmpty());
        NoteDetailsActivity tooBig = activity;

        activity = open(storedNote("to be emptied")).get();
        // Whitespace-only content counts as empty, so closing deletes the stored note.
        editText(activity).setText("  \n ");
        close(activity);
        assertTrue(activity.isFinishing());
        assertTrue(NotesService.getNotes(context).isEmpty());

        // shortened, it is saved once, however often back is pressed while the screen closes
        editText(tooBig).setText("short");
        // Back is pressed twice in a row, yet the shortened note is stored once.
        tooBig.onBackPressed();
        close(tooBig);
        assertEquals(1, NotesService.getNotes(context).size());
    }

    /** The slips: text cut for the enter animation, and edits made before a rotation. */
    @Test
    public void longTextAndEditsBeforeRotationAreSavedWhole() {
        StringBuilder text = new StringBuilder();
        // Thirty lines make a long text, and trim drops the final newline before storing.
        for ( int i = 0; i < 30; i++ ) {
            text.append("line ").append(i).append('\n');
        }
        SBNote note = storedNote(text.toString().trim());
        Intent intent = new Intent(context, NoteDetailsActivity.class).putExtra(NoteDetailsActivity.BUNDLE_KEY_NOTE, note);
        ActivityController<NoteDetailsActivity> controller = Robolectric.buildActivity(NoteDetailsActivity.class, intent).setup();
        // back before the enter animation ends: nothing is written, the text is unchanged
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        // Back is pressed only 50 ms after setup, before the two-second idle the other closes use.
        close(controller.get());
        assertFalse(NoteDetailsActivity.isCreationOrEdition(shadowOf(controller.get()).getResultIntent()));
        assertEquals(note.mContent, NotesService.getNotes(context).get(0).mContent);

        // Reopens the unchanged note, since the first close stored nothing.
        controller = open(note);
        editText(controller.get()).setText("rewritten");
        // recreate destroys and rebuilds the activity as a rotation would. The edited text must
        // reach the new instance to be saved on close.
        controller.recreate();
        idle();
        close(controller.get());
        assertTrue(NoteDetailsActivity.isCreationOrEdition(shadowOf(controller.get()).getResultIntent()));
        List<SBNote> notes = NotesService.getNotes(context);
        assertEquals("rewritten", notes.get(0).mContent);
    }

    private static boolean findText(View view, String text) {
        // contentEquals compares the String with whatever CharSequence getText returns, spanned or
        // not, which equals would not.
        if ( view instanceof TextView && text.contentEquals(((TextView) view).getText()) ) {
            return true;
        }
        if ( view instanceof ViewGroup ) {
            for ( int i = 0; i < ((ViewGroup) view).getChildCount(); i++ ) {
                if ( findText(((ViewGroup) view).getChildAt(i), text) ) {
                    return true;
                }
            }
        }
        return false;
    }
}
