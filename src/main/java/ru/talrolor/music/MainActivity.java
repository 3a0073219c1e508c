package ru.talrolor.music;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.Typeface;
import android.media.AudioManager;
import android.media.SoundPool;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Html;
import android.text.Spanned;
import android.util.TypedValue;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import app.audio.AudioRecorder;
import app.audio.PitchDetector;
import app.audio.SineTable;
import app.ui.ShowLinearLayoutTask;
import app.ui.ShowRelativeLayoutTask;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.widget.AutoSizeableTextView;

import java.util.Locale;

import ru.talrolor.music.teacher.R;

/**
 * Implements the load listener so that every tone loaded by `playTargets` plays as soon as its
 * load finishes.
 */
public class MainActivity extends AppCompatActivity implements SoundPool.OnLoadCompleteListener {

    /**
     * Answer buttons with the note names
     **/
    public Button[] guitarButtonArray = new Button[7];

    /**
     * Layout with notes to help
     **/
    public LinearLayout lineNotes;

    /**
     * Layout without notes to help
     **/
    public LinearLayout lineNoNotes;

    /**
     * Handler for messages from the recorder thread
     **/
    public Handler resultHandler = new ResultHandler();

    /**
     * Current level to learn notes
     **/
    public static int level;

    /**
     * Max achieved level to learn notes
     **/
    public static int maxLevel;

    /**
     * Current answers
     **/
    public static int[] answers = new int[100];

    /**
     * Current number of answers
     **/
    public static int answerCount;

    /**
     * Selected answer
     **/
    public static int selectedAnswer = -1;

    /**
     * Number of times the same note was detected
     **/
    public static int repeatCount;

    /**
     * Detection count per note
     **/
    public static int[] noteHits;

    /**
     * First check of the detection counts is pending
     **/
    public static boolean firstMiss = true;

    /**
     * App is busy with new message
     **/
    public static boolean busy;

    /**
     * Microphone image while noise
     **/
    public static ImageView micImage;

    /**
     * Microphone fade animation
     **/
    public Animation micFadeAnim;

    /**
     * Handler to stop the animation of the first note
     **/
    public Handler hintHandler;

    /**
     * Start time of the current level
     **/
    public static long startTime;

    /**
     * Result dialog is showing
     **/
    public boolean resultShowing = false;

    /**
     * Detector state must be reset after the noise warning
     **/
    public static boolean noiseWarned;

    /**
     * Staff indexes, or buttons below level 4, of the previous question. `nextQuestion` redraws a
     * question that repeats all of them, and `showResult` sets them back to -1 when the level
     * changes so the first question of a level is never rejected.
     */
    public static int[] lastTargets = {-1, -1, -1};

    /**
     * Octaves that go with `lastTargets`, -1 from level 4 on. `noteIndex` combines the two into
     * staff indexes when questions are compared.
     */
    public static int[] lastTargetOctaves = {-1, -1, -1};

    /**
     * The current target notes
     **/
    public static int[] targets = {-1, -1, -1};

    /**
     * Octaves of the target notes
     **/
    public static int[] targetOctaves = {-1, -1, -1};

    /**
     * Top offsets of the notes, dp
     **/
    public float[] notePositions = {6.0f, 18.0f, 29.5f, 40.5f, 52f, 64f, 76f, 88f, 100f, 112f, 124f, 136f, 147f, 159f, 170f, 183f, 194f, 206f};

    /**
     * Raw sound resources of the shown notes
     **/
    public static int[] toneIds = {-1, -1, -1};

    /**
     * Loaded sound ids of the shown notes
     **/
    public static int[] soundIds = {-1, -1, -1};
    /**
     * Created lazily by `playTargets`; `nextQuestion` releases it and sets it to null for every
     * question so the next play loads that question's tones, and `onDestroy` releases it.
     */
    public SoundPool soundPool = null;

    /**
     * Filled by `nextQuestion` with elapsed time, answers left and percent correct, in a compact
     * form on phones at levels 4 to 9.
     */
    public TextView progressLabel;
    /**
     * Same view as `noteLabels[0]`; it is made visible only while a note at staff index 0 is drawn
     * and hidden again by the next `nextQuestion`.
     */
    public TextView topLabel;

    /**
     * Bullet character for help
     **/
    public static final Spanned bulletText = Html.fromHtml("&bull;");

    /**
     * Level of the last question drawn; at level 0, a difference from the current level means the
     * level was just entered and the intro views are revealed after a delay.
     */
    public int previousLevel = -1;
    /**
     * Level for which `updateLineVisibility` last ran, so the delayed fade-in of the level 0
     * helper lines plays only the first time.
     */
    public int lastLevelShown = -1;

    /**
     * Right offset of the notes, dp
     **/
    public float noteSpacing = 120f;

    /**
     * Posted 1.5 s after `playRunnable` starts the fade of the first note, so the note stops
     * fading and stays visible.
     */
    public Runnable clearHintRunnable = new Runnable() {
        @Override
        public void run() {
            if (notes1 != null) notes1.clearAnimation();
        }
    };

    /**
     * Created on first auto-play; `nextQuestion` clears it before posting `playRunnable`, so at
     * most one delayed play is pending.
     */
    public Handler playHandler;

    /**
     * Replaced by a new recorder each time `scheduleResult`'s delayed start runs; `onCreate`
     * creates the first.
     */
    public AudioRecorder recorder = null;

    /**
     * Loaded from resources in `onCreate`; `updateNoteNames` overwrites entry 6 with "B" or "H".
     */
    public String[] noteNames;

    /**
     * Set by `showNote` when staff index 0 is drawn and cleared in `nextQuestion`;
     * `hideLineLabels` and `updateLineVisibility` use it to show the upper helper label and image.
     */
    public boolean showTopNotes = false;
    /**
     * Set by `showNote` for staff indexes 12 to 17; `updateLineVisibility` shows the lower helper
     * image only while it is true.
     */
    public boolean showBottomNotes = false;

    /**
     * Ledger image above the staff; `showNote` moves it for every note and shows it only for index
     * 0.
     */
    public ImageView notesImageTop;

    /**
     * Ledger image below the staff, shown by `showNote` for indexes 12 and above.
     */
    public ImageView notesImageBottom;

    /**
     * Helper image with the upper note names, shown by `updateLineVisibility` only when
     * `showTopNotes` is set.
     */
    public ImageView notesImageTopNotes;

    /**
     * Helper image with the lower note names, shown only when `showBottomNotes` is set.
     */
    public ImageView notesImageBottomNotes;

    /**
     * Note heads for `targets[0]`, `[1]` and `[2]`; `notes1` also receives the fade hint of
     * `playRunnable`.
     */
    public ImageView notes1;
    public ImageView notes2;
    public ImageView notes3;

    /**
     * Next button
     **/
    public ImageButton nextButton;

    /**
     * Intro layout of level 0; on entering that level it is hidden and a `ShowLinearLayoutTask` is
     * posted 2.5 s later.
     */
    public LinearLayout level01Layout;
    /**
     * Both bottom layouts are shown together with the lower ledger when a note at index 12 or more
     * is drawn.
     */
    public LinearLayout bottomLayout1;
    public LinearLayout bottomLayout2;
    /**
     * Container of the seven note-name buttons used at levels 0 to 3; from level 4 it is hidden
     * and the staff cells are used instead.
     */
    public RelativeLayout answerButtons;

    /**
     * Fade-out animation of the first note
     **/
    public Animation fadeOutAnim;

    /**
     * Color states for working buttons
     **/
    public ColorStateList colorStates = null;

    /**
     * Menu for changes when appropriate
     **/
    public Menu optionsMenu;

    /**
     * Labels of the staff lines
     **/
    public TextView[] noteLabels;

    /**
     * Opened action bar
     **/
    public ActionBar actionBar;

    /**
     * Handler to bring black labels to front
     **/
    public Handler labelHandler = new Handler();

    /**
     * Black labels kept on top
     **/
    public TextView[] blackLabels = new TextView[5];

    /**
     * Fades the first note, then plays the question's tones. Pending hint callbacks are removed
     * first, so at most one clearHintRunnable is waiting after this.
     */
    public Runnable playRunnable = new Runnable() {
        @Override
        public void run() {
            if ((notes1 != null) && (fadeOutAnim != null)) {
                notes1.startAnimation(fadeOutAnim);
                if (hintHandler == null) {
                    hintHandler = new Handler();
                }
                try {
                    hintHandler.removeCallbacksAndMessages(null);
                } catch (Exception ignore) {
                }
                try {
                    hintHandler.removeCallbacks(clearHintRunnable);
                } catch (Exception ignore) {
                }
                hintHandler.postDelayed(clearHintRunnable, 1500);
            }
            // The tones play even when there is no first note or fade animation to show.
            playTargets();
        }
    };

    /**
     * Device is a phone
     **/
    public boolean isPhone = false;

    /**
     * Cells for each note
     **/
    public TextView[][] noteViews;

    /**
     * 6 labels for help colors
     **/
    public TextView[] helpViews;

    /**
     * Last pressed answers in a row
     **/
    public int[] pressedAnswers = {-1, -1, -1};

    /**
     * Game is paused — resume needed
     **/
    public boolean paused = false;

    /**
     * Recorder start is pending
     **/
    public static boolean transitioning = false;

    /**
     * Pitch detector
     **/
    public PitchDetector detector;

    /**
     * Samples for analyser
     **/
    public SineTable generator;

    /**
     * Samples for analyser snapshot
     **/
    public SineTable generatorCopy;

    /**
     * Shows the second noise message
     **/
    public Handler noiseHandler;

    /**
     * Container of the staff cells in `noteViews`, visible only at levels 4 to 9.
     */
    public LinearLayout guitarButtons;

