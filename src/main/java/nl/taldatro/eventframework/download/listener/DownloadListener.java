package nl.taldatro.eventframework.download.listener;

import java.util.List;

import nl.taldatro.eventframework.download.ContentFile;

/**
 * Callbacks while downloading content files
 */
public interface DownloadListener {

	/**
	 * All downloads have finished
	 */
	void onAllDownloadsFinished();

	/**
	 * A download of a file was finished
	 *
	 * @param contentFile The content file
	 */
	void onDownloadFinished(ContentFile contentFile);

	/**
	 * Downloads of files have failed
	 *
	 * @param failedFiles files that were not downloaded
	 */
	void onDownloadFailed(List<ContentFile> failedFiles);

	/**
	 * Unexpected errors, apart from the per-file failures passed to onDownloadFailed.
	 */
	void onError(Throwable error);
}
