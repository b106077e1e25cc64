/*
 * Drives the page's file inputs end to end: a hand-built FileChooserParams goes to the
 * WebChromeClient that MainActivity installed, the permission dialog and the chooser are answered
 * through ShadowActivity.receiveResult, and every value given to the page's callback is collected
 * in answers. The tests cover picking, cancelling, a denied permission, the capture and picker
 * intents that each accept type yields, a photo and then a video captured into the shared Pictures
 * folder, and the older single-Uri openFileChooser path.
 */
package nl.lanvora.brabantquizapp;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

import java.io.File;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

import nl.taldatro.eventframework.fileupload.FileUploadManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowEnvironment;

/**
 * File inputs of the page, through the WebChromeClient that MainActivity set, answered through the
 * activity as Android answers it.
 */
@RunWith(RobolectricTestRunner.class)
public class FileUploadTest {

	/**
	 * Capture intents must carry output URIs with this FileProvider authority.
	 */
	private static final String AUTHORITY = "nl.lanvora.brabantquizapp.fileupload.fileprovider";

	/**
	 * Only compared with what the page receives; nothing opens it.
	 */
	private static final Uri PICKED = Uri.parse("content://media/external/images/1");

	private MainActivity activity;

	private ShadowActivity shadowActivity;

	private WebView webView;

	/**
	 * A null entry means the page was answered with no files.
	 */
	private final List<Uri[]> answers = new ArrayList<>();

