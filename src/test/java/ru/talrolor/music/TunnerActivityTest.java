/*
 * Tests the tuner by opening it from the trainer's menu, with or without the microphone
 * permission, and feeding pitches through the Microphone helper or the EightBitMicrophone shadow.
 * Each test waits with until for the UI or static state to change, since detection runs on the
 * recording thread and reaches the screen through the main looper. Cell 3 is the one the 110 Hz
 * tones land on. Static state in TunnerActivity and AudioRecorder carries between activities, so
 * tests take each controller through to destroy.
 */
package ru.talrolor.music;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static ru.talrolor.music.TestApp.context;
import static ru.talrolor.music.TestApp.idle;
import static ru.talrolor.music.TestApp.until;

import android.Manifest;
import android.content.Context;
import android.media.AudioRecord;
import android.media.SoundPool;
import android.os.Vibrator;
import android.view.View;

import app.audio.AudioRecorder;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowSoundPool;

import ru.talrolor.music.teacher.R;

/**
 * The tuner, opened from the trainer's menu.
 */
@RunWith(RobolectricTestRunner.class)
public class TunnerActivityTest {

    static ActivityController<TunnerActivity> openTuner(boolean microphone) {
        MainActivity main = TestApp.start(0, 0, microphone).get();
        TestApp.menu(main, R.id.action_tuner);
        return TestApp.next(main, TunnerActivity.class);
    }

    static int arrow(TunnerActivity tuner) {
        // Zero stands for a hidden arrow, so callers can wait for it to vanish.
        return tuner.arrow.getVisibility() == View.VISIBLE ? shadowOf(tuner.arrow.getDrawable()).getCreatedFromResId() : 0;
    }

    /**
     * 1200 cents make an octave, so a2(10) = 110 × 2^(10/1200) ≈ 110.64 Hz, a2(-40) ≈ 107.49 Hz
     * and a2(40) ≈ 112.57 Hz.
     */
    static double a2(int cents) {
        return 110.0 * Math.pow(2, cents / 1200.0);
    }

    @Test
    public void arrowShowsHowFarThePlayedNoteIs() {
        TestApp.Microphone mic = new TestApp.Microphone();
        ActivityController<TunnerActivity> controller = openTuner(true);
        TunnerActivity tuner = controller.get();
        // Tones are only set once warmup reads zero, so the readings checked below all come after
        // it.
        until(() -> tuner.detector.warmup == 0);

        // Ten cents sharp is in tune: the cell and mark light, and the vibration follows.
        mic.hz = new double[]{a2(10)};
        until(() -> arrow(tuner) == R.drawable.direction_ok);
        assertEquals(View.VISIBLE, tuner.noteMarks[3].getVisibility());
        assertEquals(R.drawable.g_slide_sel, shadowOf(tuner.noteCells[3].getBackground()).getCreatedFromResId());
        Vibrator vibrator = (Vibrator) context().getSystemService(Context.VIBRATOR_SERVICE);
        until(() -> shadowOf(vibrator).getPattern() != null);

        // Forty cents flat shows the up arrow, forty sharp the down arrow.
        mic.hz = new double[]{a2(-40)};
        until(() -> arrow(tuner) == R.drawable.direction_up);
        mic.hz = new double[]{a2(40)};
        until(() -> arrow(tuner) == R.drawable.direction_down);
        mic.hz = new double[0];
        // Silence both hides the mark and clears the arrow, so the wait needs both.
        until(() -> tuner.noteMarks[3].getVisibility() == View.GONE && arrow(tuner) == 0);
        // Taking the controller through pause, stop and destroy in that order runs the activity's
        // teardown before the next test.
        controller.pause().stop().destroy();
    }

    @Test
    public void withoutTheMicrophoneItAsksAndCloses() {
        ActivityController<TunnerActivity> controller = openTuner(false);
        // Without the granted permission, the tuner requests RECORD_AUDIO and is already finishing
        // after the same setup.
        assertEquals(Manifest.permission.RECORD_AUDIO,
                shadowOf(controller.get()).getLastRequestedPermission().requestedPermissions[0]);
        assertTrue(controller.get().isFinishing());
        controller.pause().stop().destroy();
    }

