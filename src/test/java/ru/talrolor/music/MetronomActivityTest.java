/*
 * Tests the metronome screen opened from the trainer's menu. openMetronome fixes the tempo spinner
 * position, opens the screen and marks both click sounds as loaded. Clicks are played from a timer
 * thread, so clicks polls the shadow pool until enough playbacks appear, then pauses and idles
 * before reading them. The tests cover tempo and play/pause visibility, restarting on a tempo
 * change, the time signature buttons, and the accent, sub-beat and volume controls, each checked
 * through the recorded playbacks and their volumes.
 */
package ru.talrolor.music;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static ru.talrolor.music.TestApp.until;

import android.view.View;
import android.widget.TextView;

import java.util.ConcurrentModificationException;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowSoundPool;

import ru.talrolor.music.teacher.R;

/**
 * The metronome, opened from the trainer's menu.
 */
@RunWith(RobolectricTestRunner.class)
public class MetronomActivityTest {

    static ActivityController<MetronomActivity> openMetronome() {
        // Spinner position 9 is set before the screen opens and gives a 250 ms beat. Position 14
        // gives 150 ms.
        MetronomActivity.savedSpinnerPosition = 9;
        MainActivity main = TestApp.start(0, 0, false).get();
        TestApp.menu(main, R.id.action_metr);
        ActivityController<MetronomActivity> controller = TestApp.next(main, MetronomActivity.class);
        ShadowSoundPool pool = shadowOf(controller.get().soundPool);
        // Both sounds must be reported as loaded before any click can be recorded.
        pool.notifyResourceLoaded(R.raw.bit, true);
        pool.notifyResourceLoaded(R.raw.bit2, true);
        return controller;
    }

    /**
     * Waits for the clicks, then pauses: the metronome's timer thread adds to the list.
     */
    static List<ShadowSoundPool.Playback> clicks(MetronomActivity metronome, int sound, int atLeast) {
        ShadowSoundPool pool = shadowOf(metronome.soundPool);
        // A read that collides with the timer thread's append throws. That poll is counted as not
        // yet done and retried.
        until(() -> {
            try {
                return pool.getResourcePlaybacks(sound).size() >= atLeast;
            } catch (ConcurrentModificationException busy) {
                return false;
            }
        });
        // Pausing stops the timer, and the idle lets that finish before the list is read for the
        // last time.
        metronome.imagePause.performClick();
        TestApp.idle(300);
        return pool.getResourcePlaybacks(sound);
    }

    @Test
    public void playClicksAtTheChosenTempoUntilPaused() {
        ActivityController<MetronomActivity> controller = openMetronome();
        MetronomActivity metronome = controller.get();
        metronome.imagePlay.performClick();
        assertEquals(View.GONE, metronome.imagePlay.getVisibility());
        assertEquals(View.VISIBLE, metronome.imagePause.getVisibility());
        assertEquals(250, MetronomActivity.beatIntervalMs);
        // Waiting for beat views 1 and 2 to show in turn confirms that the beat display advances.
        until(() -> metronome.mainBitViews[1].getVisibility() == View.VISIBLE);
        until(() -> metronome.mainBitViews[2].getVisibility() == View.VISIBLE);
        List<ShadowSoundPool.Playback> clicks = clicks(metronome, R.raw.bit, 4);
        // The first beat of a measure plays at full volume, and the following beat at 0.25.
        assertEquals(1f, clicks.get(0).leftVolume, 0);
        assertEquals(0.25f, clicks.get(1).leftVolume, 0.001);
        // Pausing clears the timer field and shows the play button again.
        assertNull(metronome.timer);
        assertEquals(View.VISIBLE, metronome.imagePlay.getVisibility());
        controller.pause().stop().destroy();
    }

    @Test
    public void newTempoWhilePlayingRestartsTheClicks() {
        ActivityController<MetronomActivity> controller = openMetronome();
        MetronomActivity metronome = controller.get();
        metronome.imagePlay.performClick();
        // Changing the spinner while playing restarts the clicks, which the new 150 ms interval
        // shows.
        metronome.spinner.setSelection(14);
        until(() -> MetronomActivity.beatIntervalMs == 150);
        // Earlier playbacks are cleared so that only clicks at the new tempo are counted.
        shadowOf(metronome.soundPool).clearPlayed();
        clicks(metronome, R.raw.bit, 2);
        controller.pause().stop().destroy();
    }

    @Test
    public void timeSignatureButtonsSetThePattern() {
        MetronomActivity metronome = openMetronome().get();
        // Each row gives the button, beats per measure, sub-ticks and the label on sub-beat view
        // 3. Where the label is null, the sub-beat layout must be invisible. The last row restores
        // 4/4.
        Object[][] patterns = {{R.id.radio34, 2, 1, "2/4"}, {R.id.radio22, 1, 3, null}, {R.id.radio24, 1, 1, null},
                {R.id.radio68, 5, 0, "5/8"}, {R.id.radio44, 3, 1, "3/4"}};
        for (Object[] pattern : patterns) {
            metronome.findViewById((Integer) pattern[0]).performClick();
            assertEquals(pattern[1], metronome.beatsPerMeasure);
            assertEquals(pattern[2], metronome.subTicks);
            if (pattern[3] == null) {
                assertEquals(View.INVISIBLE, metronome.secondBitLayout.getVisibility());
            } else {
                assertEquals(pattern[3], ((TextView) metronome.subBitViews[3]).getText().toString());
            }
        }
    }

    @Test
    public void accentSubBeatAndVolumeChangeTheClicks() {
        ActivityController<MetronomActivity> controller = openMetronome();
        MetronomActivity metronome = controller.get();
        ShadowSoundPool pool = shadowOf(metronome.soundPool);
        // The first tap shows beat view 0 and plays nothing. The second tap hides it and plays the
        // main click.
        metronome.mainBitLayout.performClick();
        assertEquals(View.VISIBLE, metronome.mainBitViews[0].getVisibility());
        assertFalse(pool.wasResourcePlayed(R.raw.bit));
        metronome.mainBitLayout.performClick();
        assertEquals(View.GONE, metronome.mainBitViews[0].getVisibility());
        assertTrue(pool.wasResourcePlayed(R.raw.bit));

        // Tapping the sub-beat layout shows sub-beat view 2 and plays the second click sound.
        metronome.secondBitLayout.performClick();
        assertEquals(View.VISIBLE, metronome.subBitViews[2].getVisibility());
        assertTrue(pool.wasResourcePlayed(R.raw.bit2));

        // With the volume bar at 2, the second main click plays at 0.125 instead of 0.25.
        metronome.seekBar.setProgress(2);
        pool.clearPlayed();
        metronome.imagePlay.performClick();
        clicks(metronome, R.raw.bit2, 2);
        assertEquals(0.125f, pool.getResourcePlaybacks(R.raw.bit).get(1).leftVolume, 0.001);
        controller.pause().stop().destroy();
    }
}
