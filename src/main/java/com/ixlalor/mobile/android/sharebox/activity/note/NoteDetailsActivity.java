/*
 * Shows one note in an editable panel that grows out of the tapped list item's screen rectangle
 * over a dimmed black backdrop, and shrinks back into it on close. onCreate restores or reads the
 * note and colour, builds the colour picker, then hands the launch geometry to
 * handleEnterAnimation, which measures the laid-out content on its first pre-draw and calls
 * runEnterAnimation. Back, the tick icon, a backdrop tap and a confirmed delete all lead into
 * finishWithAnimation, which sets the activity result, fades the toolbar and runs
 * runContentExitAnimation before finish. Saves, deletes and colour changes go to NotesService, and
 * mFinishing stops late animation callbacks and repeated saves once an exit has begun.
 */
package com.ixlalor.mobile.android.sharebox.activity.note;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.StyleSpan;
import android.text.util.Linkify;
import android.util.DisplayMetrics;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewPropertyAnimator;
import android.view.ViewTreeObserver;
import android.view.animation.DecelerateInterpolator;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import com.android.colorpicker.ColorPickerDialog;
import com.android.colorpicker.ColorPickerSwatch;
import com.ixlalor.mobile.android.sharebox.R;
import com.ixlalor.mobile.android.sharebox.activity.ext.BaseShareboxActivity;
import com.ixlalor.mobile.android.sharebox.note.NoteColors;
import com.ixlalor.mobile.android.sharebox.note.SBNote;
import com.ixlalor.mobile.android.sharebox.note.ShareNoteUtils;
import com.ixlalor.mobile.android.sharebox.note.db.NotesService;
import com.ixlalor.mobile.android.sharebox.ui.dialog.BasicDialogFragment;
import com.ixlalor.mobile.android.sharebox.utils.ColorUtils;
import com.ixlalor.mobile.android.sharebox.utils.UIUtils;

import java.nio.charset.Charset;
import java.text.DateFormat;
import java.util.Date;

import org.jetbrains.anko.design.DesignSnackbarKt;

/**
 * Listens to toolbar menu clicks and to results from the delete confirmation dialog; one instance
 * edits at most one note, or creates one when no note is passed in.
 */
public class NoteDetailsActivity extends BaseShareboxActivity implements Toolbar.OnMenuItemClickListener, BasicDialogFragment.OnDialogResultCallback {

    private static final boolean DEBUG = false;

    /**
     * Final alpha of the black backdrop on the 0 to 255 scale, so the dim ends near 59% opaque
     * (150 / 255).
     */
    public static final int END_BG_ALPHA = 150;

    private static final String PACKAGE_NAME = "com.ixlalor.mobile.android.sharebox.activity.note";

    /**
     * Launch geometry set by the caller in screen pixels; with no extras Bundle the origin falls
     * back to the screen centre with zero size, and a missing key reads as 0.
     */
    public static final String BUNDLER_KEY_TOP = PACKAGE_NAME + ".top";
    public static final String BUNDLE_KEY_HEIGHT = PACKAGE_NAME + ".height";
    public static final String BUNDLE_KEY_WIDTH = PACKAGE_NAME + ".width";
    public static final String BUNDLE_KEY_LEFT = PACKAGE_NAME + ".left";
    /**
     * Holds the Parcelable SBNote to edit; when it is absent the activity creates a new note.
     */
    public static final String BUNDLE_KEY_NOTE = PACKAGE_NAME + ".note";
    public static final String BUNDLE_KEY_ORIENTATION = PACKAGE_NAME + ".orientation";

    /**
     * Both transitions take 250 ms; the toolbar fades over half of that, 125 ms.
     */
    private static final int ANIM_ENTER_DURATION = 250;
    private static final int ANIM_EXIT_DURATION = 250;
    private static final DecelerateInterpolator sDecelerator = new DecelerateInterpolator();

