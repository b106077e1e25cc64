package nl.lanvora.brabantquizapp.utils;

import android.content.Context;

public class Helper {

	/**
	 * A tablet is a screen whose smallest width is at least 600dp.
	 */
	public static boolean isTablet(Context context) {
		return context.getResources().getConfiguration().smallestScreenWidthDp >= 600;
	}
}
