/*
 * Sends read-info text to a queue endpoint over Retrofit. The constructor builds an OkHttp client
 * with the default timeouts, a status check that turns failures into IOException, and basic
 * logging. It then creates the Retrofit implementation that uploadReadInfos delegates to. The
 * body, target URL argument and x-ms-date header are all supplied on each call.
 */
package cz.melleza.grada.ebookreader.rest;

import android.content.Context;

import com.google.gson.Gson;

import cz.melleza.grada.ebookreader.rest.gson.GsonFactory;
import cz.melleza.grada.ebookreader.rest.interfaces.IAzureQueuePRoxy;

import java.io.IOException;
import java.util.concurrent.TimeUnit;

import okhttp3.Interceptor;
import okhttp3.OkHttpClient;
import okhttp3.Response;
import okhttp3.logging.HttpLoggingInterceptor;

import retrofit2.Call;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;
import retrofit2.converter.scalars.ScalarsConverterFactory;
import retrofit2.http.Body;
import retrofit2.http.Header;
import retrofit2.http.Url;

public class AzureQueueProxy implements IAzureQueuePRoxy {
    Context context;
    OkHttpClient httpClient;
    IAzureQueuePRoxy azureProxy;

    public AzureQueueProxy(Context context) {
        this.context = context;

        init();
    }

    private void init() {
        HttpLoggingInterceptor.Level logLevel = HttpLoggingInterceptor.Level.BASIC;

        HttpLoggingInterceptor httpLogingInterceptor = new HttpLoggingInterceptor();
        httpLogingInterceptor.setLevel(logLevel);

        // Application interceptors run in the order they are added, so the status check wraps the
        // logging interceptor and a failed response is still logged before it is turned into an
        // exception.
        httpClient = new OkHttpClient.Builder()
                .connectTimeout(BookportConstants.DEFAULT_API_CONNECT_TIMEOUT_MS, TimeUnit.MILLISECONDS)
                .readTimeout(BookportConstants.DEFAULT_API_READ_TIMEOUT_MS, TimeUnit.MILLISECONDS)
                .writeTimeout(BookportConstants.DEFAULT_API_WRITE_TIMEOUT_MS, TimeUnit.MILLISECONDS)
                .addInterceptor(new Interceptor() {
                    @Override
                    public Response intercept(Chain chain) throws IOException { // Throws if response is unsuccessful.
                        Response response = chain.proceed(chain.request());

                        // Any status outside 200-299 becomes an IOException, so the caller's
                        // execute() throws instead of returning an error response. The response is
                        // closed first, as nothing else gets it.
                        if (!response.isSuccessful()) {
                            response.close();
                            throw new IOException("Response was not sucesfull");
                        }

                        return response;
                    }
                })
                .addInterceptor(httpLogingInterceptor)
                .build();

        Gson gson = GsonFactory.getGson();

        // The scalars converter comes before Gson so that a String body is sent as plain text;
        // Retrofit uses the first factory that accepts a type, and Gson would otherwise write the
        // string as a quoted JSON value.
        Retrofit.Builder builder = new Retrofit.Builder()
                .baseUrl("http://www.queue-base.example/")
                .client(httpClient)
                .addConverterFactory(ScalarsConverterFactory.create())
                .addConverterFactory(GsonConverterFactory.create(gson));

        Retrofit retrofit = builder.build();
        azureProxy = retrofit.create(IAzureQueuePRoxy.class);
    }

    /**
     * Returns an unexecuted Call; the status check built in init applies only once the caller
     * executes or enqueues it.
     */
    @Override
    public Call<Void> uploadReadInfos(@Body String readInfos, @Url String sasToken, @Header("x-ms-date") String date) {
        return azureProxy.uploadReadInfos(readInfos, sasToken, date);
    }
}
