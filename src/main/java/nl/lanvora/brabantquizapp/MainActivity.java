/*
 * Hosts the quiz web app in a WebView and links it to native features. Page JavaScript calls
 * Android.sendMessage with JSON; the message is parsed into a WebAction and handled on the UI
 * thread as a push registration, an in-app navigation or a share. The push token is sent only once
 * both a stored token and a user id from the page exist, so either a "push" message or a token
 * broadcast can trigger the send, whichever comes second. whatsapp and mailto links are handed to
 * other apps, and file inputs, activity results and permission results are forwarded to the shared
 * FileUploadManager.
 */
package nl.lanvora.brabantquizapp;

import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.RequiresApi;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.webkit.PermissionRequest;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.crashlytics.android.Crashlytics;
import com.google.gson.Gson;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;

import nl.taldatro.eventframework.fileupload.FileUploadManager;
import nl.lanvora.brabantquizapp.models.WebAction;
import nl.lanvora.brabantquizapp.utils.Helper;
import nl.lanvora.brabantquizapp.utils.SendTokenTask;
import nl.lanvora.brabantquizapp.utils.TokenHelper;

import timber.log.Timber;

public class MainActivity extends AppCompatActivity {

	/**
	 * Set only by a "push" web action; until it is non-empty, sendPushToken does nothing.
	 */
	private String mUserId;

	/**
	 * Shared instance, also needed by onActivityResult and onRequestPermissionsResult to finish a
	 * pending upload.
	 */
	private FileUploadManager mFileUploadManager;

	private WebView mWebView;

	/**
	 * Registered in onCreate and unregistered in onDestroy; a token broadcast retries the send in
	 * case the user id arrived before the token.
	 */
	private final BroadcastReceiver mReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			// Without this check, calling equals on a null action would throw a
			// NullPointerException.
			if (intent.getAction() == null) {
				return;
			}

