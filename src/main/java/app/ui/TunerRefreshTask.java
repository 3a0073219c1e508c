package app.ui;

import ru.talrolor.music.TunnerActivity;

public class TunerRefreshTask implements Runnable {
	public TunerRefreshTask(TunnerActivity activity) {
	}

	@Override
	public void run() {
		// This only triggers the static TunnerActivity.vibrate(); the activity argument is not used.
		TunnerActivity.vibrate();
	}
}
