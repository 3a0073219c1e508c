/*
 * Starts the app's launcher activity under Robolectric and saves a picture of its screen. The
 * launcher class is looked up from the package's launch intent, and the activity is built and set
 * up with that intent. The main looper is then advanced 3 seconds so that delayed posts run.
 * Animations are cleared across the view tree, and the decor view is drawn into a bitmap and
 * written as a PNG.
 */
package ru.talrolor.music;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;

import java.io.FileOutputStream;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

/**
 * The app's start: launches the manifest's launcher activity under Robolectric, as Android would,
 * lets its delayed reveals run (3 s of its main looper) and writes its screen to target/screen.png.
 * Run it with: mvn -q test -Dtest=AppStart
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {

    @Test
    public void start() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        // The class named in the manifest is loaded by reflection and must be an Activity
        // subclass, or asSubclass throws.
        Class<? extends Activity> launcher = Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class);
        Activity activity = Robolectric.buildActivity(launcher, launch).setup().get();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));

        View screen = activity.getWindow().getDecorView();
        // The bitmap takes the decor view's laid-out size, so setup must have measured the window
        // before this point.
        Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        // Clearing the animations must come before draw, or animated views are drawn at their
        // first frame.
        showFadesEnded(screen);
        screen.draw(new Canvas(bitmap));
        // The target directory must already exist, or opening the stream fails.
        try (FileOutputStream out = new FileOutputStream("target/screen.png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("The screen is in target/screen.png");
    }

    /** Robolectric draws no frames of its own, so a fade-in would stay at its first frame. */
    private static void showFadesEnded(View view) {
        // The recursion visits every descendant, so animations nested at any depth are cleared.
        view.clearAnimation();
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                showFadesEnded(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
