/*
 * Turns one frame of averaged sound levels into the guitar note being played, an optional second
 * note, and the measured pitch of that note. process reads the frame through sineTable, removes
 * its mean and takes its RMS level. It compares that level with a slowly learned room level, and a
 * quiet frame only updates that room level. A loud frame is turned into harmonic magnitudes by
 * spectrum, and findPeak searches them for a peak near each note. The strongest peak is mapped to
 * its fundamental, and a second note is chosen among the other peaks. init must run before
 * process, and sineTable must be set before each call.
 */
package app.audio;

/**
 * Finds the guitar notes in one frame of a {@link SineTable}: half a second of sound averaged to
 * levels, where lookup(i) gives the angle point.x from -PI to PI across the frame and the level
 * point.y. Harmonic k of the table is therefore about 2k Hz at any sample rate.
 */
public class PitchDetector {

    /**
     * The 18 natural notes of a guitar, E2 to A4, in Hz. Detector note n is tuner cell n and staff
     * index 17 - n.
     */
    public static final double[] bins = {82.41, 87.31, 98.00, 110.00, 123.47, 130.81, 146.83, 164.81, 174.61,
            196.00, 220.00, 246.94, 261.63, 293.66, 329.63, 349.23, 392.00, 440.00};

    /**
     * Each note's pitch in cents from A4, the scale of deviations.
     */
    public static final double[] centers = new double[bins.length];

    /**
     * Each note's width in cents: a semitone.
     */
    public static final int[] noteWidths = new int[bins.length];

    static {
        for (int n = 0; n < bins.length; n++) {
            // A4 at 440 Hz gives 0 cents, and E2 at 82.41 Hz gives about -2900, twenty-nine
            // semitones below.
            centers[n] = cents(bins[n]);
            noteWidths[n] = 100;
        }
    }

    /**
     * process reads count and calls lookup(i), which leaves each value in the shared point field.
     */
    public SineTable sineTable;

    /**
     * Frames left to learn the room's level; the detector reports quiet until they are done.
     */
    public int warmup = 0;

    /**
     * The room's level: a frame is heard only when its level rises clearly above it.
     */
    public double smoothed = 0.0;

    /**
     * The level of the last frame.
     */
    public double previous = 0.0;

    /**
     * The note of the last frame, -1 for none.
     */
    public int lastNote = -1;

    /**
     * The note played, -1 when quiet or none, and a second note sounding with it, else -1. The
     * second note is preferably no overtone of the first; else the loudest whole multiple of it.
     */
    public int note = -1;
    public int secondNote = -1;

    /**
     * The measured pitch, in cents on the scale of centers, of the sound last detected as each note.
     */
    public double[] deviations = new double[bins.length];

    /**
     * findPeak writes peaks and pitches for every note in each loud frame. fundamentalOf and
     * isHarmonic read them afterwards. magnitudes is sized harmonics + 2 so that findPeak can read
     * index k + 1 at k = harmonics.
     */
    private int harmonics;
    private double[] magnitudes;
    private final double[] peaks = new double[bins.length];
    private final double[] pitches = new double[bins.length];

    /**
     * Examines harmonics 1 to harmonics of each frame.
     */
    public void init(int harmonics) {
        this.harmonics = harmonics;
        magnitudes = new double[harmonics + 2];
    }

    public boolean isQuiet() {
        // Example: with a room level of 10, a frame level of 30 counts as quiet and a level of 31
        // is heard.
        return warmup > 0 || previous <= smoothed * 3.0;
    }

    public void process() {
        // Both are reset before any early return, so a quiet frame always reports -1.
        note = -1;
        secondNote = -1;
        int count = sineTable.count;
        // The values are copied out because each lookup overwrites the same point.
        double[] x = new double[count];
        double[] y = new double[count];
        double mean = 0;
        for (int i = 0; i < count; i++) {
            sineTable.lookup(i);
            x[i] = sineTable.point.x;
            y[i] = sineTable.point.y;
            mean += y[i];
        }
        mean /= count;
        double power = 0;
        for (int i = 0; i < count; i++) {
            // Removing the mean keeps a constant offset out of the level and out of the lowest
            // harmonics.
            y[i] -= mean;
            power += y[i] * y[i];
        }
        // This is the RMS level of the frame without its mean.
        previous = Math.sqrt(power / count);
        if (isQuiet()) {
            // The room's level follows the quiet frames: the warm-up, a dying string, silence.
            if (warmup > 0) warmup--;
            // The room level moves halfway to each quiet frame. From 0, two frames at level 20
            // give 10 and then 15.
            smoothed = (smoothed + previous) / 2.0;
            lastNote = -1;
            return;
        }

        spectrum(x, y);
        // The frame spans (count - 1) of count level steps of half a second.
        double hz = 2.0 * count / (count - 1);
        int strongest = -1;
        for (int n = 0; n < bins.length; n++) {
            findPeak(n, hz);
            // Only notes with a peak compete, and on equal peaks the lower note keeps the place.
            if (peaks[n] > 0 && (strongest < 0 || peaks[n] > peaks[strongest])) strongest = n;
        }
        if (strongest >= 0) {
            note = fundamentalOf(strongest);
            int other = -1;
            int multiple = -1;
            for (int n = 0; n < bins.length; n++) {
                // A candidate for the second note needs at least a quarter of the strongest peak
                // and must not be a whole multiple of note.
                if (n != note && peaks[n] >= peaks[strongest] * 0.25 && !isHarmonic(note, n)
                        && (other < 0 || peaks[n] > peaks[other])) other = n;
                // A second string at a whole multiple of note sounds at least half as loud as the
                // loudest peak.
                if (peaks[n] >= peaks[strongest] * 0.5 && isHarmonic(note, n)
                        && (multiple < 0 || peaks[n] > peaks[multiple])) multiple = n;
            }
            // If no independent candidate exists, or the candidate's own fundamental is note, the
            // loud multiple is used, which may be -1. Otherwise the candidate's fundamental is
            // used.
            secondNote = other < 0 || fundamentalOf(other) == note ? multiple : fundamentalOf(other);
            // Only the note reported in this frame gets its deviation updated; the other entries
            // keep their earlier values.
            deviations[note] = cents(pitches[note]);
        }
        lastNote = note;
    }

