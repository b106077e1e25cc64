package nl.taldatro.eventframework.download;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

import nl.taldatro.eventframework.download.listener.DownloadListener;

import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Manages downloads from the server
 */
public class DownloadManager {

    private static final String TAG = "ContentValues";

    private static DownloadManager downloadManager;
    private ContentFileVersions contentFileVersions;
    private ContentFileManager contentFileManager;
    /**
     * Files of the current download that have ended, written or failed; download resets it.
     */
    private int filesDownloaded = 0;
    private Context mContext;
    private DownloadListener mDownloadListener;

    private DownloadManager(){}

    /**
     * Static reference to single instance of downloadManager.
     *
     * @return downloadManager Instance of downloadManager.
     *
     */
    public static DownloadManager newInstance(){
        if (downloadManager == null){
            downloadManager = new DownloadManager();
        }
        return downloadManager;
    }

    /**
     * Init context
     *
     * @param context Context of this activity.
     *
     */
    public void init(Context context){
        this.mContext = context;
    }

    /**
     * Sets listener for download state.
     *
     * @param downloadListener
     *
     */
    public void setDownloadListener(DownloadListener downloadListener) {
        this.mDownloadListener = downloadListener;
    }

    /**
     * Start download for list of files.
     *
     * @param files
     *
     */
    public void download(final List<ContentFile> files){
        final List<ContentFile> failedDownloads = new ArrayList<>();
        contentFileManager = ContentFileManager.newInstance();
        // Read fresh so successful downloads add to the stored versions instead of replacing them;
        // null on first run starts empty.
        contentFileVersions = contentFileManager.retrieveContentFileVersions();
        if (contentFileVersions == null) { contentFileVersions = new ContentFileVersions(); }
        filesDownloaded = 0;

        for (final ContentFile contentFile : files){
            // getLocation is the url to fetch; getName is the path under the root where the file
            // is written.
            Call<ResponseBody> call = ApiSetup.getContentFileService().downloadFile(contentFile.getLocation());
            call.enqueue(new Callback<ResponseBody>() {
                @Override
                public void onResponse(Call<ResponseBody> call, final Response<ResponseBody> response) {
                    Log.d(TAG, "new Download started");
                    //new thread for file writing for both big and small files
                    new AsyncTask<Void, Void, Boolean>() {
                        @Override
                        protected Boolean doInBackground(Void... voids) {
                            // An HTTP error answer has no body to write, so that file fails.
                            boolean writtenToDisk = response.isSuccessful() && writeResponseBodyToDisk(response.body(), contentFile);
                            if (writtenToDisk){
                                // Only files written in full get the new version, so failed ones
                                // are fetched again at the next check. execute() runs tasks one at
                                // a time, so these puts do not overlap.
                                contentFileVersions.put(contentFile.getName(), contentFile.getVersion());
                            }
                            Log.d(TAG, "file download was a success? " + writtenToDisk);
                            return writtenToDisk;
                        }

                        @Override
                        protected void onPostExecute(Boolean writtenToDisk) {
                            super.onPostExecute(writtenToDisk);
                            // onPostExecute and onFailure both run on the main thread, so the
                            // counter and the failed list are changed on one thread.
                            if (!writtenToDisk) {
                                failedDownloads.add(contentFile);
                            }
                            fileEnded(files, failedDownloads);
                        }
                    }.execute();
                }

                @Override
                public void onFailure(Call<ResponseBody> call, Throwable t) {
                    if (mDownloadListener != null) { mDownloadListener.onError(t); }
                    failedDownloads.add(contentFile);
                    fileEnded(files, failedDownloads);
                }
            });
        }
    }

    private void fileEnded(List<ContentFile> files, List<ContentFile> failedDownloads) {
        filesDownloaded++;
        // Fires once, when the last file of the list has ended.
        if(filesDownloaded == files.size()) {//if that was the last download
            if(failedDownloads.size() == 0) {//if no failed downloads, the everything is a success
                if (mDownloadListener != null) {
                    mDownloadListener.onAllDownloadsFinished();
                }
            }
            else if (failedDownloads.size() > 0) {
                if (mDownloadListener != null) {
                    mDownloadListener.onDownloadFailed(failedDownloads);
                }
            }
            // Save all updated file versions
            ContentFileManager.newInstance().saveContentFileVersions(mContext, contentFileVersions);
        }
    }


    /**
     * Writes a file to disk to a give location.
     *
     * @param body the file  for download
     * @param contentFile the file to be written
     *
     * @return boolean the result of the save process.
     *
     */
    protected boolean writeResponseBodyToDisk(ResponseBody body, ContentFile contentFile) {
        try {
            File root = contentFileManager.getRootFileManager().getFileRoot(mContext);
            File newFile = new File(root, contentFile.getName());
            // Names from the server that resolve outside the root, for example through "..", are
            // rejected before any directory is made.
            if (!isInsideRoot(root, newFile)) {
                throw new IOException("File is outside of the root folder: " + contentFile.getName());
            }

            // Check if file folder exists
            File filePath = newFile.getParentFile();
            if (!filePath.exists() && !filePath.mkdirs()) {
                throw new IOException("Could not create directory: " + filePath.toString());
            }

            InputStream inputStream = null;
            OutputStream outputStream = null;
            try {
                // A fixed 4 KB buffer keeps memory use flat whatever the file size.
                byte[] fileReader = new byte[4096];

                // contentLength is -1 when the size is unknown; it is only logged.
                long fileSize = body.contentLength();
                long fileSizeDownloaded = 0;

                inputStream = body.byteStream();
                outputStream = new FileOutputStream(newFile);

                while (true) {
                    int read = inputStream.read(fileReader);

                    if (read == -1) {
                        break;
                    }

                    outputStream.write(fileReader, 0, read);

                    fileSizeDownloaded += read;
                    Log.d(TAG, "file download: " + fileSizeDownloaded + " of " + fileSize);
                }

                outputStream.flush();

                // Called from doInBackground, so listeners receive this on a background thread.
                if (mDownloadListener != null) {
                    mDownloadListener.onDownloadFinished(contentFile);
                }
                return true;
            } catch (IOException e) {
                // FileOutputStream has already cut the old file, so a failed read leaves a partial
                // file while its stored version stays old.
                if (mDownloadListener != null) {
                    mDownloadListener.onError(e);
                }
                return false;
            } finally {
                // An IOException from close reaches the outer catch and returns false even after a
                // full write.
                if (inputStream != null) {
                    inputStream.close();
                }

                if (outputStream != null) {
                    outputStream.close();
                }
            }
        } catch (IOException e) {
            // Before the stream is opened the body is still open.
            body.close();
            if (mDownloadListener != null) {
                mDownloadListener.onError(e);
            }
            return false;
        }
    }

    private static boolean isInsideRoot(File root, File file) throws IOException {
        String rootPath = root.getCanonicalPath();
        String filePath = file.getCanonicalPath();
        // The root path itself does not match, because it lacks the trailing separator.
        String prefix = rootPath.endsWith(File.separator) ? rootPath : rootPath + File.separator;
        return filePath.startsWith(prefix);
    }

}
