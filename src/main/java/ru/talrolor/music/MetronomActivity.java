/*
 * Runs a metronome screen. A java.util.Timer ticks at half the selected beat period on a
 * background thread, plays click samples from a SoundPool and hands each beat to the UI thread
 * through BeatDisplayTask. Tempo comes from the spinner position indexed into ritmValues, and the
 * radio group picks a pattern by setting beatsPerMeasure, subTicks and the counters. Two rows of
 * four child views show the main and secondary beats, and updateBeatViews chooses which children
 * are visible. startTimer always cancels a running timer first, and onStop and onDestroy stop it.
 */
package ru.talrolor.music;

import android.content.res.Resources;
import android.media.AudioAttributes;
import android.media.AudioManager;
import android.media.SoundPool;
import android.os.Build;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.RadioGroup;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;

import app.ui.BeatDisplayTask;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;

import java.util.Timer;
import java.util.TimerTask;

import ru.talrolor.music.teacher.R;

public class MetronomActivity extends AppCompatActivity {

    /**
     * Static, so the tempo position survives recreating the activity; startTimer stores the
     * spinner selection here.
     */
    public static int savedSpinnerPosition = 9;

    public static int[] ritmValues;

    /**
     * Tick period: half of one beat at the selected tempo.
     */
    public static int beatIntervalMs = 1000;

    public ViewGroup mainBitLayout;

    public ViewGroup secondBitLayout;

    public Spinner spinner;

    // -100 while the sample is not loaded
    public int clickSoundId = -100;

    public boolean mainEnabled = true;

    /**
     * Stays -100 until the second sample finishes loading.
     */
    public int subClickSoundId = -100;

    public boolean subEnabled = false;

    /**
     * Seek bar progress, used with maxVolume to scale regular clicks.
     */
    public int volume = 4;

    public int maxVolume = 4;

    /**
     * Main beat counter, stepped down by the timer; 0 is the accented beat.
     */
    public int beatIndex = 0;

    /**
     * The main counter cycles through beatsPerMeasure + 1 values and the sub-beat counter through
     * beatsPerMeasure values.
     */
    public int beatsPerMeasure = 3;

    public int subBeatIndex = 0;

    /**
     * A click fires only while this is 0. It reloads from subTicks, so clicks come every subTicks
     * + 1 ticks.
     */
    public int tickCounter = 0;

    public int subTicks = 1;

    public RadioGroup radioGroup;

    public SeekBar seekBar;

    public ImageView imagePause;

    public ImageView imagePlay;

    public Timer timer;

    public TimerTask timerTask;

    public SoundPool soundPool;

    /**
     * Child 0 marks a disabled row, children 2 and 3 the idle or accented state, and children 1
     * and 3 the other beats.
     */
    public View[] mainBitViews = new View[4];

    public View[] subBitViews = new View[4];

    /**
     * Toggles the main click. While stopped it redraws and plays one preview click if loaded.
     * While running it shows the disabled look, which updateBeatViews then replaces when the click
     * is enabled.
     */
    public void bitClick(View v) {
        mainEnabled = !mainEnabled;
        if (timer == null) {
            updateBeatViews(0, beatIndexFor(0));
            if (clickSoundId != -100 && mainEnabled) {
                soundPool.play(clickSoundId, 1, 1, 0, 0, 1);
            }
        } else {
            mainBitViews[0].setVisibility(View.VISIBLE);
            mainBitViews[3].setVisibility(View.GONE);
            mainBitViews[1].setVisibility(View.GONE);
            mainBitViews[2].setVisibility(View.GONE);
            updateBeatViews(beatIndex, beatIndexFor(subBeatIndex));
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_metronom);

        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            try {
                actionBar.setDisplayHomeAsUpEnabled(true);
                actionBar.setHomeButtonEnabled(true);
                actionBar.setElevation(0f);
            } catch (Exception ex) {
            }
        }

        Resources resources = getResources();
        ritmValues = resources.getIntArray(R.array.ritms_val);

        spinner = findViewById(R.id.spinner);
        // The selection is applied before the listener is attached.
        spinner.setSelection(savedSpinnerPosition);
        spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

