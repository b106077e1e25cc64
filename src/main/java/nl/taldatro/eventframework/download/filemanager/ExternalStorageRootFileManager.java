package nl.taldatro.eventframework.download.filemanager;

import android.content.Context;

import java.io.File;

/**
 * The public folder is on an external storage mount (I.e. SD card).
 */
public class ExternalStorageRootFileManager implements IRootFileManager {

	@Override
	public File getFileRoot(Context context) {
		// The folder sits under the app-specific external files directory, so it needs no storage
		// permission and is removed with the app.
		File appRoot = context.getExternalFilesDir(null);
		File publicStorage = new File(appRoot.getAbsolutePath() + "/.content");

		// Created on first call; later calls return the same path.
		if (!publicStorage.exists())
			publicStorage.mkdirs();

		return publicStorage;
	}
}
