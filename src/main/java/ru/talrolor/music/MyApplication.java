/*
 * Stores the application Context statically at startup for code lacking one, such as sample
 * loading.
 */
package ru.talrolor.music;

import android.app.Application;
import android.content.Context;

public final class MyApplication extends Application {
	public static Context appContext;

	@Override
	public void onCreate() {
		super.onCreate();
		appContext = getApplicationContext();
	}
}
