/*
 * Test helpers that start the app from its launch intent with saved levels, pick options-menu
 * items by calling the activity's own menu callbacks, build whichever activity was started last,
 * and advance the main looper until a condition holds. Microphone feeds made-up tones into
 * Robolectric's AudioRecord shadow from the recording thread. Its reads counter lets play wait for
 * a given number of reads, which is why hz and reads are volatile.
 */
package ru.talrolor.music;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.PopupMenu;

import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAudioRecord;

/**
 * Starts the app as Android does and drives it as a user would.
 */
final class TestApp {

    static Context context() {
        return RuntimeEnvironment.getApplication();
    }

    /**
     * Saves the trainer's level as a previous run would have, then starts the launcher activity.
     */
    static ActivityController<MainActivity> start(int level, int maxLevel, boolean microphone) {
        context().getSharedPreferences("level_info", Context.MODE_PRIVATE).edit()
                .putInt("level", level).putInt("max_level", maxLevel).commit();
        if (microphone) {
            shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        }
        // MainActivity keeps these as statics, which outlive a single test, so they are reset
        // before every launch.
        MainActivity.answerCount = 0;
        MainActivity.transitioning = false;
        MainActivity.busy = false;
        Intent launch = context().getPackageManager().getLaunchIntentForPackage(context().getPackageName());
        return Robolectric.buildActivity(MainActivity.class, launch).setup();
    }

    /**
     * Chooses an item of the activity's own options menu.
     */
    static MenuItem menu(Activity activity, int id) {
        // A PopupMenu gives a real Menu to inflate into without a window or action bar.
        Menu menu = new PopupMenu(activity, null).getMenu();
        activity.onCreateOptionsMenu(menu);
        MenuItem item = menu.findItem(id);
        activity.onOptionsItemSelected(item);
        return item;
    }

    /**
     * Starts the screen that the activity asked for last.
     */
    static <T extends Activity> ActivityController<T> next(Activity from, Class<T> type) {
        Intent intent = shadowOf(from).getNextStartedActivity();
        // A null intent, when nothing was started, ends in a NullPointerException rather than a
        // failed assertion.
        assertTrue(intent.getComponent().getClassName().equals(type.getName()));
        return Robolectric.buildActivity(type, intent).setup();
    }

    /**
     * Runs the main looper, 100 ms at a time, until the condition holds. Each step also lets 20 ms
     * of real time pass, as a device would, so that a recording thread still in its last read
     * ends before the recorder's delayed restart comes.
     */
    static void until(BooleanSupplier done) {
        // The 30 s wall-clock limit turns a condition that never holds into a timeout failure
        // instead of a hung test.
        long end = System.currentTimeMillis() + 30000;
        while (!done.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
    }

    static void idle(int millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /**
     * The microphone: plays the given tones, or silence, at 16-bit 8000 Hz, a read of half a
     * second every 10 ms.
     */
    static final class Microphone implements ShadowAudioRecord.AudioRecordSource {
        /**
         * Starts empty, so the microphone gives silence until a test sets tones.
         */
        volatile double[] hz = {};
        volatile int reads;
        private long sample;

        Microphone() {
            ShadowAudioRecord.setSource(this);
        }

        @Override
        public int readInShortArray(short[] data, int offset, int size, boolean blocking) {
            double[] tones = hz;
            // sample keeps counting across reads, so each sine runs on without a jump from one
            // buffer to the next; at 8000 Hz a 440 Hz tone repeats about every 18.2 samples.
            for (int i = 0; i < size; i++, sample++) {
                double value = 0;
                for (double f : tones) {
                    value += Math.sin(2 * Math.PI * f * sample / 8000.0);
                }
                // Each tone peaks at 6000, so up to five summed tones stay within the short range,
                // 5 × 6000 = 30000 ≤ 32767; a sixth could pass it.
                data[offset + i] = (short) (value * 6000);
            }
            try {
                // The pause paces the recording thread like a device instead of letting it spin.
                Thread.sleep(10);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
            reads++;
            return size;
        }

        /**
         * Plays the tones until the app has heard the given number of reads.
         */
        void play(int frames, double... tones) {
            hz = tones;
            // Counted from the current reads, so earlier reads don't count: with reads at 40 and
            // frames 5 it waits until 45.
            int end = reads + frames;
            until(() -> reads >= end);
        }
    }
}
