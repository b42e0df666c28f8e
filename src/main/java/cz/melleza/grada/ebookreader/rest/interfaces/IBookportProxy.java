/*
 * Declares the Retrofit endpoints the reader calls on the server under api/devices: device key and
 * info registration, the borrowed book library, book download and return, and per-book user data
 * such as notes, highlights, bookmarks and preferences. Each method returns an unexecuted Call, so
 * the caller chooses between execute and enqueue and must handle non-success responses itself.
 * Paths with placeholders take the book or item id as an int.
 */
package cz.melleza.grada.ebookreader.rest.interfaces;

import cz.melleza.grada.ebookreader.rest.entities.AzureQueueInfo;
import cz.melleza.grada.ebookreader.rest.entities.BookInfo;
import cz.melleza.grada.ebookreader.rest.entities.BookPreference;
import cz.melleza.grada.ebookreader.rest.entities.Bookmark;
import cz.melleza.grada.ebookreader.rest.entities.DeviceInfo;
import cz.melleza.grada.ebookreader.rest.entities.EPubHilight;
import cz.melleza.grada.ebookreader.rest.entities.EPubNote;
import cz.melleza.grada.ebookreader.rest.entities.EPubUserDataResponse;
import cz.melleza.grada.ebookreader.rest.entities.PdfHilight;
import cz.melleza.grada.ebookreader.rest.entities.PdfNote;
import cz.melleza.grada.ebookreader.rest.entities.PdfUserDataResponse;
import cz.melleza.grada.ebookreader.rest.entities.PublicKeyInfo;
import cz.melleza.grada.ebookreader.rest.entities.UserInfo;

import java.util.List;

import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.DELETE;
import retrofit2.http.GET;
import retrofit2.http.POST;
import retrofit2.http.PUT;
import retrofit2.http.Path;
import retrofit2.http.Streaming;

public interface IBookportProxy
{
    @POST("api/devices/key")
    Call<Void> uploadPublicKey(@Body PublicKeyInfo info);

    @POST("api/devices/deviceinfo")
    Call<Void> setDeviceInfo(@Body DeviceInfo info);

    @GET("api/devices/booklibrary")
    Call<List<BookInfo>> getBorrowedBooks();

    @GET("api/devices/userinfo")
    Call<UserInfo> getUserInfo();

    @POST("api/devices/deregister")
    Call<Void> deregisterDevice();

    @Streaming
    @GET("api/devices/booklibrary/{bookId}")
    Call<ResponseBody> borrowBook(@Path("bookId") int bookId);

    @GET("api/devices/booklibrary/{bookId}/metadata")
    Call<ResponseBody> getBookMetadata(@Path("bookId") int bookId);

    @GET("api/devices/readreport/sastoken")
    Call<AzureQueueInfo> getSasToken();

    @DELETE("api/devices/booklibrary/{bookId}")
    Call<Void> returnBook(@Path("bookId") int bookId);

    /**
     * Shares its path with getPdfUserData; only the declared return type decides how the response
     * JSON is mapped.
     */
    @GET("api/devices/userdata/{bookId}")
    Call<EPubUserDataResponse> getEPubUserData(@Path("bookId") int bookId);

    @GET("api/devices/userdata/{bookId}")
    Call<PdfUserDataResponse> getPdfUserData(@Path("bookId") int bookId);

    /**
     * Create calls post to the book's path and return the entity as the server sends it back; the
     * updates further down address an existing note by its own id instead.
     */
    @POST("api/devices/userdata/note-epub/{bookId}")
    Call<EPubNote> createEpubNote(@Body EPubNote note, @Path("bookId") int bookId);

    @POST("api/devices/userdata/note-pdf/{bookId}")
    Call<PdfNote> createPdfNote(@Body PdfNote note, @Path("bookId") int bookId);

    @POST("api/devices/userdata/highlight-epub/{bookId}")
    Call<EPubHilight> createEpubHilight(@Body EPubHilight hilight, @Path("bookId") int bookId);

    @POST("api/devices/userdata/highlight-pdf/{bookId}")
    Call<PdfHilight> createPdfHilight(@Body PdfHilight hilight, @Path("bookId") int bookId);

    @POST("api/devices/userdata/bookmark/{bookId}")
    Call<Bookmark> createBookmark(@Body Bookmark bookmark, @Path("bookId") int bookId);

    @PUT("api/devices/userdata/note-epub/{noteId}")
    Call<EPubNote> updateEpubNote(@Body EPubNote note, @Path("noteId") int noteId);

    @PUT("api/devices/userdata/note-pdf/{noteId}")
    Call<PdfNote> updatePdfNote(@Body PdfNote note, @Path("noteId") int noteId);

    @POST("api/devices/userdata/prefs/{bookId}")
    Call<Void> updateBookUserPreference(@Body BookPreference preference, @Path("bookId") int bookId);

    /**
     * A leading slash makes Retrofit resolve this path from the host root, so any path part of the
     * base URL is dropped, unlike the relative paths above.
     */
    @DELETE("/api/devices/userdata/note/{noteId}")
    Call<Void> deleteNote(@Path("noteId") int noteId);

    @DELETE("/api/devices/userdata/highlight/{highlightId}")
    Call<Void> deleteHilight(@Path("highlightId") int highlightId);

    @DELETE("/api/devices/userdata/bookmark/{bookmarkId}")
    Call<Void> deleteBookmark(@Path("bookmarkId") int bookmarkId);

    @GET("api/devices/refreshtoken")
    Call<String > getRefreshedToken();
}
