/*
 * Checks the sheet-music screen by saving a max level, starting the trainer, choosing its play
 * item and building the screen that was launched. song reads which drawable resource the image
 * view was made from, so each step can compare the shown picture with an expected one.
 */
package ru.talrolor.music;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.MenuItem;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import ru.talrolor.music.teacher.R;

/**
 * The sheet music, opened from the trainer's menu.
 */
@RunWith(RobolectricTestRunner.class)
public class NotesActivityTest {

    static NotesActivity openNotes(int maxLevel) {
        MainActivity main = TestApp.start(1, maxLevel, false).get();
        TestApp.menu(main, R.id.action_play);
        return TestApp.next(main, NotesActivity.class).get();
    }

    static int song(NotesActivity notes) {
        return shadowOf(notes.imageView.getDrawable()).getCreatedFromResId();
    }

    @Test
    public void showsTheSongsReachedAndClosesWithTheUpArrow() {
        NotesActivity notes = openNotes(8);
        assertFalse(notes.isFinishing());
        assertEquals(R.drawable.song, song(notes));
        // At max level 8 the next-song item only shows a toast, and the first picture stays.
        TestApp.menu(notes, R.id.net_song);
        assertEquals(notes.getString(R.string.m_noPlay9), ShadowToast.getTextOfLatestToast());
        assertEquals(R.drawable.song, song(notes));

        notes = openNotes(10);
        // The item is selected before it is returned, so its visibility shows what the activity
        // set while handling the choice.
        MenuItem next = TestApp.menu(notes, R.id.net_song);
        assertEquals(R.drawable.mls, song(notes));
        assertFalse(next.isVisible());
        shadowOf(notes).clickMenuItem(android.R.id.home);
        assertTrue(notes.isFinishing());

        // Setting the static directly, with no launcher run, shows that a level of 6 makes the
        // screen finish at once.
        MainActivity.maxLevel = 6;
        assertTrue(Robolectric.buildActivity(NotesActivity.class).setup().get().isFinishing());
    }
}
