/*
 * Gives the rest of the app a Retrofit client for the Bookport API. Construction builds one OkHttp
 * client whose interceptors add the auth and app headers, turn error responses into exceptions and
 * log traffic. It then creates the Retrofit implementation against the configured API URL, and
 * each interface method just returns that implementation's unexecuted Call. Errors therefore
 * surface when the caller runs execute(): HavitObjectNotFoundException for a server not-found
 * error, IOException for anything else.
 */
package cz.melleza.grada.ebookreader.rest;

import android.content.Context;

import com.google.gson.Gson;

import cz.melleza.grada.ebookreader.exceptions.HavitObjectNotFoundException;
import cz.melleza.grada.ebookreader.rest.entities.AzureQueueInfo;
import cz.melleza.grada.ebookreader.rest.entities.BookInfo;
import cz.melleza.grada.ebookreader.rest.entities.BookPreference;
import cz.melleza.grada.ebookreader.rest.entities.Bookmark;
import cz.melleza.grada.ebookreader.rest.entities.DeviceInfo;
import cz.melleza.grada.ebookreader.rest.entities.EPubHilight;
import cz.melleza.grada.ebookreader.rest.entities.EPubNote;
import cz.melleza.grada.ebookreader.rest.entities.EPubUserDataResponse;
import cz.melleza.grada.ebookreader.rest.entities.HavitApiError;
import cz.melleza.grada.ebookreader.rest.entities.PdfHilight;
import cz.melleza.grada.ebookreader.rest.entities.PdfNote;
import cz.melleza.grada.ebookreader.rest.entities.PdfUserDataResponse;
import cz.melleza.grada.ebookreader.rest.entities.PublicKeyInfo;
import cz.melleza.grada.ebookreader.rest.entities.UserInfo;
import cz.melleza.grada.ebookreader.rest.gson.GsonFactory;
import cz.melleza.grada.ebookreader.rest.interfaces.IBookportProxy;
import cz.melleza.grada.ebookreader.tools.settings.BookportSettings;
import cz.melleza.grada.ebookreader.BuildConfig;

import java.io.IOException;
import java.util.List;
import java.util.concurrent.TimeUnit;

import okhttp3.Interceptor;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;
import okhttp3.logging.HttpLoggingInterceptor;

import retrofit2.Call;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;
import retrofit2.http.Body;
import retrofit2.http.Path;

public class BookportProxy implements IBookportProxy {
    /**
     * context is kept for the header interceptor, which reads the access key from it on each
     * request.
     */
    Context context;
    OkHttpClient httpClient;
    IBookportProxy bookportProxy;

    /**
     * Uses the default timeouts from BookportConstants: 60 s to connect and 10 min to read and
     * write.
     */
    public BookportProxy(Context context) {
        this.context = context;

        init(BookportConstants.DEFAULT_API_READ_TIMEOUT_MS, BookportConstants.DEFAULT_API_WRITE_TIMEOUT_MS, BookportConstants.DEFAULT_API_CONNECT_TIMEOUT_MS);
    }

    /**
     * The single timeoutMs value is applied to connect, read and write alike; for example, 5000
     * gives each a 5 s limit.
     */
    public BookportProxy(Context context, long timeoutMs) {
        this.context = context;

        init(timeoutMs, timeoutMs, timeoutMs);
    }

    private void init(long readTimeoutMs, long writeTimeoutMs, long connectTimeoutMs) {
        HttpLoggingInterceptor.Level logLevel = HttpLoggingInterceptor.Level.BASIC;

        HttpLoggingInterceptor httpLogingInterceptor = new HttpLoggingInterceptor();
        httpLogingInterceptor.setLevel(logLevel);

        OkHttpClient.Builder httpClientBuilder = new OkHttpClient.Builder();

        final Gson gson = GsonFactory.getGson();

        // Interceptors run in the order they are added. Headers are set first and the status check
        // sees the response next. The logger, added last, logs the request with its headers, and
        // logs the response before the status check examines it.
        httpClient = httpClientBuilder
                .connectTimeout(connectTimeoutMs, TimeUnit.MILLISECONDS)
                .readTimeout(readTimeoutMs, TimeUnit.MILLISECONDS)
                .writeTimeout(writeTimeoutMs, TimeUnit.MILLISECONDS)
                .addInterceptor(new Interceptor() {
                    @Override
                    public Response intercept(Chain chain) throws IOException { // Add headers to request.
                        Request.Builder builder = chain.request().newBuilder();
                        // The access key is read from settings on every request, so a key saved
                        // after this proxy was built is still sent; when there is no key, the auth
                        // header is left out.
                        String accessKey = BookportSettings.getAccessKey(context);

                        if (accessKey != null) {
                            builder.addHeader(BookportConstants.BOOKPORT_AUTH_HEADER, accessKey);
                        }

                        // The header value is "Android/" followed by BuildConfig.VERSION_NAME.
                        builder.addHeader(BookportConstants.BOOKPORT_APP_HEADER, String.format("%s/%s", "Android", BuildConfig.VERSION_NAME));

                        return chain.proceed(builder.build());
                    }
                })
                .addInterceptor(new Interceptor() {
                    @Override
                    public Response intercept(Chain chain) throws IOException { // Throws if response is unsuccessful.
                        Response response = chain.proceed(chain.request());

                        // On a status outside 2xx the body is parsed as a HavitApiError. Only an
                        // exceptionType equal to OBJECT_NOT_FOUND_EXCEPTION becomes
                        // HavitObjectNotFoundException, which BookNamedPartUploader uses to drop
                        // rows the server no longer has.
                        if (!response.isSuccessful()) {
                            try {
                                String responseBody = response.body().string();
                                HavitApiError apiError = gson.fromJson(responseBody, HavitApiError.class);

                                if (BookportConstants.OBJECT_NOT_FOUND_EXCEPTION.equals(apiError.getExceptionType())) {
                                    throw new HavitObjectNotFoundException();
                                } else {
                                    throw new IOException("Response was not sucesfull");
                                }
                            } catch (HavitObjectNotFoundException ex) {
                                // This catch must stay ahead of the generic one, which would
                                // otherwise turn the not-found error into a plain IOException.
                                throw ex;
                            } catch (Exception ex) {
                                // Any other failure while reading or parsing the body also becomes
                                // IOException; for example, an empty body makes Gson return null,
                                // and the null apiError then fails at getExceptionType.
                                throw new IOException("Response was not sucesfull");
                            }
                        }

                        return response;
                    }
                })
                .addInterceptor(httpLogingInterceptor)
                .build();

        // The base URL is read from settings only here, so a changed API URL takes effect only for
        // proxies built afterwards. Gson is the only converter, and the same Gson instance also
        // parses the error bodies above.
        Retrofit.Builder builder = new Retrofit.Builder()
                .baseUrl(BookportSettings.getApiUrl(context))
                .client(httpClient)
                .addConverterFactory(GsonConverterFactory.create(gson));

        Retrofit retrofit = builder.build();
        bookportProxy = retrofit.create(IBookportProxy.class);
    }

