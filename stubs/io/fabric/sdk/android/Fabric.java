/* Stand-in for Fabric, which starts crash reporting kits; no registry here serves it. It logs the
 * kits it is given.
 */
package io.fabric.sdk.android;

import android.content.Context;
import android.util.Log;

public class Fabric {

	public static void with(Context context, Object... kits) {
		for (Object kit : kits) {
			Log.i("Fabric", "started " + kit.getClass().getSimpleName() + " for " + context.getPackageName());
		}
	}
}