            @Override
            public void onItemSelected(AdapterView<?> parent, View v, int position, long id) {
                // Only a running metronome is restarted, which picks up the new tempo.
                if (timer != null) {
                    startTimer();
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {
                stopTimer();
            }
        });

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            AudioAttributes attributes = new AudioAttributes.Builder()
                    .setUsage(AudioAttributes.USAGE_GAME)
                    .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                    .build();
            soundPool = new SoundPool.Builder().setMaxStreams(7).setAudioAttributes(attributes).build();
        } else {
            soundPool = new SoundPool(7, AudioManager.STREAM_MUSIC, 0);
        }

        soundPool.setOnLoadCompleteListener(new SoundPool.OnLoadCompleteListener() {

            @Override
            public void onLoadComplete(SoundPool soundPool, int sampleId, int status) {
                // The loads are chained. The first completion becomes the main click and only then
                // is the second sample requested, so the next completion becomes the secondary
                // click.
                if (status == 0) {  // success
                    if (clickSoundId == -100) {
                        clickSoundId = sampleId;
                        mainEnabled = true;
                        soundPool.load(MyApplication.appContext, R.raw.bit2, 1);
                    } else {
                        subClickSoundId = sampleId;
                    }
                }
            }
        });

        // Starts the load chain handled by the listener above.
        soundPool.load(MyApplication.appContext, R.raw.bit, 1);

        radioGroup = findViewById(R.id.radio_group);

        imagePause = findViewById(R.id.imagePause);
        imagePlay = findViewById(R.id.imagePlay);

        mainBitLayout = findViewById(R.id.mainBit);

        seekBar = findViewById(R.id.seekBar);
        volume = seekBar.getProgress();
        maxVolume = seekBar.getMax();
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                volume = progress;
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });

        // Each row needs at least four children, since later code calls methods on all four
        // entries.
        for (int i = 0; i < 4; i++) {
            mainBitViews[i] = mainBitLayout.getChildAt(i);
        }

        secondBitLayout = findViewById(R.id.secondBit);
        for (int i = 0; i < 4; i++) {
            subBitViews[i] = secondBitLayout.getChildAt(i);
        }

        radioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                if (checkedId == R.id.radio44) {
                    resetPattern();
                }
                // This pattern sets beatsPerMeasure 2 with a click every second tick.
                if (checkedId == R.id.radio34) {
                    beatIndex = 0;
                    beatsPerMeasure = 2;  // 2/4
                    tickCounter = 0;
                    subTicks = 1;
                    subBeatIndex = 0;

                    mainBitLayout.setVisibility(View.VISIBLE);

                    secondBitLayout.setVisibility(View.VISIBLE);
                    ((TextView) subBitViews[3]).setText("2/4");
                    ((TextView) subBitViews[0]).setText("2/4");
                }
                // subTicks 3 gives a click every fourth tick, half the usual rate. beatsPerMeasure
                // 1 makes beatIndexFor return -1, which hides the secondary row while running.
                if (checkedId == R.id.radio22) {
                    beatIndex = 0;
                    beatsPerMeasure = 1;
                    tickCounter = 0;
                    subTicks = 3;
                    subBeatIndex = 0;

                    mainBitLayout.setVisibility(View.VISIBLE);

                    secondBitLayout.setVisibility(View.INVISIBLE);
                    subEnabled = false;
                }
                if (checkedId == R.id.radio24) {
                    beatIndex = 0;
                    beatsPerMeasure = 1;
                    tickCounter = 0;
                    subTicks = 1;
                    subBeatIndex = 0;

                    mainBitLayout.setVisibility(View.VISIBLE);

                    secondBitLayout.setVisibility(View.INVISIBLE);
                    subEnabled = false;
                }
                // subTicks 0 gives a click on every tick, twice the usual rate, with six
                // main-counter positions per cycle.
                if (checkedId == R.id.radio68) {
                    beatIndex = 0;
                    beatsPerMeasure = 5;
                    tickCounter = 0;
                    subTicks = 0; // no pause
                    subBeatIndex = 0;

                    mainBitLayout.setVisibility(View.VISIBLE);

                    secondBitLayout.setVisibility(View.VISIBLE);
                    ((TextView) subBitViews[3]).setText("5/8");
                    ((TextView) subBitViews[0]).setText("5/8");
                }
            }
        });

        // Must run after the rows and subBitViews are looked up, since it changes their visibility
        // and text.
        resetPattern();

        try {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        } catch (Exception ex) {
        }

        updateBeatViews(0, beatIndexFor(0));
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.pulse, menu);
        return true;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // The timer is cancelled before the pool is released, so it schedules no further ticks
        // that play on the pool.
        stopTimer();
        soundPool.release();
        soundPool = null;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    /**
     * Play and pause toggle. Stopping resets all counters so the next start begins on the accent,
     * and swaps the icons.
     */
    public void onStartBit(View v) {
        if (timer != null) {
            stopTimer();
            beatIndex = 0;
            subBeatIndex = 0;
            tickCounter = 0;

            imagePlay.setVisibility(View.VISIBLE);
            imagePause.setVisibility(View.GONE);
            updateBeatViews(beatIndex, beatIndexFor(subBeatIndex));
        } else {
            startTimer();
            imagePlay.setVisibility(View.GONE);
            imagePause.setVisibility(View.VISIBLE);
            updateBeatViews(0, beatIndexFor(0));
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        if (timer != null) {
            // Leaving the screen stops through the same toggle, so counters and icons reset as
            // well.
            onStartBit(null);
        }
    }

    public void subbitClick(View v) {
        subEnabled = !subEnabled;
        if (timer == null) {
            updateBeatViews(0, beatIndexFor(0));
            if (subClickSoundId != -100 && subEnabled) {
                soundPool.play(subClickSoundId, 1, 1, 0, 0, 1);
            }
        } else {
            subBitViews[0].setVisibility(View.VISIBLE);
            subBitViews[3].setVisibility(View.GONE);
            subBitViews[1].setVisibility(View.GONE);
            subBitViews[2].setVisibility(View.GONE);
            updateBeatViews(beatIndex, beatIndexFor(subBeatIndex));
        }
    }

    /**
     * An out-of-range spinner position closes the activity instead of starting.
     */
    public final void startTimer() {
        stopTimer();
        savedSpinnerPosition = spinner.getSelectedItemPosition();
        if (savedSpinnerPosition >= ritmValues.length) {
            finish();
            return;
        }
        // Gives two ticks per beat: for example, 120 bpm gives 60000 / 240 = 250 ms.
        beatIntervalMs = (int) (60000L / (ritmValues[savedSpinnerPosition] * 2));
        timer = new Timer();
        timerTask = new TimerTask() {

            @Override
            public void run() {
                // Beat values are captured before the counters step, so the UI shows the beat just
                // played.
                if (tickCounter == 0) {
                    final int displayBeat = beatIndex;
                    final int displaySubBeat = subBeatIndex;
                    if (clickSoundId != -100) {
                        // Regular clicks play at up to a quarter volume scaled by the seek bar,
                        // e.g. 2 of 4 gives 0.125. The accented beat plays at 1 when the main
                        // click is on.
                        float leftVolume = 0.25f / maxVolume * volume;
                        if (displayBeat == 0 && mainEnabled) {
                            leftVolume = 1;
                        }
                        float rightVolume = leftVolume;
                        // In the default pattern, beat 2 gets an extra share, e.g. 0.35 at a full
                        // seek bar.
                        if (beatsPerMeasure == 3 && displayBeat == 2 && mainEnabled) {
                            leftVolume += 0.1f / maxVolume * volume;
                            rightVolume = leftVolume;
                        }
                        soundPool.play(clickSoundId, leftVolume, rightVolume, 1, 0, 1);
                    }
                    // The secondary click sounds only on sub-beat 0 and only for patterns with
                    // more than one beat.
                    if (subClickSoundId != -100 && displaySubBeat == 0 && beatsPerMeasure > 1 && subEnabled) {
                        soundPool.play(subClickSoundId, 1, 1, 1, 0, 1);
                    }
                    runOnUiThread(new BeatDisplayTask(MetronomActivity.this, displayBeat, displaySubBeat));
                    // With beatsPerMeasure 3 the main counter runs 0, 3, 2, 1, 0, giving an accent
                    // every fourth click. The sub-beat runs 0, 2, 1, a three-click cycle.
                    beatIndex--;
                    if (beatIndex < 0) {
                        beatIndex = beatsPerMeasure;
                    }
                    subBeatIndex--;
                    if (subBeatIndex < 0) {
                        subBeatIndex = beatsPerMeasure - 1;
                    }
                }
                tickCounter--;
                if (tickCounter < 0) {
                    tickCounter = subTicks;
                }
            }
        };
        // The first tick comes 500 ms after start, then one every beatIntervalMs.
        timer.schedule(timerTask, 500, beatIntervalMs);
    }

    /**
     * Nulling timer matters because timer == null marks the stopped state that the rest of the
     * class checks.
     */
    public final void stopTimer() {
        if (timer != null) {
            timer.cancel();
            timer = null;
        }
        if (timerTask != null) {
            timerTask.cancel();
            timerTask = null;
        }
    }

    /**
     * Default pattern: beatsPerMeasure 3, a click every second tick, and both rows shown.
     */
    public final void resetPattern() {
        beatIndex = 0;
        beatsPerMeasure = 3;
        tickCounter = 0;
        subTicks = 1;
        subBeatIndex = 0;

        mainBitLayout.setVisibility(View.VISIBLE);
        secondBitLayout.setVisibility(View.VISIBLE);

        ((TextView) subBitViews[3]).setText("3/4");
        ((TextView) subBitViews[0]).setText("3/4");
    }

    /**
     * While stopped, an enabled row shows children 2 and 3. While running, beat 0 shows 2 and 3
     * and other beats show 1 and 3. Child 1 fades to (beatsPerMeasure - beat + 1) /
     * beatsPerMeasure, so with 3 beat 3 is 1/3 and beat 1 is full. A disabled row shows only child
     * 0.
     */
    public void updateBeatViews(int absoluteMainBeat, int absoluteSubBeat) {
        if (mainEnabled) {
            if (timer == null) {
                mainBitViews[0].setVisibility(View.GONE);
                mainBitViews[1].setVisibility(View.GONE);
                mainBitViews[2].setVisibility(View.VISIBLE);
                mainBitViews[3].setVisibility(View.VISIBLE);
                mainBitViews[1].setAlpha((float) 1);
            } else if (absoluteMainBeat >= 0) {
                mainBitLayout.setVisibility(View.VISIBLE);
                if (absoluteMainBeat == 0) {
                    mainBitViews[0].setVisibility(View.GONE);
                    mainBitViews[3].setVisibility(View.VISIBLE);
                    mainBitViews[1].setVisibility(View.GONE);
                    mainBitViews[2].setVisibility(View.VISIBLE);
                } else {
                    mainBitViews[0].setVisibility(View.GONE);
                    mainBitViews[3].setVisibility(View.VISIBLE);
                    mainBitViews[1].setVisibility(View.VISIBLE);
                    mainBitViews[2].setVisibility(View.GONE);
                    mainBitViews[1].setAlpha(1f / (float) (beatsPerMeasure) * (float) (beatsPerMeasure - absoluteMainBeat + 1));
                }
            } else {
                mainBitLayout.setVisibility(View.VISIBLE);
            }
        } else {
            mainBitViews[0].setVisibility(View.VISIBLE);
            mainBitViews[3].setVisibility(View.GONE);
            mainBitViews[1].setVisibility(View.GONE);
            mainBitViews[2].setVisibility(View.GONE);
        }

        if (subEnabled) {
            if (timer == null) {
                subBitViews[0].setVisibility(View.GONE);
                subBitViews[1].setVisibility(View.GONE);
                subBitViews[2].setVisibility(View.VISIBLE);
                subBitViews[3].setVisibility(View.VISIBLE);
                subBitViews[1].setAlpha((float) 1);
            } else if (absoluteSubBeat >= 0) {
                secondBitLayout.setVisibility(View.VISIBLE);
                if (absoluteSubBeat == 0) {
                    subBitViews[0].setVisibility(View.GONE);
                    subBitViews[3].setVisibility(View.VISIBLE);
                    subBitViews[1].setVisibility(View.GONE);
                    subBitViews[2].setVisibility(View.VISIBLE);
                } else {
                    subBitViews[0].setVisibility(View.GONE);
                    subBitViews[3].setVisibility(View.VISIBLE);
                    subBitViews[1].setVisibility(View.VISIBLE);
                    subBitViews[2].setVisibility(View.GONE);
                }
            } else {
                // A negative sub-beat from beatIndexFor hides this row while running.
                secondBitLayout.setVisibility(View.INVISIBLE);
            }
        } else {
            subBitViews[0].setVisibility(View.VISIBLE);
            subBitViews[3].setVisibility(View.GONE);
            subBitViews[1].setVisibility(View.GONE);
            subBitViews[2].setVisibility(View.GONE);
        }
    }

    /**
     * Returns -1 for patterns other than 2, 3 or 5 beats, which updateBeatViews treats as no
     * secondary beat.
     */
    public int beatIndexFor(int subIndex) {
        return beatsPerMeasure == 2 || beatsPerMeasure == 3 || beatsPerMeasure == 5
                ? subIndex
                : -1;
    }
}
