package nl.lanvora.brabantquizapp;

import android.content.Intent;

import com.google.firebase.messaging.FirebaseMessagingService;

import nl.lanvora.brabantquizapp.utils.TokenHelper;

/**
 * Keeps each new push token and tells MainActivity, which sends it once the user id is known.
 */
public class PushMessagingService extends FirebaseMessagingService {

	@Override
	public void onNewToken(String token) {
		TokenHelper.setToken(this, token);
		sendBroadcast(new Intent(Constants.EVENT_TOKEN_RECEIVED));
	}
}
