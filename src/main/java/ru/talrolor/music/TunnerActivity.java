/*
 * Runs a tuner screen that listens to the microphone and shows how far the played note is from its
 * target. After a delay, an AudioRecorder is started with detectHandler as its callback, and each
 * message names a buffer in AudioRecorder.levels that PitchDetector analyses. Readings pass
 * through a candidate/stable filter, so a note must repeat before it is shown. The arrow is then
 * placed above or below the centre in proportion to the smoothed deviation, and the matching cell
 * is highlighted. Tapping a cell stops listening and plays a reference sample from a SoundPool,
 * and tunning and stopTuning bracket the recorder across the lifecycle callbacks.
 */
package ru.talrolor.music;

import android.Manifest;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.media.AudioManager;
import android.media.SoundPool;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Vibrator;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import app.audio.AudioRecorder;
import app.audio.PitchDetector;
import app.audio.SineTable;
import app.ui.TunerPlayTask;
import app.ui.TunerRefreshTask;
import app.ui.TunerResetTask;

import java.util.Locale;

import ru.talrolor.music.teacher.R;

/**
 * Implements OnLoadCompleteListener so that a reference sample starts playing as soon as the
 * SoundPool created in onAnswerSel finishes loading it.
 */
public class TunnerActivity extends AppCompatActivity implements SoundPool.OnLoadCompleteListener {

    /**
     * Indexed by cell number 0..17. This is also the tag highlightNote sets on each cell and the
     * note index the detector reports, and noteMarks uses the same indices.
     */
    public TextView[] noteCells = new TextView[18];

    /**
     * Each cell's marker is visible only while that cell is highlighted; highlightNote sets every
     * other marker to GONE.
     */
    public ImageView[] noteMarks = new ImageView[18];

    public RelativeLayout guitarView, notesView, deviceView;
    public RelativeLayout arrowLayout;

    public ImageView arrow;
    public ImageView leftMark;
    public ImageView rightMark;

    /**
     * Set only when the delayed start inside tunning actually launches the recorder, and cleared
     * by stopTuning.
     */
    public boolean isRunning = false; //запущено

    public boolean isPhone = false;

    /**
     * Persisted under "guitar" in the tuner_info preferences and chooses whether guitarView or
     * notesView is shown.
     */
    public boolean guitar_mode = true;

    /**
     * Static, so the selection is shared by all instances of the screen; -1 means no reference
     * note is chosen.
     */
    public static int selectedNote;
    public static SoundPool soundPool;
    /**
     * -1 means no sample is loaded; onLoadComplete sets it and stopSound resets it.
     */
    public static int loadedSoundId = -1;
    public static Handler soundHandler;
    public static Runnable soundRunnable;

    /**
     * Holds the pending TunerResetTask or TunerRefreshTask. Its queue is cleared whenever a
     * reading leaves the in-tune zone or a new candidate note appears.
     */
    public static Handler vibrateHandler;
    public Handler noiseHandler;
    public Handler startHandler;

    public SineTable st;
    public SineTable st2;
    public PitchDetector detector;

    /**
     * Drops recorder messages that arrive while one is still being handled; it is released right
     * after detection and also by stopTuning.
     */
    public boolean busy = false;
    /**
     * True until a reading first lands in the in-tune zone. While it is true, reaching that zone
     * posts one delayed task; it is then set false so the task is not posted again on every
     * reading.
     */
    public boolean delayed = true;