    /**
     * Every override below forwards to the generated client, so adding an endpoint means declaring
     * it in IBookportProxy and adding a matching delegate here.
     */
    @Override
    public Call<Void> uploadPublicKey(@Body PublicKeyInfo keyInfo) {
        return bookportProxy.uploadPublicKey(keyInfo);
    }

    @Override
    public Call<Void> deregisterDevice() {
        return bookportProxy.deregisterDevice();
    }

    @Override
    public Call<List<BookInfo>> getBorrowedBooks() {
        return bookportProxy.getBorrowedBooks();
    }

    @Override
    public Call<UserInfo> getUserInfo() {
        return bookportProxy.getUserInfo();
    }

    /**
     * BookNamedPartUploader calls this for each book queued for return.
     */
    @Override
    public Call<Void> returnBook(@Path("bookId") int bookId) {
        return bookportProxy.returnBook(bookId);
    }

    @Override
    public Call<ResponseBody> borrowBook(@Path("bookId") int bookId) {
        return bookportProxy.borrowBook(bookId);
    }

    @Override
    public Call<EPubUserDataResponse> getEPubUserData(@Path("bookId") int bookId) {
        return bookportProxy.getEPubUserData(bookId);
    }

    @Override
    public Call<PdfUserDataResponse> getPdfUserData(@Path("bookId") int bookId) {
        return bookportProxy.getPdfUserData(bookId);
    }

    @Override
    public Call<EPubNote> createEpubNote(@Body EPubNote note, @Path("bookId") int bookId) {
        return bookportProxy.createEpubNote(note, bookId);
    }

    @Override
    public Call<PdfNote> createPdfNote(@Body PdfNote note, @Path("bookId") int bookId) {
        return bookportProxy.createPdfNote(note, bookId);
    }

    @Override
    public Call<Bookmark> createBookmark(@Body Bookmark bookmark, @Path("bookId") int bookId) {
        return bookportProxy.createBookmark(bookmark, bookId);
    }

    @Override
    public Call<EPubHilight> createEpubHilight(@Body EPubHilight epubHilight, @Path("bookId") int bookId) {
        return bookportProxy.createEpubHilight(epubHilight, bookId);
    }

    @Override
    public Call<AzureQueueInfo> getSasToken() {
        return bookportProxy.getSasToken();
    }

    @Override
    public Call<Void> setDeviceInfo(@Body DeviceInfo deviceInfo) {
        return bookportProxy.setDeviceInfo(deviceInfo);
    }

    @Override
    public Call<Void> deleteBookmark(@Path("bookmarkId") int bookmarkId) {
        return bookportProxy.deleteBookmark(bookmarkId);
    }

    @Override
    public Call<Void> deleteHilight(@Path("highlightId") int highlightId) {
        return bookportProxy.deleteHilight(highlightId);
    }

    @Override
    public Call<PdfHilight> createPdfHilight(@Body PdfHilight pdfHilight, @Path("bookId") int bookId) {
        return bookportProxy.createPdfHilight(pdfHilight, bookId);
    }

    @Override
    public Call<Void> deleteNote(@Path("noteId") int noteId) {
        return bookportProxy.deleteNote(noteId);
    }

    /**
     * Update calls address the note by its server id rather than by the book id.
     */
    @Override
    public Call<EPubNote> updateEpubNote(@Body EPubNote note, @Path("noteId") int noteId){
        return bookportProxy.updateEpubNote(note, noteId);
    }

    @Override
    public Call<PdfNote> updatePdfNote(@Body PdfNote note, @Path("noteId") int noteId){
        return bookportProxy.updatePdfNote(note, noteId);
    }

    @Override
    public Call<Void> updateBookUserPreference(@Body BookPreference preference, @Path("bookId") int bookId){
        return bookportProxy.updateBookUserPreference(preference, bookId);
    }

    @Override
    public Call<String> getRefreshedToken() {
        return bookportProxy.getRefreshedToken();
    }

    @Override
    public Call<ResponseBody> getBookMetadata(@Path("bookId") int bookId) {
        return bookportProxy.getBookMetadata(bookId);
    }
}
