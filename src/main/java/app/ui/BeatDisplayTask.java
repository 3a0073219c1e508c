/*
 * Carries a beat and sub-beat captured on the metronome timer thread to the UI thread, which
 * redraws both beat rows.
 */
package app.ui;

import ru.talrolor.music.MetronomActivity;

public class BeatDisplayTask implements Runnable {
    public final MetronomActivity activity;
    public final int beat;
    public final int subBeat;

    public BeatDisplayTask(MetronomActivity activity, int beat, int subBeat) {
        this.activity = activity;
        this.beat = beat;
        this.subBeat = subBeat;
    }

    @Override
    public void run() {
        activity.updateBeatViews(beat, activity.beatIndexFor(subBeat));
    }
}
