package nl.taldatro.eventframework.download;

import android.content.Context;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.List;

import nl.taldatro.eventframework.download.filemanager.IRootFileManager;
import nl.taldatro.eventframework.download.filemanager.InternalStorageRootFileManager;
import nl.taldatro.eventframework.download.listener.DownloadListener;
import nl.taldatro.eventframework.download.listener.UpdateListener;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Handles the update process
 */
public class ContentFileManager {
    /**
     * Name of the serialized version map under the root; renaming it loses stored versions, so
     * every file downloads again.
     */
    public static final String FILE_VERSIONS_SER = "fileVersions.ser";

    private static ContentFileManager contentFileManager; // Singleton instance
    private Context context;
    private UpdateListener updateListener;
    private DownloadListener downloadListener;
    private String downloadContentUrl;
    private IRootFileManager rootFileManager = new InternalStorageRootFileManager();


    private ContentFileManager(){}

    /**
     * Every call returns the same shared instance, so context, url and listeners set by one caller
     * apply to all.
     */
    public static ContentFileManager newInstance(){
        if (contentFileManager == null){
            contentFileManager = new ContentFileManager();
        }
        return contentFileManager;
    }

    /**
     * Must be set before checking, reading or deleting, because the root file manager resolves its
     * folder from this context.
     */
    public void init(Context context) {
        this.context = context;
    }

    /**
     * Sets the URL where the file can been downloaded from
     * @param url URL of json file to check
     *
     */

    public void setDownloadContentUrl(String url){
        this.downloadContentUrl = url;
    }

    /**
     * Sets listener for finishing the update check
     * @param updateListener
     *
     */
    public void setUpdateListener(UpdateListener updateListener) {
        this.updateListener = updateListener;
    }

    /**
     * Sets listener for the downloads
     * @param downloadListener
     *
     */
    public void setDownloadListener(DownloadListener downloadListener) {
        this.downloadListener = downloadListener;
    }

    /**
     * Returns root file manager to get defined file
     * @return IRootFileManager the root file manager
     *
     */

    public IRootFileManager getRootFileManager() {
        return rootFileManager;
    }

    /**
     * Specify the root file manager
     *
     * @param rootFileManager
     *            the rootFileManager to set
     *
     */

    public void setRootFileManager(IRootFileManager rootFileManager) {
        this.rootFileManager = rootFileManager;
    }


    /**
     * Get a list of files from url and compare them with the stored versions
     *
     */
    public void checkForUpdates(){
        final List<ContentFile> downloadFiles = new ArrayList<>();
        Call<List<ContentFile>> call = ApiSetup.getContentFileService().getContentFiles(this.downloadContentUrl);
        // Retrofit runs these callbacks on the Android main thread, so the versions file is read
        // and written on that thread.
        call.enqueue(new Callback<List<ContentFile>>() {
            @Override
            public void onResponse(Call<List<ContentFile>> call, Response<List<ContentFile>> response) {

                // HTTP error codes go to onResponseError; network failures arrive in onFailure.
                if (response.isSuccessful()){
                    List<ContentFile> contentFiles = response.body();
                    // Null on first run or when the file cannot be read; then every server file is
                    // queued.
                    ContentFileVersions contentFileVersions = retrieveContentFileVersions();
                    ContentFileVersions newContentFileVersions = new ContentFileVersions();

                    // fetch files and decide which files need to be downloaded
                    for (ContentFile contentFile : contentFiles) {
                        if (contentFileVersions != null && contentFileVersions.containsKey(contentFile.getName())) {

                            // Only a strictly higher server version is downloaded: stored 3,
                            // server 4 downloads; server 3 or 2 does not.
                            if (contentFile.getVersion() > contentFileVersions.getInt(contentFile.getName(), -1))
                                downloadFiles.add(contentFile);

                            // Records every server name whatever its version; this map only serves
                            // to find removed names and is never saved.
                            newContentFileVersions.put(contentFile.getName(), contentFile.getVersion());
                        } else {
                            downloadFiles.add(contentFile);
                            newContentFileVersions.put(contentFile.getName(), contentFile.getVersion());
                        }
                    }

                    // now loop over files missing on the server and remove them from the stored versions
                    if (contentFileVersions != null){
                        // Stored names missing on the server: stored {a, b, c}, server {a, c}
                        // gives [b].
                        List<String> oldFiles = new ArrayList<String>(contentFileVersions.keySet());
                        oldFiles.removeAll(newContentFileVersions.keySet());
                        // The listener gets the old names before they are dropped, and removal and
                        // save happen only when a listener is set.
                        if (oldFiles.size() > 0 && updateListener != null){
                            updateListener.onOldFiles(oldFiles);
                            for (String key : oldFiles){
                                contentFileVersions.remove(key);
                            }
                            // Saved here only to drop removed names; new versions are saved by
                            // DownloadManager after the downloads finish.
                            saveContentFileVersions(context, contentFileVersions);
                        }
                    }

                    if (updateListener != null){
                        // Nothing downloads here; the caller passes this list to downloadFiles.
                        if (downloadFiles.size() > 0){
                            updateListener.onNewUpdates(downloadFiles);
                        } else {
                            updateListener.onNoUpdates();
                        }
                    }

                } else {
                    if (updateListener != null){
                        updateListener.onResponseError(call, response);
                    }
                }
            }

            @Override
            public void onFailure(Call<List<ContentFile>> call, Throwable t) {
                if (updateListener != null){
                    updateListener.onError(call, t);
                }
            }
        });
    }


