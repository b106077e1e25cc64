/*
 * Callbacks for a Retrofit content update check: error responses, failed calls, new files, no
 * changes, and a list of old file names.
 */
package nl.taldatro.eventframework.download.listener;

import java.util.List;

import nl.taldatro.eventframework.download.ContentFile;

import retrofit2.Call;
import retrofit2.Response;

/**
 * Callback for different scenario's when checking for updates
 */
public interface UpdateListener {

	void onResponseError(Call<List<ContentFile>> call, Response<List<ContentFile>> response);

	void onError(Call<List<ContentFile>> call, Throwable t);

	void onNewUpdates(List<ContentFile> files);

	void onNoUpdates();

	void onOldFiles(List<String> list);
}
