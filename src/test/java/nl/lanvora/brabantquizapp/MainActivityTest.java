/*
 * Exercises MainActivity's web bridge and navigation under Robolectric: send calls the "Android"
 * interface with a JSON message and drains the main looper, and the test then checks loaded URLs,
 * started intents or requests reaching a local HTTPS server. The push tests check that the token
 * and the user id meet in one GET whichever arrives first, using the token that
 * PushMessagingService stores through TokenHelper and the broadcast it sends. Other tests cover
 * in-app navigation, sharing, messages that must be ignored, external link schemes and back
 * handling.
 */
package nl.lanvora.brabantquizapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.io.File;
import java.io.FileOutputStream;
import java.net.InetAddress;
import java.security.KeyStore;
import java.util.concurrent.TimeUnit;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;
import okhttp3.tls.HandshakeCertificates;
import okhttp3.tls.HeldCertificate;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowWebView;

/**
 * MainActivity as Robolectric starts it, with the page's calls made through the "Android"
 * interface and the WebViewClient that it set.
 */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

	private MainActivity activity;

	private ShadowWebView web;

	private WebView webView;

	private void start() {
		activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		webView = activity.findViewById(R.id.webview);
		web = shadowOf(webView);
	}

	private void send(String message) {
		((MainActivity.WebInterface) web.getJavascriptInterface("Android")).sendMessage(message);
		// Drains the main looper so any work the interface posts to the main thread has run before
		// the asserts.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/**
	 * The push API's stand-in: a local HTTPS server that the test JVM's hosts file and trust store
	 * make answer as api.webapp.example.
	 */
	private static MockWebServer startPushApi() throws Exception {
		// The certificate names the push host, and the PKCS12 trust store built from it makes the
		// JVM's default SSL setup trust the server.
		HeldCertificate certificate = new HeldCertificate.Builder().addSubjectAlternativeName("api.webapp.example").build();
		KeyStore trustStore = KeyStore.getInstance("PKCS12");
		trustStore.load(null, null);
		trustStore.setCertificateEntry("push-api", certificate.certificate());
		File trustStoreFile = File.createTempFile("push-api", ".p12");
		try (FileOutputStream out = new FileOutputStream(trustStoreFile)) {
			trustStore.store(out, "secret".toCharArray());
		}
		// These properties only take effect if the JVM has not yet built its default SSL context
		// in this process.
		System.setProperty("javax.net.ssl.trustStore", trustStoreFile.getPath());
		System.setProperty("javax.net.ssl.trustStorePassword", "secret");
		System.setProperty("javax.net.ssl.trustStoreType", "PKCS12");

		MockWebServer server = new MockWebServer();
		server.useHttps(new HandshakeCertificates.Builder().heldCertificate(certificate).build().sslSocketFactory(), false);
		// One empty 200 answer is queued, enough for the single registration each test expects.
		server.enqueue(new MockResponse());
		// Port 443 is the HTTPS default, so an https URL with no port reaches this server once the
		// host resolves to loopback.
		server.start(InetAddress.getByName("127.0.0.1"), 443);
		return server;
	}

	@Test
	public void pushTokenKeptFromEarlierStartIsSentWhenPageGivesUserId() throws Exception {
		try (MockWebServer server = startPushApi()) {
			// The token arrives before the activity exists, so MainActivity has to read it back
			// from preferences when the user id comes in.
			Robolectric.setupService(PushMessagingService.class).onNewToken("T1");
			start();
			send("{\"method\":\"push\",\"userId\":\"u1\"}");
			assertOnePushRequest(server, "T1");
		}
	}

	@Test
	public void pushTokenArrivingAfterUserIdIsSent() throws Exception {
		try (MockWebServer server = startPushApi()) {
			start();
			send("{\"method\":\"push\",\"userId\":\"u1\"}");
			// Here the user id comes first; the service's broadcast reaches MainActivity once the
			// looper runs.
			Robolectric.setupService(PushMessagingService.class).onNewToken("T2");
			shadowOf(Looper.getMainLooper()).idle();
			assertOnePushRequest(server, "T2");
		}
	}

	private static void assertOnePushRequest(MockWebServer server, String token) throws InterruptedException {
		// SendTokenTask runs off the main thread, so the request is awaited with a timeout; the
		// expected path carries the token and the user id as query values, e.g. token=T1 and
		// userId=u1.
		RecordedRequest request = server.takeRequest(10, TimeUnit.SECONDS);
		assertEquals("GET", request.getMethod());
		assertEquals("/registerDevice?deviceType=android&token=" + token + "&userId=u1", request.getPath());
		// A second request within 500 ms would mean the token was sent twice.
		assertNull(server.takeRequest(500, TimeUnit.MILLISECONDS));
	}

	@Test
	public void inAppLoadsOnlyWebUrls() {
		start();
		// An https URL of the web app is loaded, while the javascript: URL is ignored and the last
		// loaded URL stays the same.
		send("{\"method\":\"inapp\",\"url\":\"https://webapp.example/quiz\"}");
		assertEquals("https://webapp.example/quiz", web.getLastLoadedUrl());
		send("{\"method\":\"inapp\",\"url\":\"javascript:alert(1)\"}");
		assertEquals("https://webapp.example/quiz", web.getLastLoadedUrl());

		// A page outside the web app gets no bridge.
		send("{\"method\":\"inapp\",\"url\":\"http://other.example/\"}");
		// After an outside page is loaded, this inapp message has no effect, so the last loaded
		// URL is still the outside page.
		send("{\"method\":\"inapp\",\"url\":\"https://webapp.example/quiz\"}");
		assertEquals("http://other.example/", web.getLastLoadedUrl());
	}

	@Test
	public void shareOpensChooserWithTextAndDecodedUrl() {
		start();
		// The text and the percent-decoded URL are joined with a space: "Play" and "a%20b" give
		// "Play a b".
		send("{\"method\":\"share\",\"text\":\"Play\",\"url\":\"a%20b\"}");
		Intent chooser = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, share.getAction());
		assertEquals("text/plain", share.getType());
		assertEquals("Play a b", share.getStringExtra(Intent.EXTRA_TEXT));

		// "100%" is not a valid escape, so the raw value is kept; with no text there is no leading
		// space either.
		send("{\"method\":\"share\",\"url\":\"100%\"}");
		share = shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals("100%", share.getStringExtra(Intent.EXTRA_TEXT));
	}

	@Test
	public void badMessagesChangeNothing() {
		start();
		// Null, empty, "undefined", broken JSON, JSON null and an unknown method must each leave
		// the page and the intents untouched, and any exception fails the test.
		for (String message : new String[]{null, "", "undefined", "{not json", "null", "{\"method\":\"dance\"}"}) {
			send(message);
		}
		assertEquals(EnvironmentConstants.WEB_URL, web.getLastLoadedUrl());
		assertNull(shadowOf(activity).getNextStartedActivity());
	}

	@Test
	public void whatsappAndMailtoLinksOpenOutsideTheWebView() {
		start();
		WebViewClient client = web.getWebViewClient();
		// Returning true keeps the WebView from loading the link: whatsapp: opens ACTION_VIEW on
		// the same URI and mailto: opens ACTION_SENDTO, while https: returns false and starts
		// nothing.
		assertTrue(client.shouldOverrideUrlLoading(webView, "whatsapp://send?text=hi"));
		Intent view = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, view.getAction());
		assertEquals(Uri.parse("whatsapp://send?text=hi"), view.getData());
		assertTrue(client.shouldOverrideUrlLoading(webView, "mailto:quiz@webapp.example"));
		assertEquals(Intent.ACTION_SENDTO, shadowOf(activity).getNextStartedActivity().getAction());
		assertFalse(client.shouldOverrideUrlLoading(webView, "https://webapp.example/next"));
		assertNull(shadowOf(activity).getNextStartedActivity());
	}

	@Test
	public void backGoesThroughWebHistoryThenCloses() {
		start();
		// With two history entries the first back press goes back once; the second finds no
		// earlier page and finishes the activity.
		web.pushEntryToHistory(EnvironmentConstants.WEB_URL);
		web.pushEntryToHistory("https://webapp.example/next");
		activity.onBackPressed();
		assertEquals(1, web.getGoBackInvocations());
		assertFalse(activity.isFinishing());
		activity.onBackPressed();
		assertTrue(activity.isFinishing());
	}
}
