/*
 * Tests the guitar levels, where answers come from sound rather than taps. Each test starts the
 * trainer at a level with or without microphone permission and waits for the detector's warm-up to
 * finish. It then plays tones through the test microphone and waits until the answer count
 * changes. The checks cover a right note, a ringing string that must not count twice, a wrong
 * note, a two-note chord at level 12, and the fallback to level 9 when the permission is missing.
 */
package ru.talrolor.music;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static ru.talrolor.music.TestApp.until;

import android.Manifest;
import android.widget.TextView;

import app.audio.PitchDetector;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import ru.talrolor.music.teacher.R;

/**
 * Levels 10-12 are answered by playing into the microphone.
 */
@RunWith(RobolectricTestRunner.class)
public class GuitarLevelsTest {

    @Test
    public void playedNoteAnswersTheQuestion() {
        TestApp.Microphone mic = new TestApp.Microphone();
        ActivityController<MainActivity> controller = TestApp.start(10, 10, true);
        MainActivity activity = controller.get();
        assertEquals(activity.getString(R.string.noise_detection), ShadowToast.getTextOfLatestToast());
        // Frames played during the warm-up are reported as quiet, so the test waits for it to end
        // before playing.
        until(() -> activity.detector != null && activity.detector.warmup == 0);

        int target = MainActivity.targets[0];
        // targets holds staff indices, and detector note n is staff index 17 - n, so the played
        // pitch is bins[17 - target].
        mic.play(1, PitchDetector.bins[17 - target]);
        until(() -> MainActivity.answerCount == 1);
        assertEquals(target, MainActivity.answers[0]);
        assertTrue(((TextView) activity.findViewById(R.id.progressInfo)).getText().toString().contains("Correct: 100%"));

        // The string still rings into the next question: it is not heard as an answer.
        mic.play(40, PitchDetector.bins[17 - target]);
        assertEquals(1, MainActivity.answerCount);

        // This call passes no pitches, so the microphone plays frames with nothing in them.
        mic.play(20);
        // Shifting the correct detector note 17 - target by 9 places modulo 18 always gives
        // another note. For target 0, it gives (17 + 9) % 18 = 8.
        int wrong = (17 - MainActivity.targets[0] + 9) % 18;
        mic.play(1, PitchDetector.bins[wrong]);
        until(() -> MainActivity.answerCount == 2);
        assertEquals(-1, MainActivity.answers[1]);
        assertEquals(activity.getString(R.string.error), ShadowToast.getTextOfLatestToast());
        controller.pause().stop().destroy();
    }

    @Test
    public void levelTwelveHearsTwoNotesAtOnce() {
        TestApp.Microphone mic = new TestApp.Microphone();
        ActivityController<MainActivity> controller = TestApp.start(12, 12, true);
        MainActivity activity = controller.get();
        until(() -> activity.detector != null && activity.detector.warmup == 0);
        // C3 and A3: no overtone of one another.
        MainActivity.targets[0] = 12;
        MainActivity.targets[1] = 7;
        mic.play(1, PitchDetector.bins[5], PitchDetector.bins[10]);
        until(() -> MainActivity.answerCount == 1);
        assertTrue(MainActivity.answers[0] >= 0);
        controller.pause().stop().destroy();
    }

    @Test
    public void withoutTheMicrophoneTheLevelIsHeldAtNine() {
        ActivityController<MainActivity> controller = TestApp.start(10, 10, false);
        // The test starts at level 10 without permission, and the activity drops to 9 while asking
        // for RECORD_AUDIO.
        assertEquals(9, MainActivity.level);
        assertEquals(Manifest.permission.RECORD_AUDIO,
                shadowOf(controller.get()).getLastRequestedPermission().requestedPermissions[0]);
        controller.pause().stop().destroy();
    }
}
