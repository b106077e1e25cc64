/*
 * Stores the push token under one key of a private preferences file, so PushMessagingService can
 * write it and a later start can read it back; hasToken treats a missing and an empty value alike.
 */
package nl.lanvora.brabantquizapp.utils;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Keeps the push token in the app's SharedPreferences, so it lasts across starts.
 */
public class TokenHelper {

	private static final String PREFERENCES = "push";

	private static final String KEY_TOKEN = "token";

	public static boolean hasToken(Context context) {
		String token = getToken(context);
		return token != null && !token.isEmpty();
	}

	public static String getToken(Context context) {
		return preferences(context).getString(KEY_TOKEN, null);
	}

	public static void setToken(Context context, String token) {
		// apply() writes to disk in the background, but a getToken right after it already sees the
		// new value.
		preferences(context).edit().putString(KEY_TOKEN, token).apply();
	}

	private static SharedPreferences preferences(Context context) {
		return context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
	}
}
