/*
 * Feeds appnative: URLs to AppNativeHandler on a plain activity and checks its return value
 * together with the toasts shown and the activities started. Toasts are posted, so the main looper
 * is idled before they are read. The handler claims any URL with the appnative scheme even when it
 * does nothing with it; null, empty and other schemes return false, as does a browser URL that no
 * installed app can open.
 */
package nl.taldatro.eventframework.appnative;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

/**
 * AppNativeHandler as an app hands it the links of its page.
 */
@RunWith(RobolectricTestRunner.class)
public class AppNativeHandlerTest {

	private final Activity activity = Robolectric.setupActivity(Activity.class);

	private final AppNativeHandler handler = new AppNativeHandler(activity);

	@Test
	public void toastShowsItsMessage() {
		// The message value is URL-decoded: "Hello%20there" becomes "Hello there".
		assertTrue(handler.handleAppNativeAction("appnative:toast?message=Hello%20there"));
		ShadowLooper.idleMainLooper();
		assertEquals("Hello there", ShadowToast.getTextOfLatestToast());

		// A part without "=" is no parameter, and a value that does not decode is left out.
		assertTrue(handler.handleAppNativeAction("appnative:toast?message=Hi&silent"));
		// Only the first of these two calls shows a toast, so the total is 2 counting "Hello
		// there", and the latest is still "Hi".
		assertTrue(handler.handleAppNativeAction("appnative:toast?message=100%"));
		ShadowLooper.idleMainLooper();
		assertEquals(2, ShadowToast.shownToastCount());
		assertEquals("Hi", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void toastWithoutMessageShowsNone() {
		assertTrue(handler.handleAppNativeAction("appnative:toast"));
		ShadowLooper.idleMainLooper();
		assertNull(ShadowToast.getLatestToast());
	}

	@Test
	public void browserOpensItsUrlOnlyWhenGiven() {
		// Without a url nothing is started, yet the URL is still claimed.
		assertTrue(handler.handleAppNativeAction("appnative:browser"));
		assertNull(shadowOf(activity).getNextStartedActivity());
		assertTrue(handler.handleAppNativeAction("appnative:browser?url=https%3A%2F%2Fexample.org%2Fx"));
		Intent browser = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, browser.getAction());
		assertEquals(Uri.parse("https://example.org/x"), browser.getData());

		// When no installed app can view the url, the action is not handled.
		shadowOf(activity.getApplication()).checkActivities(true);
		assertFalse(handler.handleAppNativeAction("appnative:browser?url=https%3A%2F%2Fexample.org%2Fx"));
	}

	@Test
	public void onlyAppNativeUrlsAreHandled() {
		assertTrue(handler.handleAppNativeAction("appnative:ready"));
		assertTrue(handler.handleAppNativeAction("appnative:finish"));
		// Unknown appnative actions are claimed as well, and start nothing.
		assertTrue(handler.handleAppNativeAction("appnative:other?a=1"));
		assertFalse(handler.handleAppNativeAction(null));
		assertFalse(handler.handleAppNativeAction(""));
		assertFalse(handler.handleAppNativeAction("https://example.org"));
		assertNull(shadowOf(activity).getNextStartedActivity());
	}
}
