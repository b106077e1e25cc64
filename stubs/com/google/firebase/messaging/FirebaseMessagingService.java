/* Stand-in for the push provider's service (Firebase Cloud Messaging). The registry here serves
 * only AndroidX builds of it, which don't fit this app's support library. The provider hands each
 * new push token to onNewToken.
 */
package com.google.firebase.messaging;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class FirebaseMessagingService extends Service {

	public void onNewToken(String token) {
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
}
