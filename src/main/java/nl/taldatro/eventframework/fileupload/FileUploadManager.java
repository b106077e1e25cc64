/*
 * Connects WebView file inputs to Android pickers and camera apps. One shared instance keeps the
 * activity from init, the pending page callback (a single Uri for the legacy path, a Uri array
 * from Lollipop on), the requested accept types and the capture files. onShowFileChooser stores
 * the callback, asks for storage write permission from M on when needed, then handleFileUpload
 * launches one chooser that holds capture and content intents. The host must forward
 * onActivityResult and onRequestPermissionsResult, which answer the stored callback with the
 * chosen or captured file, or null, and then clear it.
 */
package nl.taldatro.eventframework.fileupload;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.annotation.RequiresApi;
import android.util.Log;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import static android.app.Activity.RESULT_OK;
import static android.content.ContentValues.TAG;

public class FileUploadManager {
	/**
	 * Request codes that mark results as this manager's own; results with other codes are ignored.
	 */
	public static final int FILE_UPLOAD_ANDROID_4 = 6780;
	public static final int INPUT_FILE_REQUEST_CODE = 6781;
	private static final int PERMISSION_WRITE_PERMISSION = 6782;

	/**
	 * Created lazily and never cleared, so every caller of newInstance shares its state.
	 */
	private static FileUploadManager fileUploadManager;
	private ValueCallback<Uri> fileUploadCallbackV4;
	/**
	 * Pending Lollipop callback; each stored callback receives one onReceiveValue and is then set
	 * to null.
	 */
	private ValueCallback<Uri[]> mFilePathCallback;
	private Activity activity;
	private boolean allowCaptureOfMedia = true;
	/**
	 * Set by onShowFileChooser, read by handleFileUpload, and set to null once the chooser
	 * launches.
	 */
	private String[] acceptedMimeTypes;
	/**
	 * Capture targets; the result handler uses them only if the camera wrote data into them.
	 */
	private File photoFile;
	private File videoFile;

	private FileUploadManager() {
	}

	/**
	 * Returns the shared instance
	 */
	public static FileUploadManager newInstance() {
		if (fileUploadManager == null)
			fileUploadManager = new FileUploadManager();

		return fileUploadManager;
	}

	/**
	 * Must run before either chooser method, which otherwise throws a RuntimeException.
	 */
	public void init(Activity activity) {
		this.activity = activity;
	}

	/**
	 * Should the taking pictures and videos be shown when you create a file upload?
	 */
	public void setAllowCaptureOfMedia(boolean allowCaptureOfMedia) {
		this.allowCaptureOfMedia = allowCaptureOfMedia;
	}

	public boolean isCaptureOfMediaAllowed() {
		return allowCaptureOfMedia;
	}

	/**
	 * Open file picker for Android 4.4 or lower
	 */
	public void openFileChooser(ValueCallback<Uri> uploadMsg, String acceptType, String capture) {
		// Replaces any earlier legacy callback without answering it.
		fileUploadCallbackV4 = uploadMsg;
		Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
		intent.addCategory(Intent.CATEGORY_OPENABLE);
		intent.setType(acceptType);
		if (activity != null)
			activity.startActivityForResult(Intent.createChooser(intent, "File Chooser"), FILE_UPLOAD_ANDROID_4);
		else throw new RuntimeException("You haven't initialized the FileUploadManager. Use the init method");
	}