    /**
     * Boolean put into the result intent and read back through isCreationOrEdition.
     */
    private static final String EXTRA_CREATION_OR_EDITION = "EXTRA_CREATION_OR_EDITION";
    private static final String EXTRA_TAG_DELETE = "EXTRA_TAG_DELETE";
    private static final String KEY_COLOR = "KEY_COLOR";
    private static final String KEY_BASE_COLOR = "KEY_BASE_COLOR";

    /**
     * Built in onCreate from the user's locale and 12/24 hour setting, before setDate uses them.
     */
    private DateFormat mDateFormat, mTimeFormat;

    private TextView mTextViewDate;
    private View mContent, mShadow;
    private EditText mEditTextContent;

    // dimmed background behind the note
    private ColorDrawable mBackground;

    private SBNote mNote;
    private Toolbar mToolbar;

    /**
     * Pixel offset from the content's laid-out top edge to the origin item's top edge, used as the
     * start translation on enter and the target on exit; the exit sets it to 0 when it shrinks
     * around the centre.
     */
    private int mTopDelta;

    /**
     * Same as mTopDelta on the x axis; for example, an item at left 40 and content at left 16 give
     * 24.
     */
    private int mLeftDelta;

    /**
     * Origin width divided by the content's laid-out width, for example 360 / 720 = 0.5; it is 0
     * when no width was passed, so the panel grows from nothing.
     */
    private float mWidthScale;

    private float mHeightScale;

    /**
     * Set as soon as an exit starts; the enter end listener and saveNoteModificationAndFinish both
     * check it.
     */
    private boolean mFinishing;

    /**
     * True once the toolbar fade-in has begun; the exit fades the toolbar out only in that case.
     * It is kept across recreation through the saved state.
     */
    private boolean mAbFadeInStarted;

    /** The whole text while the enter animation shows only its first 100 characters. */
    private String mFullContent;


    /**
     * Reused from the fragment manager after recreation, so the colour listener is set again on
     * whichever instance is used.
     */
    private ColorPickerDialog mColorPickerDialog;

    /**
     * For the caller's result handling: true only when a result intent exists and a note was
     * created, edited or deleted; a colour-only change returns an intent holding false.
     */
    public static boolean isCreationOrEdition(Intent data) {
        return data != null && data.getBooleanExtra(EXTRA_CREATION_OR_EDITION, false);
    }

    /**
     * Root view behind the content panel; a tap that reaches it saves and closes.
     */
    private ViewGroup mTopLevelLayout;

    /**
     * Posts the 100 ms delay before the exit animations start.
     */
    private Handler mHandler = new Handler();
    /**
     * Note colour when the editor opened, compared with the current colour at exit to decide
     * whether to return RESULT_OK.
     */
    private int mBaseNoteColor = NoteColors.defaultColor();
    /**
     * Current colour of a new note; for an existing note getNoteColor reads the note itself
     * instead.
     */
    private int mNoteColor = NoteColors.defaultColor();

    /**
     * Orientation at launch; when it differs at exit, the origin rectangle no longer matches the
     * screen, so the panel shrinks around its centre instead.
     */
    private int mOriginalOrientation;

    /**
     * Takes focus at exit so the EditText loses it and the keyboard stays hidden.
     */
    private View mFocus;

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        mDateFormat = android.text.format.DateFormat.getMediumDateFormat(this);
        mTimeFormat = android.text.format.DateFormat.getTimeFormat(this);

        // prepare view
        setContentView(R.layout.activity_note_details);

        // Bind view
        bindViews();

        final Bundle extrasBundle = getIntent().getExtras();

        // ghost background
        mBackground = new ColorDrawable(Color.BLACK);
        // Opaque black at first; the enter animation drives its alpha from 0 to END_BG_ALPHA, and
        // the restore path sets END_BG_ALPHA directly.
        mTopLevelLayout.setBackground(mBackground);