    /**
     * Magnitudes of harmonics 1 to harmonics under a Hann window, 0.5 + 0.5 cos(x).
     */
    private void spectrum(double[] x, double[] y) {
        double[] re = new double[harmonics + 2];
        double[] im = new double[harmonics + 2];
        for (int i = 0; i < x.length; i++) {
            // The weight is 1 at angle 0 and falls to 0 at ±PI, so the ends of the frame fade out.
            double v = y[i] * (0.5 + 0.5 * Math.cos(x[i]));
            double c = Math.cos(x[i]);
            double s = Math.sin(x[i]);
            // pc and ps hold cos(kx) and sin(kx). They are stepped by the angle-addition formulas,
            // so the inner loop calls no trigonometric function.
            double pc = c;
            double ps = s;
            for (int k = 1; k <= harmonics + 1; k++) {
                re[k] += v * pc;
                im[k] += v * ps;
                // t keeps the new cosine until ps has been updated with the old pc.
                double t = pc * c - ps * s;
                ps = pc * s + ps * c;
                pc = t;
            }
        }
        for (int k = 1; k <= harmonics + 1; k++) {
            // Index 0 is never filled. Index harmonics + 1 exists only as a right neighbour for
            // findPeak.
            magnitudes[k] = Math.hypot(re[k], im[k]);
        }
    }

    /**
     * The strongest local maximum whose pitch, interpolated between the harmonics on a log
     * parabola, lies within half a semitone of note n and is no folded-back overtone; peaks[n] is
     * 0 where there is none.
     */
    private void findPeak(int n, double hz) {
        peaks[n] = 0;
        // The window spans a quarter tone on each side. For A4 that is about 427.5 to 452.9 Hz.
        double low = bins[n] * Math.pow(2, -1 / 24.0);
        double high = bins[n] * Math.pow(2, 1 / 24.0);
        // Starting at 2 keeps k - 1 at 1 or more, and stopping at harmonics keeps k + 1 within
        // magnitudes. For A4 at 2.003 Hz per harmonic, the search covers k from 213 to 227, capped
        // at harmonics.
        for (int k = Math.max(2, (int) (low / hz)); k <= Math.min(harmonics, (int) (high / hz) + 1); k++) {
            // k must be higher than its left neighbour, at least as high as its right one, and
            // higher than the best peak so far. Both neighbours must be positive so that their
            // logarithms exist.
            if (magnitudes[k] <= magnitudes[k - 1] || magnitudes[k] < magnitudes[k + 1]
                    || magnitudes[k] <= peaks[n] || magnitudes[k - 1] <= 0 || magnitudes[k + 1] <= 0) continue;
            double a = Math.log(magnitudes[k - 1]);
            double b = Math.log(magnitudes[k]);
            double c = Math.log(magnitudes[k + 1]);
            // This is the vertex of the parabola through the three log magnitudes. With equal
            // neighbours a and c the offset is 0, and the pitch is k × hz.
            double pitch = (k + 0.5 * (a - c) / (a - 2 * b + c)) * hz;
            // The recorder's averaging folds the second harmonic of table harmonic F, when above
            // half its level rate, back to count - 1 - 2F: a peak there, with F heard apart from
            // it, is no note of its own.
            int f = (int) Math.round((sineTable.count - 1 - pitch / hz) / 2);
            // The peak is dropped if the interpolated pitch leaves the window. It is also dropped
            // if the harmonic f, lying more than 2 away and within range, carries at least a tenth
            // of this peak's magnitude.
            if (pitch < low || pitch > high
                    || Math.abs(f - k) > 2 && f <= harmonics && magnitudes[f] >= magnitudes[k] * 0.1) continue;
            peaks[n] = magnitudes[k];
            pitches[n] = pitch;
        }
    }

    /**
     * The lowest note heard whose overtones include note n, else n itself: a string's second
     * harmonic can be louder than its fundamental.
     */
    private int fundamentalOf(int n) {
        for (int f = 0; f < n; f++) {
            // The search runs upward from the lowest note, so the lowest qualifying note wins. For
            // E2 at 1000 under an E3 at 2500, 1000 ≥ 375, so E3 maps to E2.
            if (peaks[f] >= peaks[n] * 0.15 && isHarmonic(f, n)) return f;
        }
        return n;
    }

    /**
     * Whether note n sounds at a whole multiple, 2 or more, of note f's pitch.
     */
    private boolean isHarmonic(int f, int n) {
        if (peaks[f] <= 0 || peaks[n] <= 0) return false;
        // The ratio uses the interpolated pitches, so a slightly detuned string still matches.
        double ratio = pitches[n] / pitches[f];
        long multiple = Math.round(ratio);
        // A 3% tolerance is about half a semitone, since a semitone is about 5.9%. Requiring a
        // multiple of 2 or more means a note is never a harmonic of itself. For E3 over E2, 164.81
        // / 82.41 ≈ 2.000.
        return multiple >= 2 && Math.abs(ratio / multiple - 1) < 0.03;
    }

    private static double cents(double hz) {
        // 440 Hz gives 0 cents, and 220 Hz gives -1200.
        return 1200 * Math.log(hz / 440.0) / Math.log(2);
    }
}