	/** Open file picker for Android 5+ */
	@RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
	public boolean onShowFileChooser(WebView webView, ValueCallback<Uri[]> filePathCallback, WebChromeClient.FileChooserParams fileChooserParams) throws RuntimeException {
		acceptedMimeTypes = fileChooserParams.getAcceptTypes();
		if (acceptedMimeTypes.length == 1) {
			String mime = acceptedMimeTypes[0];
			if (mime.contains(","))
				acceptedMimeTypes = mime.split(",");

			if (mime.isEmpty())
				acceptedMimeTypes = new String[]{"*/*"};
		}

		// An earlier unanswered callback gets null first, so that file input is released before
		// the new one is stored.
		if (mFilePathCallback != null) {
			mFilePathCallback.onReceiveValue(null);
		}
		mFilePathCallback = filePathCallback;

		if (activity != null) {
			// Capture files go to the public Pictures folder, so from M on write permission is
			// checked; if it is missing, the upload continues in onRequestPermissionsResult.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
				int permissionCheck = activity.checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE);
				if (permissionCheck != PackageManager.PERMISSION_GRANTED)
					activity.requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, PERMISSION_WRITE_PERMISSION);
				else
					handleFileUpload(mFilePathCallback);
			} else
				handleFileUpload(mFilePathCallback);
		} else
			throw new RuntimeException("You haven't initialized the FileUploadManager. Use the init method");

		// Returns true even while waiting for permission, because the callback is answered later.
		return true;
	}

	/** Open the correct file taking System. */
	private void handleFileUpload(ValueCallback<Uri[]> callback) throws RuntimeException {
		// Captures of an earlier request must not answer this one.
		photoFile = null;
		videoFile = null;
		List<Intent> intentList = new ArrayList<>();
		for (String acceptedMimeType : acceptedMimeTypes) {
			acceptedMimeType = acceptedMimeType.trim();
			if (acceptedMimeType.startsWith("image") && allowCaptureOfMedia) {
				try {
					photoFile = createFile(".jpg");
					if (photoFile != null) {
						Uri photoURI = Uri.fromFile(photoFile);
						// From N on, handing file URIs to other apps throws
						// FileUriExposedException, so a content URI from this package's
						// ".fileupload.fileprovider" authority is used.
						if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) // N = 24
							photoURI = FileUploadFileProvider.getUriForFile(activity, activity.getApplicationContext().getPackageName() + ".fileupload.fileprovider", photoFile);

						Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
						takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, photoURI);
						intentList.add(takePictureIntent);
					}
				} catch (IOException e) {
					Log.e(TAG, "Unable to create file", e);
				}
			} else if (acceptedMimeType.startsWith("video") && allowCaptureOfMedia) {

				try {
					videoFile = createFile(".mp4");
					if (videoFile != null) {
						Uri videoURI = Uri.fromFile(videoFile);
						if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) // N = 24
							videoURI = FileUploadFileProvider.getUriForFile(activity, activity.getApplicationContext().getPackageName() + ".fileupload.fileprovider", videoFile);

						Intent takeVideoIntent = new Intent(MediaStore.ACTION_VIDEO_CAPTURE);
						takeVideoIntent.putExtra(MediaStore.EXTRA_OUTPUT, videoURI);
						intentList.add(takeVideoIntent);
					}
				} catch (IOException e) {
					Log.e(TAG, "Unable to create file", e);
				}
			}

			// Types that are blank after trimming add no picker intent.
			if (!acceptedMimeType.equals("")) {
				Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
				intent.addCategory(Intent.CATEGORY_OPENABLE);
				intent.setType(acceptedMimeType);
				intentList.add(intent);
			}
		}

		// Split of the first intent as the createChooser Intent and the rest as the extra initialIntents Intent
		Intent intent = null, chooserIntent = null;
		Intent[] intentArray = null;
		if (intentList.size() > 0) {
			intent = intentList.get(0);
			int index = 0;
			intentList.remove(0);
			// The array is sized after the first intent is removed, so four intents give one main
			// intent and three extras, and one intent gives an empty array.
			intentArray = new Intent[intentList.size()];
			for (Intent i : intentList) {
				intentArray[index] = i;
				index++;
			}
		}

		// If no intent was built, nothing is launched and a RuntimeException is thrown for the
		// caller to catch.
		if (intent != null) {
			chooserIntent = new Intent(Intent.ACTION_CHOOSER);
			chooserIntent.putExtra(Intent.EXTRA_INTENT, intent);
			chooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS, intentArray);
			activity.startActivityForResult(chooserIntent, INPUT_FILE_REQUEST_CODE);
			acceptedMimeTypes = null;
		} else
			throw new RuntimeException("No metatype specified in the HTML. Don't leave your metaType blank use */* or one of the other metatypes");
	}

	private File createFile(String ext) throws IOException {
		// The timestamp has one-second precision; createTempFile adds a unique suffix, so captures
		// made in the same second get different names.
		String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
		String imageFileName = "CAPTURE_" + timeStamp + "_";

		File storageDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
		return File.createTempFile(imageFileName, ext, storageDir);
	}

	public void onActivityResultHandled(int requestCode, int resultCode, Intent intent) {
		// Both codes share this handler; the legacy callback is answered first if one is pending.
		if (requestCode == INPUT_FILE_REQUEST_CODE || requestCode == FILE_UPLOAD_ANDROID_4) {
			if (fileUploadCallbackV4 != null) { // Android 4 or lower
				// Cancel or missing data still delivers null, so the page's file input is not left
				// waiting.
				Uri result = intent == null || resultCode != RESULT_OK ? null : intent.getData();
				fileUploadCallbackV4.onReceiveValue(result);
				fileUploadCallbackV4 = null;
			}

			if (mFilePathCallback == null)
				return;

			if (resultCode == RESULT_OK) {
				Uri[] results = null;
				// Camera apps that write to EXTRA_OUTPUT usually return no data, so a non-empty
				// capture file is used, with the photo checked before the video.
				if (intent == null || intent.getDataString() == null) { // Check if we need to handle a camera/video upload
					// If there is not data, then we may have taken a photo/video
					if (photoFile != null && photoFile.length() > 0)
						results = new Uri[]{Uri.parse("file:" + photoFile.getAbsolutePath())};
					else if (videoFile != null && videoFile.length() > 0)
						results = new Uri[]{Uri.parse("file:" + videoFile.getAbsolutePath())};
				} else {
					String dataString = intent.getDataString();
					if (dataString != null)
						results = new Uri[]{Uri.parse(dataString)};
				}

				mFilePathCallback.onReceiveValue(results);
				mFilePathCallback = null;
			} else {
				// Cancelled or failed results answer the page with null.
				mFilePathCallback.onReceiveValue(null);
				mFilePathCallback = null;
			}
		}
	}

	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) throws RuntimeException {
		if (requestCode == PERMISSION_WRITE_PERMISSION) {
			// When permission is granted, the stored request continues; when it is denied, the
			// page gets null and the callback is cleared.
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				handleFileUpload(mFilePathCallback);
			} else {
				if (mFilePathCallback != null)
					mFilePathCallback.onReceiveValue(null);
				mFilePathCallback = null;
			}
		}
	}
}