    /**
     * Casts any view to `TextView`, so a view of another type throws here. On the first call per
     * view it stores the current text size as the maximum and 13 dp as the minimum in the view's
     * tags. Later calls read those tags back, so the maximum is not lowered to a size that
     * auto-size already shrank. Example: a 48 px text on a density of 3 gives a max of 48 px and a
     * min of 39 px, with steps of 1 px.
     */
    public static TextView autoSizeText(View view) {
        TextView textView = (TextView) view;
        Object tag = textView.getTag(R.id.max_font_size_textview_tag);
        // The `instanceof` test is also false for null, so this branch runs on the first call for
        // a view or when a tag holds something other than an Integer.
        if (tag == null || !(tag instanceof Integer)) {
            try {
                int maxSize = (int) textView.getTextSize();
                int minSize = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 13.0f, textView.getResources().getDisplayMetrics());
                textView.setTag(R.id.max_font_size_textview_tag, Integer.valueOf(maxSize));
                textView.setTag(R.id.min_font_size_textview_tag, Integer.valueOf(minSize));
                // Uses the platform auto-size from API 27, and on older versions only for views of
                // type AutoSizeableTextView. Any exception, such as a max not above the min, leaves
                // the view's size as it is.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1) {
                    textView.setAutoSizeTextTypeUniformWithConfiguration(minSize, maxSize, 1, TypedValue.COMPLEX_UNIT_PX);
                } else if (textView instanceof AutoSizeableTextView) {
                    ((AutoSizeableTextView) textView).setAutoSizeTextTypeUniformWithConfiguration(minSize, maxSize, 1, TypedValue.COMPLEX_UNIT_PX);
                }
            } catch (Exception ignore) {
            }
            // If storing the tags failed, the tag is still null, and unboxing it below throws; the
            // catch then leaves the view's size unchanged.
            tag = textView.getTag(R.id.max_font_size_textview_tag);
        }
        // Applied on every call, including right after the tags were stored, so a view reused
        // through `setLabelText` keeps the same size range.
        try {
            int maxSize = (Integer) tag;
            int minSize = (Integer) textView.getTag(R.id.min_font_size_textview_tag);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1) {
                textView.setAutoSizeTextTypeUniformWithConfiguration(minSize, maxSize, 1, TypedValue.COMPLEX_UNIT_PX);
            } else if (textView instanceof AutoSizeableTextView) {
                ((AutoSizeableTextView) textView).setAutoSizeTextTypeUniformWithConfiguration(minSize, maxSize, 1, TypedValue.COMPLEX_UNIT_PX);
            }
        } catch (Exception ignore) {
        }
        // Returns the same view, so callers can find, size and assign it in one expression.
        return textView;
    }

    /**
     * Returns a staff index whose range depends on the level. Levels 0 and 1 give 3 to 9, level 10
     * gives 1 to 11, levels 11 and 12 give 0 to 15, level 4 gives 1 to 17, and all other levels
     * give 0 to 17. Level 2 uses a curved draw that favours the lower indexes less than a flat
     * draw would.
     */
    public int randomNote() {
        if (level <= 1) {
            // Math.random is below 1, so i is 0 to 6 and the clamp only guards; adding 3 gives
            // indexes 3 to 9.
            int i = (int) (Math.random() * 7.0);
            if (i > 6) i = 6;
            i += 3;
            return i;
        } else if (level == 10) {
            int i = (int) (Math.random() * 11.0);
            if (i > 10) i = 10;
            i++;
            return i;
        } else if (level == 2) {
            // Cubes r, takes the fourth root (so r^0.75) and passes it through a half sine from 0
            // to 1. Traced: r = 0 gives 0 and index 0, r = 0.5 gives v of about 0.646 and index
            // 11, and r near 1 is clamped to 0.99999 and gives index 17.
            double r = Math.random();
            double v = r * r * r;
            v = Math.sin(Math.sqrt(Math.sqrt(v)) * Math.PI - Math.PI / 2.0) / 2.0 + 0.5;
            if (v < 0) v = 0;
            if (v >= 0.9999999) {
                v = 0.99999;
            }
            int n = (int) (v * 18.0);
            while (n > 17) {
                n--;
            }
            return n;
        } else if ((level == 12) || (level == 11)) {
            // The loops only clamp: with Math.random below 1, n is already within range.
            int n = (int) (Math.random() * 16);
            while (n > 15) {
                n--;
            }
            return n;
        } else if (level == 4) {
            // Draws 0 to 16 and shifts by one, so level 4 never asks for index 0, whose cell
            // `nextQuestion` hides at that level.
            int n = (int) (Math.random() * 17);
            while (n > 16) {
                n--;
            }
            return n + 1;
        } else {
            //up to 17
            int n = (int) (Math.random() * 18);
            while (n > 17) {
                n--;
            }
            return n;
        }
    }

    /**
     * Sets a background drawable, except on the six cells held in `helpViews`. For those cells,
     * any `g_`, `gb_` or state drawable is swapped for its `gsq`/`gsqb` counterpart; any other
     * drawable, such as the `week_` ones used for buttons, passes through unchanged.
     */
    public final void setNoteBackground(View v, int layout) {
        if (v == null) return;
        boolean found = false;
        // Views are matched by id, so a view without an id matching one of `helpViews` gets the
        // drawable as given.
        if ((helpViews != null) && (helpViews.length >= 2)) {
            for (int i = 0; i < helpViews.length; i++) {
                if ((helpViews[i] != null) && (helpViews[i].getId() == v.getId())) {
                    found = true;
                    break;
                }
            }
        }
        if (found) {
            if (layout == R.drawable.g_slide_color_green) {
                layout = R.drawable.gsq_slide_color_green;
            } else if (layout == R.drawable.g_slide_color_red) {
                layout = R.drawable.gsq_slide_color_red;
            } else if (layout == R.drawable.g_slide_color_sky) {
                layout = R.drawable.gsq_slide_color_sky;
            } else if (layout == R.drawable.g_slide_color_white) {
                layout = R.drawable.gsq_slide_color_white;
            } else if (layout == R.drawable.g_slide_color_yellow) {
                layout = R.drawable.gsq_slide_color_yellow;
            } else if (layout == R.drawable.gb_slide_color_green) {
                layout = R.drawable.gsqb_slide_color_green;
            } else if (layout == R.drawable.gb_slide_color_red) {
                layout = R.drawable.gsqb_slide_color_red;
            } else if (layout == R.drawable.gb_slide_color_sky) {
                layout = R.drawable.gsqb_slide_color_sky;
            } else if (layout == R.drawable.gb_slide_color_white) {
                layout = R.drawable.gsqb_slide_color_white;
            } else if (layout == R.drawable.gb_slide_color_yellow) {
                layout = R.drawable.gsqb_slide_color_yellow;
            } else if (layout == R.drawable.g_slide_state) {
                layout = R.drawable.gsq_slide_state;
            } else if (layout == R.drawable.g_slide_sel) {
                layout = R.drawable.gsq_slide_sel;
            } else if (layout == R.drawable.g_slide_notsel) {
                layout = R.drawable.gsq_slide_notsel;
            }
        }
        v.setBackgroundResource(layout);
    }

    /**
     * @param imageView - image view of the note
     * @param noteNumber - note, -1 to hide the view
     * @param octave - octave for {@link #noteIndex}, -1 if noteNumber is already an index
     * @param maxLeft - right margin of the note, dp
     * @return raw sound resource of the note, -1 otherwise
     */
    public int showNote(ImageView imageView, int noteNumber, int octave, float maxLeft) {
        //prepare animation
        imageView.clearAnimation();

        // Right offset and width, in dp, of the ledger images placed at the end of this method.
        float stemOffset;
        float stemWidth;

        // On phones at levels 4 to 9 all notes are placed 32 dp from the right and the ledgers are
        // narrowed. This also writes the `noteSpacing` field, which stays at 32 until
        // `nextQuestion` sets it again.
        if (isPhone && (level >= 4) && (level <= 9)) {
            //phone 4 - 9 - change spacing
            maxLeft = 32.0f;
            noteSpacing = 32.0f;
            stemOffset = 7.0f;
            stemWidth = 40.0f;
        } else {
            stemOffset = 18.0f;
            stemWidth = 60.0f;
        }

        // Drops a pending clearHintRunnable so it cannot clear the animation of the note about to
        // be shown.
        if (hintHandler != null) {
            //Handler reset
            try {
                hintHandler.removeCallbacksAndMessages(null);
            } catch (Exception ignore) {
            }
            try {
                hintHandler.removeCallbacks(clearHintRunnable);
            } catch (Exception ignore) {
            }
        }

        // Unused slots are passed as -1; the hint callbacks were already dropped above, so hiding
        // a note also cancels a pending clear.
        if (noteNumber == -1) {
            imageView.setVisibility(View.GONE);
            return -1;
        }
        // With octave -1 this returns the index unchanged; with a positive octave it turns a
        // button and octave into a staff index.
        noteNumber = noteIndex(noteNumber, octave);

        // Any index outside the 18 staff positions hides the view and gives no tone.
        if ((noteNumber < 0) || (noteNumber >= notePositions.length)) {
            imageView.setVisibility(View.GONE);
            return -1;
        }

        int resid = -1;
        // Clears the colored circle a previous question may have left on this reused view.
        imageView.setBackgroundColor(0x00FFFFFF);
        // At levels 4, 5 and 7 the note head is colored with the same groups that `nextQuestion`
        // uses for the cell backgrounds: green 0 and 12 to 14, yellow 1 to 3 and 15 to 17, sky 4
        // to 6, white 7 and 8, red 9 to 11.
        if ((level == 4) || (level == 5) || (level == 7)) {
            int color;
            switch (noteNumber) {
                case 0:
                case 12:
                case 13:
                case 14:
                    color = R.drawable.round_color_green;
                    imageView.setBackgroundResource(color);
                    break;
                case 1:
                case 2:
                case 3:
                case 15:
                case 16:
                case 17:
                    color = R.drawable.round_color_yellow;
                    imageView.setBackgroundResource(color);
                    break;
                case 4:
                case 5:
                case 6:
                    color = R.drawable.round_color_sky;
                    imageView.setBackgroundResource(color);
                    break;
                case 7:
                case 8:
                    color = R.drawable.round_color_white;
                    imageView.setBackgroundResource(color);
                    break;
                case 9:
                case 10:
                case 11:
                    color = R.drawable.round_color_red;
                    imageView.setBackgroundResource(color);
                    break;
            }
        }
        // Index 0 lies above the staff, so it needs the upper ledger and its label; the flag lets
        // the help view show the matching helper image.
        if (noteNumber == 0) {
            notesImageTop.setVisibility(View.VISIBLE);
            topLabel.setVisibility(View.VISIBLE);
            showTopNotes = true;
        }
        // Indexes 12 to 17 lie below the staff and need the lower ledger and both bottom layouts.
        if (noteNumber >= 12) {
            notesImageBottom.setVisibility(View.VISIBLE);
            bottomLayout1.setVisibility(View.VISIBLE);
            bottomLayout2.setVisibility(View.VISIBLE);
            showBottomNotes = true;
        }

        // Each of the 18 staff indexes has its own raw sound, so `resid` is set for every index
        // that passed the range check.
        switch (noteNumber) {
            case 0:
                resid = R.raw.la_1;
                break;
            case 1:
                resid = R.raw.sol_1;
                break;
            case 2:
                resid = R.raw.fa_1;
                break;
            case 3:
                resid = R.raw.mi_1;
                break;
            case 4:
                resid = R.raw.re_1;
                break;
            case 5:
                resid = R.raw.do_1;
                break;
            case 6:
                resid = R.raw.si_2;
                break;
            case 7:
                resid = R.raw.la_2;
                break;
            case 8:
                resid = R.raw.sol_2;
                break;
            case 9:
                resid = R.raw.fa_2;
                break;
            case 10:
                resid = R.raw.mi_2;
                break;
            case 11:
                resid = R.raw.re_2;
                break;
            case 12:
                resid = R.raw.do_2;
                break;
            case 13:
                resid = R.raw.si_3;
                break;
            case 14:
                resid = R.raw.la_3;
                break;
            case 15:
                resid = R.raw.sol_3;
                break;
            case 16:
                resid = R.raw.fa_3;
                break;
            case 17:
                resid = R.raw.mi_3;
                break;
        }

        imageView.setVisibility(View.VISIBLE);

        // At levels 0 and 1 the label of the drawn position is made bold as a hint; `nextQuestion`
        // resets all labels to normal before drawing.
        if (level < 2) {
            noteLabels[noteNumber].setTypeface(Typeface.SANS_SERIF, Typeface.BOLD);
        }
        // the note's top and right margins
        int noteTop = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, notePositions[noteNumber], getResources().getDisplayMetrics());
        // For example, with `maxLeft` 150 dp the head's right edge sits 150 dp left of the staff
        // image's right edge.
        int rightMargin = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, maxLeft, getResources().getDisplayMetrics());
        // The head is 25 by 16 dp; on a density of 2 that is 50 by 32 px.
        int width = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 25, getResources().getDisplayMetrics());
        int height = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 16, getResources().getDisplayMetrics());

        // Aligning to the staff image's top and right, then adding margins, places the head
        // `notePositions[index]` dp down and `maxLeft` dp in from the right; index 4, for example,
        // sits 52 dp down.
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(width, height);
        params.addRule(RelativeLayout.ALIGN_TOP, R.id.notesImage);
        params.addRule(RelativeLayout.ALIGN_RIGHT, R.id.notesImage);
        params.setMargins(0, noteTop, rightMargin, 0);

        imageView.setLayoutParams(params);

        // The upper ledger is 2 dp from the top and 23 dp high, moved `noteSpacing - stemOffset`
        // from the right; off the phone layout with spacing 150 that is 132 dp, and on it 32 - 7 =
        // 25 dp.
        int topMargin = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 2, getResources().getDisplayMetrics());
        rightMargin = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, noteSpacing - stemOffset, getResources().getDisplayMetrics());
        width = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, stemWidth, getResources().getDisplayMetrics());
        height = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 23, getResources().getDisplayMetrics());

        RelativeLayout.LayoutParams params2 = new RelativeLayout.LayoutParams(width, height);
        params2.addRule(RelativeLayout.ALIGN_TOP, R.id.notesImage);
        params2.addRule(RelativeLayout.ALIGN_RIGHT, R.id.notesImage);
        params2.setMargins(0, topMargin, rightMargin, 0);

        notesImageTop.setLayoutParams(params2);

        // The lower ledger starts 143 dp down and is 77 dp high. Both ledgers are repositioned for
        // every drawn note, so they follow the last note drawn even when hidden.
        topMargin = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 143, getResources().getDisplayMetrics());
        rightMargin = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, noteSpacing - stemOffset, getResources().getDisplayMetrics());
        width = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, stemWidth, getResources().getDisplayMetrics());
        height = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 77, getResources().getDisplayMetrics());

        RelativeLayout.LayoutParams params3 = new RelativeLayout.LayoutParams(width, height);
        params3.addRule(RelativeLayout.ALIGN_TOP, R.id.notesImage);
        params3.addRule(RelativeLayout.ALIGN_RIGHT, R.id.notesImage);
        params3.setMargins(0, topMargin, rightMargin, 0);

        notesImageBottom.setLayoutParams(params3);

        return resid;
    }

    /**
     * Set one question as textviews and arrays
     **/
    public void nextQuestion() {
        // Right offsets of the notes in dp; the second note uses `maxLeft` and the first and third
        // use `maxOther`.
        float maxLeft = 150f;
        float otherLeft = 90f;
        //define layout
        if ((level > 2) && !(Math.random() > 0.5)) {
            maxLeft = 90f;
            otherLeft = 150f;
        }
        noteSpacing = maxLeft;

        // Below level 12 all notes share one offset, so two or three notes stack in one column. At
        // level 12 they spread around the mean: with 150 and 90, `maxLen` = 60 / 5 = 12 and the
        // mean is 120, giving 108, 120 and 132 dp in either order.
        float maxOther;
        if (level < 12) {
            noteSpacing = maxLeft;
            maxOther = maxLeft;
        } else {
            float maxLen = Math.abs(otherLeft - maxLeft) / 5.0f;
            float avgLen = (otherLeft + maxLeft) / 2.0f;
            noteSpacing = avgLen;
            maxLeft = avgLen - maxLen;
            maxOther = avgLen + maxLen;
        }

        // The pool holds the previous question's tones; the `finally` sets it to null even if
        // release throws, so `playTargets` always loads fresh sounds.
        try {
            if (soundPool != null) {
                soundPool.release();
            }
        } finally {
            soundPool = null;
        }

        int n1 = -1;
        int n2 = -1;
        int n3 = -1;

        // Draws are tried at most 10 times; the 11th pass breaks before drawing, so the 10th draw
        // is kept even if it repeats the last question.
        int draws = 0;
        do {
            if (++draws > 10) break;

            // One-note levels.
            if ((level == 0) || (level == 1) || (level == 2) || (level == 4) || (level == 5) || (level == 7) || (level == 10) || (level == 11)) {
                n1 = randomNote();
                n2 = -1;
                n3 = -1;
            } else if ((level == 3) || (level == 6) || (level == 8) || (level == 12)) {
                n1 = randomNote();
                n2 = randomNote();
                repeatCount = 0;
                resetNoteHits();

                //level 3 ignore the same note in different octaves
                if (level == 3) {
                    // Level 3 answers with note-name buttons, so two indexes with the same button
                    // would need the same answer twice. For example, 5 and 12 both map to button
                    // 0, so n2 moves to 13, which maps to button 6.
                    if (mapNote(n1, -1) == mapNote(n2, -1)) {
                        n2++;
                        if (n2 >= notePositions.length) {
                            n2 = 0;
                        }
                    }
                }

                // Up to two redraws, then the next index, wrapping from 18 to 0.
                if (level != 12) {
                    if (n1 == n2) {
                        n2 = randomNote();
                        if (n1 == n2) {
                            n2 = randomNote();
                            if (n1 == n2) {
                                //one after first
                                n2 = n1 + 1;
                                if (n2 >= notePositions.length) {
                                    n2 = 0;
                                }
                            }
                        }
                    }
                } else {
                    // At level 12 both notes are heard at once, so they must be at least 2 indexes
                    // apart. The fallback is n1 + 2; since draws here are 0 to 15 the largest is
                    // 17, which wraps to 0 (for example, n1 = 15 gives n2 = 0).
                    if (Math.abs(n1 - n2) < 2) { //distance less than 2
                        n2 = randomNote();
                        if (Math.abs(n1 - n2) < 2) { //second try
                            n2 = randomNote();
                            if (Math.abs(n1 - n2) < 2) {
                                n2 = n1 + 2;
                                if (n2 >= 17) {
                                    n2 = 0;
                                }
                            }
                        }
                    }
                }
                n3 = -1;
            } else if (level > 8) {
                n1 = randomNote();
                n2 = randomNote();

                if (n1 == n2) {
                    n2 = randomNote();
                    if (n1 == n2) {
                        n2 = randomNote();
                        if (n1 == n2) {
                            //one after first
                            n2 = n1 + 1;
                            if (n2 >= notePositions.length) {
                                n2 = 0;
                            }
                        }
                    }
                }

                n3 = randomNote();
                if ((n1 == n3) || (n2 == n3)) {
                    n3 = randomNote();
                    if ((n1 == n3) || (n2 == n3)) {
                        n3 = randomNote();
                        if ((n1 == n3) || (n2 == n3)) {

                            // The last fallback steps n3 past n1, then past n2, then past n1
                            // again. For example, n1 = 4, n2 = 5 and n3 = 4 goes to 5, then 6, and
                            // stays 6.
                            if (n3 == n1) {
                                n3 = n1 + 1;
                                if (n3 >= notePositions.length) {
                                    n3 = 0;
                                }
                            }

                            if (n3 == n2) {
                                n3 = n2 + 1;
                                if (n3 >= notePositions.length) {
                                    n3 = 0;
                                }
                            }

                            if (n3 == n1) {
                                n3 = n1 + 1;
                                if (n3 >= notePositions.length) {
                                    n3 = 0;
                                }
                            }
                        }
                    }
                }
            } else {
                // Only a negative level reaches here, and then no note is drawn.
                n1 = -1;
                n2 = -1;
                n3 = -1;
            }

            targets[0] = n1;
            targets[1] = n2;
            targets[2] = n3;

            targetOctaves[0] = -1;
            targetOctaves[1] = -1;
            targetOctaves[2] = -1;

            // Below level 4 the answers are the 7 note buttons, so targets get a button 0 to 6 and
            // targetOctaves its octave 1 to 3. From level 4, targets stay staff indexes 0 to 17
            // and the octaves stay -1. Either way n1 to n3 remain staff indexes for drawing.
            if (level < 4) {
                //store the buttons and octaves of the notes
                if (n1 != -1) mapNote(n1, 0);
                if (n2 != -1) mapNote(n2, 1);
                if (n3 != -1) mapNote(n3, 2);
            } else {
                // With octave -1 `noteIndex` is the identity, so these lines leave n1 to n3 as
                // they are.
                n1 = noteIndex(n1, -1);
                n2 = noteIndex(n2, -1);
                n3 = noteIndex(n3, -1);
            }

            //this indexes are 0 - 17
            final int[] indexes = new int[targets.length];
            // Both the new targets and the last targets become staff indexes here. For example,
            // button 0 with octave 2 gives 5 - 0 + 7 = 12, the index `mapNote` started from.
            final int[] lastIndexes = new int[lastTargets.length];
            for (int z = 0; z < indexes.length; z++) {
                indexes[z] = noteIndex(targets[z], targetOctaves[z]);
                lastIndexes[z] = noteIndex(lastTargets[z], lastTargetOctaves[z]);
            }

            //remove notes repeated from the previous question
            int newNotes = 0;
            for (int i = 0; i < indexes.length; i++) {
                if (indexes[i] >= 0) newNotes++;
            }

            int repeats = 0;

            for (int i = 0; i < indexes.length; i++) {
                if (indexes[i] >= 0) {
                    for (int j = 0; j < lastIndexes.length; j++) {
                        if (lastIndexes[j] >= 0) {
                            if (indexes[i] == lastIndexes[j]) {
                                repeats++;
                            }
                        }
                    }
                }
            }

            newNotes -= repeats;

            if (newNotes <= 0) {
                continue;
            }

            break;

        } while (true);

        // Copies are kept, so later writes into `targets` do not alter the previous question.
        lastTargets = targets.clone();
        lastTargetOctaves = targetOctaves.clone();

        // All ledgers and helper images start hidden; `showNote` and the help view show the ones
        // this question needs.
        notesImageTopNotes.setVisibility(View.GONE);

        notesImageTop.setVisibility(View.GONE);
        topLabel.setVisibility(View.INVISIBLE);

        notesImageBottomNotes.setVisibility(View.GONE);
        notesImageBottom.setVisibility(View.GONE);
        bottomLayout1.setVisibility(View.GONE);
        bottomLayout2.setVisibility(View.GONE);

        for (int i = 0; i < noteLabels.length; i++) {
            noteLabels[i].setTypeface(Typeface.SANS_SERIF, Typeface.NORMAL);
        }

        // `showLineNotes` hides the helper lines, except the two level 1 labels it keeps on.
        if (level > 0) {
            showLineNotes();
        }

        showBottomNotes = false;
        showTopNotes = false;

        // Tones are refilled by `showNote` below; sound ids stay -1 until `playTargets` loads
        // them.
        toneIds[0] = -1;
        toneIds[1] = -1;
        toneIds[2] = -1;

        soundIds[0] = -1;
        soundIds[1] = -1;
        soundIds[2] = -1;

        //show one or two or three
        toneIds[0] = showNote(notes1, n1, -1, maxOther);

        // The second note takes `maxLeft` and the others `maxOther`; below level 12 these are
        // equal.
        toneIds[1] = showNote(notes2, n2, -1, maxLeft);

        toneIds[2] = showNote(notes3, n3, -1, maxOther);

        bringLabelsToFront();

        //get colors
        if (colorStates == null) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                colorStates = getResources().getColorStateList(R.color.text_state, null);
            } else {
                colorStates = getResources().getColorStateList(R.color.text_state);
            }
        }

        // On entering level 0 the intro layout and the answer buttons are hidden, then shown again
        // by posted tasks after 2.5 s and 0.7 s. `previousLevel` starts at -1, so the first
        // question after launch also takes this path.
        if (level < 1) {
            if (level01Layout != null) {
                if (previousLevel != level) {
                    level01Layout.setVisibility(View.GONE);
                    new Handler().postDelayed(new ShowLinearLayoutTask(this), 2500);
                    answerButtons.setVisibility(View.GONE);
                    new Handler().postDelayed(new ShowRelativeLayoutTask(this), 700);
                } else {
                    level01Layout.setVisibility(View.VISIBLE);
                }
            }
        } else {
            if (level01Layout != null) {
                level01Layout.setVisibility(View.GONE);
            }
        }

        // The color legend starts hidden and is shown again only for the colored levels 4, 5 and
        // 7.
        View root = findViewById(R.id.help_color);
        if (root != null) {
            root.setVisibility(View.GONE);
        }
        //hide all labels and stems
        if ((level == 0) || (level == 1) || (level == 2)) {
            for (int i = 0; i < guitarButtonArray.length; i++) {
                guitarButtonArray[i].setTag(Integer.valueOf(-1));
                if (level == 0) {
                    if (i <= 2) {
                        guitarButtonArray[i].setTextColor(ContextCompat.getColor(this, R.color.noteg2));
                    } else if (i <= 5) {
                        guitarButtonArray[i].setTextColor(ContextCompat.getColor(this, R.color.noteg1));
                    } else {
                        guitarButtonArray[i].setTextColor(ContextCompat.getColor(this, R.color.noteg3));
                    }
                } else {
                    guitarButtonArray[i].setVisibility(View.VISIBLE);
                    guitarButtonArray[i].setTextColor(colorStates);
                }
                guitarButtonArray[i].setTypeface(Typeface.SANS_SERIF, Typeface.NORMAL);
            }
            // Below level 4 `targets[0]` holds a button number from 0 to 6, set by `mapNote`.
            guitarButtonArray[targets[0]].setTag(Integer.valueOf(targets[0]));

            if (level == 0) {
                // At level 0 the correct button is shown in bold.
                guitarButtonArray[targets[0]].setTypeface(Typeface.SANS_SERIF, Typeface.BOLD);
            }

            nextButton.setVisibility(View.GONE);

            // On the first level 0 question the buttons are left to the delayed task posted above.
            if ((level > 0) || (previousLevel == level)) {
                answerButtons.setVisibility(View.VISIBLE);
            }
            guitarButtons.setVisibility(View.GONE);
        } else if (level == 3) {

            for (int i = 0; i < guitarButtonArray.length; i++) {
                guitarButtonArray[i].setTag(Integer.valueOf(-1));

                guitarButtonArray[i].setVisibility(View.VISIBLE);
                guitarButtonArray[i].setTextColor(colorStates);

                guitarButtonArray[i].setTypeface(Typeface.SANS_SERIF, Typeface.NORMAL);
            }
            // Both target buttons carry their own number, so either may be tapped first.
            guitarButtonArray[targets[0]].setTag(Integer.valueOf(targets[0]));
            guitarButtonArray[targets[1]].setTag(Integer.valueOf(targets[1]));

            nextButton.setVisibility(View.GONE);

            answerButtons.setVisibility(View.VISIBLE);
            guitarButtons.setVisibility(View.GONE);
        } else if ((level > 3) && (level <= 9)) {

            // Each row `i` of `noteViews` holds the one or two cells of staff index `i`. At levels
            // 4 and 5 only the first cell of each row shows; from level 6 all cells show. Level 4
            // hides index 0, which its `randomNote` range never asks for.
            for (int i = 0; i < noteViews.length; i++) {
                for (int j = 0; j < noteViews[i].length; j++) {
                    if (j == 0) {
                        noteViews[i][j].setVisibility(View.VISIBLE);
                    } else {
                        noteViews[i][j].setVisibility(View.GONE);
                    }
                    if (level > 5) {
                        if (j >= 0) {
                            noteViews[i][j].setVisibility(View.VISIBLE);
                        }
                    }
                    if (level == 4) noteViews[0][0].setVisibility(View.GONE);
                    // From level 7 the cells show a bullet instead of a note name.
                    if (level >= 7) {
                        noteViews[i][j].setText(bulletText);
                    }

                    // Cells start as wrong, then the rows of the targets are tagged with their
                    // staff index, which is what `onAnswerSel` records as a correct answer.
                    noteViews[i][j].setTag(Integer.valueOf(-1));

                    noteViews[i][j].setAlpha(1.0f);

                    // Levels 4, 5 and 7 show colored cells, grouped as in `showNote`, together
                    // with the color legend; other levels use the plain state drawable.
                    if ((level == 4) || (level == 5) || (level == 7)) {
                        if (root != null) root.setVisibility(View.VISIBLE);
                        int back;
                        switch (i) {
                            case 0:
                            case 12:
                            case 13:
                            case 14:
                                back = R.drawable.g_slide_color_green;
                                setNoteBackground(noteViews[i][j], back);
                                break;

                            case 1:
                            case 2:
                            case 3:
                            case 15:
                            case 16:
                            case 17:
                                back = R.drawable.g_slide_color_yellow;
                                setNoteBackground(noteViews[i][j], back);
                                break;
                            case 4:
                            case 5:
                            case 6:
                                back = R.drawable.g_slide_color_sky;
                                setNoteBackground(noteViews[i][j], back);
                                break;
                            case 7:
                            case 8:
                                back = R.drawable.g_slide_color_white;
                                setNoteBackground(noteViews[i][j], back);
                                break;
                            case 9:
                            case 10:
                            case 11:
                                back = R.drawable.g_slide_color_red;
                                setNoteBackground(noteViews[i][j], back);
                                break;
                        }
                    } else {
                        setNoteBackground(noteViews[i][j], R.drawable.g_slide_state);
                    }

                    if ((targets[0] > -1) && (targets[0] == i)) {
                        noteViews[i][j].setTag(Integer.valueOf(targets[0]));
                    }

                    if ((targets[1] > -1) && (targets[1] == i)) {
                        noteViews[i][j].setTag(Integer.valueOf(targets[1]));
                    }

                    if ((targets[2] > -1) && (targets[2] == i)) {
                        noteViews[i][j].setTag(Integer.valueOf(targets[2]));
                    }
                }
            }

            nextButton.setVisibility(View.GONE);

            answerButtons.setVisibility(View.GONE);

            guitarButtons.setVisibility(View.VISIBLE);
        } else if (level > 9) {
            //nothing
            nextButton.setVisibility(View.GONE);

            answerButtons.setVisibility(View.GONE);

            guitarButtons.setVisibility(View.GONE);

            nextButton.setTag(Integer.valueOf(-2));

            micImage.setVisibility(View.GONE);

            try {
                getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            } catch (Exception ignore) {
            }
        }

        // Tap levels hide the microphone and let the screen turn off again.
        if ((level >= 0) && (level <= 9)) {
            nextButton.setTag(Integer.valueOf(-2));

            micImage.setVisibility(View.GONE);

            try {
                getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            } catch (Exception ignore) {
            }
        }

        bringLabelsToFront();

        // Updated only after the level 0 intro check above has compared it.
        previousLevel = level;

        int score = computeScore();


        // Answers left equal the level's quota minus the answers given: 50 at levels 4, 8, 10 and
        // 11; 30 at levels 0 and 9; 70 at levels 1, 6 and 12; and 100 otherwise. These are the
        // same quotas that `onAnswerSel` checks; for example, level 9 after 12 answers shows 18.
        int answersLeft = answers.length - answerCount;
        if ((level == 4) || (level == 10) || (level == 11) || (level == 8)) {
            answersLeft = 50 - answerCount;
        } else if ((level == 0) || (level == 9)) {
            answersLeft = 30 - answerCount;
        } else  if ((level == 6) || (level == 12) || (level == 1)) {
            answersLeft = 70 - answerCount;
        }

        if ((level >= 4) && (level <= 9)) {
            setTitle("Level - " + level + " " + getResources().getString(R.string.app_name));
        } else {
            setTitle("Level - " + level + "");
        }

        // `startTime` is reset by `saveLevelInfo`, which `onAnswerSel` calls on a level's first
        // answer, so the time counts from that answer. A negative interval resets it.
        long interval = System.currentTimeMillis() - startTime;

        if (interval < 0) {
            //error
            saveLevelInfo();
        }

        String sInterval = "00:00";

        // For example, 125000 ms gives 2 minutes and 5 seconds, shown as "2:05"; before the first
        // answer "00:00" is shown.
        if (answerCount > 0) {
            int minutes = (int) interval / 60000;
            int seconds = (int) (interval - minutes * 60000) / 1000;
            sInterval = minutes + "";
            String strSeconds = seconds + "";
            if (strSeconds.length() < 2) {
                strSeconds = "0" + strSeconds;
            }

            sInterval += ":" + strSeconds;
        }

        if (isPhone && (level >= 4) && (level <= 9)) {
            progressLabel.setText(sInterval + "\n" + answersLeft + "\n" + score + "%");
        } else {
            progressLabel.setText(getResources().getString(R.string.time) + ": " + sInterval + "\n" + getResources().getString(R.string.left) + ": " + answersLeft + "\n" + getResources().getString(R.string.correct) + ": " + score + "%");
        }

        //write help lines
        if ((level == 0) || (level == 4)) {
            updateLineVisibility();
        }

        boolean needPlay = false;
        if (optionsMenu != null) {
            MenuItem item = optionsMenu.findItem(R.id.action_playalways);
            if (item != null) {
                // Auto-play works only up to level 9. playRunnable plays the tones after 1 s,
                // and any earlier pending play is dropped first.
                needPlay = item.isChecked() && (level <= 9);
            }
        }

        // Any play still pending from the last question is dropped before this one is posted, so
        // only the current question's tones start 1 s later.
        if (needPlay) {
            if (playHandler == null) {
                playHandler = new Handler();
            } else {
                try {
                    playHandler.removeCallbacksAndMessages(null);
                } catch (Exception ignore) {
                }
                try {
                    playHandler.removeCallbacks(playRunnable);
                } catch (Exception ignore) {
                }
            }
            playHandler.postDelayed(playRunnable, 1000);
        }
        // From level 8 the first cell of each two-cell row is made invisible (it keeps its space),
        // leaving one cell per row.
        if (level >= 8) {
            try {
                noteViews[3][0].setVisibility(View.INVISIBLE);
                noteViews[5][0].setVisibility(View.INVISIBLE);
                noteViews[6][0].setVisibility(View.INVISIBLE);
                noteViews[8][0].setVisibility(View.INVISIBLE);
                noteViews[11][0].setVisibility(View.INVISIBLE);
                noteViews[14][0].setVisibility(View.INVISIBLE);
            } catch (Exception e) {

            }
        }
        // Microphone levels start recording after 1.5 s at level 10 and 1.2 s at levels 11 and 12.
        if (level > 9) {
            scheduleResult((level < 11) ? 1500 : 1200);
        }
        bringLabelsToFront();
    }

    /**
     * Setting `resultShowing` makes `scheduleResult` and any pending recorder start do nothing
     * while the dialog is up. A success at level 12 or below offers "ok" to go up a level and
     * "cancel" to repeat the level; level 3 also offers a jump to level 10. Any other result
     * offers only a repeat.
     */
    public void showResult(String text, boolean success) {
        resultShowing = true;

        final AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.this);
        int ic;
        if (!success) {
            ic = R.drawable.ic_action_error;
        } else {
            ic = R.drawable.ic_action_good;
        }
        builder.setTitle("").setMessage(text).setIcon(ic).setCancelable(true);
        // Recording stops before the dialog, so no more detected notes reach `onAnswerSel`.
        AudioRecorder.releaseRecord();
        transitioning = false;
        micImage.clearAnimation();
        micImage.setVisibility(View.GONE);
        busy = false;

        if ((level <= 12) && success) {
            if (level == 3) {
                builder.setNeutralButton(getResources().getString(R.string.skip_guitar), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Jumps to level 10, but without microphone permission it falls back to
                        // level 3 and asks for it.
                        level = 10;
                        showNoiseWarning();
                        if (level >= 9) {
                            if (ContextCompat.checkSelfPermission(MainActivity.this, Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {
                                if (level > 9) level = 3;
                                ActivityCompat.requestPermissions(MainActivity.this, new String[]{Manifest.permission.RECORD_AUDIO}, 100);
                            }
                        }
                        saveLevelInfo();
                        // On phones, levels 4 to 9 run in landscape and all others in portrait.
                        if (isPhone) {
                            if ((level >= 4) && (level < 10)) {
                                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
                            } else {
                                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
                            }
                        }
                        // A new level starts with no answers and no previous targets, so its first
                        // question is not checked against the old level.
                        answerCount = 0;
                        lastTargets[0] = -1;
                        lastTargets[1] = -1;
                        lastTargets[2] = -1;

                        lastTargetOctaves[0] = -1;
                        lastTargetOctaves[1] = -1;
                        lastTargetOctaves[2] = -1;

                        // `resultShowing` must be false before `scheduleResult`, which returns at
                        // once while it is set.
                        nextQuestion();
                        dialog.cancel();
                        resultShowing = false;

                        scheduleResult(680);
                    }
                });
            }

            // The positive button, labelled "cancel", keeps the level; `onAnswerSel` has already
            // set `answerCount` back to 0.
            builder.setPositiveButton(getResources().getString(android.R.string.cancel), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.cancel();
                    resultShowing = false;
                    showNoiseWarning();
                    scheduleResult(680);
                }
            }).setNegativeButton(getResources().getString(android.R.string.ok), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // Going past level 12 keeps level 12 and opens a fixed web page in another
                    // app.
                    level++;
                    showNoiseWarning();
                    if (level > 12) {
                        level = 12;

                        Uri linkUri = Uri.parse("https://www.google.com/search?q=stairway+to+heaven+notes+guitar&newwindow=1&tbm=isch");
                        Intent searchIntent = new Intent(Intent.ACTION_VIEW, linkUri);
                        startActivity(searchIntent);
                    }
                    if (level > maxLevel) {
                        maxLevel = level;
                    }
                    // Levels from 9 need the microphone; without permission the level is capped at
                    // 9, and a toast or a permission request follows.
                    if (level >= 9) {
                        if (ContextCompat.checkSelfPermission(MainActivity.this, Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {
                            if (level > 9) level = 9;
                            if (ActivityCompat.shouldShowRequestPermissionRationale(MainActivity.this, Manifest.permission.RECORD_AUDIO)) {
                                Toast.makeText(MainActivity.this, R.string.record, Toast.LENGTH_SHORT).show();
                            } else {
                                ActivityCompat.requestPermissions(MainActivity.this, new String[]{Manifest.permission.RECORD_AUDIO}, 100);
                            }
                        }
                    }
                    saveLevelInfo();
                    if (isPhone) {
                        if ((level >= 4) && (level < 10)) {
                            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
                        } else {
                            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
                        }
                    }
                    answerCount = 0;


                    lastTargets[0] = -1;
                    lastTargets[1] = -1;
                    lastTargets[2] = -1;

                    lastTargetOctaves[0] = -1;
                    lastTargetOctaves[1] = -1;
                    lastTargetOctaves[2] = -1;

                    nextQuestion();
                    dialog.cancel();
                    resultShowing = false;

                    scheduleResult(680);
                }
            });
        } else {
            // A failed level is repeated, with recording restarted for microphone levels.
            builder.setPositiveButton(getResources().getString(android.R.string.ok), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.cancel();
                    resultShowing = false;
                    showNoiseWarning();

                    scheduleResult(680);
                }
            });

        }
        AlertDialog dialog = builder.create();
        dialog.show();

        // Detaching the handler means frames the recorder still sends are not delivered; the start
        // posted by `scheduleResult` attaches it again.
        AudioRecorder.handler = null;
        AudioRecorder.releaseRecord();
        transitioning = false;
    }

    /**
     * Called with the tapped view, or with null when `ResultHandler` passes a detected note
     * through `selectedAnswer`. The answer is the view's tag: a note index or button number if
     * correct, -1 if wrong, and -2 in help mode. `pressedAnswers` counts the presses made within
     * the current question.
     */
    public void onAnswerSel(View view) {
        bringLabelsToFront();
        int answer = selectedAnswer;
        if (view != null) {
            answer = (Integer) view.getTag();
        }
        if (pressedAnswers[0] == -1) {
            pressedAnswers[0] = 1;
        } else if (pressedAnswers[1] == -1) {
            pressedAnswers[1] = 1;
        } else if (pressedAnswers[2] == -1) {
            pressedAnswers[2] = 1;
        }

        // A -2 answer is stored as it is; `computeScore` counts it as wrong, but no error toast is
        // shown.
        if (answer != -2) {
            if ((level == 3) || (level == 6) || (level == 8) || (level == 12)) {
                //two notes: wait for the second answer
                if (pressedAnswers[1] != 1) {
                    // First tap of a two-note question: store it and wait. The tapped note's
                    // cells, both of a double row, are tagged -1, so tapping that note again for
                    // the second note counts as wrong.
                    answers[answerCount] = answer;
                    if (view != null) {
                        if (level < 4) {
                            setNoteBackground(view, R.drawable.week_slide_sel);
                            if (view instanceof TextView) {
                                ((TextView) view).setTextColor(Color.WHITE);
                            }
                        } else {
                            setNoteBackground(view, R.drawable.g_slide_sel);
                        }
                        if ((level >= 4) && (answer >= 0) && (answer < noteViews.length)) {
                            for (int i = 0; i < noteViews[answer].length; i++) {
                                noteViews[answer][i].setTag(Integer.valueOf(-1));
                            }
                        }
                        view.setTag(Integer.valueOf(-1));
                    }
                    return;
                }
                // A wrong first answer stays wrong whatever the second is, while a correct first
                // answer is replaced by the second. For example, 4 then -1 records -1; -1 then 9
                // keeps -1.
                if (answers[answerCount] >= 0) {
                    answers[answerCount] = answer;
                }
                // The detector's counts are reset so the next question's counts start from zero.
                repeatCount = 0;
                resetNoteHits();
            } else if (level == 9) {
                //three notes: wait for the third answer
                if (pressedAnswers[2] != 1) {
                    // The second press of a three-note question follows the same keep-if-wrong
                    // rule and then waits for the third.
                    if (pressedAnswers[1] == 1) {
                        if (answers[answerCount] >= 0) {
                            answers[answerCount] = answer;
                        }
                    } else {
                        answers[answerCount] = answer;
                    }
                    if (view != null) {
                        if (level < 4) {
                            setNoteBackground(view, R.drawable.week_slide_sel);
                            if (view instanceof TextView) {
                                ((TextView) view).setTextColor(Color.WHITE);
                            }
                        } else {
                            setNoteBackground(view, R.drawable.g_slide_sel);
                        }
                        if ((level >= 4) && (answer >= 0) && (answer < noteViews.length)) {
                            for (int i = 0; i < noteViews[answer].length; i++) {
                                noteViews[answer][i].setTag(Integer.valueOf(-1));
                            }
                        }
                        view.setTag(Integer.valueOf(-1));
                    }
                    return;
                }
                if (answers[answerCount] >= 0) {
                    answers[answerCount] = answer;
                }
            } else {
                answers[answerCount] = answer;
            }
        } else {
            answers[answerCount] = answer;
        }

        // Presses are cleared so the next question starts counting from its first press.
        pressedAnswers[0] = -1;
        pressedAnswers[1] = -1;
        pressedAnswers[2] = -1;

        // Below level 4, buttons marked as selected get their normal background back.
        if (level < 4) {
            for (int i = 0; i < guitarButtonArray.length; i++) {
                setNoteBackground(guitarButtonArray[i], R.drawable.week_slide_state);
            }
        }

        // The first answer of a level saves the level and starts the level's timer.
        answerCount++;
        if (answerCount == 1) {
            saveLevelInfo();
        }

        // A level ends at its quota, or when the 100-slot answer array is full.
        boolean finished = (((level == 6) || (level == 12) || (level == 1)) && (answerCount >= 70))
                || (((level == 0) || (level == 9)) && (answerCount >= 30))
                || (((level == 4) || (level == 10) || (level == 8) || (level == 11)) && (answerCount >= 50))
                || (answerCount >= answers.length);

        if (finished) {
            // Passing needs at least 90 percent within 600000 ms (10 minutes). For example, 45 of
            // 50 gives 90 and passes, while 44 gives 88 and fails.
            int score = computeScore();
            if (score >= 90) {
                if (System.currentTimeMillis() - startTime <= 600000L) {
                    String message;
                    boolean success;
                    if (level > 12) {
                        level = 12;
                        message = getResources().getString(R.string.complete_result);
                        success = false;
                    } else {
                        message = getResources().getString(R.string.good_result);
                        success = true;
                    }
                    showResult(getResources().getString(R.string.correct) + ": " + score + "%\n\n" + message, success);
                } else {
                    showResult(getResources().getString(R.string.bad_time), false);
                }
            } else {
                showResult(getResources().getString(R.string.bad_result), false);
            }
            // The answers are cleared after the dialog is built, since `showResult` only reads the
            // score text.
            answerCount = 0;
            for (int i = 0; i < answers.length; i++) {
                answers[i] = -1;
            }
        }

        // Runs even when the dialog is open, so the next question is ready behind it.
        nextQuestion();

        // After a level ends, `answerCount` is 0 and no toast is shown.
        if ((answerCount > 0) && (answers[answerCount - 1] == -1)) {
            Toast.makeText(this, R.string.error, Toast.LENGTH_SHORT).show();
        } else if (level > 9) {
            if (detector != null) {
                // After each non-wrong microphone answer, the detector's smoothed value moves
                // halfway toward its previous value; for example, 0.8 and 0.4 give 0.6.
                detector.smoothed = (detector.smoothed + detector.previous) / 2.0;
            }
        }
        bringLabelsToFront();
    }

    @Override
    public void onBackPressed() {
        // From level 3, until one of the prompt's buttons has been pressed once (the "rate2"
        // flag), back shows a rating prompt that cannot be cancelled instead of leaving. Recording
        // is stopped first.
        if (level >= 3) {
            SharedPreferences prefs = getSharedPreferences("menu", Context.MODE_PRIVATE);

            boolean isRate = prefs.getBoolean("rate2", false);
            AudioRecorder.releaseRecord();
            transitioning = false;
            micImage.clearAnimation();
            micImage.setVisibility(View.GONE);
            busy = false;

            if (!isRate) {
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setTitle(R.string.r_title) // заголовок
                        .setMessage(R.string.r_mess) // сообщение
                        .setPositiveButton(R.string.r_ok, new DialogInterface.OnClickListener()
                        {
                            // Both buttons store the flag and finish the activity; this one also
                            // opens the app's store page and shows a toast if no app can open it.
                            public void onClick(DialogInterface dialog, int arg1) {
                                SharedPreferences.Editor editor = getSharedPreferences("menu", MODE_PRIVATE).edit();
                                editor.putBoolean("rate2", true);
                                editor.apply();

                                Intent intent = new Intent(Intent.ACTION_VIEW);
                                intent.setData(Uri.parse("market://details?id=com.example.app"));
                                try {
                                    startActivity(intent);
                                } catch (Exception e) {
                                    Toast.makeText(getApplicationContext(), "Google Play is not installed!", Toast.LENGTH_LONG).show();
                                }
                                dialog.dismiss();
                                MainActivity.this.finish();
                            }
                        })
                        .setNegativeButton(R.string.r_cancel, new DialogInterface.OnClickListener()
                        {
                            public void onClick(DialogInterface dialog, int arg1) {
                                SharedPreferences.Editor editor = getSharedPreferences("menu", MODE_PRIVATE).edit();
                                editor.putBoolean("rate2", true);
                                editor.apply();

                                dialog.dismiss();
                                MainActivity.this.finish();
                            }
                        })
                        .setCancelable(false);

                AlertDialog dialog = builder.create();
                dialog.show();

                AudioRecorder.handler = null;
                AudioRecorder.releaseRecord();
                transitioning = false;
                return;
            }
        }

        super.onBackPressed();
    }

    /**
     * Converts a note and its octave to an index from 0 to 17
     *
     * @param note    note
     * @param octaves octave, the note is returned as is if not positive
     */
    public int noteIndex(int note, int octaves) {
        // Inverse of `mapNote` for indexes 0 to 17: index = 5 - button + 7 × (octave - 1). For
        // example, button 6 with octave 3 gives 5 - 6 + 14 = 13. A non-positive octave returns the
        // note as given, so staff indexes pass through.
        if (octaves > 0) {
            return 6 - note - 1 + ((octaves - 1) * 7);
        }

        return note;
    }

    /**
     * Play the notes of the question
     **/
    public void playTargets() {
        // Microphone levels play no tones.
        if (level > 9) {
            Toast.makeText(this, "Not available here", Toast.LENGTH_SHORT).show();
            return;
        }

        // The first call for each question creates a pool of 4 streams and starts loading the
        // tones; `onLoadComplete` plays each one as it finishes, so this call returns without
        // playing. Later calls replay the loaded ids.
        if (soundPool == null) {
            soundPool = new SoundPool(4, AudioManager.STREAM_MUSIC, 0);
            soundPool.setOnLoadCompleteListener(this);
            //load for first time, played when loaded
            for (int i = 0; i < toneIds.length; i++) {
                soundIds[i] = -1;
                // Raw resource ids are positive, so the -1 of an unused slot is skipped.
                if (toneIds[i] > 0) {
                    try {
                        soundIds[i] = soundPool.load(this, toneIds[i], 1);
                    } catch (Exception we) {
                        we.printStackTrace();
                    }
                }
            }
            return;
        }
        //play loaded
        for (int i = 0; i < soundIds.length; i++) {
            if (soundIds[i] != -1) {
                try {
                    soundPool.play(soundIds[i], 1, 1, 0, 0, 1);
                } catch (Exception ignore) {
                }
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The device type comes from a string resource, compared with "phone" ignoring case.
        isPhone = getResources().getString(R.string.device).equalsIgnoreCase("phone");

        final SharedPreferences preferences = getSharedPreferences("level_info", Context.MODE_PRIVATE);
        level = preferences.getInt("level", 0);
        maxLevel = preferences.getInt("max_level", 0);

        // The stored maximum is raised to the current level and capped at 12, as `saveLevelInfo`
        // does.
        if (level > maxLevel) {
            maxLevel = level;
        }

        if (maxLevel > 12) maxLevel = 12;

        // Orientation is requested before the layout is inflated, with the same rule as after a
        // level change.
        if (isPhone) {
            if ((level >= 4) && (level < 10)) {
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
            } else {
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
            }
        }

        setContentView(R.layout.activity_main);
        actionBar = getSupportActionBar();
        if (actionBar != null) {
            try {
                actionBar.setDisplayHomeAsUpEnabled(false);
                actionBar.setHomeButtonEnabled(false);
                actionBar.setElevation(0.0f);
            } catch (Exception ignore) {

            }
        }
        paused = false;
        fadeOutAnim = AnimationUtils.loadAnimation(this, R.anim.fadeout);
        micFadeAnim = AnimationUtils.loadAnimation(this, R.anim.mic_fade);
        level01Layout = findViewById(R.id.level01);
        notes1 = findViewById(R.id.notes1);
        notes2 = findViewById(R.id.notes2);
        notes3 = findViewById(R.id.notes3);
        notesImageTop = findViewById(R.id.notesImageTop);
        notesImageBottom = findViewById(R.id.notesImageBottom);

        notesImageTopNotes = findViewById(R.id.notesImageTopNotes);
        notesImageBottomNotes = findViewById(R.id.notesImageBottonNotes);

        topLabel = autoSizeText(findViewById(R.id.textView12));

        bottomLayout1 = findViewById(R.id.for_bottom1);
        bottomLayout2 = findViewById(R.id.for_bottom2);

        answerButtons = findViewById(R.id.answerBottons);
        lineNotes = findViewById(R.id.line_notes);
        lineNoNotes = findViewById(R.id.lineNoNotes);
        guitarButtons = findViewById(R.id.guitarButtons);

        guitarButtonArray[0] = findViewById(R.id.button1);
        guitarButtonArray[1] = findViewById(R.id.button2);
        guitarButtonArray[2] = findViewById(R.id.button3);
        guitarButtonArray[3] = findViewById(R.id.button4);
        guitarButtonArray[4] = findViewById(R.id.button5);
        guitarButtonArray[5] = findViewById(R.id.button6);
        guitarButtonArray[6] = findViewById(R.id.button7);

        nextButton = findViewById(R.id.imageNext);

        progressLabel = autoSizeText(findViewById(R.id.progressInfo));

        micImage = findViewById(R.id.image_mic);

        blackLabels[0] = findViewById(R.id.black0);
        blackLabels[1] = findViewById(R.id.black1);
        blackLabels[2] = findViewById(R.id.black2);
        blackLabels[3] = findViewById(R.id.black3);
        blackLabels[4] = findViewById(R.id.black4);
        noteNames = getResources().getStringArray(R.array.my_notes);

        // Labels are indexed by staff index 0 to 17, which `showNote` relies on when making one
        // bold.
        noteLabels = new TextView[notePositions.length];
        // noteLabels[0] and topLabel are the same view. It is shown together with the top ledger
        // only when index 0 is drawn.
        noteLabels[0] = autoSizeText(findViewById(R.id.textView12));
        noteLabels[1] = autoSizeText(findViewById(R.id.textView6));
        noteLabels[2] = autoSizeText(findViewById(R.id.textView));

        noteLabels[3] = autoSizeText(findViewById(R.id.textView7));
        noteLabels[4] = autoSizeText(findViewById(R.id.textView2));
        noteLabels[5] = autoSizeText(findViewById(R.id.textView8));

        noteLabels[6] = autoSizeText(findViewById(R.id.textView3));
        noteLabels[7] = autoSizeText(findViewById(R.id.textView9));
        noteLabels[8] = autoSizeText(findViewById(R.id.textView4));

        noteLabels[9] = autoSizeText(findViewById(R.id.textView10));
        noteLabels[10] = autoSizeText(findViewById(R.id.textView5));
        noteLabels[11] = autoSizeText(findViewById(R.id.textView11));

        noteLabels[12] = autoSizeText(findViewById(R.id.textView18));
        noteLabels[13] = autoSizeText(findViewById(R.id.textView15));
        noteLabels[14] = autoSizeText(findViewById(R.id.textView17));

        noteLabels[15] = autoSizeText(findViewById(R.id.textView14));
        noteLabels[16] = autoSizeText(findViewById(R.id.textView16));
        noteLabels[17] = autoSizeText(findViewById(R.id.textView13));


        // Rows 3, 5, 6, 8, 11 and 14 have two cells and all other rows have one; `onAnswerSel`
        // disables all cells of a row by tag.
        noteViews = new TextView[notePositions.length][];
        noteViews[0] = new TextView[]{autoSizeText(findViewById(R.id.textView26))};
        noteViews[1] = new TextView[]{autoSizeText(findViewById(R.id.textView25))};
        noteViews[2] = new TextView[]{autoSizeText(findViewById(R.id.textView24))};
        noteViews[3] = new TextView[]{autoSizeText(findViewById(R.id.textView27)), autoSizeText(findViewById(R.id.textView41))};
        noteViews[4] = new TextView[]{autoSizeText(findViewById(R.id.textView40))};
        noteViews[5] = new TextView[]{autoSizeText(findViewById(R.id.textView33)), autoSizeText(findViewById(R.id.textView39))};
        noteViews[6] = new TextView[]{autoSizeText(findViewById(R.id.textView28)), autoSizeText(findViewById(R.id.textView38))};
        noteViews[7] = new TextView[]{autoSizeText(findViewById(R.id.textView35))};
        noteViews[8] = new TextView[]{autoSizeText(findViewById(R.id.textView29)), autoSizeText(findViewById(R.id.textView47))};
        noteViews[9] = new TextView[]{autoSizeText(findViewById(R.id.textView46))};
        noteViews[10] = new TextView[]{autoSizeText(findViewById(R.id.textView45))};
        noteViews[11] = new TextView[]{autoSizeText(findViewById(R.id.textView30)), autoSizeText(findViewById(R.id.textView44))};
        noteViews[12] = new TextView[]{autoSizeText(findViewById(R.id.textView43))};
        noteViews[13] = new TextView[]{autoSizeText(findViewById(R.id.textView42))};
        noteViews[14] = new TextView[]{autoSizeText(findViewById(R.id.textView31)), autoSizeText(findViewById(R.id.textView37))};
        noteViews[15] = new TextView[]{autoSizeText(findViewById(R.id.textView36))};
        noteViews[16] = new TextView[]{autoSizeText(findViewById(R.id.textView34))};
        noteViews[17] = new TextView[]{autoSizeText(findViewById(R.id.textView32))};

        // These are the first cells of rows 3, 6, 8, 11, 14 and 17, which `setNoteBackground`
        // draws with the square drawables.
        helpViews = new TextView[6];
        helpViews[0] = findViewById(R.id.textView27);
        helpViews[1] = findViewById(R.id.textView28);
        helpViews[2] = findViewById(R.id.textView29);
        helpViews[3] = findViewById(R.id.textView30);
        helpViews[4] = findViewById(R.id.textView31);
        helpViews[5] = findViewById(R.id.textView32);


        // Level 3 also asks for the microphone, since its dialog can jump to level 10; a level
        // above 9 without permission is lowered to 9.
        if ((level >= 9 || level == 3) && ContextCompat.checkSelfPermission(this, Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {
            if (level > 9) level = 9;
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.RECORD_AUDIO}, 100);
        }

        showNoiseWarning();

        // The handler is attached before the recorder is created, so its messages have a receiver.
        AudioRecorder.handler = resultHandler;

        recorder = new AudioRecorder();

        // `answerCount` is static and outlives a recreated activity; only when it is zero are the
        // stored answers cleared before the question is drawn.
        if (answerCount <= 0) {
            for (int i = 0; i < answers.length; i++) {
                answers[i] = -1;
            }
            nextQuestion();
        } else {
            nextQuestion();
        }
        // Runs after the views are found, since it writes to some of them.
        updateNoteNames();
    }

    @Override
    public void onDestroy() {
        // `finally` sets the pool to null even if release throws.
        if (soundPool != null) {
            try {
                soundPool.release();
            } finally {
                soundPool = null;
            }
        }
        AudioRecorder.handler = null;
        AudioRecorder.releaseRecord();
        transitioning = false;

        if (recorder != null) {
            resultHandler = null;
        }

        super.onDestroy();

        // Pending noise toasts and auto-plays are dropped so they do not run after the activity is
        // gone.
        try {
            if (noiseHandler != null) noiseHandler.removeCallbacksAndMessages(null);
            if (playHandler != null) playHandler.removeCallbacksAndMessages(null);
        } catch (Exception ignore) {
        }
    }

    @Override
    public void onPause() {
        super.onPause();

        // `paused` makes a pending recorder start do nothing and tells `onResume` or `onStart` to
        // restart recording.
        paused = true;

        resetNoteHits();
        selectedAnswer = -1;
        repeatCount = 0;
        // Stops recording and detaches the handler, so no frames are handled while the activity is
        // not in the foreground.
        AudioRecorder.releaseRecord();
        AudioRecorder.handler = null;
        transitioning = false;
        micImage.clearAnimation();
        micImage.setVisibility(View.GONE);
        busy = false;
    }

    @Override
    public void onResume() {
        super.onResume();
        updateNoteNames();
        // Whichever of `onStart` or `onResume` runs first clears `paused` and restarts recording
        // on microphone levels; the other then finds `paused` false and does nothing.
        if (paused) {
            paused = false;

            resetNoteHits();
            selectedAnswer = -1;
            repeatCount = 0;

            if (level > 9) {
                AudioRecorder.handler = resultHandler;
                scheduleResult(680);
            }
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        updateNoteNames();
        if (paused) {
            paused = false;

            resetNoteHits();
            selectedAnswer = -1;
            repeatCount = 0;

            if (level > 9) {
                AudioRecorder.handler = resultHandler;
                scheduleResult(680);
            }
        }
    }

    @Override
    public void onStop() {
        super.onStop();

        // Same cleanup as `onPause`, so either callback leaves the activity ready to resume.
        paused = true;

        resetNoteHits();
        selectedAnswer = -1;
        repeatCount = 0;
        AudioRecorder.releaseRecord();
        AudioRecorder.handler = null;
        transitioning = false;
        micImage.clearAnimation();
        micImage.setVisibility(View.GONE);
        busy = false;
    }

    /**
     * Hides both helper lines and the helper images, then lets `hideLineLabels` set the labels. At
     * level 1 the line with names is shown with only its children 2 and 4 visible.
     */
    public void showLineNotes() {
        lineNotes.setVisibility(View.GONE);
        lineNoNotes.setVisibility(View.GONE);
        notesImageTopNotes.setVisibility(View.GONE);
        notesImageBottomNotes.setVisibility(View.GONE);
        hideLineLabels();

        if (level == 1) {
            if ((lineNotes != null) && (lineNoNotes != null)) {
                int count = lineNotes.getChildCount();
                for (int i = 0; i < count; i++) {
                    if (lineNotes.getChildAt(i) instanceof TextView) {
                        if ((i == 2) || (i == 4)) {
                            lineNotes.getChildAt(i).setVisibility(View.VISIBLE);
                        } else {
                            lineNotes.getChildAt(i).setVisibility(View.INVISIBLE);
                        }
                    }
                }
            } else {
                return;
            }
            lineNotes.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Before the first audio frame the counts array does not exist yet, so there is nothing to
     * clear. The detection state in `firstMiss`, `repeatCount` and `selectedAnswer` is reset as
     * well.
     */
    public static void resetNoteHits() {
        if (noteHits == null) return;
        for (int i = 0; i < noteHits.length; i++) {
            noteHits[i] = 0;
        }
        firstMiss = true;
        repeatCount = 0;
        selectedAnswer = -1;
    }

    /**
     * Sums the counts of every index other than the two targets; without counts it returns 100000.
     */
    public static int wrongHits() {
        if (noteHits == null) return 100000;

        int sum = 0;
        for (int i = 0; i < noteHits.length; i++) {
            if ((i == targets[0]) || (i == targets[1])) {
                continue;
            }
            sum += noteHits[i];
        }
        return sum;
    }

    /**
     * Текущее число совпадений нужной ячейке
     **/
    public static int targetHits() {
        // Returns 0 unless both targets are valid indexes into the counts, which holds only on
        // two-note questions.
        if (noteHits == null) return 0;
        if ((targets[0] >= 0) && (targets[0] < noteHits.length) &&
                (targets[1] >= 0) && (targets[1] < noteHits.length)) {
            return noteHits[targets[0]] + noteHits[targets[1]];
        }
        return 0;
    }

    /**
     * Only on microphone levels: shows one toast at once and a second after 2.8 s, and sets
     * `noiseWarned` so the next frame resets the detector.
     */
    public final void showNoiseWarning() {
        if ((level >= 10) && (level <= 12)) {
            noiseWarned = true;
            Toast.makeText(this, R.string.noise_detection, Toast.LENGTH_SHORT).show();
            noiseHandler = new Handler();
            noiseHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    noiseHandler = null;
                    Toast.makeText(getApplicationContext(), R.string.level_noise_start, Toast.LENGTH_SHORT).show();
                }
            }, 2800);
        }
    }

    /**
     * Raises and caps the maximum at 12, stores both levels, and restarts the level timer;
     * `commit` writes before returning.
     */
    public void saveLevelInfo() {
        SharedPreferences preferences = getSharedPreferences("level_info", Context.MODE_PRIVATE);
        if (level > maxLevel) {
            maxLevel = level;
        }
        if (maxLevel > 12) maxLevel = 12;

        SharedPreferences.Editor editor = preferences.edit();
        editor.putInt("level", level);
        editor.putInt("max_level", maxLevel);
        startTime = System.currentTimeMillis();
        editor.putLong("start", startTime);
        editor.commit();
    }

    /**
     * For each label child: index 0 is hidden at level 1 and whenever no note at index 0 is drawn,
     * and all other labels are shown. For example, at level 2 without index 0, child 0 is
     * invisible and the rest are visible.
     */
    public void hideLineLabels() {
        if ((lineNotes != null) && (lineNoNotes != null)) {
            int count = lineNotes.getChildCount();
            for (int i = 0; i < count; i++) {
                if ((i != 0) || (level != 1)) {
                    if (showTopNotes || (i != 0)) {
                        if (lineNotes.getChildAt(i) instanceof TextView) {
                            lineNotes.getChildAt(i).setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (lineNotes.getChildAt(i) instanceof TextView) {
                            lineNotes.getChildAt(i).setVisibility(View.INVISIBLE);
                        }
                    }
                } else {
                    if (lineNotes.getChildAt(i) instanceof TextView) {
                        lineNotes.getChildAt(i).setVisibility(View.INVISIBLE);
                    }
                }
            }
        }
    }

    public void updateLineVisibility() {
        hideLineLabels();
        if (level < 4) {
            // On the first display of level 0, the two lines fade in after 1.3 s and 1.9 s, unless
            // the level has changed by then.
            if ((level == 0) && (lastLevelShown != level)) {
                lineNotes.setVisibility(View.INVISIBLE);
                lineNoNotes.setVisibility(View.INVISIBLE);
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if ((level < 1) && (lineNotes != null)) {
                            lineNotes.clearAnimation();
                            lineNotes.setVisibility(View.VISIBLE);
                            lineNotes.startAnimation(micFadeAnim);
                        }
                    }
                }, 1900);
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if ((level < 1) && (lineNoNotes != null)) {
                            lineNoNotes.clearAnimation();
                            lineNoNotes.setVisibility(View.VISIBLE);
                            lineNoNotes.startAnimation(micFadeAnim);
                        }
                    }
                }, 1300);
            } else {
                lineNotes.setVisibility(View.VISIBLE);
                // The line without names is shown only at levels 0 and 1.
                if (level < 2) {
                    lineNoNotes.setVisibility(View.VISIBLE);
                }
            }
            if (showTopNotes) {
                notesImageTopNotes.setVisibility(View.VISIBLE);
            }
            if (showBottomNotes) {
                notesImageBottomNotes.setVisibility(View.VISIBLE);
            }
        } else if (level < 10) {
            // At levels 4 to 9, help marks every cell still tagged with a target. It must run
            // before `onOptionsItemSelected` sets all tags to -2, and the marking uses the strong
            // color drawables at levels 4, 5 and 7.
            for (int i = 0; i < noteViews.length; i++) {
                for (int j = 0; j < noteViews[i].length; j++) {
                    if (((Integer) noteViews[i][j].getTag()).intValue() >= 0) {
                        if ((level == 4) || (level == 5) || (level == 7)) {
                            int back;
                            switch (i) {
                                case 0:
                                case 12:
                                case 13:
                                case 14:
                                    back = R.drawable.gb_slide_color_green;
                                    setNoteBackground(noteViews[i][j], back);
                                    break;
                                case 1:
                                case 2:
                                case 3:
                                case 15:
                                case 16:
                                case 17:
                                    back = R.drawable.gb_slide_color_yellow;
                                    setNoteBackground(noteViews[i][j], back);
                                    break;
                                case 4:
                                case 5:
                                case 6:
                                    back = R.drawable.gb_slide_color_sky;
                                    setNoteBackground(noteViews[i][j], back);
                                    break;
                                case 7:
                                case 8:
                                    back = R.drawable.gb_slide_color_white;
                                    setNoteBackground(noteViews[i][j], back);
                                    break;
                                case 9:
                                case 10:
                                case 11:
                                    back = R.drawable.gb_slide_color_red;
                                    setNoteBackground(noteViews[i][j], back);
                                    break;
                            }
                        } else {
                            setNoteBackground(noteViews[i][j], R.drawable.g_slide_sel);
                        }
                    }
                }
            }
            lineNotes.setVisibility(View.GONE);
            lineNoNotes.setVisibility(View.GONE);
            notesImageTopNotes.setVisibility(View.GONE);
            notesImageBottomNotes.setVisibility(View.GONE);
        } else {
            // Microphone levels have no visual help, so a toast is shown instead.
            Toast.makeText(this, R.string.play_guitar, Toast.LENGTH_SHORT).show();
        }
        lastLevelShown = level;
    }

    /**
     * Starts the recorder after the delay
     **/
    public void scheduleResult(int delay) {
        // Does nothing while a result dialog is open or a start is already pending. On levels
        // above 9 it clears the counts and posts a new recorder start, which checks again for a
        // dialog or a pause. Levels up to 9 never record.
        if (resultShowing) return;
        if (transitioning) return;
        if (level > 9) {
            transitioning = true;
            resetNoteHits();
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    transitioning = false;
                    if (resultShowing) return;
                    if (paused) return;
                    recorder = new AudioRecorder();
                    AudioRecorder.handler = resultHandler;
                    // The handler is attached before `start`, so the first frame has a receiver.
                    recorder.start();
                    transitioning = false;
                }
            }, delay);
            if (optionsMenu != null) {
                MenuItem item = optionsMenu.findItem(R.id.action_sound);
                if (item != null) {
                    // On microphone levels the play-sound item is hidden.
                    item.setVisible(level <= 9);
                }
            }
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        optionsMenu = menu;
        getMenuInflater().inflate(R.menu.main, menu);
        MenuItem playItem = menu.findItem(R.id.action_playalways);
        if (playItem != null) {
            playItem.setChecked(getSharedPreferences("menu", Context.MODE_PRIVATE).getBoolean("play", false));
        }
        MenuItem useHItem = menu.findItem(R.id.action_useh);
        if (useHItem != null) {
            // The "H" option is offered only when the language is not Russian.
            String language = Locale.getDefault().getLanguage();
            if (language == null || !language.contains("RU") && !language.contains("ru")) {
                useHItem.setChecked(getSharedPreferences("menu", Context.MODE_PRIVATE).getBoolean("use_h", false));
                useHItem.setVisible(true);
            }
        }
        MenuItem soundItem = menu.findItem(R.id.action_sound);
        if (soundItem != null) {
            soundItem.setVisible(level <= 9);
        }
        return true;
    }

    @Override
    public void onLoadComplete(SoundPool pool, int sampleId, int status) {
        if (pool != null) {
            try {
                pool.play(sampleId, 1, 1, 0, 0, 1);
            } catch (Exception ignore) {
            }
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int itemId = item.getItemId();
        if (itemId == R.id.action_help) {
            if (lineNoNotes != null) {
                // Help is shown when the line without names is gone, which from level 4 is always.
                // Every cell is then tagged -2, so a tap after help is recorded as wrong.
                // Otherwise help is hidden again.
                if (lineNoNotes.getVisibility() == View.GONE) {
                    updateLineVisibility();
                    if (level < 4) {
                        nextButton.setVisibility(View.VISIBLE);
                    }
                    answerButtons.setVisibility(View.GONE);
                    for (int i = 0; i < noteViews.length; i++) {
                        for (int j = 0; j < noteViews[i].length; j++) {
                            noteViews[i][j].setTag(Integer.valueOf(-2));
                        }
                    }
                } else {
                    showLineNotes();
                }
            }
            return true;
        }
        if (itemId == R.id.action_tuner) {
            startActivity(new Intent(this, TunnerActivity.class));
            return true;
        }
        if (itemId == R.id.action_metr) {
            startActivity(new Intent(this, MetronomActivity.class));
            return true;
        }
        if (itemId == R.id.action_playalways) {
            boolean checked = !item.isChecked();
            item.setChecked(checked);
            SharedPreferences.Editor editor = getSharedPreferences("menu", Context.MODE_PRIVATE).edit();
            editor.putBoolean("play", checked);
            editor.commit();
            return true;
        }
        if (itemId == R.id.action_useh) {
            boolean checked = !item.isChecked();
            item.setChecked(checked);
            SharedPreferences.Editor editor = getSharedPreferences("menu", Context.MODE_PRIVATE).edit();
            editor.putBoolean("use_h", checked);
            editor.commit();
            // Labels are updated 0.5 s later.
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    updateNoteNames();
                }
            }, 500);
            return true;
        }
        if (itemId == R.id.action_sound) {
            playTargets();
            return true;
        }
        if (itemId == R.id.action_privacy) {
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setData(Uri.parse("https://docs.example/privacy"));
            try {
                startActivity(intent);
            } catch (Exception e) {
                Toast.makeText(this, "Check application page in the Market", Toast.LENGTH_LONG).show();
            }
            return true;
        }
        if (itemId == R.id.action_rate) {
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setData(Uri.parse("market://details?id=com.example.app"));
            try {
                startActivity(intent);
            } catch (Exception e) {
                Toast.makeText(this, "Market is not installed!", Toast.LENGTH_LONG).show();
            }
            return true;
        }
        if (itemId == R.id.action_reset) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            // Lists levels 0 to `maxLevel`. Picking one saves it, clears the answer count and
            // restarts the activity, so `onCreate` reads the new level.
            int count = maxLevel + 1;
            String[] levels = new String[count];
            for (int i = 0; i < count; i++) {
                levels[i] = "Level - " + i;
            }
            builder.setItems(levels, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    level = which;
                    if (which < 0) {
                        level = 0;
                    }
                    if (level > 12) {
                        level = 12;
                    }
                    saveLevelInfo();
                    answerCount = 0;
                    finish();
                    startActivity(new Intent(MainActivity.this, MainActivity.class));
                }
            });
            builder.setCancelable(true);
            AlertDialog dialog = builder.create();
            try {
                dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            } catch (Exception ignore) {
            }
            dialog.show();
            return true;
        }
        if (itemId == R.id.action_play) {
            // The notes screen opens only after level 8 has been reached.
            if (maxLevel > 7) {
                startActivity(new Intent(this, NotesActivity.class));
            } else {
                Toast.makeText(this, R.string.m_noPlay, Toast.LENGTH_LONG).show();
            }
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Shows the note B as "B" or "H" for other languages than Russian
     **/
    public void updateNoteNames() {
        // From level 7 the cells show bullets, so renaming stops at level 6. The name goes on the
        // label, button and cells of indexes 6 and 13 and into `noteNames[6]`.
        if (level > 6) return;
        String language = Locale.getDefault().getLanguage();
        if (language != null && (language.contains("RU") || language.contains("ru"))) {
            return;
        }
        try {
            boolean useH = getSharedPreferences("menu", Context.MODE_PRIVATE).getBoolean("use_h", false);
            String name = "B";
            if (useH) {
                name = "H";
            }
            setLabelText(R.id.textView3, name);
            setLabelText(R.id.textView15, name);
            setLabelText(R.id.button7, name);
            setLabelText(R.id.textView28, name);
            setLabelText(R.id.textView42, name);
            setLabelText(R.id.textView38, name);
            noteNames[6] = name;
            if (optionsMenu != null) {
                optionsMenu.findItem(R.id.action_useh).setVisible(true);
            }
        } catch (Exception ignore) {
        }
    }

    /**
     * Raises the five labels now and again 50 ms later; the earlier delayed pass is removed first,
     * so only one is ever pending.
     */
    public final void bringLabelsToFront() {
        try {
            for (int i = 0; i < blackLabels.length; i++) {
                if (blackLabels[i] != null) {
                    blackLabels[i].bringToFront();
                }
            }
            labelHandler.removeCallbacksAndMessages(null);
            labelHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    try {
                        for (int i = 0; i < blackLabels.length; i++) {
                            if (blackLabels[i] != null) {
                                blackLabels[i].bringToFront();
                            }
                        }
                    } catch (Exception ignore) {
                    }
                }
            }, 50);
        } catch (Exception ignore) {
        }
    }

    public void setLabelText(int id, String text) {
        TextView view = autoSizeText(findViewById(id));
        try {
            view.setText(text);
        } catch (Exception ignore) {
        }
    }

    /**
     * Percent of correct answers
     **/
    public int computeScore() {
        // Percent of stored answers that are zero or more, with integer division; for example, 7
        // correct of 9 gives 77. With no answers it clears the array and returns 0.
        if (answerCount > 0) {
            int correct = 0;
            for (int i = 0; i < answerCount; i++) {
                if (answers[i] >= 0) {
                    correct++;
                }
            }
            return correct * 100 / answerCount;
        }
        for (int i = 0; i < answers.length; i++) {
            answers[i] = -1;
        }
        return 0;
    }

    /**
     * Maps a note to its button and octave. With slot -1 returns the button,
     * otherwise stores the button and octave in the targets and returns -1.
     **/
    public int mapNote(int note, int slot) {
        // Maps staff index i to button (5 - i) mod 7, with octave 1 for 0 to 5, 2 for 6 to 12 and
        // 3 for 13 to 17. For example, 6 and 13 both give button 6. Any other value gives -1 for
        // both.
        int button;
        int octave;
        switch (note) {
            case 0:
                button = 5;
                octave = 1;
                break;
            case 1:
                button = 4;
                octave = 1;
                break;
            case 2:
                button = 3;
                octave = 1;
                break;
            case 3:
                button = 2;
                octave = 1;
                break;
            case 4:
                button = 1;
                octave = 1;
                break;
            case 5:
                button = 0;
                octave = 1;
                break;
            case 6:
                button = 6;
                octave = 2;
                break;
            case 7:
                button = 5;
                octave = 2;
                break;
            case 8:
                button = 4;
                octave = 2;
                break;
            case 9:
                button = 3;
                octave = 2;
                break;
            case 10:
                button = 2;
                octave = 2;
                break;
            case 11:
                button = 1;
                octave = 2;
                break;
            case 12:
                button = 0;
                octave = 2;
                break;
            case 13:
                button = 6;
                octave = 3;
                break;
            case 14:
                button = 5;
                octave = 3;
                break;
            case 15:
                button = 4;
                octave = 3;
                break;
            case 16:
                button = 3;
                octave = 3;
                break;
            case 17:
                button = 2;
                octave = 3;
                break;
            default:
                button = -1;
                octave = -1;
                break;
        }
        if (slot == -1) {
            return button;
        }
        targets[slot] = button;
        targetOctaves[slot] = octave;
        return -1;
    }

    /**
     * Handles the audio frames sent by the recorder thread
     **/
    public class ResultHandler extends Handler {
        /**
         * Runs on the thread that created the activity. `message.obj` holds an index into
         * `AudioRecorder.levels`, and a negative index means no frame to analyse. `busy` is set
         * while a message is handled and cleared on every exit path.
         */
        @Override
        public void handleMessage(Message message) {
            if (busy) return;
            busy = true;

            if (noteHits == null) {
                // Counts are sized to the detector's bins the first time a message arrives.
                noteHits = new int[PitchDetector.bins.length];
            }

            final int index = (int) message.obj;

            if (detector == null) {
                detector = new PitchDetector();
                detector.init(240);
            }

            // After a noise warning the detector's running values and last note are reset, with a
            // warm-up of 6.
            if (noiseWarned) {
                detector.warmup = 6;
                detector.smoothed = 0.0;
                detector.previous = 0.0;
                detector.lastNote = -1;
                noiseWarned = false;
            }
            // Without a frame the microphone icon blinks unless the detector reports quiet.
            if (index < 0) {
                if (!detector.isQuiet()) {
                    micImage.clearAnimation();
                    micImage.setVisibility(View.VISIBLE);
                    micImage.startAnimation(micFadeAnim);
                }
                busy = false;
                return;
            }

            if (generator == null) {
                generator = new SineTable();
            }

            if (generatorCopy == null) {
                generatorCopy = new SineTable();
            }

            switch (message.what) {
                case 1: {
                    //определяем ноту
                    generator.configure(AudioRecorder.levels[index].length - 1);
                    generator.source = new SineTable.ValueSource() {
                        @Override
                        public double valueAt(int i) {
                            return AudioRecorder.levels[index][i];
                        }
                    };

                    generatorCopy.offset = generator.offset;
                    generatorCopy.step = generator.step;
                    generatorCopy.count = generator.count;
                    detector.sineTable = generator;

                    // The microphone blinks when this frame takes the detector out of quiet.
                    boolean quiet = detector.isQuiet();
                    detector.process();

                    busy = false;

                    if (quiet) {
                        if (!detector.isQuiet()) {
                            micImage.clearAnimation();
                            micImage.setVisibility(View.VISIBLE);
                            micImage.startAnimation(micFadeAnim);
                        }
                    }

                    if ((detector.note >= 0) && (!detector.isQuiet())) {
                        // At level 12 both detected notes are counted, turned into staff indexes
                        // as 17 - n; for example, note 5 counts for index 12. A negative second
                        // note gives 18 or more and is dropped.
                        if (level == 12) {
                            if ((detector.note < 0) || (detector.note > 17) ||
                                    (detector.secondNote > 17)) {
                                //continue to simple case
                            } else {
                                int index1 = 17 - detector.note;
                                int index2 = 17 - detector.secondNote;
                                if (index1 >= 18) {
                                    index1 = -1;
                                }

                                if (index2 >= 18) {
                                    index2 = -1;
                                }
                                //сколько раз выпадает эта нота
                                if ((index1 < noteHits.length) && (index1 >= 0)) {
                                    noteHits[index1]++;
                                }

                                if ((index2 < noteHits.length) && (index2 >= 0)) {
                                    noteHits[index2]++;
                                }
                                int wrong = wrongHits();
                                int right = targetHits();
                                int total = right + wrong;
                                // Once per question, while nine or fewer counts exist and the
                                // targets have at most 2, counts off the targets are cleared. For
                                // example, right 1 and wrong 6 become right 1 and wrong 0.
                                if ((total <= 9) && (firstMiss)) {
                                    firstMiss = false;
                                    if (right <= 2) {
                                        if (noteHits != null) {
                                            for (int ii = 0; ii < noteHits.length; ii++) {
                                                if ((ii == targets[0]) || (ii == targets[1])) {
                                                    continue;
                                                }
                                                noteHits[ii] = 0;
                                            }
                                        }
                                        wrong = wrongHits();
                                        right = targetHits();
                                        total = right + wrong;
                                    }
                                }
                                // Accepts when the targets have at least 4 counts, more than the
                                // others, and each target has at least 2. For example, target
                                // counts 3 and 2 with 1 wrong pass. Two `onAnswerSel` calls are
                                // needed, since two-note levels wait for a second press.
                                if ((right >= 4) && (right > wrong)) {
                                    int hits0 = noteHits != null && (targets[0] >= 0) && (targets[0] < noteHits.length) ? noteHits[targets[0]] : 0;
                                    if (hits0 < 2) {
                                        busy = false;
                                        return;
                                    }
                                    int hits1 = noteHits != null && (targets[1] >= 0) && (targets[1] < noteHits.length) ? noteHits[targets[1]] : 0;
                                    if (hits1 < 2) {
                                        busy = false;
                                        return;
                                    }
                                    selectedAnswer = targets[0];
                                    if (AudioRecorder.recording) {
                                        onAnswerSel(null);
                                    }

                                    selectedAnswer = targets[1];
                                    if (AudioRecorder.recording) {
                                        onAnswerSel(null);
                                    }
                                } else if ((total > 9) && (wrong > right)) {
                                    selectedAnswer = -1;
                                    if (AudioRecorder.recording) {
                                        onAnswerSel(null);
                                    }
                                    selectedAnswer = -1;
                                    if (AudioRecorder.recording) {
                                        onAnswerSel(null);
                                    }
                                } else {
                                    busy = false;
                                    return;
                                }
                                // `nextQuestion`, called inside `onAnswerSel`, has already posted
                                // the next recorder start; this stops the current one.
                                AudioRecorder.releaseRecord();
                                transitioning = false;
                                micImage.setVisibility(View.GONE);
                                micImage.clearAnimation();
                                busy = false;
                                return;
                            }
                        }
                        //auto guess
                        if ((selectedAnswer == detector.note) && (selectedAnswer >= 0) && (repeatCount > 0) && ((level == 10) || (level == 11))) {
                            //имитируем три нажатия в 10 и 11 уровнях
                            repeatCount++;
                            if (repeatCount > 2) {
                                selectedAnswer = 17 - selectedAnswer;
                                if (selectedAnswer != targets[0]) {
                                    selectedAnswer = -1;
                                    repeatCount = 0;
                                }
                                if (AudioRecorder.recording) {
                                    onAnswerSel(null);
                                }
                                AudioRecorder.releaseRecord();
                                transitioning = false;
                                micImage.setVisibility(View.GONE);
                                micImage.clearAnimation();
                                busy = false;
                                selectedAnswer = -1;
                                repeatCount = 0;
                            }
                        } else {
                            selectedAnswer = detector.note;
                            repeatCount = 1;
                        }
                    }
                    break;
                }
            }
            // Every message other than what 1 also ends here.
            busy = false;
        }
    }
}
