/*
 * Plays the loaded tuner sample through the static SoundPool and reposts soundRunnable two seconds
 * later. The tone repeats until the pool, sample id or runnable is missing.
 */
package app.ui;

import ru.talrolor.music.TunnerActivity;

public class TunerPlayTask implements Runnable {
    public TunerPlayTask(TunnerActivity activity) {
    }

    @Override
    public void run() {
        if (TunnerActivity.soundPool == null) {
            return;
        }
        if (TunnerActivity.loadedSoundId < 0) {
            return;
        }
        try {
            TunnerActivity.soundPool.play(TunnerActivity.loadedSoundId, 1, 1, 0, 0, 1);
        } catch (Exception ex) {
        }

        if (TunnerActivity.soundRunnable == null) {
            return;
        }
        TunnerActivity.soundHandler.postDelayed(TunnerActivity.soundRunnable, 2000);
    }
}