        // toolbar
        mToolbar = (Toolbar) findViewById(R.id.toolbar);
        // Shadow and toolbar start invisible; the enter animation or setFinalViewState brings them
        // to full opacity.
        mShadow.setAlpha(0f);
        mToolbar.setAlpha(0f);

        mToolbar.inflateMenu(R.menu.note_details_menu);

        mToolbar.setOnMenuItemClickListener(this);
        // The tick icon saves and closes, the same as back or a backdrop tap.
        mToolbar.setNavigationIcon(R.drawable.ic_action_tick_w);
        mToolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                saveNoteModificationAndFinish();
            }
        });

        // get extras

        if (savedInstanceState != null) {
            // from bundle
            if (savedInstanceState.containsKey("note_extra")) {
                // A restored note wins over the intent extra. It holds the stored text; the
                // EditText restores the unsaved text itself.
                mNote = savedInstanceState.getParcelable("note_extra");
            }

            // get color
            if (savedInstanceState.containsKey(KEY_COLOR)) {
                // Restored before the note colour is applied, so a new note keeps the colour
                // picked before recreation.
                mNoteColor = savedInstanceState.getInt(KEY_COLOR);
            }

        } else if (extrasBundle != null && extrasBundle.containsKey(BUNDLE_KEY_NOTE)) {
            // from bundle
            mNote = extrasBundle.getParcelable(BUNDLE_KEY_NOTE);

        }

        // Applies the new-note colour now; an existing note overrides it below with its own
        // colour.
        setContentBackgroundColor(mNoteColor);

        // build color picker dialog
        if (savedInstanceState != null && getFragmentManager().findFragmentByTag("colorpicker") != null) {
            mColorPickerDialog = (ColorPickerDialog) getFragmentManager().findFragmentByTag("colorpicker");
        } else {
            // Palette from NoteColors.all, current colour preselected, column count from
            // resources.
            mColorPickerDialog = ColorPickerDialog.newInstance(R.string.color_picker_default_title, NoteColors
                    .all(), getNoteColor(), getResources().getInteger(R.integer.note_color_column_count),
                    ColorPickerDialog.SIZE_SMALL);
        }
        // Set on both branches so colour picks always reach this activity instance.
        mColorPickerDialog.setOnColorSelectedListener(new ColorPickerSwatch.OnColorSelectedListener() {

            @Override
            public void onColorSelected(int color) {
                changeNoteColor(color);
            }
        });

        // set content
        // Note not null => existing note
        if (mNote != null) {

            mEditTextContent.setText(mNote.mContent);
            // Links are added only when the stored text is loaded, not while the user types.
            Linkify.addLinks(mEditTextContent, Linkify.ALL);
            setContentBackgroundColor(mNote.getColor());
            mBaseNoteColor = mNote.getColor();
        }
        // The saved base colour wins over the note's colour, so a colour changed before rotation
        // still counts as a change at exit.
        if (savedInstanceState != null) {
            mBaseNoteColor = savedInstanceState.getInt(KEY_BASE_COLOR, mBaseNoteColor);
        }

        // set date
        setDate();

        // adjust action bar background
        setNoteActionBarBackground();

        // Editing stays off until the enter animation ends, or until the restore path enables it,
        // so no keyboard appears during the zoom.
        mEditTextContent.setEnabled(false);

        handleEnterAnimation(savedInstanceState, extrasBundle);


        mTopLevelLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                saveNoteModificationAndFinish();
            }
        });

    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // If the activity is saved mid-animation, the EditText holds only the first 100
        // characters; the full text is put back before super saves the view state.
        if (mFullContent != null) {
            mEditTextContent.setText(mFullContent);
        }
        super.onSaveInstanceState(outState);
        if (mNote != null) {
            outState.putParcelable("note_extra", mNote);
        }
        // Read back both in onRestoreInstanceState and in handleEnterAnimation.
        outState.putBoolean("mAbFadeInStarted", mAbFadeInStarted);
        outState.putInt(KEY_COLOR, mNoteColor);
        outState.putInt(KEY_BASE_COLOR, mBaseNoteColor);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);

        mAbFadeInStarted = savedInstanceState.getBoolean("mAbFadeInStarted", false);
    }

    @Override
    public boolean onMenuItemClick(MenuItem menuItem) {
        // Returns true for the three handled items and false for any other id.
        switch (menuItem.getItemId()) {
        case R.id.menu_delete:
            deleteNote();
            return true;
        case R.id.menu_color:
            showColorPicker();
            return true;
        case R.id.menu_share:
            shareNote();
            return true;
        }
        return false;
    }

    private void bindViews() {
        mContent = findViewById(R.id.content);
        mShadow = findViewById(R.id.shadow);
        mTextViewDate = (TextView) findViewById(R.id.date);
        mEditTextContent = (EditText) findViewById(R.id.editTextContent);
        mTopLevelLayout = (ViewGroup) findViewById(R.id.topLevelLayout);
        mFocus = findViewById(R.id.focus);
    }

    private void setDate() {
        final Date date;
        // An existing note shows its modification date; a new note shows the current time.
        if (mNote != null) {
            date = mNote.mModificationDate;
        } else {
            date = new Date();
        }
        // set modification date
        final Date displayDate;
        // A note without a modification date also falls back to now.
        if (date != null) {
            displayDate = date;
        } else {
            displayDate = new Date();
        }
        // Format the date and time separately according to their user settings, and concatenate
        final String formattedDate = mDateFormat.format(displayDate);
        final String formattedTime = mTimeFormat.format(displayDate);
        // Set the date with style (bold date | normal time)
        final SpannableString formattedText = new SpannableString(formattedDate + " " + formattedTime);
        // Bold covers only the date part, from index 0 to the date string's length, leaving the
        // space and time normal.
        formattedText.setSpan(new StyleSpan(Typeface.BOLD), 0, formattedDate.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        mTextViewDate.setText(formattedText);
    }

    /**
     * Phones always get a white content area. Elsewhere color is passed straight to
     * setBackgroundColor, so it must be a packed colour value.
     */
    public void setContentBackgroundColor(int color) {
        if (UIUtils.isPhoneDevice(this)) {
            mContent.setBackgroundColor(Color.WHITE);
        } else {
            mContent.setBackgroundColor(color);
        }
    }

    private void setNoteActionBarBackground() {
        final int color = getNoteColor();

        // Colours the toolbar with the note colour, the existing note's own colour or mNoteColor
        // for a new note.
        mToolbar.setBackgroundColor(color);
    }

    private int getNoteColor() {
        // changeNoteColor writes both places, so either branch returns the latest pick.
        return (mNote == null) ? mNoteColor : mNote.getColor();
    }

    private void showColorPicker() {
        // Preselects the current colour, which may have changed since the dialog was built.
        mColorPickerDialog.setSelectedColor(getNoteColor());
        mColorPickerDialog.show(getFragmentManager(), "colorpicker");
    }

    private void shareNote() {
        // Reads the full text even during the enter animation; empty text shares nothing and sends
        // no tracking event.
        final String content = getContentFromEditText();
        if (!TextUtils.isEmpty(content)) {
            // share note
            ShareNoteUtils.share(this, content);
            // tracking
            getShareBoxApplication().getTrackingService().trackEvent("NotesAction", "NoteShare");
        }
    }

    private void changeNoteColor(int color) {
        // check if a note exists
        if (mNote != null) {
            // An existing note's colour is written to storage at once, separately from the content
            // save at close; a new note's colour is stored only when createNote runs at close with
            // mNoteColor.
            mNote.mColor = color;
            NotesService.updateNoteColor(this, mNote.mId, mNote.mColor);
        }
        mNoteColor = color;
        setContentBackgroundColor(mNoteColor);
        setNoteActionBarBackground();

        // Also forces the toolbar and shadow fully visible and recolours the status bar to match
        // the new colour.
        setFinalViewState();
        getShareBoxApplication().getTrackingService().trackEvent("NotesAction", "NoteChangeColor");
    }

    private void setFinalViewState() {
        mShadow.setAlpha(1f);
        mToolbar.setAlpha(1f);
        if (UIUtils.isPhoneDevice(this)) {
            // On phones the status bar takes a darker shade of the note colour; elsewhere it uses
            // the fixed cloud_darker colour.
            final int color = ColorUtils.getThemeDarkerColor(getNoteColor());
            getWindow().setStatusBarColor(color);
        } else {
            final int color = this.getResources().getColor(R.color.cloud_darker);
            getWindow().setStatusBarColor(color);
        }
    }

    private void handleEnterAnimation(Bundle savedInstanceState, Bundle extras) {
        final DisplayMetrics displayMetrics = getResources().getDisplayMetrics();
        final int screenHeight = displayMetrics.heightPixels;
        final int screenWidth = displayMetrics.widthPixels;

        final boolean hasExtras = (extras != null);

        // With extras missing entirely, the origin is the screen centre with zero width and
        // height, so the panel grows from the middle.
        final int noteTop = hasExtras ? extras.getInt(BUNDLER_KEY_TOP) : screenHeight / 2;
        final int noteLeft = hasExtras ? extras.getInt(BUNDLE_KEY_LEFT) : screenWidth / 2;
        final int noteWidth = hasExtras ? extras.getInt(BUNDLE_KEY_WIDTH) : 0;
        final int noteHeight = hasExtras ? extras.getInt(BUNDLE_KEY_HEIGHT) : 0;
        mOriginalOrientation = hasExtras ? extras.getInt(BUNDLE_KEY_ORIENTATION)
                : Configuration.ORIENTATION_UNDEFINED;

        // On a fresh start the content's screen position and size exist only after layout, so the
        // deltas and scales are computed in the first pre-draw.
        if (savedInstanceState == null) {
            mContent.getViewTreeObserver().addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {

                @Override
                public boolean onPreDraw() {
                    // Removed before anything else so the measuring and the animation run once.
                    mContent.getViewTreeObserver().removeOnPreDrawListener(this);

                    final int[] screenLocation = new int[2];
                    mContent.getLocationOnScreen(screenLocation);
                    mLeftDelta = noteLeft - screenLocation[0];
                    mTopDelta = noteTop - screenLocation[1];

                    // Origin size over laid-out size, for example 360 / 720 = 0.5 wide and 200 /
                    // 1000 = 0.2 high.
                    mWidthScale = (float) noteWidth / mContent.getWidth();
                    mHeightScale = (float) noteHeight / mContent.getHeight();

                    runEnterAnimation();

                    // Returning true lets this first frame draw, already at the start of the
                    // animation.
                    return true;
                }
            });
        } else {
            // On recreation there is no animation: the view jumps to its end state. The scales and
            // deltas stay 0, so a later exit shrinks the panel to nothing in place.
            mEditTextContent.setEnabled(true);

            mAbFadeInStarted = savedInstanceState.getBoolean("mAbFadeInStarted", false);
            mBackground.setAlpha(END_BG_ALPHA);
            setFinalViewState();
        }
    }

    public void runEnterAnimation() {
        // Set the pivot point for SCALE_X and SCALE_Y transformations to the
        // top left corner of the zooming in view (the view that was clicked on)
        mContent.setPivotX(0f);
        // A 0,0 pivot makes scaling and translation line up the two top-left corners.
        mContent.setPivotY(0f);

        // Scale the view to the size of the view that was clicked on
        mContent.setScaleX(mWidthScale);
        // With a scale of 0.5 the 720 pixel wide content covers the 360 pixel origin.
        mContent.setScaleY(mHeightScale);

        // Move and fade in view so that it occupies the exact same screen location as the
        // original view. This is done by adjusting the top left corner of the zooming in
        // view (since it's scaled with a pivot point of 0,0) to the top left corner of the
        // originating view.
        mContent.setTranslationX(mLeftDelta);
        mContent.setTranslationY(mTopDelta);

        // Fade a bit when moving
        mContent.setAlpha(0.5f);

        // try to optimize drawing of text during the animation:
        // remove chars beyond 100 (will be re added at the end of animation)
        final String content = mEditTextContent.getText().toString();
        // Text of 100 or more characters is cut to its first 100 and kept in mFullContent;
        // getContentFromEditText and onSaveInstanceState read that field meanwhile.
        final boolean isBigText = content.length() >= 100;
        if (isBigText) {
            mFullContent = content;
            mEditTextContent.setText(content.substring(0, 100));
        }

        // Now animate the view back to its original position
        ViewPropertyAnimator anim = mContent.animate().setDuration(ANIM_ENTER_DURATION);
        anim.scaleX(1f).scaleY(1f).translationX(0).translationY(0);
        anim.alpha(1f);
        anim.setInterpolator(sDecelerator);
        anim.setListener(new AnimatorListenerAdapter() {

            @Override
            public void onAnimationEnd(Animator animation) {
                // make sure animation is not canceled
                if (mFinishing) {
                    // When an exit began first, editing stays off and no keyboard appears;
                    // mFullContent stays set, so the save still reads the whole text.
                    return;
                }

                setFinalViewState();
                if (isBigText) {
                    // re-add text
                    mEditTextContent.setText(content);
                    mFullContent = null;
                }

                // activate text view content
                mEditTextContent.setEnabled(true);

                // show keyboard if new note
                if (mNote == null) {
                    // The keyboard opens only for a new note and only if focus was granted.
                    if (mEditTextContent.requestFocus()) {
                        UIUtils.showKeyboard(mEditTextContent);
                    }
                }
            }
        });

        // Animate the abView
        ObjectAnimator abFade = ObjectAnimator.ofFloat(mToolbar, "alpha", 0f, 1f);
        // 125 ms; its start flag later tells the exit whether the toolbar was shown.
        abFade.setDuration(ANIM_ENTER_DURATION / 2);
        abFade.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationStart(Animator animation) {
                mAbFadeInStarted = true;
            }
        });
        ObjectAnimator dateFade = ObjectAnimator.ofFloat(mTextViewDate, "alpha", 0f, 1f);
        dateFade.setDuration(ANIM_ENTER_DURATION);
        ObjectAnimator contentFade = ObjectAnimator.ofFloat(mEditTextContent, "alpha", 0f, 1f);
        contentFade.setDuration(ANIM_ENTER_DURATION);

        // Animate the dim
        ObjectAnimator bgAnim = ObjectAnimator.ofInt(mBackground, "alpha", 0, END_BG_ALPHA);
        bgAnim.setDuration(ANIM_ENTER_DURATION);

        // add animations
        final AnimatorSet set = new AnimatorSet();
        // Toolbar, date, text and dim start together; the status bar animator is added to the same
        // group on phones.
        final AnimatorSet.Builder builder = set.play(abFade).with(dateFade).with(contentFade).with(bgAnim);

        // Add status bar animation
        if (UIUtils.isPhoneDevice(this)) {
            // Goes from cloud_darker to the darker note colour; the exit plays the reverse.
            final ValueAnimator colorAnimation = ValueAnimator.ofArgb(this.getResources().getColor(R.color.cloud_darker),
                    ColorUtils.getThemeDarkerColor(getNoteColor()));
            colorAnimation.setDuration(ANIM_ENTER_DURATION);
            colorAnimation.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {

                @Override
                public void onAnimationUpdate(ValueAnimator animator) {
                    Integer animatedValue = (Integer) animator.getAnimatedValue();
                    getWindow().setStatusBarColor(animatedValue);
                }

            });
            builder.with(colorAnimation);
        } else {
            final int color = getResources().getColor(R.color.cloud_darker);
            getWindow().setStatusBarColor(color);
        }
        // The view animation and the set start in the same frame.
        anim.start();
        set.start();

    }

    /**
     * result is true when a note was created, edited or deleted; endAction runs when the content
     * finishes shrinking.
     */
    public void finishWithAnimation(boolean result, final Runnable endAction) {
        // Set first so the enter end listener and further save requests do nothing.
        mFinishing = true;
        // hide keyboard
        UIUtils.hideKeyboard(mEditTextContent);
        mEditTextContent.setEnabled(false);
        // Focus on tmp element to be sure keyboard is correctly hidden
        mFocus.requestFocus();

        // Reset the pivot point for SCALE_X and SCALE_Y transformations to the
        // center of the zooming out view
        if (result || getResources().getConfiguration().orientation != mOriginalOrientation) {
            // from center if the original element does not exist
            mContent.setPivotX(mContent.getWidth() / 2);
            mContent.setPivotY(mContent.getHeight() / 2);
            // reset deltas
            mLeftDelta = 0;
            mTopDelta = 0;
        }

        // configure results
        if (result || mBaseNoteColor != getNoteColor()) {
            // all changes will be in that result
            Intent resultIntent = new Intent();

            // is a new note or a modified note
            resultIntent.putExtra(EXTRA_CREATION_OR_EDITION, result);
            setResult(RESULT_OK, resultIntent);

        }

        // The shadow disappears at once rather than fading.
        mShadow.setAlpha(0f);

        // A single end value animates from the current alpha down to 0.
        ObjectAnimator panelBgAnim = ObjectAnimator.ofInt(mBackground, "alpha", 0);
        panelBgAnim.setDuration(ANIM_EXIT_DURATION);

        // Animate the abView
        final ObjectAnimator abFade = ObjectAnimator.ofFloat(mToolbar, "alpha", 1f, 0f);
        abFade.setDuration(ANIM_EXIT_DURATION / 2);
        // Chains the two exits: the toolbar fades for 125 ms, then the content shrinks for 250 ms.
        abFade.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                runContentExitAnimation(endAction);
            }
        });

        // Add status bar animation
        final AnimatorSet set = new AnimatorSet();
        final AnimatorSet.Builder builder = set.play(panelBgAnim);
        // Phones fade the status bar back from the darker note colour to cloud_darker.
        if (UIUtils.isPhoneDevice(this)) {
            final int color = this.getResources().getColor(R.color.cloud_darker);
            final ValueAnimator colorAnimation = ValueAnimator.ofArgb(
                    ColorUtils.getThemeDarkerColor(getNoteColor()), color);
            colorAnimation.setDuration(ANIM_ENTER_DURATION);
            colorAnimation.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {

                @Override
                public void onAnimationUpdate(ValueAnimator animator) {
                    Integer animatedValue = (Integer) animator.getAnimatedValue();
                    getWindow().setStatusBarColor(animatedValue);
                }

            });
            builder.with(colorAnimation);
        }

        // start the exit animations after a short delay
        mHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                set.start();
                if (mAbFadeInStarted) {
                    abFade.start();
                } else {
                    runContentExitAnimation(endAction);
                }
            }
        }, 100);
    }

    private void runContentExitAnimation(final Runnable endAction) {
        // Plays the enter in reverse, back to the origin's scale and offset, and calls endAction
        // when done.
        mContent.animate().setDuration(ANIM_EXIT_DURATION)
        .scaleX(mWidthScale)
        .scaleY(mHeightScale)
        .translationX(mLeftDelta)
        .translationY(mTopDelta)
        .setListener(new AnimatorListenerAdapter() {

            @Override
            public void onAnimationEnd(Animator animation) {
                endAction.run();
            }

        })
        .start();
        // Fades the content to transparent over the same 250 ms.
        mContent.animate().setDuration(ANIM_EXIT_DURATION).alpha(0f);
    }

    @Override
    public void onBackPressed() {
        // Back never simply closes; it goes through the same save path as the tick icon.
        saveNoteModificationAndFinish();
    }

    private void saveNoteModificationAndFinish() {
        // Once closing, a second back or tap saves nothing more.
        if (mFinishing) {
            return;
        }
        // Oversized text shows a snackbar and keeps the editor open without saving anything.
        if (isContentTooBig()) {

            DesignSnackbarKt.longSnackbar(findViewById(android.R.id.content), R.string.NOTE_TOO_BIG);
        } else {
            // Storage is updated before the exit animation starts, so the result reflects what was
            // saved.
            final boolean isCreationOrEdition = handleNoteModification();
            finishWithAnimation(isCreationOrEdition, new Runnable() {
                @Override
                public void run() {
                    finish();
                }
            });
        }
    }

    /**
     * Limit in bytes of the UTF-8 encoding, 75 * 1024 = 76800; for example 30000 characters of
     * three bytes each (90000 bytes) is too big.
     */
    private static final int MAX_CONTENT_NOTE = 75 * 1024;

    private boolean isContentTooBig() {
        // Measures the untrimmed full text, including text held back during the enter animation.
        return getContentFromEditText().getBytes(Charset.forName("UTF-8")).length > MAX_CONTENT_NOTE;
    }

    private void deleteNote() {
        final String deleteQuestion;
        // A new note has nothing stored, so it closes at once with result true and no
        // confirmation, and the typed text is dropped.
        if (mNote == null) {
            finishWithAnimation(true, new Runnable() {
                @Override
                public void run() {
                    finish();
                }
            });
        } else {
            deleteQuestion = getString(R.string.NOTE_SINGLE_DELETION_CONFIRM);
            final BasicDialogFragment dialog = BasicDialogFragment.confirmWarning(deleteQuestion,
                    R.string.DELETE);
            // The answer comes back through onDialogResult under this same tag.
            dialog.show(getSupportFragmentManager(), EXTRA_TAG_DELETE);
        }
    }

    @Override
    public void onDialogResult(String tag, int resultCode, Intent data) {
        // Delete note
        if (tag.equals(EXTRA_TAG_DELETE) && resultCode == RESULT_OK) {
            NotesService.deleteNotes(this, mNote);
            // tracking
            getShareBoxApplication().getTrackingService().trackEvent("NotesAction", "NoteDelete");
            finishWithAnimation(true, new Runnable() {
                @Override
                public void run() {
                    finish();
                }
            });
        }
    }

    private boolean handleNoteModification() {
        final boolean isCreationOrEdition;
        // Trimmed first, so whitespace-only text counts as empty and outer spaces are never
        // stored.
        final String content = getContentFromEditText().trim();
        if (mNote != null) {
            // if content empty, delete note
            if (TextUtils.isEmpty(content)) {
                NotesService.deleteNotes(this, mNote);
                isCreationOrEdition = true;
            } else if (!content.equals(mNote.mContent)) {
                NotesService.updateNoteContent(this, mNote.mId, content);
                isCreationOrEdition = true;
            } else {
                isCreationOrEdition = false;
            }
        } else {
            // An empty new note is never created.
            if (TextUtils.isEmpty(content)) {
                isCreationOrEdition = false;
            } else {
                // Stored with the colour picked in this session.
                NotesService.createNote(this, content, mNoteColor);
                isCreationOrEdition = true;
            }
        }

        return isCreationOrEdition;
    }

    private String getContentFromEditText() {
        // During the enter animation the EditText holds only 100 characters, so the saved full
        // text is preferred.
        return mFullContent != null ? mFullContent : mEditTextContent.getText().toString();
    }

    @Override
    public void finish() {
        super.finish();
        // Zero transitions so only this activity's own exit animation is seen.
        overridePendingTransition(0, 0);
    }

}
