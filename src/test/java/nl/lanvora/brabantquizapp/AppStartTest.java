/*
 * Runs the real launch path under Robolectric: the launcher activity is found through the package
 * manager, the splash's video and orientation are checked, the player's prepare and completion are
 * driven by hand, and MainActivity is then built from the intent the splash fired. The phone and
 * tablet tests share one helper and differ only in screen qualifiers, expected raw video and
 * orientation. A third test checks that a playback error, or a pause followed by a resume, also
 * hands over to MainActivity.
 */
package nl.lanvora.brabantquizapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.media.MediaPlayer;
import android.net.Uri;
import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowVideoView;
import org.robolectric.shadows.ShadowWebView;

/**
 * Starts the app in its host, Robolectric: the manifest's launcher inside the BrabantQuiz
 * application, then the splash video to its end, and prints what each screen holds.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStartTest {

	/**
	 * Runs with the default qualifiers, which give a phone-sized screen and so the mobile video in
	 * portrait.
	 */
	@Test
	public void phoneStartsWithMobileSplashThenWebApp() throws Exception {
		start("phone", R.raw.splash_mobile, ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
	}

	@Test
	public void tabletStartsWithTabletSplashInLandscape() throws Exception {
		// A smallest width of 600dp meets the tablet test in Helper.isTablet, and "land" sets the
		// landscape orientation expected for tablets.
		RuntimeEnvironment.setQualifiers("sw600dp-w960dp-h600dp-land");
		start("tablet", R.raw.splash_tablet, ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
	}

	@Test
	public void splashMovesOnAfterErrorOrPause() throws Exception {
		SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
		// Calls the error listener directly, with a null player and an unknown-error code, as if
		// playback had failed.
		shadowVideo(splash).getOnErrorListener().onError(null, MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
		assertNextIsMain(splash);

		// While paused the splash has started nothing, so the hand-over only comes on resume.
		ActivityController<SplashActivity> paused = Robolectric.buildActivity(SplashActivity.class).setup().pause();
		assertEquals(null, shadowOf(paused.get()).getNextStartedActivity());
		paused.resume();
		assertNextIsMain(paused.get());
	}

	private void start(String device, int videoId, int orientation) throws Exception {
		assertTrue(RuntimeEnvironment.getApplication() instanceof BrabantQuiz);
		// The first log line under this tag has to name the crash reporter, which shows that the
		// application's own startup ran.
		assertTrue(ShadowLog.getLogsForTag("Fabric").get(0).msg.contains("Crashlytics"));

		String packageName = RuntimeEnvironment.getApplication().getPackageName();
		// Uses the manifest's launch intent rather than a class name, so the test follows whatever
		// activity is the launcher.
		Intent launch = RuntimeEnvironment.getApplication().getPackageManager().getLaunchIntentForPackage(packageName);
		Class<? extends Activity> launcher = Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class);
		Activity splash = Robolectric.buildActivity(launcher, launch).setup().get();

		ShadowVideoView video = shadowVideo(splash);
		// The video URI ends in the raw resource id; turning that id back into an entry name only
		// serves the printed line.
		String shown = splash.getResources().getResourceEntryName(Integer.parseInt(Uri.parse(video.getVideoURIString()).getLastPathSegment()));
		System.out.println(device + " splash: " + video.getVideoURIString() + " (" + shown + "), orientation " + splash.getRequestedOrientation());
		assertEquals("android.resource://" + packageName + "/" + videoId, video.getVideoURIString());
		assertEquals(orientation, splash.getRequestedOrientation());

		// Gives every data source an empty MediaInfo, so prepare() on the shadow player succeeds.
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo());
		MediaPlayer player = new MediaPlayer();
		player.setDataSource(splash, Uri.parse(video.getVideoURIString()));
		player.prepare();
		// Passes the prepared player to the view's listener, which MutedVideoView wraps so the
		// volume is set to 0 first; the asserts below check both channels and that the splash
		// started playback.
		video.getOnPreparedListener().onPrepared(player);
		ShadowMediaPlayer shadowPlayer = shadowOf(player);
		assertEquals(0f, shadowPlayer.getLeftVolume(), 0f);
		assertEquals(0f, shadowPlayer.getRightVolume(), 0f);
		assertTrue(player.isPlaying());

		// Completion is the normal trigger for leaving the splash.
		video.getOnCompletionListener().onCompletion(player);
		Intent next = assertNextIsMain(splash);

		// MainActivity is built from the very intent the splash fired, so anything it carried
		// reaches the activity.
		MainActivity main = Robolectric.buildActivity(MainActivity.class, next).setup().get();
		ShadowWebView web = shadowOf((WebView) main.findViewById(R.id.webview));
		System.out.println(device + " main screen: " + web.getLastLoadedUrl() + ", orientation " + main.getRequestedOrientation());
		assertEquals(EnvironmentConstants.WEB_URL, web.getLastLoadedUrl());
		assertTrue(((WebView) main.findViewById(R.id.webview)).getSettings().getJavaScriptEnabled());
		// The page's messages arrive through this interface name, as WebAction's comment states.
		assertNotNull(web.getJavascriptInterface("Android"));
		assertEquals(orientation, main.getRequestedOrientation());
	}

	private static ShadowVideoView shadowVideo(Activity splash) {
		return shadowOf((android.widget.VideoView) splash.findViewById(R.id.splash_video));
	}

	/**
	 * Shared check that the next started activity is MainActivity and that the splash has called
	 * finish.
	 */
	private static Intent assertNextIsMain(Activity splash) {
		Intent next = shadowOf(splash).getNextStartedActivity();
		assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
		assertTrue(splash.isFinishing());
		return next;
	}
}
