package cz.melleza.grada.ebookreader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.DialogInterface;
import android.net.Uri;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import com.squareup.otto.Bus;
import com.squareup.otto.Subscribe;

import cz.melleza.grada.ebookreader.activities.BorrowedBookListActivity;
import cz.melleza.grada.ebookreader.bus.BusProvider;
import cz.melleza.grada.ebookreader.bus.events.borrowedBooks.BorrowedBooksLoadFailed;
import cz.melleza.grada.ebookreader.db.DbOpenHelper;
import cz.melleza.grada.ebookreader.db.entities.DBBookmark;
import cz.melleza.grada.ebookreader.rest.entities.BookPreference;
import cz.melleza.grada.ebookreader.rest.entities.Bookmark;
import cz.melleza.grada.ebookreader.rest.entities.EPubHilight;
import cz.melleza.grada.ebookreader.rest.entities.EPubHilightPosition;
import cz.melleza.grada.ebookreader.rest.entities.EPubNote;
import cz.melleza.grada.ebookreader.rest.entities.EPubNotePosition;
import cz.melleza.grada.ebookreader.rest.entities.EPubUserDataResponse;
import cz.melleza.grada.ebookreader.rest.entities.PdfNote;
import cz.melleza.grada.ebookreader.rest.entities.PdfNotePosition;
import cz.melleza.grada.ebookreader.services.BorrowedBooksService;
import cz.melleza.grada.ebookreader.services.intent.UploadDataIntentService;
import cz.melleza.grada.ebookreader.stub.LibraryServer;
import cz.melleza.grada.ebookreader.stub.StandInApp;
import cz.melleza.grada.ebookreader.tools.FileTools;
import cz.melleza.grada.ebookreader.tools.PicasoDiskCacheDownloader;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.lang.reflect.Field;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

import okhttp3.OkHttpClient;

/** "My books": the list synced from the stand-in with each book's user data; delete and return. */
public class MyBooksTest extends AppTestBase {

    /**
     * Runs after every test, including failed ones, so a registered screen or listener cannot
     * receive the next test's events.
     */
    @After
    public void dropSubscribers() throws Exception {
        clearBus();
    }

    /** The bus is static: drops the subscribers (the screens' services) a test leaves on it. */
    static void clearBus() throws Exception {
        // Reaches into the library's private handler map by reflection: clearing it unregisters
        // every handler at once, without needing the subscriber objects. If the field is renamed,
        // getDeclaredField throws and teardown fails.
        Field handlers = Bus.class.getDeclaredField("handlersByType");
        handlers.setAccessible(true);
        ((Map<?, ?>) handlers.get(BusProvider.getInstance())).clear();
    }

