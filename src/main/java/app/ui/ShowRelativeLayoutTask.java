/*
 * While the static MainActivity.level is below 1, shows answerButtons and restarts micFadeAnim on
 * it, clearing any running animation first.
 */
package app.ui;

import android.view.View;
import android.widget.RelativeLayout;

import ru.talrolor.music.MainActivity;

public class ShowRelativeLayoutTask implements Runnable {
	public final MainActivity activity;

	public ShowRelativeLayoutTask(MainActivity activity) {
		this.activity = activity;
	}

	@Override
	public void run() {
		if (MainActivity.level < 1) {
			RelativeLayout layout = activity.answerButtons;
			if (layout != null) {
				layout.clearAnimation();
				activity.answerButtons.setVisibility(View.VISIBLE);
				activity.answerButtons.startAnimation(activity.micFadeAnim);
			}
		}
	}
}
