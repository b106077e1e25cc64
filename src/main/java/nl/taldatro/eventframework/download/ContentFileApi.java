/*
 * Retrofit calls that each take a full URL: one fetches the content file list, the other downloads
 * one file.
 */
package nl.taldatro.eventframework.download;

import java.util.List;

import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.http.GET;
import retrofit2.http.Streaming;
import retrofit2.http.Url;

public interface ContentFileApi {

    @GET
    Call<List<ContentFile>> getContentFiles(@Url String fileUrl);

    @Streaming
    @GET
    Call<ResponseBody> downloadFile(@Url String fileUrl);
}