    /** Lays the grid out so its items are bound (the covers start loading). */
    static RecyclerView laidOut(RecyclerView list) {
        // Exact 1080x1920 specs give the RecyclerView a real size; without measure and layout it
        // stays 0x0, no child views are bound, getChildAt(0) returns null and no cover load
        // starts.
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 1920);
        return list;
    }

    @Test
    public void listAndUserDataAreSyncedIntoTheDatabase() throws Exception {
        signIn();
        // The server's user and user-data objects are the ones it serves, so everything added
        // below is what the sync downloads.
        LibraryServer.User user = server.user(LibraryServer.SAMPLE_USER);
        EPubUserDataResponse epub = server.epubUserData(user, 101);
        Bookmark bookmark = new Bookmark();
        bookmark.setId(7001);
        bookmark.setRelatedText("Na vrcholu");
        epub.getBookmarks().add(bookmark);
        EPubHilight hilight = new EPubHilight();
        hilight.setId(7002);
        hilight.setPosition(new EPubHilightPosition());
        epub.getHighlights().add(hilight);
        EPubNote note = new EPubNote();
        note.setId(7003);
        note.setNoteText("Krásný výhled");
        note.setPosition(new EPubNotePosition());
        epub.getNotes().get(0).getNotes().add(note);
        BookPreference preference = new BookPreference();
        preference.setLastReadPage(3);
        epub.setPreferences(preference);
        PdfNote pdfNote = new PdfNote();
        pdfNote.setId(7004);
        pdfNote.setPosition(new PdfNotePosition());
        server.pdfUserData(user, 102).getNotes().get(0).getNotes().add(pdfNote);

        // a stored book no longer borrowed
        StandInApp.placeBook(app, server, 103);
        user.borrows.removeIf(borrow -> borrow.bookId == 103);
        DbOpenHelper db = DbOpenHelper.getInstance(app);
        // a local bookmark not yet uploaded
        Bookmark local = new Bookmark();
        local.setRelatedText("Místní");
        local.setCreated(new Date());
        // Created without a server id and flagged not uploaded; the sync must send it and store
        // the id the server assigns.
        DBBookmark unuploaded = new DBBookmark(local, 101);
        unuploaded.setHasBeenUploaded(false);
        db.getBookmarksDao().create(unuploaded);

        // Only create and start: before resume the list shows just the stored book 103, hence a
        // count of 1. Resume starts the sync, which leaves the two remaining borrows, 101 and 102.
        ActivityController<BorrowedBookListActivity> controller = Robolectric.buildActivity(BorrowedBookListActivity.class).create().start();
        RecyclerView list = controller.get().findViewById(R.id.fragment_borrowed_books_rvBooks);
        assertEquals(1, list.getAdapter().getItemCount());
        controller.resume().visible();
        waitFor(() -> list.getAdapter().getItemCount() == 2);

        // Two rows, 101 and 102; the stale 103 was removed.
        assertEquals(2, db.getBookInfoDao().countOf());
        assertNull(db.getBookInfoDao().queryForId(103));
        assertEquals(1, db.getBookmarksDao().queryForEq(DBBookmark.ID_COLUMN, 7001).size());
        assertEquals(1, db.getEPubHilightsDao().countOf());
        assertEquals(1, db.getEPubNoteDao().countOf());
        assertEquals(1, db.getPdfNotesDao().countOf());
        assertEquals(1, db.getNoteGroupDao().queryForEq("DBNoteGroup_BOOK_ID_COLUMN", 102).size());
        assertEquals(3, db.getBookPreferencesDao().queryForEq("DBBookPreference_BOOK_ID_COLUMN", 101).get(0).getLastReadPage());
        // the local bookmark went to the server first and came back with its server id
        assertEquals(2, epub.getBookmarks().size());
        // Looked up by the local internal id, because the row's server id changed during the
        // upload.
        DBBookmark uploaded = db.getBookmarksDao().queryForEq(DBBookmark.INTERNAL_ID_COLUMN, unuploaded.getInternalId()).get(0);
        assertTrue(uploaded.isHasBeenUploaded());
        assertEquals(epub.getBookmarks().get(1).getId(), (int) uploaded.getId());

        // covers through the app's image cache
        laidOut(list);
        File cover = new File(new FileTools().getPreviewImagesFolder(app), "cover-101.png");
        // Polls until the background cover download writes the file into the preview-images
        // folder.
        waitFor(cover::exists);
        assertEquals(View.GONE, controller.get().findViewById(R.id.activity_borrowed_book_list_tvNoBooks).getVisibility());
    }

    @Test
    public void longPressDeletesTheBookAndTheUploadJobReturnsIt() throws Exception {
        signIn();
        StandInApp.placeBook(app, server, 101);
        // setup() runs create, start, postCreate, resume and visible, so the load starts at once.
        RecyclerView list = Robolectric.buildActivity(BorrowedBookListActivity.class).setup().get().findViewById(R.id.fragment_borrowed_books_rvBooks);
        // Three items: the sample user's three borrows, with book 101 also stored locally.
        waitFor(() -> list.getAdapter().getItemCount() == 3);
        laidOut(list);

        View item = list.getChildAt(0);
        assertEquals("Cesta na Sněžku", ((TextView) item.findViewById(R.id.item_book_info_tvBookCaption)).getText().toString());
        // performLongClick returns true only when a listener consumed the press.
        assertTrue(item.findViewById(R.id.item_book_info_imvBookCover).performLongClick()); // consumed: no click follows
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Runs the main-looper work that the confirmed deletion posted, before the database is
        // checked.
        idle();

        DbOpenHelper db = DbOpenHelper.getInstance(app);
        assertNull(db.getBookInfoDao().queryForId(101));
        assertFalse(BorrowedBooksService.isBookDownloaded(app, 101));
        assertEquals(0, db.getNoteGroupDao().queryForEq("DBNoteGroup_BOOK_ID_COLUMN", 101).size());
        // Deleting locally queues one row for the return; the server is not told until the upload
        // job runs.
        assertEquals(1, db.getBooksToDeleteDao().countOf());
        assertEquals(2, list.getAdapter().getItemCount());

        runEnqueuedWork(UploadDataIntentService.class);
        LibraryServer.User user = server.user(LibraryServer.SAMPLE_USER);
        assertEquals(1, user.returned.size());
        assertEquals(101, user.returned.get(0).bookId);
        // The queue row is removed once the server recorded the return.
        assertEquals(0, db.getBooksToDeleteDao().countOf());
    }

    @Test
    public void leavingCancelsTheFirstLoadAnEmptyListShowsNoBooksAndAFailedLoadItsMessage() throws Exception {
        signIn();
        List<BorrowedBooksLoadFailed> failures = new ArrayList<>();
        // Registered before the screen is built, so it receives the first failure event the
        // screen's load posts; clearBus drops it after the test.
        Object listener = new Object() {
            @Subscribe
            public void onFailed(BorrowedBooksLoadFailed event) {
                failures.add(event);
            }
        };
        BusProvider.getInstance().register(listener);

        // nothing stored: leaving the screen before the list came cancels its load
        Robolectric.buildActivity(BorrowedBookListActivity.class).create().start().resume().pause();
        waitFor(() -> !failures.isEmpty());
        assertTrue(failures.get(0).isCanceled());
        assertEquals(0, DbOpenHelper.getInstance(app).getBookInfoDao().countOf());

        // no borrowed books
        server.user(LibraryServer.SAMPLE_USER).borrows.clear();
        BorrowedBookListActivity empty = Robolectric.buildActivity(BorrowedBookListActivity.class).setup().get();
        RecyclerView list = empty.findViewById(R.id.fragment_borrowed_books_rvBooks);
        // The adapter is only set once the load has finished, so it is null until then.
        waitFor(() -> list.getAdapter() != null);
        assertEquals(0, list.getAdapter().getItemCount());
        assertEquals(View.VISIBLE, empty.findViewById(R.id.activity_borrowed_book_list_tvNoBooks).getVisibility());

        // the server cannot be reached
        server.stop();
        failures.clear();
        Robolectric.buildActivity(BorrowedBookListActivity.class).setup();
        waitFor(() -> !failures.isEmpty());
        assertFalse(failures.get(0).isCanceled());
        assertEquals(app.getString(R.string.fragment_borrowed_books_msg_cannotLoadBorrowedBooks), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void aCoverCutOffMidwayIsNotKeptInTheImageCache() throws Exception {
        File folder = new FileTools().getPreviewImagesFolder(app);
        // Port 0 picks a free port; a backlog of 1 and the loopback address are all the single
        // request needs.
        try (ServerSocket cut = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            new Thread(() -> { // the connection drops after 10 of the 1000 bytes
                try (Socket socket = cut.accept()) {
                    BufferedReader request = new BufferedReader(new InputStreamReader(socket.getInputStream()));
                    // Consumes the request header lines up to the blank line that ends them, so
                    // the response follows a complete request.
                    while (!request.readLine().isEmpty()) {
                    }
                    // Declares 1000 body bytes but sends 10; the socket is closed on leaving the
                    // try block, so the body ends short.
                    socket.getOutputStream().write("HTTP/1.1 200 OK\r\nContent-Length: 1000\r\n\r\n0123456789".getBytes());
                } catch (IOException ignored) {
                }
            }).start();
            // A body that ends short has to surface as an IOException; returning normally means
            // the truncated image was served.
            new PicasoDiskCacheDownloader(new OkHttpClient(), folder).load(Uri.parse("http://127.0.0.1:" + cut.getLocalPort() + "/covers/cover-101.png"), 0);
            fail("the cut-off download was served");
        } catch (IOException expected) {
        }
        // The partial download must not stay under the final cache name, or it would later be
        // served as a complete cover.
        assertFalse(new File(folder, "cover-101.png").exists());
    }
}
