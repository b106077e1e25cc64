package nl.taldatro.eventframework.download.filemanager;

import android.content.Context;

import java.io.File;

/**
 * The root to the content
 */
public interface IRootFileManager {
	/**
	 * Returns the directory downloaded content is stored in. Both implementations create it when
	 * it is missing.
	 */
	File getFileRoot(Context context);
}
