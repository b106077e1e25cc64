/* Stand-in for the Crashlytics crash reporting kit, which no registry here serves: it logs what it
 * is given instead of reporting it.
 */
package com.crashlytics.android;

import android.util.Log;

public class Crashlytics {

	public static void logException(Throwable throwable) {
		Log.e("Crashlytics", "exception logged", throwable);
	}
}
