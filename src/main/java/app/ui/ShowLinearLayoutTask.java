/*
 * While the static MainActivity.level is below 1, shows level01Layout and restarts micFadeAnim on
 * it, clearing any running animation first.
 */
package app.ui;

import android.view.View;
import android.widget.LinearLayout;

import ru.talrolor.music.MainActivity;

public class ShowLinearLayoutTask implements Runnable {
	public final MainActivity activity;

	public ShowLinearLayoutTask(MainActivity activity) {
		this.activity = activity;
	}

	@Override
	public void run() {
		if (MainActivity.level < 1) {
			LinearLayout layout = activity.level01Layout;
			if (layout != null) {
				layout.clearAnimation();
				activity.level01Layout.setVisibility(View.VISIBLE);
				activity.level01Layout.startAnimation(activity.micFadeAnim);
			}
		}
	}
}
