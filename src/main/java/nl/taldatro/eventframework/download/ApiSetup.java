package nl.taldatro.eventframework.download;

import android.os.Handler;
import android.os.Looper;

import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

/**
 * Builds the shared ContentFileApi. Every call passes a full URL, so the base URL is never used.
 */
public class ApiSetup {

    private static ContentFileApi contentFileService;

    public static ContentFileApi getContentFileService() {
        if (contentFileService == null) {
            // Callbacks run on the Android main thread.
            Handler mainThread = new Handler(Looper.getMainLooper());
            contentFileService = new Retrofit.Builder()
                    .baseUrl("http://localhost/")
                    .callbackExecutor(mainThread::post)
                    .addConverterFactory(GsonConverterFactory.create())
                    .build()
                    .create(ContentFileApi.class);
        }
        return contentFileService;
    }
}