    /**
     * Receives recorder messages on the main thread. msg.obj is an Integer index into
     * AudioRecorder.levels, and only what == 1 is analysed. Each result is filtered through the
     * stable and candidate fields before the arrow moves.
     */
    public Handler detectHandler = new Handler() {
        public void handleMessage(Message msg) {
            if (busy)
                return;
            busy = true;

            // A negative index carries no buffer, so busy is released and nothing is drawn.
            final int index = (int) msg.obj;
            if (index < 0) {
                busy = false;
                return;
            }

            if (st == null)
                st = new SineTable();
            if (st2 == null)
                st2 = new SineTable();
            if (detector == null)
                detector = new PitchDetector();

            if (msg.what == 1) {
                // The table is sized from the last valid index of the chosen buffer.
                st.configure(AudioRecorder.levels[index].length - 1);
                st.source = new SineTable.ValueSource() {

                    @Override
                    public double valueAt(int t) {
                        // Reads outside the table range are clamped to the end samples instead of
                        // throwing, so the detector may ask for positions past either end.
                        if (t < 0) {
                            t = 0;
                        }
                        if (t > st.count) //идилия путем пренебрежения последним значением
                            t = st.count;

                        return AudioRecorder.levels[index][t];
                    }
                };

                // st2 copies st's sampling parameters but gets no value source here.
                st2.count = st.count;
                st2.offset = st.offset;
                st2.step = st.step;
                detector.sineTable = st;
                detector.process();

                // busy is released before drawing, so the early returns below no longer need to
                // reset it.
                busy = false;

                int p = detector.note;

                if (p >= 0) {
                    silentCount = 0; //находим свою ноту
                    // The arrow's full swing, dev, is 2.2 note widths; for example, a width of 100
                    // gives 220.
                    int d = PitchDetector.noteWidths[p]; //величина одной потенциальной ноты в центах
                    double dev = d * 2.2;

                    double e = detector.deviations[p]; //абсолютное значение отклонения в центах

                    double cp = PitchDetector.centers[p]; //центр отклонения

                    // A new pitch must be heard three readings in a row before it is drawn. The
                    // first reading makes it the candidate, the second only updates
                    // candidateCents, and the third promotes it to stableNote with stableCount 2
                    // and falls through to draw. Later readings of the same note blend 2:3 with
                    // the running value; for example, e = 10 and smoothedCents = 0 give 4.
                    if (stableNote == p) {
                        stableCount++;
                        // stableCount is capped at 2, so it only records whether the note is
                        // established.
                        if (stableCount > 2) stableCount = 2;

                        if (stableCount > 1) {
                            smoothedCents = (e * 2.0 + smoothedCents * 3.0) / 5.0; //дополнительно сглаживаем
                        } else {
                            smoothedCents = e;
                            return;
                        }
                    } else if (candidateNote == p) {
                        candidateCount++;
                        if (candidateCount > 2) {
                            // The promotion value weights the accumulated candidate twice as much
                            // as the newest reading: candidateCents = 6 and e = 12 give 8.
                            smoothedCents = (candidateCents * 2.0 + e) / 3.0;
                            stableNote = candidateNote;
                            stableCount = 2;
                        } else {
                            // Blending with earlier candidate readings happens only while a
                            // previous note is still stable; otherwise the newest reading simply
                            // replaces them.
                            if (stableCount > 1) {
                                candidateCents = (candidateCents * 2.0 + e) / 3.0; //сглаживаем
                            } else {
                                candidateCents = e;
                            }
                            return; //рано что-то говорить
                        }
                    } else {
                        // Any other note restarts the count and cancels a pending in-tune task,
                        // since the target has changed.
                        delayed = true;
                        candidateNote = p; //накатывается новый кандидат
                        candidateCount = 1;
                        candidateCents = e;
                        if (vibrateHandler != null)
                            vibrateHandler.removeCallbacksAndMessages(null);
                        return;
                    }

                    // The candidate is cleared after each drawn reading, so a different note has
                    // to start its count from one.
                    candidateNote = -1;
                    candidateCount = 0;

                    // f is the offset from the note's centre as a fraction of dev, clamped to
                    // -1..1. With cp = 0, smoothedCents = -22 and dev = 220, f = 0.1.
                    double f = (cp - smoothedCents) / dev;
                    if (f > 1)
                        f = 1;
                    if (f < -1)
                        f = -1;

                    // The detector's note index doubles as the cell index; an index outside 0..17
                    // highlights no cell.
                    highlightNote(stableNote);

                    if (vibrateHandler == null)
                        vibrateHandler = new Handler();

                    // For f > 0 the arrow is anchored to the bottom edge with bottom padding delta
                    // - field. It moves from the middle (f near 0) down to the bottom edge (f =
                    // 1). For example, a 400 px layout gives delta 200, and f = 0.5 gives field
                    // 100 and padding 100.
                    if (f > 0) {

                        int delta = arrowLayout.getHeight() / 2;
                        int ih = arrow.getHeight() / 2;

                        int field = (int) (delta * Math.abs(f));

                        int yp = delta - field;

                        arrow.setVisibility(View.VISIBLE);
                        arrow.setImageResource(R.drawable.direction_up);

                        arrowLayout.setGravity(Gravity.BOTTOM);

                        // Within 0.12 of the centre the arrow is shown as in tune. Subtracting
                        // half the arrow height centres the image on the computed position instead
                        // of resting on it.
                        if (f < 0.12) { //хорошо
                            arrow.setImageResource(R.drawable.direction_ok);
                            //причесываем немного
                            yp -= ih;

                            // Only the first in-tune reading posts TunerResetTask after 1750 ms. A
                            // later reading outside the zone or a new candidate cancels it, so it
                            // runs only if neither happens in that time.
                            if (delayed) {
                                vibrateHandler.postDelayed(new TunerResetTask(TunnerActivity.this), 1750);
                            }

                            delayed = false; //вибро не нужно

                        } else {
                            arrow.setImageResource(R.drawable.direction_up);

                            delayed = true;
                            vibrateHandler.removeCallbacksAndMessages(null); //ждем смещения для повышения
                        }

                        arrowLayout.setPadding(0, 0, 0, yp);


                    } else {

                        // Zero and negative f mirror the case above from the top edge. So f = 0
                        // counts as in tune and schedules TunerRefreshTask instead.
                        int delta = arrowLayout.getHeight() / 2;
                        int ih = arrow.getHeight() / 2;

                        int field = (int) (delta * Math.abs(f));

                        int yp = delta - field;

                        arrow.setVisibility(View.VISIBLE);

                        arrowLayout.setGravity(Gravity.TOP);

                        if (f > -0.12) { //хорошо

                            arrow.setImageResource(R.drawable.direction_ok);

                            yp -= ih;

                            if (delayed) {
                                // The delay here is 1700 ms against 1750 ms above; the shared
                                // delayed flag keeps either task from being posted twice.
                                vibrateHandler.postDelayed(new TunerRefreshTask(TunnerActivity.this), 1700);
                            }

                            delayed = false; //вибро не нужно

                        } else {
                            arrow.setImageResource(R.drawable.direction_down);

                            delayed = true;
                            vibrateHandler.removeCallbacksAndMessages(null); //ждем смещения для понижения
                        }

                        arrowLayout.setPadding(0, yp, 0, 0);

                    }


                } else {
                    // silentCount restarts at 0 whenever a note is detected. The reset below runs
                    // on the fifth and sixth silent readings in a row, and not again until some
                    // note is detected.
                    silentCount++;
                    if (silentCount > 4 & silentCount < 7) { //если выход за пределы слышимости на двух интервалах, то все сначала
                        stableNote = -1;
                        candidateNote = -1;
                        stableCount = 0;
                        candidateCount = 0;

                        arrow.setVisibility(View.GONE);

                        highlightNote(-1);
                    }

                }

            }
        }
    };

