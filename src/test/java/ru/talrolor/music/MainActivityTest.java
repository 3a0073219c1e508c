/*
 * Tests the note trainer answered by taps, across levels 0 to 9, along with its round results,
 * help, sound, naming, reset, menu and rating prompts. Each test starts the activity through
 * TestApp at a chosen level and reads the static question state: targets, targetOctaves, answers,
 * answerCount and toneIds. Answers are given by tapping note buttons or staff cells. Dialogs are
 * answered by pressing their buttons and then idling the looper. Saved state is checked in the
 * level_info and menu shared preferences.
 */
package ru.talrolor.music;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static ru.talrolor.music.TestApp.context;
import static ru.talrolor.music.TestApp.idle;
import static ru.talrolor.music.TestApp.menu;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import ru.talrolor.music.teacher.R;

/**
 * The note trainer, answered by taps.
 */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    /**
     * These are the tone resource names in staff-index order, so TONES[i] is the tone for staff
     * index i.
     */
    static final String[] TONES = {"la_1", "sol_1", "fa_1", "mi_1", "re_1", "do_1", "si_2", "la_2", "sol_2",
            "fa_2", "mi_2", "re_2", "do_2", "si_3", "la_3", "sol_3", "fa_3", "mi_3"};

    static String progress(MainActivity activity) {
        return ((TextView) activity.findViewById(R.id.progressInfo)).getText().toString();
    }

    static int drawable(View view) {
        // This reads back the drawable resource a view's background was built from, so tests can
        // compare colours and shapes.
        return shadowOf(view.getBackground()).getCreatedFromResId();
    }

    static String name(int resource) {
        return context().getResources().getResourceEntryName(resource);
    }

    static int staffIndex(MainActivity activity, int slot) {
        // This converts the question in the given slot to the staff index used by TONES and by
        // noteViews.
        return activity.noteIndex(MainActivity.targets[slot], MainActivity.targetOctaves[slot]);
    }

    static void tapButton(MainActivity activity, int button) {
        // guitarButtonArray is indexed by target, so tapping targets[slot] gives the right answer.
        activity.guitarButtonArray[button].performClick();
    }

    /** The visible cell of a staff row: from level 8 the first cell of a double row is hidden. */
    static void tapCell(MainActivity activity, int row) {
        TextView[] cells = activity.noteViews[row];
        cells[cells.length - 1].performClick();
    }

    static int levelSaved() {
        // Returns -1 when no level has been saved.
        return context().getSharedPreferences("level_info", Context.MODE_PRIVATE).getInt("level", -1);
    }

    @Test
    public void opensAtTheSavedLevelWithAQuestion() {
        MainActivity activity = TestApp.start(2, 5, false).get();
        assertEquals("Level - 2", activity.getTitle().toString());
        assertEquals(View.VISIBLE, activity.notes1.getVisibility());
        // A new round shows zero time, 100 questions left and 0% correct.
        assertEquals("Time: 00:00\nLeft: 100\nCorrect: 0%", progress(activity));
    }

    @Test
    public void noteButtonsAnswerLevelsZeroToThree() {
        MainActivity activity = TestApp.start(1, 1, false).get();
        int shown = staffIndex(activity, 0);
        tapButton(activity, MainActivity.targets[0]);
        assertEquals(1, MainActivity.answerCount);
        // One right answer at level 1 leaves 69 questions, and a new question is shown.
        assertTrue(progress(activity).endsWith("Left: 69\nCorrect: 100%"));
        assertTrue(shown != staffIndex(activity, 0));

        // Adding 1 modulo 7 always chooses a different one of the seven buttons, so the answer is
        // wrong.
        tapButton(activity, (MainActivity.targets[0] + 1) % 7);
        assertEquals(-1, MainActivity.answers[1]);
        assertEquals(activity.getString(R.string.error), ShadowToast.getTextOfLatestToast());
        // One right answer out of two gives 50%.
        assertTrue(progress(activity).endsWith("Correct: 50%"));

        activity = TestApp.start(3, 3, false).get();
        tapButton(activity, MainActivity.targets[0]);
        // At level 3 a question has two notes, and it counts as answered only after both are
        // tapped.
        assertEquals(0, MainActivity.answerCount);
        tapButton(activity, MainActivity.targets[1]);
        assertEquals(1, MainActivity.answerCount);
        assertTrue(MainActivity.answers[0] >= 0);
    }

    @Test
    public void staffCellsAnswerLevelsFourToNine() {
        MainActivity activity = TestApp.start(4, 4, false).get();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.help_color).getVisibility());
        // Level 4 always shows the target's cell in its bold band: look at other rows.
        int target = MainActivity.targets[0];
        // Row 10 is used when the target is row 9, so the checked row is never in the target's
        // band.
        assertEquals(R.drawable.g_slide_color_red, drawable(activity.noteViews[target == 9 ? 10 : 9][0]));
        // The open strings' cells are square.
        assertTrue(name(drawable(activity.noteViews[target == 11 ? 8 : 11][0])).startsWith("gsq_slide_color_"));
        tapCell(activity, MainActivity.targets[0]);
        // Adding 1 modulo 18 always chooses another row, so this answer is wrong.
        tapCell(activity, (MainActivity.targets[0] + 1) % 18);
        assertEquals(2, MainActivity.answerCount);
        assertEquals(-1, MainActivity.answers[1]);
        assertTrue(MainActivity.answers[0] >= 0);

        activity = TestApp.start(6, 6, false).get();
        // From level 6 the rows show the plain state drawable instead of the colour bands.
        assertEquals(R.drawable.g_slide_state, drawable(activity.noteViews[9][0]));
        tapCell(activity, MainActivity.targets[0]);
        assertEquals(0, MainActivity.answerCount);
        tapCell(activity, MainActivity.targets[1]);
        assertEquals(1, MainActivity.answerCount);
        assertTrue(MainActivity.answers[0] >= 0);

        activity = TestApp.start(9, 9, false).get();
        tapCell(activity, MainActivity.targets[0]);
        tapCell(activity, MainActivity.targets[1]);
        // At level 9 a question has three notes, so two taps do not finish it.
        assertEquals(0, MainActivity.answerCount);
        tapCell(activity, MainActivity.targets[2]);
        assertEquals(1, MainActivity.answerCount);
        assertTrue(MainActivity.answers[0] >= 0);
    }

    static void press(AlertDialog dialog, int which) {
        dialog.getButton(which).performClick();
        // Idling runs the work posted by the button, such as saving the level or restarting the
        // round.
        idle(0);
    }

    static AlertDialog playRound(MainActivity activity, int answers, boolean right) {
        for (int i = 0; i < answers; i++) {
            int target = MainActivity.targets[0];
            // A wrong answer taps the next button modulo 7.
            tapButton(activity, right ? target : (target + 1) % 7);
        }
        // This returns the most recent dialog, which is the round result only if the taps finished
        // the round.
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    @Test
    public void passedRoundOffersTheNextLevel() {
        MainActivity activity = TestApp.start(0, 0, false).get();
        // Thirty right answers finish a round at level 0.
        AlertDialog dialog = playRound(activity, 30, true);
        assertTrue(shadowOf(dialog).getMessage().toString().endsWith(activity.getString(R.string.good_result)));
        // Level 0 offers no neutral button, unlike level 3 with the microphone granted.
        assertEquals(View.GONE, dialog.getButton(DialogInterface.BUTTON_NEUTRAL).getVisibility());
        // The negative button moves on, so level 1 is saved and shown.
        press(dialog, DialogInterface.BUTTON_NEGATIVE);
        assertEquals(1, levelSaved());
        assertEquals("Level - 1", activity.getTitle().toString());

        ActivityController<MainActivity> controller = TestApp.start(3, 3, true);
        activity = controller.get();
        // Two hundred taps finish the level 3 round, each question taking two taps.
        for (int i = 0; i < 100; i++) {
            tapButton(activity, MainActivity.targets[0]);
            tapButton(activity, MainActivity.targets[1]);
        }
        dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(activity.getString(R.string.skip_guitar),
                dialog.getButton(DialogInterface.BUTTON_NEUTRAL).getText().toString());
        // The neutral button skips straight to the guitar levels and saves level 10.
        press(dialog, DialogInterface.BUTTON_NEUTRAL);
        assertEquals(10, levelSaved());
        controller.pause().stop().destroy();
    }

    @Test
    public void failedOrLateRoundKeepsTheLevel() {
        MainActivity activity = TestApp.start(0, 0, false).get();
        AlertDialog dialog = playRound(activity, 30, false);
        assertEquals(activity.getString(R.string.bad_result), shadowOf(dialog).getMessage().toString());
        // The positive button keeps the player at level 0.
        press(dialog, DialogInterface.BUTTON_POSITIVE);
        assertEquals(0, MainActivity.level);

        activity = TestApp.start(0, 0, false).get();
        playRound(activity, 1, true);
        // The round started 11 minutes ago.
        MainActivity.startTime -= 11 * 60 * 1000;
        dialog = playRound(activity, 29, true);
        assertEquals(activity.getString(R.string.bad_time), shadowOf(dialog).getMessage().toString());
        assertEquals(0, levelSaved());
    }

    @Test
    public void helpShowsTheLabelsOrMarksTheTargetCells() {
        MainActivity activity = TestApp.start(1, 1, false).get();
        assertEquals(View.GONE, activity.lineNoNotes.getVisibility());
        menu(activity, R.id.action_help);
        assertEquals(View.VISIBLE, activity.lineNotes.getVisibility());
        // The first help toggle shows the note labels, the second row of labels and the next
        // button. The second toggle hides the second row again.
        assertEquals(View.VISIBLE, activity.lineNoNotes.getVisibility());
        assertEquals(View.VISIBLE, activity.nextButton.getVisibility());
        menu(activity, R.id.action_help);
        assertEquals(View.GONE, activity.lineNoNotes.getVisibility());

        activity = TestApp.start(4, 4, false).get();
        TextView cell = activity.noteViews[MainActivity.targets[0]][0];
        menu(activity, R.id.action_help);
        // Accepted names are g, an optional s and q, then b_, which is a marked form of the cell's
        // drawable.
        assertTrue(name(drawable(cell)).matches("gs?q?b_.*"));
        // A tag of -2 marks the cell as the target that help has highlighted.
        assertEquals(-2, cell.getTag());
    }

    @Test
    public void soundPlaysTheQuestionsTones() {
        MainActivity activity = TestApp.start(1, 1, false).get();
        assertEquals(TONES[staffIndex(activity, 0)], name(MainActivity.toneIds[0]));
        menu(activity, R.id.action_sound);
        // The shadow pool plays a sound only after it is told the resource has loaded.
        shadowOf(activity.soundPool).notifyResourceLoaded(MainActivity.toneIds[0], true);
        assertTrue(shadowOf(activity.soundPool).wasResourcePlayed(MainActivity.toneIds[0]));

        // menu returns the toggled item, which is then checked and saved as play in the menu
        // preferences.
        assertTrue(menu(activity, R.id.action_playalways).isChecked());
        assertTrue(context().getSharedPreferences("menu", Context.MODE_PRIVATE).getBoolean("play", false));
        tapButton(activity, MainActivity.targets[0]);
        // An answer releases the pool. After 1000 ms a new pool plays the next question's tone.
        assertNull(activity.soundPool);
        idle(1000);
        shadowOf(activity.soundPool).notifyResourceLoaded(MainActivity.toneIds[0], true);
        assertTrue(shadowOf(activity.soundPool).wasResourcePlayed(MainActivity.toneIds[0]));
    }

    @Test
    public void useHNamesTheNoteB() {
        MainActivity activity = TestApp.start(1, 1, false).get();
        assertTrue(menu(activity, R.id.action_useh).isChecked());
        // The new button label appears only after the looper has idled.
        idle(500);
        assertEquals("H", activity.guitarButtonArray[6].getText().toString());
        assertEquals("H", ((TextView) activity.findViewById(R.id.textView3)).getText().toString());
        // The second toggle switches back to B and stores use_h as false.
        assertFalse(menu(activity, R.id.action_useh).isChecked());
        idle(500);
        assertEquals("B", activity.guitarButtonArray[6].getText().toString());
        assertFalse(context().getSharedPreferences("menu", Context.MODE_PRIVATE).getBoolean("use_h", true));
    }

    @Test
    public void resetRestartsOnTheChosenLevel() {
        MainActivity activity = TestApp.start(4, 5, false).get();
        menu(activity, R.id.action_reset);
        ShadowAlertDialog dialog = shadowOf(ShadowAlertDialog.getLatestAlertDialog());
        // Levels 0 to 5 are offered, up to the highest level given to start, and item i stands for
        // level i.
        assertEquals(6, dialog.getItems().length);
        assertEquals("Level - 5", dialog.getItems()[5].toString());
        dialog.clickOnItem(2);
        assertEquals(2, levelSaved());
        assertTrue(activity.isFinishing());
        // Choosing a level finishes the activity, and the next started activity opens at that
        // level.
        assertEquals("Level - 2", TestApp.next(activity, MainActivity.class).get().getTitle().toString());
    }

    @Test
    public void menuOpensTheOtherScreensAndLinks() {
        MainActivity activity = TestApp.start(1, 7, false).get();
        menu(activity, R.id.action_play);
        // With 7 as the second start argument, the play screen is refused with a toast and nothing
        // is started. With 8 it opens NotesActivity.
        assertEquals(activity.getString(R.string.m_noPlay), ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(activity).getNextStartedActivity());

        activity = TestApp.start(1, 8, false).get();
        menu(activity, R.id.action_play);
        assertNotNull(TestApp.next(activity, NotesActivity.class).get());
        menu(activity, R.id.action_tuner);
        // The tuner and metronome are destroyed at once so their resources do not carry into other
        // tests.
        TestApp.next(activity, TunnerActivity.class).pause().stop().destroy();
        menu(activity, R.id.action_metr);
        TestApp.next(activity, MetronomActivity.class).pause().stop().destroy();

        menu(activity, R.id.action_privacy);
        Intent privacy = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, privacy.getAction());
        // The privacy link opens a web page, and rating opens a market link.
        assertEquals("https", privacy.getData().getScheme());
        menu(activity, R.id.action_rate);
        assertEquals("market", shadowOf(activity).getNextStartedActivity().getData().getScheme());
    }

    @Test
    public void backAsksOnceForARating() {
        MainActivity activity = TestApp.start(1, 1, false).get();
        activity.onBackPressed();
        // At level 1, back gives no rating dialog.
        assertNull(ShadowAlertDialog.getLatestAlertDialog());

        activity = TestApp.start(3, 3, false).get();
        activity.onBackPressed();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(activity.getString(R.string.r_title), shadowOf(dialog).getTitle().toString());
        press(dialog, DialogInterface.BUTTON_NEGATIVE);
        assertTrue(activity.isFinishing());
        // The negative button finishes the activity and stores rate2, which ends further prompts.
        assertTrue(context().getSharedPreferences("menu", Context.MODE_PRIVATE).getBoolean("rate2", false));

        TestApp.start(3, 3, false).get().onBackPressed();
        // A later back press shows no new dialog, so the latest dialog is still the earlier one.
        assertEquals(dialog, ShadowAlertDialog.getLatestAlertDialog());
    }
}
