package nl.lanvora.brabantquizapp.utils;

import android.os.AsyncTask;

import java.io.IOException;

import nl.lanvora.brabantquizapp.EnvironmentConstants;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import timber.log.Timber;

/**
 * Registers the device's push token for a user with a GET of API_PUSH_NOTIFICATION; the answer's
 * body is not used.
 */
public class SendTokenTask extends AsyncTask<Void, Void, Void> {

	private final String mToken;

	private final String mUserId;

	public SendTokenTask(String token, String userId) {
		mToken = token;
		mUserId = userId;
	}

	@Override
	protected Void doInBackground(Void... voids) {
		String url = String.format(EnvironmentConstants.API_PUSH_NOTIFICATION, mToken, mUserId);
		try (Response response = new OkHttpClient().newCall(new Request.Builder().url(url).build()).execute()) {
			Timber.d("push registration answered %d", response.code());
		} catch (IOException e) {
			Timber.e(e, "push registration failed");
		}
		return null;
	}
}
