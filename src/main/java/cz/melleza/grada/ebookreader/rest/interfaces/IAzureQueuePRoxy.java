/*
 * Posts a caller-built XML string to a full URL given per call through @Url, sending the supplied
 * x-ms-date header.
 */
package cz.melleza.grada.ebookreader.rest.interfaces;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.Header;
import retrofit2.http.Headers;
import retrofit2.http.POST;
import retrofit2.http.Url;

public interface IAzureQueuePRoxy {
    @Headers("Content-Type: text/xml")
    @POST
    Call<Void> uploadReadInfos(@Body String infos, @Url String url, @Header("x-ms-date") String date);
}