    /**
     * Removes the root with all downloaded content and the stored versions, so the next check
     * lists every file anew. The root is made again when it is next asked for.
     */
    public void clearAllDownloads() {
        deleteRecursively(rootFileManager.getFileRoot(context));
    }

    private static void deleteRecursively(File file) {
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children)
                deleteRecursively(child);
        }
        file.delete();
    }


    /**
     * Saves the latest version of this file to storage
     *
     * @param context
     * @param contentFileVersions
     *
     */

    public void saveContentFileVersions(Context context, ContentFileVersions contentFileVersions) {
        try {
            File root = this.rootFileManager.getFileRoot(context);
            File fileVersions = new File(root, FILE_VERSIONS_SER);

            File fileVersionsPath = fileVersions.getParentFile();

            if (!fileVersionsPath.exists() && !fileVersionsPath.mkdirs())
                throw new IOException("Could not create directory: " + fileVersionsPath.toString());

            FileOutputStream fos = new FileOutputStream(fileVersions);
            try {
                ObjectOutputStream oos = new ObjectOutputStream(fos);
                // ContentFileVersions declares no serialVersionUID, so changing that class can make an
                // existing file fail to read; the read then returns null and everything downloads
                // again.
                oos.writeObject(contentFileVersions);
                oos.close();
            } finally {
                fos.close();
            }

        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Retrieves all the version of files that has been downloaded by the app
     *
     * @return a HashMap where the keys are the relative paths, and the versions
     *         the values
     */
    protected ContentFileVersions retrieveContentFileVersions() {
        try {
            ContentFileVersions contentFileVersions = null;

            File root = this.rootFileManager.getFileRoot(context);

            File fileVersions = new File(root, FILE_VERSIONS_SER);

            final File fileVersionsPath = fileVersions.getParentFile();
            // The directory is created even for a read, before the file is checked.
            if (!fileVersionsPath.exists() && !fileVersionsPath.mkdirs()){
                throw  new IOException("Could not create directory: " + fileVersionsPath.toString());
            }

            if(fileVersions.exists()) {

                FileInputStream fis = new FileInputStream(fileVersions);
                try {
                    ObjectInputStream ois = new ObjectInputStream(fis);
                    contentFileVersions = (ContentFileVersions) ois
                            .readObject();
                    ois.close();
                } finally {
                    fis.close();
                }
            }
            else{
                Log.d("ContentFileManager","FileVersions file is null. This is normal when the app is installed for the " +
                        "firstTime, or when clearSereliazedData is called");
            }
            // Null means either no file yet or, below, a failed read; callers treat both as "no
            // versions stored".
            return contentFileVersions;
        } catch (IOException e) {
            e.printStackTrace();
        } catch (ClassNotFoundException e) {
            e.printStackTrace();
        }

        return null;
    }

    /**
     * Deletes a list of files located on the device
     *
     * @param relativeFilePaths
     *            the list of files to remove
     * @return if all given files have been removed
     * @throws SecurityException
     *             if there are no permissions to remove the file
     */

    public boolean deleteFiles(List<String> relativeFilePaths)
            throws SecurityException {
        // A null list gives false. One failed delete makes the result false, but the remaining
        // files are still tried.
        boolean success = true;
        if (relativeFilePaths != null) {
            for (String relativeFilePath : relativeFilePaths)
                if (!deleteFile(relativeFilePath))
                    success = false;
        } else
            success = false;

        return success;
    }

    /**
     * Method used to locate the file within the device and remove
     *
     * @param relativeFilePath
     * @return If the file was found and removed
     * @throws SecurityException
     */

    public boolean deleteFile(String relativeFilePath)
            throws SecurityException {
        // A null or empty path returns false without touching storage.
        if (relativeFilePath != null && !relativeFilePath.equals("")) {
            File root = rootFileManager.getFileRoot(context);
            File file = new File(root, relativeFilePath);
            try {
                // Canonical paths resolve ".." and symbolic links. The trailing separator keeps
                // "/x/root2/f" from matching root "/x/root".
                String rootPath = root.getCanonicalPath();
                String prefix = rootPath.endsWith(File.separator) ? rootPath : rootPath + File.separator;
                if (!file.getCanonicalPath().startsWith(prefix))
                    return false;
            } catch (IOException e) {
                return false;
            }
            // File.delete removes files and empty directories only.
            return file.delete();
        }
        return false;
    }

    /**
     * Reuses the shared DownloadManager, replacing its context and listener for all callers.
     */
    public void downloadFiles(List<ContentFile> contentFiles){
        DownloadManager downloadManager = DownloadManager.newInstance();
        downloadManager.init(this.context);
        downloadManager.setDownloadListener(this.downloadListener);
        downloadManager.download(contentFiles);
    }

    /*
    ############################################################################
    ############################ DEBUG FUNCTIONS ###############################
    ############################################################################
     */

    /**
     * Removes the stored versions file, so the next check lists every file anew.
     */
    public void clearSerializedData(){
        new File(rootFileManager.getFileRoot(context), FILE_VERSIONS_SER).delete();
    }
}