    public int silentCount = 0;
    public int stableNote = -1; //устойчиво
    public int stableCount = 0;
    public double smoothedCents = 0;
    public int candidateNote = -1; //потенциально
    public int candidateCount = 0;
    public double candidateCents = 0;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_tunner);

        // The device string resource marks phone layouts. On phones, tunning below is skipped
        // unless the orientation is undefined (0), which leaves the start to onStart and onResume.
        isPhone = getResources().getString(R.string.device).equalsIgnoreCase("phone");

        try {
            this.getWindow().addFlags(android.view.WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        } catch (Exception e) {
        }

        if (st == null)
            st = new SineTable();
        if (st2 == null)
            st2 = new SineTable();
        // The detector setup and its warm-up parameters run only when the detector is first created
        // here.
        if (detector == null) {
            detector = new PitchDetector();
            detector.init(240);
            detector.warmup = 6;
            detector.smoothed = 0.0;
            detector.previous = 0.0;
            detector.lastNote = -1;
        }

        SharedPreferences settings = getSharedPreferences("tuner_info", Context.MODE_PRIVATE);
        // Restores the view mode saved by onOptionsItemSelected.
        guitar_mode = settings.getBoolean("guitar", true);

        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            try {
                actionBar.setDisplayHomeAsUpEnabled(false);

                actionBar.setHomeButtonEnabled(false);
                actionBar.setElevation(0);
            } catch (Exception e) {
            }
        }

        guitarView = findViewById(R.id.guitar_view);
        notesView = findViewById(R.id.notes_view);
        deviceView = findViewById(R.id.device_view);

        notesView.setVisibility(View.GONE);
        guitarView.setVisibility(View.VISIBLE);
        deviceView.setVisibility(View.VISIBLE);

        leftMark = findViewById(R.id.imageView5);
        rightMark = findViewById(R.id.imageView6);

        // Both flags start clear so the first tunning call is not blocked; mutex is static and
        // could otherwise still be set from an earlier instance.
        busy = false;
        mutex = false;

        // The array index, not the view id, decides each cell's note through the switch in
        // onAnswerSel and its marker in noteMarks.
        noteCells[0] = MainActivity.autoSizeText(findViewById(R.id.textView56));
        noteCells[1] = MainActivity.autoSizeText(findViewById(R.id.textView58));
        noteCells[2] = MainActivity.autoSizeText(findViewById(R.id.textView60));
        noteCells[3] = MainActivity.autoSizeText(findViewById(R.id.textView55));
        noteCells[4] = MainActivity.autoSizeText(findViewById(R.id.textView62));
        noteCells[5] = MainActivity.autoSizeText(findViewById(R.id.textView63));
        noteCells[6] = MainActivity.autoSizeText(findViewById(R.id.textView54));
        noteCells[7] = MainActivity.autoSizeText(findViewById(R.id.textView64));
        noteCells[8] = MainActivity.autoSizeText(findViewById(R.id.textView65));
        noteCells[9] = MainActivity.autoSizeText(findViewById(R.id.textView53));
        noteCells[10] = MainActivity.autoSizeText(findViewById(R.id.textView59));
        noteCells[11] = MainActivity.autoSizeText(findViewById(R.id.textView52));
        noteCells[12] = MainActivity.autoSizeText(findViewById(R.id.textView57));
        noteCells[13] = MainActivity.autoSizeText(findViewById(R.id.textView61));
        noteCells[14] = MainActivity.autoSizeText(findViewById(R.id.textView51));
        noteCells[15] = MainActivity.autoSizeText(findViewById(R.id.textView48));
        noteCells[16] = MainActivity.autoSizeText(findViewById(R.id.textView49));
        noteCells[17] = MainActivity.autoSizeText(findViewById(R.id.textView50));

        arrowLayout = findViewById(R.id.ir_arrow);
        arrow = findViewById(R.id.imageView3);

        noteMarks[0] = findViewById(R.id.imageView9);
        noteMarks[1] = findViewById(R.id.imageView24);
        noteMarks[2] = findViewById(R.id.imageView23);
        noteMarks[3] = findViewById(R.id.imageView22);
        noteMarks[4] = findViewById(R.id.imageView11);
        noteMarks[5] = findViewById(R.id.imageView7);
        noteMarks[6] = findViewById(R.id.imageView8);
        noteMarks[7] = findViewById(R.id.imageView12);
        noteMarks[8] = findViewById(R.id.imageView13);
        noteMarks[9] = findViewById(R.id.imageView14);
        noteMarks[10] = findViewById(R.id.imageView15);
        noteMarks[11] = findViewById(R.id.imageView16);
        noteMarks[12] = findViewById(R.id.imageView17);
        noteMarks[13] = findViewById(R.id.imageView18);
        noteMarks[14] = findViewById(R.id.imageView19);
        noteMarks[15] = findViewById(R.id.imageView10);
        noteMarks[16] = findViewById(R.id.imageView20);
        noteMarks[17] = findViewById(R.id.imageView21);

        if (isPhone && getResources().getConfiguration().orientation != 0) {
        } else
            tunning();

        // Also sets each cell's tag to its index, which onAnswerSel reads on taps.
        highlightNote(-1);


        // Without the microphone permission the screen cannot listen. It either shows the
        // rationale text or asks for the permission, and finishes in both cases.
        int permissionCheck = ContextCompat.checkSelfPermission(this, Manifest.permission.RECORD_AUDIO);
        if (permissionCheck != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.RECORD_AUDIO)) {
                Toast.makeText(this, R.string.record, Toast.LENGTH_SHORT).show();
            } else {
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.RECORD_AUDIO}, 100);
            }

            finish();
        }

        String language = Locale.getDefault().getLanguage();

        // For locales other than Russian, cells noteCells[4] and noteCells[11] show "B", or "H" when
        // the "use_h" menu setting is on.
        if (language == null || (!language.contains("RU") && !language.contains("ru"))) {
            try {
                settings = getSharedPreferences("menu", Context.MODE_PRIVATE);
                boolean useH = settings.getBoolean("use_h", false);

                String name = "B";
                if (useH)
                    name = "H";

                TextView tv = findViewById(R.id.textView62);

                if (tv != null) {
                    try {
                        tv.setText(name);
                    } catch (Exception e) {
                    }
                }

                tv = findViewById(R.id.textView52);

                if (tv != null) {
                    tv.setText(name);
                }

            } catch (Exception e) {
            }
        }

        // vibrateHandler is static, so a task posted by an earlier instance may still be pending.
        if (vibrateHandler != null)
            vibrateHandler.removeCallbacksAndMessages(null); //пауза

        Toast.makeText(this, R.string.noise_detection, Toast.LENGTH_SHORT).show();

        noiseHandler = new Handler();

        // After 2.8 s the noise-ready message is shown and noiseHandler is cleared. onDestroy
        // cancels this if it has not run yet.
        noiseHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                noiseHandler = null;
                Toast.makeText(getApplicationContext(), R.string.noise_ready, Toast.LENGTH_SHORT).show();
            }
        }, 2800); // миллисекунды
    }

    /**
     * Plays the loaded sample once at full volume on both channels, then runs TunerPlayTask at
     * once. The static soundRunnable is created on the first load only and reused afterwards, and
     * loadedSoundId is set before it runs.
     */
    @Override
    public void onLoadComplete(SoundPool soundPool, int sampleId, int status) {

        // The soundPool parameter shadows the static field; it is the pool that finished loading.
        if (soundPool != null) {

            try {
                soundPool.play(sampleId, 1.0f, 1.0f, 0, 0, 1.0f);
            } catch (Exception e) {
            }

            if (soundHandler == null)
                soundHandler = new Handler();

            loadedSoundId = sampleId;

            if (soundRunnable == null) {
                soundRunnable = new TunerPlayTask(TunnerActivity.this);
            }

            soundRunnable.run();
        }


    }

    /**
     * Click handler for note cells; the tag set by highlightNote gives the cell index. Any tap
     * stops the reference sound and forgets the current stable and candidate notes, so old
     * readings do not carry over.
     */
    public void onAnswerSel(View view) {

        int cell = (int) view.getTag();

        stopSound();

        stableNote = -1;
        candidateNote = -1;
        stableCount = 0;
        candidateCount = 0;
        arrow.setVisibility(View.GONE);

        // Tapping the selected cell again deselects it, and listening starts again after 850 ms.
        if (cell == selectedNote) {
            selectedNote = -1;
            highlightNote(-1);

            delayed = true;

            try {
                if (soundPool != null)
                    soundPool.release();
            } finally {
                soundPool = null;
            }

            stopTuning();

            tunning();

            return;
        }

        // A different cell replaces the pool. Playback starts from onLoadComplete once loading
        // finishes, not here.
        try {
            if (soundPool != null)
                soundPool.release();
        } finally {
            soundPool = null;
        }

        selectedNote = cell;

        // Allows up to 4 simultaneous streams on the music stream.
        soundPool = new SoundPool(4, AudioManager.STREAM_MUSIC, 0);
        soundPool.setOnLoadCompleteListener(this);

        try {

            int note = -1;

            // The switch runs over 17 - cell, so cell 17 loads la_1 and cell 0 loads mi_3. Cells
            // 12-17 use the _1 samples, cells 5-11 the _2 samples and cells 0-4 the _3 samples.
            switch (17 - cell) {
                case 0:
                    note = R.raw.la_1;
                    break;
                case 1:
                    note = R.raw.sol_1;
                    break;
                case 2:
                    note = R.raw.fa_1;
                    break;
                case 3:
                    note = R.raw.mi_1;
                    break;
                case 4:
                    note = R.raw.re_1;
                    break;
                case 5:
                    note = R.raw.do_1;
                    break;

                case 6:
                    note = R.raw.si_2;
                    break;
                case 7:
                    note = R.raw.la_2;
                    break;
                case 8:
                    note = R.raw.sol_2;
                    break;
                case 9:
                    note = R.raw.fa_2;
                    break;
                case 10:
                    note = R.raw.mi_2;
                    break;
                case 11:
                    note = R.raw.re_2;
                    break;
                case 12:
                    note = R.raw.do_2;
                    break;

                case 13:
                    note = R.raw.si_3;
                    break;
                case 14:
                    note = R.raw.la_3;
                    break;
                case 15:
                    note = R.raw.sol_3;
                    break;
                case 16:
                    note = R.raw.fa_3;
                    break;
                case 17:
                    note = R.raw.mi_3;
                    break;
            }

            soundPool.load(this, note, 1);

        } catch (Exception e) {
        }

        // Listening stays stopped for as long as a reference note is selected; tapping the same
        // cell again restarts it.
        stopTuning();

        highlightNote(cell);

        stopTuning();
    }

    /**
     * Redraws the cell strip. It shows the view for the current mode, sets the edge markers, and
     * gives only the chosen cell the selected background and visible mark, with -1 selecting none.
     * Every call also re-tags each cell with its index.
     */
    public void highlightNote(int cell) {

        if (guitar_mode) { //гитара
            notesView.setVisibility(View.GONE);
            guitarView.setVisibility(View.VISIBLE);
        } else { //ноты
            notesView.setVisibility(View.VISIBLE);
            guitarView.setVisibility(View.GONE);
        }

        // Cells 0-5 show the right marker and cells above 16 the left one; -1 and cells 6-16 show
        // neither.
        if (cell >= 0 && cell < 6) {
            leftMark.setVisibility(View.GONE);
            rightMark.setVisibility(View.VISIBLE);
        } else if (cell > 16) {
            leftMark.setVisibility(View.VISIBLE);
            rightMark.setVisibility(View.GONE);
        } else {
            leftMark.setVisibility(View.GONE);
            rightMark.setVisibility(View.GONE);
        }

        for (int i = 0; i < noteCells.length; i++) {

            noteCells[i].setTag(i);

            if (i == cell) {
                if (noteCells[i] != null)
                    noteCells[i].setBackgroundResource(R.drawable.g_slide_sel);
                noteMarks[i].setVisibility(View.VISIBLE);
            } else {
                if (noteCells[i] != null)
                    noteCells[i].setBackgroundResource(R.drawable.g_slide_state);
                noteMarks[i].setVisibility(View.GONE);
            }
        }
    }

    /**
     * Static. It is set from the moment tunning schedules a start until that start runs or
     * stopTuning clears it, and it also stays set when tunning finds the recorder already running.
     */
    public static boolean mutex = false;

    /**
     * Cancels scheduled playback, forgets the loaded sample and releases the pool. The try covers
     * soundHandler still being null before any sample has loaded.
     */
    public void stopSound() {

        try {
            soundHandler.removeCallbacksAndMessages(null);
            soundHandler.removeCallbacks(soundRunnable);
        } catch (Exception e) {
        }

        loadedSoundId = -1;

        try {
            if (soundPool != null)
                soundPool.release();
        } finally {
            soundPool = null;
        }
    }

    /**
     * Starts the recorder 850 ms after the call. Any earlier recording is released and its handler
     * detached first, so no message reaches detectHandler during the wait. When onCreate, onStart
     * and onResume call it in quick succession, the mutex lets only the first schedule a start.
     */
    public void tunning() {

        // The mutex blocks a second start while one is still waiting for its delay. stopTuning
        // clears it and cancels the waiting start.
        if (mutex) {
            return;
        }

        mutex = true;

        // In this case the mutex stays set until stopTuning clears it.
        if (isRunning) {
            return;
        }

        AudioRecorder.releaseRecord();
        AudioRecorder.handler = null;

        startHandler = new Handler();

        startHandler.postDelayed(new Runnable() {

            @Override
            public void run() {

                // isRunning is checked again because another start may have run during the delay.
                if (isRunning) {
                    return;
                }
                isRunning = true;
                AudioRecorder.handler = detectHandler;
                new AudioRecorder().start();

                mutex = false;
            }

        }, 850);
    }

    /**
     * Undoes tunning in any state: it cancels a start still waiting and releases the recorder. It
     * then clears busy, mutex and delayed, so the next tunning call goes through and the next
     * in-tune reading can schedule its task again.
     */
    public void stopTuning() {
        isRunning = false;
        if (startHandler != null)
            startHandler.removeCallbacksAndMessages(null);
        AudioRecorder.releaseRecord();
        AudioRecorder.handler = null;

        busy = false;
        mutex = false;
        delayed = true;
    }

    /**
     * Runs on its own thread and uses the application context, so it needs no activity instance.
     */
    public static void vibrate() {

        Thread doVibrate = new Thread(new Runnable() {

            @Override
            public void run() {

                try {
                    Vibrator vibrator = (Vibrator) MyApplication.appContext.getSystemService(Context.VIBRATOR_SERVICE);

                    // Together these give a pattern of 0 ms wait, 100 ms on, 100 ms off and 50 ms
                    // on.
                    long VIBRATE_DURATION1 = 100;
                    long VIBRATE_DURATION2 = 100;
                    long VIBRATE_DURATION3 = 50;

                    // Pattern – это чередующиеся паузы и включения
                    long[] pattern = new long[]{0, VIBRATE_DURATION1,
                            VIBRATE_DURATION2, VIBRATE_DURATION3,};

                    // Repeat index -1 plays the pattern once; any failure, such as a null service,
                    // is swallowed.
                    vibrator.vibrate(pattern, -1);
                } catch (Exception e) {
                }
            }
        });
        doVibrate.start();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.tuner, menu);

        return true;
    }

    /**
     * Stops recording and sound, and cancels the static vibrateHandler's pending tasks and the
     * noise message so nothing queued by this screen runs afterwards. selectedNote is static, so
     * it is reset for the next instance.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        stopTuning();
        stopSound();

        if (vibrateHandler != null)
            vibrateHandler.removeCallbacksAndMessages(null); //пауза
        selectedNote = -1;
        try {
            if (soundPool != null)
                soundPool.release();
        } finally {
            soundPool = null;
        }

        try {
            if (noiseHandler != null)
                noiseHandler.removeCallbacksAndMessages(null);
        } catch (Exception e) {
        }

    }

    /**
     * action_revert switches between the guitar and notes views and saves the choice.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        //noinspection SimplifiableIfStatement
        if (id == R.id.action_revert) {

            if (guitar_mode) //гитара
            {
                // Before leaving guitar mode, the device area's measured height, if above 100 px,
                // is fixed in its layout params so that size is kept when the other view is shown.
                int h = deviceView.getHeight();
                if (h > 100) { //контрольный замер
                    ViewGroup.LayoutParams params = deviceView.getLayoutParams();
                    params.height = h;
                    deviceView.setLayoutParams(params);
                }

            }

            guitar_mode = !guitar_mode;

            SharedPreferences settings = getSharedPreferences("tuner_info", Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = settings.edit();

            editor.putBoolean("guitar", guitar_mode);
            editor.apply();

            // Leaving guitar mode stops any reference sound and listens again.
            if (!guitar_mode) {
                stopSound();
                // A selected note means onAnswerSel stopped listening, so listening is restarted;
                // selectedNote is cleared only after this check.
                if (selectedNote != -1)
                    tunning();
                selectedNote = -1;
            }

            highlightNote(-1);
            delayed = true;

            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Stops recording and any reference playback whenever the screen leaves the foreground;
     * onResume restarts listening.
     */
    @Override
    public void onPause() {
        super.onPause();
        stopTuning();
        stopSound();
        selectedNote = -1;
        try {
            if (soundPool != null)
                soundPool.release();
        } finally {
            soundPool = null;
        }
    }

    /**
     * Restarts listening and drops any reference selection. When this runs right after onStart,
     * the mutex makes this tunning call return without scheduling a second start.
     */
    @Override
    public void onResume() {
        super.onResume();

        tunning();

        stopSound();
        selectedNote = -1;
        try {
            if (soundPool != null)
                soundPool.release();
        } finally {
            soundPool = null;
        }

    }

    /**
     * Same steps as onResume. If onCreate has already scheduled a start that is still waiting, the
     * mutex turns this tunning call into a no-op.
     */
    @Override
    public void onStart() {
        super.onStart();

        tunning();

        stopSound();
        selectedNote = -1;
        try {
            if (soundPool != null)
                soundPool.release();
        } finally {
            soundPool = null;
        }
    }

    /**
     * Repeats the onPause cleanup; each step tolerates running twice because released fields are
     * set to null.
     */
    @Override
    public void onStop() {
        super.onStop();

        stopTuning();
        stopSound();

        selectedNote = -1;
        try {
            if (soundPool != null)
                soundPool.release();
        } finally {
            soundPool = null;
        }

    }


}
