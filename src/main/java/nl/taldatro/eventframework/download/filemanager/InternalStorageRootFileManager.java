package nl.taldatro.eventframework.download.filemanager;

import android.content.Context;

import java.io.File;

/**
 * The content folder is in the app's internal files directory.
 */
public class InternalStorageRootFileManager implements IRootFileManager {

	@Override
	public File getFileRoot(Context context) {
		// Same ".content" layout as the external variant, so callers can switch roots without
		// changing relative paths.
		File appRoot = context.getFilesDir();
		File publicStorage = new File(appRoot.getAbsolutePath() + "/.content");

		if (!publicStorage.exists())
			publicStorage.mkdirs();

		return publicStorage;
	}
}