    @Test
    public void tappedCellPlaysItsToneUntilTappedAgain() {
        new TestApp.Microphone();
        ActivityController<TunnerActivity> controller = openTuner(true);
        TunnerActivity tuner = controller.get();

        // The tap comes before the delayed start: listening stays off while the tone plays.
        tuner.noteCells[3].performClick();
        // 900 ms of looper time passes before isRunning is checked.
        idle(900);
        assertFalse(tuner.isRunning);
        assertEquals(View.VISIBLE, tuner.noteMarks[3].getVisibility());
        ShadowSoundPool pool = shadowOf(TunnerActivity.soundPool);
        // The shadow pool plays nothing until a load is reported, so the test completes the load
        // of la_3 by hand.
        pool.notifyResourceLoaded(R.raw.la_3, true);
        assertTrue(pool.wasResourcePlayed(R.raw.la_3));
        // Clearing the record and idling 2 s more shows the tone is played again, not only once.
        pool.clearPlayed();
        idle(2000);
        assertTrue(pool.wasResourcePlayed(R.raw.la_3));

        tuner.noteCells[3].performClick();
        // The second tap sets the static soundPool to null; the test keeps its own shadow to check
        // that nothing more plays.
        assertNull(TunnerActivity.soundPool);
        pool.clearPlayed();
        idle(2000);
        assertFalse(pool.wasResourcePlayed(R.raw.la_3));
        assertTrue(tuner.isRunning);
        // Listening resumed means the recorder's static handler is the tuner's detectHandler
        // again.
        assertEquals(tuner.detectHandler, AudioRecorder.handler);
        controller.pause().stop().destroy();
    }

    @Test
    public void revertSwitchesBetweenGuitarAndNotes() {
        new TestApp.Microphone();
        ActivityController<TunnerActivity> controller = openTuner(true);
        TunnerActivity tuner = controller.get();
        // The tap comes after listening has started here, and stops it.
        until(() -> tuner.isRunning);
        tuner.noteCells[3].performClick();
        assertFalse(tuner.isRunning);
        TestApp.menu(tuner, R.id.action_revert);
        assertEquals(View.GONE, tuner.findViewById(R.id.guitar_view).getVisibility());
        assertEquals(View.VISIBLE, tuner.findViewById(R.id.notes_view).getVisibility());
        // The default of true makes this check fail if nothing false was written under guitar.
        assertFalse(context().getSharedPreferences("tuner_info", 0).getBoolean("guitar", true));
        // The notes view has no cells to tap: the chosen note's tone ends and listening resumes.
        assertNull(TunnerActivity.soundPool);
        until(() -> tuner.isRunning);
        controller.pause().stop().destroy();

        // A new tuner reads the saved choice and opens on the notes view; reverting again brings
        // back the guitar.
        controller = openTuner(true);
        assertEquals(View.VISIBLE, controller.get().findViewById(R.id.notes_view).getVisibility());
        TestApp.menu(controller.get(), R.id.action_revert);
        assertEquals(View.VISIBLE, controller.get().findViewById(R.id.guitar_view).getVisibility());
        controller.pause().stop().destroy();
    }

    /**
     * A microphone that takes 8-bit sound, unsigned around 128, as some devices do: a faint 50 Hz
     * hum and the tone hz. Its reads fail once it is lost, as when another app takes it.
     */
    @Implements(AudioRecord.class)
    public static class EightBitMicrophone {
        /**
         * Static, because Robolectric makes a new shadow for each AudioRecord while the test sets
         * them on the class; sample keeps counting across recorders.
         */
        static volatile double hz;
        static volatile boolean lost;
        static long sample;

        @Implementation
        protected static int native_get_min_buff_size(int sampleRate, int channels, int encoding) {
            // A quarter second of samples whatever the channels or encoding, e.g. 2000 at 8000 Hz.
            return sampleRate / 4;
        }

        @Implementation
        protected int native_read_in_byte_array(byte[] data, int offset, int size, boolean blocking) {
            if (lost) {
                return AudioRecord.ERROR_DEAD_OBJECT;
            }
            for (int i = 0; i < size; i++, sample++) {
                double t = sample / 8000.0;
                // The value stays within 128 ± 62, i.e. 66 to 190, which fits an unsigned byte; in
                // Java's signed byte, values above 127 read negative, e.g. 190 becomes -66.
                data[offset + i] = (byte) (128 + 2 * Math.sin(2 * Math.PI * 50 * t) + 60 * Math.sin(2 * Math.PI * hz * t));
            }
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
            return size;
        }
    }

    @Test
    @Config(shadows = EightBitMicrophone.class)
    public void eightBitSoundIsHeardAndALostMicrophoneStopsListening() {
        // AudioRecorder.ready is cleared before the run and after it, so neither this test nor a
        // later one starts with a value left by another test.
        AudioRecorder.ready = false;
        ActivityController<TunnerActivity> controller = openTuner(true);
        TunnerActivity tuner = controller.get();
        until(() -> tuner.detector.warmup == 0);
        EightBitMicrophone.hz = a2(0);
        // stableNote reaching 3 shows the 8-bit 110 Hz tone is found in the same cell as the
        // 16-bit tones, despite the hum.
        until(() -> tuner.stableNote == 3);
        EightBitMicrophone.lost = true;
        // Once reads return the error, recording is expected to stop on its own, with no call from
        // the test.
        until(() -> !AudioRecorder.recording);
        controller.pause().stop().destroy();
        AudioRecorder.ready = false;
    }
}
