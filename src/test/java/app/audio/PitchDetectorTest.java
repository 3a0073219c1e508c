/*
 * Tests the detector on synthetic frames of summed sine tones, checking the reported note, the
 * second note, the measured deviation and the learned room level. Each test builds a fresh
 * detector examining 240 harmonics and feeds it one frame per hear call. The detector's state
 * carries over between calls on the same detector, which the room-level test relies on.
 */
package app.audio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * The detector's rules, on frames made as AudioRecorder makes them at 8000 Hz: half a second
 * averaged six samples a level.
 */
public class PitchDetectorTest {

    /**
     * A frame of tones given as pairs of pitch (Hz) and amplitude.
     */
    static SineTable frame(double... tones) {
        // 666 levels of six samples each cover 3996 samples at 8000 Hz, just under half a second.
        double[] levels = new double[666];
        for (int i = 0; i < levels.length * 6; i++) {
            for (int t = 0; t < tones.length; t += 2) {
                // Each tone adds its share to the level that sample i falls in, divided by 6 to
                // form the average.
                levels[i / 6] += tones[t + 1] * Math.sin(2 * Math.PI * tones[t] * i / 8000.0) / 6;
            }
        }
        SineTable table = new SineTable();
        table.configure(levels.length - 1);
        // The table reads each level through this function by index.
        table.source = i -> levels[i];
        return table;
    }

    static PitchDetector hear(PitchDetector detector, double... tones) {
        detector.sineTable = frame(tones);
        detector.process();
        return detector;
    }

    static PitchDetector detector() {
        PitchDetector detector = new PitchDetector();
        // At about 2 Hz per harmonic, 240 harmonics reach near 480 Hz, above the top of A4's
        // window at 452.9 Hz.
        detector.init(240);
        return detector;
    }

    @Test
    public void findsEachNoteAndItsPitchBetweenHarmonics() {
        for (int n = 0; n < PitchDetector.bins.length; n++) {
            // Every note is played 30 cents flat with amplitude 3000. The measured deviation must
            // land within 3 cents of center - 30.
            PitchDetector detector = hear(detector(), PitchDetector.bins[n] * Math.pow(2, -30 / 1200.0), 3000);
            assertEquals(n, detector.note);
            assertEquals(-1, detector.secondNote);
            assertEquals(PitchDetector.centers[n] - 30, detector.deviations[n], 3);
        }
    }

    @Test
    public void louderOvertoneIsStillItsFundamentalsNote() {
        double e2 = PitchDetector.bins[0];
        PitchDetector detector = hear(detector(), e2, 1000, 2 * e2, 2500, 3 * e2, 1500, 4 * e2, 800);
        assertEquals(0, detector.note);
        // As loud as a second string: E3 may be one.
        assertEquals(7, detector.secondNote);

        // A4's second harmonic folds back into A4's half semitone, louder than A4 itself.
        double a4 = PitchDetector.bins[17] * Math.pow(2, 5 / 1200.0);
        detector = hear(detector(), a4, 1000, 2 * a4, 2000);
        assertEquals(17, detector.note);
        assertEquals(PitchDetector.centers[17] + 5, detector.deviations[17], 5);
    }

    @Test
    public void twoNotesAtOnce() {
        PitchDetector detector = hear(detector(), PitchDetector.bins[10], 3000, PitchDetector.bins[5], 2000);
        assertEquals(10, detector.note);
        assertEquals(5, detector.secondNote);

        // A string an octave above another is no overtone of it.
        detector = hear(detector(), PitchDetector.bins[7], 3000, PitchDetector.bins[14], 3000);
        assertEquals(7, detector.note);
        assertEquals(14, detector.secondNote);
    }

    @Test
    public void learnsTheRoomThenHearsOnlyWhatRisesAboveIt() {
        PitchDetector detector = detector();
        // For six frames the detector reports quiet whatever it hears.
        detector.warmup = 6;
        for (int i = 0; i < 6; i++) {
            assertTrue(detector.isQuiet());
            assertEquals(-1, hear(detector, 300, 200, 110, 200).note);
        }
        assertEquals(0, detector.warmup);
        // Once the warm-up is over, the same background is not three times the room level, so it
        // stays quiet.
        assertTrue(hear(detector, 300, 200, 110, 200).isQuiet());
        assertEquals(-1, detector.note);

        assertEquals(3, hear(detector, 110, 3000).note);
        assertFalse(detector.isQuiet());
        // After an answer the trainer pulls the room's level halfway up: the ringing string is quiet.
        detector.smoothed = (detector.smoothed + detector.previous) / 2.0;
        // The ringing frame also pulls the room level further toward the string's level P.
        assertEquals(-1, hear(detector, 110, 3000).note);
        // Two silent frames each halve the room level, to about (s + 3P)/16 for a small earlier
        // level s. The string's level P then exceeds three times that level, since 7P > 3s.
        hear(detector);
        hear(detector);
        assertEquals(3, hear(detector, 110, 3000).note);
    }
}