			if (intent.getAction().equals(Constants.EVENT_TOKEN_RECEIVED)) {
				sendPushToken();
			}
		}
	};

	/**
	 * Exposed to page JavaScript as the object named "Android"; its methods run on a WebView
	 * background thread, not the UI thread.
	 */
	public class WebInterface {

		@JavascriptInterface
		public void sendMessage(String message) {
			Timber.e("send message received %s", message);

			// The literal "undefined" is dropped too, since it carries no JSON to parse.
			if (message == null || message.isEmpty() || message.equals("undefined"))
				return;

			try {
				// Malformed JSON throws here; the catch logs and reports it so the bridge call
				// never crashes the app.
				final WebAction action = new Gson().fromJson(message, WebAction.class);
				Timber.e("method: %s [json: %s]", action.getMethod(), message);
				// WebView methods must be called on the UI thread, so the action is posted there.
				mWebView.post(() -> handleWebAction(action));
			} catch (Throwable e) {
				Timber.e(e, "error while parsing json");
				Crashlytics.logException(e);
			}
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Tablets are locked to landscape and phones to portrait, using the same rule as the
		// splash screen.
		setRequestedOrientation(Helper.isTablet(this) ?
				ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE : ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		setContentView(R.layout.activity_main);

		Timber.e("token present: %s", TokenHelper.hasToken(this));

		registerReceiver();

		// newInstance returns the same object each time, so init makes this activity its target
		// for launching pickers.
		mFileUploadManager = FileUploadManager.newInstance();
		mFileUploadManager.init(this);

		mWebView = findViewById(R.id.webview);
		// JavaScript is required for the bridge; DOM storage and database let the web app keep
		// data between visits.
		mWebView.getSettings().setJavaScriptEnabled(true);
		mWebView.getSettings().setDomStorageEnabled(true);
		mWebView.getSettings().setDatabaseEnabled(true);
		mWebView.getSettings().setAppCacheEnabled(false);
		mWebView.setScrollbarFadingEnabled(true);
		mWebView.setVerticalScrollBarEnabled(false);
		mWebView.setHorizontalScrollBarEnabled(false);
		mWebView.setScrollBarStyle(View.SCROLLBARS_OUTSIDE_OVERLAY);
		// Both overloads go through shouldOverrideUrl; returning true stops the WebView from
		// loading that URL itself.
		mWebView.setWebViewClient(new WebViewClient() {
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				return shouldOverrideUrl(url);
			}

			@Override
			public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
				// A null request or URL returns false, so the WebView loads it normally.
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
					return request != null && request.getUrl() != null
							&& shouldOverrideUrl(request.getUrl().toString());
				} else {
					return false;
				}
			}
		});
		mWebView.setWebChromeClient(new WebChromeClient() {
			// For Android 4.4 or lower
			@SuppressWarnings("unused")
			public void openFileChooser(ValueCallback<Uri> uploadMsg, String acceptType, String capture) {
				mFileUploadManager.openFileChooser(uploadMsg, acceptType, capture);
			}

			// For Lollipop 5.0+ Devices
			@RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
			public boolean onShowFileChooser(WebView webView, ValueCallback<Uri[]> filePathCallback, FileChooserParams fileChooserParams) {
				// Any exception from the manager, such as the RuntimeException for a blank accept
				// type, is logged and reported as not opened.
				if (mFileUploadManager != null) {
					boolean isOpened = false;
					try {
						isOpened = mFileUploadManager.onShowFileChooser(webView,
								filePathCallback,
								fileChooserParams);
					} catch (Exception e) {
						Crashlytics.logException(e);
						e.printStackTrace();
					}
					return isOpened;
				} else {
					return super.onShowFileChooser(webView, filePathCallback, fileChooserParams);
				}
			}

			@Override
			public void onPermissionRequest(PermissionRequest request) {
				super.onPermissionRequest(request);
			}
		});
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
			mWebView.getSettings().setDatabasePath(getFilesDir().getPath() + mWebView.getContext().getPackageName() + "/databases/");
		}
		// The bridge is added before loadUrl so the first page already finds window.Android.
		mWebView.addJavascriptInterface(new WebInterface(), "Android");
		mWebView.loadUrl(EnvironmentConstants.WEB_URL);
	}

	@Override
	public void onBackPressed() {
		// Back walks the WebView history first and closes the activity only when there is no
		// earlier page.
		if (mWebView.canGoBack()) {
			mWebView.goBack();
		} else {
			finish();
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		unregisterReceiver();
	}

	private void sendPushToken() {
		// Both a stored token and a non-empty user id are needed; every call that passes both
		// checks starts a new SendTokenTask, so repeated push actions send again.
		if (!TokenHelper.hasToken(this)) {
			return;
		}

		if (mUserId == null || mUserId.isEmpty()) {
			return;
		}

		new SendTokenTask(TokenHelper.getToken(this), mUserId).execute();
	}

	private void registerReceiver() {
		IntentFilter filter = new IntentFilter();
		filter.addAction(Constants.EVENT_TOKEN_RECEIVED);
		registerReceiver(mReceiver, filter);
	}

	private void unregisterReceiver() {
		try {
			// unregisterReceiver throws IllegalArgumentException for a receiver that is not
			// registered; it is swallowed so onDestroy cannot crash.
			unregisterReceiver(mReceiver);
		} catch (IllegalArgumentException e) {
			/* sink */
		}
	}

	/**
	 * Runs on the UI thread. Unknown methods, and messages from pages outside the web app, are
	 * ignored.
	 */
	private void handleWebAction(WebAction action) {
		// A switch on a null String throws a NullPointerException, so a message without a method
		// stops here.
		if (action.getMethod() == null) {
			return;
		}

		String pageUrl = mWebView.getUrl();
		// The current page must start with WEB_URL; a null URL before the first load, or a page on
		// another site, is rejected.
		if (pageUrl == null || !pageUrl.startsWith(EnvironmentConstants.WEB_URL)) {
			return;
		}

		switch (action.getMethod()) {
			// getUserId may be null or empty; it still replaces the stored id, and sendPushToken
			// then skips the send.
			case "push":
				// store user id
				mUserId = action.getUserId();

				// set userId and initiate push registration
				sendPushToken();
				break;

			case "inapp":
				String inAppUrl = action.getUrl();
				// Only http and https are loaded; schemes such as javascript: or file:, and a URL
				// without a scheme, are ignored.
				if (isWebUrl(inAppUrl)) {
					mWebView.loadUrl(inAppUrl);
				}
				break;

			case "share":
				Intent intent = new Intent(Intent.ACTION_SEND);
				intent.setType("text/plain");

				// Text and decoded URL are joined with one space, for example text "Score 8" and
				// url "q%3D1" give "Score 8 q=1".
				String value = "";

				if (action.getText() != null && !action.getText().isEmpty()) {
					value += action.getText();
				}

				if (action.getUrl() != null && !action.getUrl().isEmpty()) {
					if (!value.isEmpty()) {
						value += " ";
					}

					String url = action.getUrl();
					try {
						// A malformed percent sequence throws IllegalArgumentException; the raw
						// URL is then shared unchanged.
						url = URLDecoder.decode(url, "UTF-8");
					} catch (UnsupportedEncodingException | IllegalArgumentException e) {
						/* sink */
					}
					value += url;
				}

				intent.putExtra(Intent.EXTRA_TEXT, value);
				startActivity(Intent.createChooser(intent, "Share"));
				break;
		}
	}

	private static boolean isWebUrl(String url) {
		if (url == null) {
			return false;
		}

		// The URL is trimmed and its scheme compared ignoring case, so "HTTPS:" also passes.
		String scheme = Uri.parse(url.trim()).getScheme();
		return "http".equalsIgnoreCase(scheme) || "https".equalsIgnoreCase(scheme);
	}

	private boolean shouldOverrideUrl(String url) {
		if (url != null) {
			if (url.startsWith("whatsapp://")) {
				try {
					startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
				} catch (ActivityNotFoundException e) {
					/* sink */
				}
				// Returns true even when no app handles the link, so the WebView never tries to
				// load a whatsapp or mailto URL itself.
				return true;
			} else if (url.startsWith("mailto:")) {
				try {
					startActivity(new Intent(Intent.ACTION_SENDTO, Uri.parse(url)));
				} catch (ActivityNotFoundException e) {
					/* sink */
				}
				return true;
			}
		}

		// A null URL and any other scheme return false, so the WebView loads them.
		return false;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
		// The manager ignores request codes that are not its own, so other results pass through
		// untouched.
		if (mFileUploadManager != null)
			mFileUploadManager.onActivityResultHandled(requestCode, resultCode, intent);
		super.onActivityResult(requestCode, resultCode, intent);
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);

		if (mFileUploadManager != null) {
			try {
				// The manager can throw when it resumes an upload after a permission grant; this
				// is logged instead of crashing.
				mFileUploadManager.onRequestPermissionsResult(requestCode, permissions, grantResults);
			} catch (Exception e) {
				Crashlytics.logException(e);
				e.printStackTrace();
			}
		}
	}
}
