/*
 * Application subclass that starts Crashlytics through Fabric when the app process is created,
 * before any activity runs.
 */
package nl.lanvora.brabantquizapp;

import android.app.Application;

import com.crashlytics.android.Crashlytics;

import io.fabric.sdk.android.Fabric;

public class BrabantQuiz extends Application {

	@Override
	public void onCreate() {
		super.onCreate();

		Fabric.with(this, new Crashlytics());
	}
}