	@Before
	public void start() {
		// On a device the shared Pictures folder exists, inside the external storage directory,
		// which stays the same across starts (FileProvider keeps its roots for the process).
		Path storage = Paths.get("target", "external-storage").toAbsolutePath();
		// Both external roots point at one folder under target, and Pictures is created up front
		// because captured files are written there.
		ShadowEnvironment.setExternalStorageDirectory(storage);
		ShadowEnvironment.setExternalStoragePublicDirectory(storage);
		Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES).mkdirs();
		activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		shadowActivity = shadowOf(activity);
		webView = activity.findViewById(R.id.webview);
	}

	/**
	 * Only the mode and the accept types carry values; createIntent returns null, so the client
	 * builds its own intents. Returning true means the client keeps the callback and must answer
	 * it exactly once.
	 */
	private void choose(String... acceptTypes) {
		WebChromeClient.FileChooserParams params = new WebChromeClient.FileChooserParams() {
			@Override public int getMode() { return MODE_OPEN; }
			@Override public String[] getAcceptTypes() { return acceptTypes; }
			@Override public boolean isCaptureEnabled() { return false; }
			@Override public CharSequence getTitle() { return null; }
			@Override public String getFilenameHint() { return null; }
			@Override public Intent createIntent() { return null; }
		};
		assertTrue(shadowOf(webView).getWebChromeClient().onShowFileChooser(webView, answers::add, params));
	}

	private void grant() {
		// Grants on the application's shadow, which is where permission checks are answered.
		shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
	}

	/** Answers the system's permission dialog as Android does. */
	private void answerPermission(int result) {
		// A permission request shows up as a started-for-result activity listing the permission
		// names; granting before the reply keeps the permission state in line with the result that
		// is sent back.
		ShadowActivity.IntentForResult dialog = shadowActivity.getNextStartedActivityForResult();
		String[] permissions = dialog.intent.getStringArrayExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES);
		assertArrayEquals(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, permissions);
		if (result == PackageManager.PERMISSION_GRANTED) {
			grant();
		}
		shadowActivity.receiveResult(dialog.intent, Activity.RESULT_OK, new Intent()
				.putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, permissions)
				.putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, new int[]{result}));
	}

	private ShadowActivity.IntentForResult chooser() {
		ShadowActivity.IntentForResult started = shadowActivity.getNextStartedActivityForResult();
		// The request code tells the activity that this result belongs to the file chooser.
		assertEquals(FileUploadManager.INPUT_FILE_REQUEST_CODE, started.requestCode);
		assertEquals(Intent.ACTION_CHOOSER, started.intent.getAction());
		return started;
	}

	/** The chooser's main intent and its initial intents, in order. */
	private static List<Intent> targets(Intent chooser) {
		// The main intent comes first, so index 0 is EXTRA_INTENT. The loop needs
		// EXTRA_INITIAL_INTENTS to be present, even when it is empty.
		List<Intent> targets = new ArrayList<>();
		targets.add(chooser.getParcelableExtra(Intent.EXTRA_INTENT));
		for (Object intent : chooser.getParcelableArrayExtra(Intent.EXTRA_INITIAL_INTENTS)) {
			targets.add((Intent) intent);
		}
		return targets;
	}

	private static void assertCapture(Intent capture, String action) {
		assertEquals(action, capture.getAction());
		Uri output = capture.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
		// The capture output must be a content URI from the app's FileProvider, not a file URI.
		assertEquals("content", output.getScheme());
		assertEquals(AUTHORITY, output.getAuthority());
	}

	private static void assertPicker(Intent picker, String type) {
		assertEquals(Intent.ACTION_GET_CONTENT, picker.getAction());
		assertEquals(type, picker.getType());
	}

	@Test
	public void pickedImageReachesThePageAfterPermissionIsGranted() {
		choose("image/*");
		answerPermission(PackageManager.PERMISSION_GRANTED);
		ShadowActivity.IntentForResult chooser = chooser();
		List<Intent> targets = targets(chooser.intent);
		assertEquals(2, targets.size());
		assertCapture(targets.get(0), MediaStore.ACTION_IMAGE_CAPTURE);
		assertPicker(targets.get(1), "image/*");

		// The picked URI in the result's data reaches the page as a one-element array.
		shadowActivity.receiveResult(chooser.intent, Activity.RESULT_OK, new Intent().setData(PICKED));
		assertEquals(1, answers.size());
		assertArrayEquals(new Uri[]{PICKED}, answers.get(0));
	}

	@Test
	public void cancelAndDeniedPermissionAnswerNullOnce() {
		grant();
		choose("image/*");
		// A cancelled chooser gives exactly one null answer.
		shadowActivity.receiveResult(chooser().intent, Activity.RESULT_CANCELED, null);
		assertEquals(1, answers.size());
		assertNull(answers.get(0));

		// With the permission denied, the dialog answers no and the page gets null without any
		// chooser being started.
		shadowOf(activity.getApplication()).denyPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
		choose("image/*");
		answerPermission(PackageManager.PERMISSION_DENIED);
		assertEquals(2, answers.size());
		assertNull(answers.get(1));

		// A later input does not answer the denied one again.
		choose("image/*");
		// The permission is still denied, so this request waits on a new dialog that is never
		// answered; the count staying at 2 shows the earlier callback got no second answer.
		assertEquals(2, answers.size());
	}

	@Test
	public void acceptTypesChooseTheCapturesAndPickers() {
		grant();
		choose("");
		List<Intent> any = targets(chooser().intent);
		assertEquals(1, any.size());
		assertPicker(any.get(0), "*/*");

		// A comma-joined type is split, and each media type adds its capture and then its picker,
		// in the given order: image capture, image picker, video capture, video picker.
		choose("image/*,video/*");
		List<Intent> media = targets(chooser().intent);
		assertEquals(4, media.size());
		assertCapture(media.get(0), MediaStore.ACTION_IMAGE_CAPTURE);
		assertPicker(media.get(1), "image/*");
		assertCapture(media.get(2), MediaStore.ACTION_VIDEO_CAPTURE);
		assertPicker(media.get(3), "video/*");
	}

	/** Captures into the file that the capture intent names, and answers the chooser. */
	private Uri capture(String type) throws Exception {
		// The file name is the last segment of the FileProvider URI, written under Pictures.
		// RESULT_OK with null data is how a camera reports writing to EXTRA_OUTPUT, and the page
		// then expects a file: URI of that path.
		choose(type);
		ShadowActivity.IntentForResult chooser = chooser();
		Uri output = targets(chooser.intent).get(0).getParcelableExtra(MediaStore.EXTRA_OUTPUT);
		File file = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), output.getLastPathSegment());
		Files.write(file.toPath(), new byte[]{1});
		shadowActivity.receiveResult(chooser.intent, Activity.RESULT_OK, null);
		return Uri.parse("file:" + file.getAbsolutePath());
	}

	@Test
	public void capturedPhotoThenVideoReachThePage() throws Exception {
		grant();
		// Each capture answers its own callback once, in call order.
		Uri photo = capture("image/*");
		Uri video = capture("video/*");
		assertEquals(2, answers.size());
		assertArrayEquals(new Uri[]{photo}, answers.get(0));
		assertArrayEquals(new Uri[]{video}, answers.get(1));
	}

	@Test
	public void openFileChooserAnswersTheSingleUriCallback() throws Exception {
		List<Uri> picked = new ArrayList<>();
		WebChromeClient client = shadowOf(webView).getWebChromeClient();
		// openFileChooser(ValueCallback<Uri>, String, String) is not in the public WebChromeClient
		// API, so it is called through reflection.
		Method openFileChooser = client.getClass().getMethod("openFileChooser", ValueCallback.class, String.class, String.class);
		openFileChooser.setAccessible(true);
		openFileChooser.invoke(client, (ValueCallback<Uri>) picked::add, "image/*", "");

		ShadowActivity.IntentForResult started = shadowActivity.getNextStartedActivityForResult();
		// This path has its own request code and starts a chooser whose main intent is the picker
		// itself, with no capture; a single Uri comes back instead of an array.
		assertEquals(FileUploadManager.FILE_UPLOAD_ANDROID_4, started.requestCode);
		assertPicker(started.intent.getParcelableExtra(Intent.EXTRA_INTENT), "image/*");
		shadowActivity.receiveResult(started.intent, Activity.RESULT_OK, new Intent().setData(PICKED));
		assertEquals(1, picked.size());
		assertEquals(PICKED, picked.get(0));
	}
}
