/*
 * Shows a notes image that opens only when MainActivity.maxLevel is at least 7 and the image view
 * exists; otherwise the screen closes. A menu item swaps in a second image once maxLevel reaches
 * 10, and the home button closes the screen.
 */
package ru.talrolor.music;

import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.ImageView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;

import ru.talrolor.music.teacher.R;

public class NotesActivity extends AppCompatActivity {
    public ActionBar actionBar;

    public ImageView imageView;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_notes);

        actionBar = getSupportActionBar();
        if (actionBar != null) {
            try {
                actionBar.setDisplayHomeAsUpEnabled(true);
                actionBar.setHomeButtonEnabled(true);
                actionBar.setElevation(0f);
            } catch (Exception ex) {
            }
        }

        imageView = findViewById(R.id.imageViewNote);
        if (MainActivity.maxLevel < 7 || imageView == null) {
            finish();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.notes, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        if (id == R.id.net_song) {
            // Below level 10 the item only shows a toast and stays visible.
            if (MainActivity.maxLevel < 10) {
                Toast.makeText(this, R.string.m_noPlay9, Toast.LENGTH_SHORT).show();  // not open
                return true;
            }
            imageView.setImageResource(R.drawable.mls); // net song
            // Hidden once the second image is shown, since selecting it again would change
            // nothing.
            item.setVisible(false);
            return true;
        }
        if (id == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
}
}
