package cz.melleza.grada.ebookreader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;
import androidx.recyclerview.widget.RecyclerView;

import cz.melleza.grada.ebookreader.activities.BookPDFViewerActivity;
import cz.melleza.grada.ebookreader.activities.BookProgressDownloadActivity;
import cz.melleza.grada.ebookreader.activities.BookViewerActivity;
import cz.melleza.grada.ebookreader.activities.BorrowedBookListActivity;
import cz.melleza.grada.ebookreader.bus.BusProvider;
import cz.melleza.grada.ebookreader.bus.events.borrowedBooks.CancelBookDownload;
import cz.melleza.grada.ebookreader.services.BorrowedBooksService;
import cz.melleza.grada.ebookreader.services.intent.DownloadBookIntentService;
import cz.melleza.grada.ebookreader.stub.StandInApp;
import cz.melleza.grada.ebookreader.tools.logging.Logger;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.lang.reflect.Method;
import java.util.List;

/** Downloading a book from "my books": the stand-in's file stops at the signature check; cancel; Open. */
public class DownloadBookTest extends AppTestBase {

    @After
    public void dropSubscribers() throws Exception {
        // Subscribers registered by this test's screens and services are dropped, so they cannot
        // react to a later test's events.
        MyBooksTest.clearBus();
    }

    private BorrowedBookListActivity myBooks() throws Exception {
        BorrowedBookListActivity activity = Robolectric.buildActivity(BorrowedBookListActivity.class).setup().get();
        RecyclerView list = activity.findViewById(R.id.fragment_borrowed_books_rvBooks);
        // Waits for the list's three books, then lays it out so rows exist as child views.
        waitFor(() -> list.getAdapter() != null && list.getAdapter().getItemCount() == 3);
        MyBooksTest.laidOut(list);
        return activity;
    }

    private static View cover(BorrowedBookListActivity activity, int position) {
        RecyclerView list = activity.findViewById(R.id.fragment_borrowed_books_rvBooks);
        // Tapping a row's cover is what starts its download or opens its reader.
        return list.getChildAt(position).findViewById(R.id.item_book_info_imvBookCover);
    }

    private String notificationText() {
        // Reads notification 0, the one the download outcome is expected on.
        Notification n = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(0);
        return n.extras.getString(Notification.EXTRA_TEXT);
    }

    @Test
    public void downloadReachesTheSignatureCheckWhichRefusesIt() throws Exception {
        signIn();
        // a "my books" screen closed before takes no part: one download for one confirm
        Robolectric.buildActivity(BorrowedBookListActivity.class).setup().destroy();
        BorrowedBookListActivity myBooks = myBooks();
        cover(myBooks, 0).performClick();
        idle();
        DialogFragment confirm = (DialogFragment) myBooks.getSupportFragmentManager().findFragmentByTag("confirmBookDownload");
        AlertDialog dialog = (AlertDialog) confirm.getDialog();
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();

        Intent progressIntent = shadowOf(myBooks).getNextStartedActivity();
        assertEquals(BookProgressDownloadActivity.class.getName(), progressIntent.getComponent().getClassName());
        BookProgressDownloadActivity progress = Robolectric.buildActivity(BookProgressDownloadActivity.class, progressIntent).setup().get();

        // the start's metadata refresh and the download run as the system runs the queued work
        assertEquals(2, runEnqueuedWork(DownloadBookIntentService.class));
        idle();
        assertEquals(app.getString(R.string.fragment_book_download_progress_msg_downlaodError), ShadowToast.getTextOfLatestToast());
        assertTrue(progress.isFinishing());
        assertEquals(app.getString(R.string.notifiation_book_download_error), notificationText());
        assertFalse(BorrowedBooksService.isBookDownloaded(app, 101));
        // The refusal leaves neither the book nor its metadata.json in place.
        assertFalse(new File(BorrowedBooksService.getBookMetadataDirectory(app, 101), "metadata.json").exists());
        // the start's metadata refresh (updateMedatatas) met the same check, for each of the three books
        assertEquals(4, ShadowLog.getLogsForTag(Logger.TAG).stream().filter(log -> "Invalid signature".equals(log.throwable.getMessage())).count());
    }

    @Test
    public void cancelStopsTheDownloadAndANetworkFailureShowsTheFailedMessage() throws Exception {
        signIn();
        BookProgressDownloadActivity progress = progressScreen(102, "0");
        DownloadBookIntentService service = Robolectric.buildService(DownloadBookIntentService.class).create().get();
        // the task removed before any download: the service goes on
        service.onTaskRemoved(null);
        // The cancel is pressed before the work is handled, yet it still stops the download of
        // book 102: InterruptedException is logged and the error notification shown.
        progress.findViewById(R.id.fragment_book_progress_download_btnCancel).performClick();
        assertTrue(progress.isFinishing());
        DownloadBookIntentService.downloadBook(app, 102, "Hvězdná obloha", 100000, "0");
        Method handle = DownloadBookIntentService.class.getDeclaredMethod("onHandleWork", Intent.class);
        handle.setAccessible(true);
        // Taking the last recorded item off the list keeps runEnqueuedWork from running it again,
        // and invoking it on this instance keeps the state left by the cancel.
        handle.invoke(service, WorkRecorder.work.remove(WorkRecorder.work.size() - 1));
        assertTrue(lastLoggedError() instanceof InterruptedException);
        assertEquals(app.getString(R.string.notifiation_book_download_error), notificationText());
        assertFalse(BorrowedBooksService.isBookDownloaded(app, 102));

        // the same service's next download, with a cancel for another book, runs on to the signature check
        BusProvider.getInstance().post(new CancelBookDownload(101));
        DownloadBookIntentService.downloadBook(app, 103, "Kocour na střeše", 100000, "1");
        handle.invoke(service, WorkRecorder.work.remove(WorkRecorder.work.size() - 1));
        assertEquals("Invalid signature", lastLoggedError().getMessage());

        progress = progressScreen(103, "1");
        DownloadBookIntentService.downloadBook(app, 103, "Kocour na střeše", 100000, "1");
        server.stop();
        runEnqueuedWork(DownloadBookIntentService.class);
        idle();
        assertEquals(app.getString(R.string.fragment_book_download_progress_msg_downlaodFailed), ShadowToast.getTextOfLatestToast());
        assertTrue(progress.isFinishing());
        assertEquals(app.getString(R.string.notifiation_book_download_failed), notificationText());
    }

    @Test
    public void placedBooksOpenTheirReaderFromOpenAndFromTheList() throws Exception {
        signIn();
        StandInApp.placeBook(app, server, 101);
        StandInApp.placeBook(app, server, 102);

        BookProgressDownloadActivity progress = progressScreen(101, "1");
        // Book 101 is already placed, so the screen offers Open and hides Cancel.
        assertEquals(View.GONE, progress.findViewById(R.id.fragment_book_progress_download_btnCancel).getVisibility());
        progress.findViewById(R.id.fragment_book_progress_download_btnOpen).performClick();
        Intent reader = shadowOf(progress).getNextStartedActivity();
        assertEquals(BookViewerActivity.class.getName(), reader.getComponent().getClassName());
        assertEquals(101, reader.getIntExtra(BookViewerActivity.EXTRA_BOOK_ID, 0));
        // The reader opened from that intent stays open, so the placed book is found.
        assertFalse(Robolectric.buildActivity(BookViewerActivity.class, reader).setup().get().isFinishing());

        BorrowedBookListActivity myBooks = myBooks();
        // Position 1 is the placed PDF book 102; a tap on its cover opens the PDF reader without a
        // confirm dialog.
        cover(myBooks, 1).performClick();
        reader = shadowOf(myBooks).getNextStartedActivity();
        assertEquals(BookPDFViewerActivity.class.getName(), reader.getComponent().getClassName());
        assertEquals(102, reader.getIntExtra(BookPDFViewerActivity.EXTRA_BOOK_ID, 0));
    }

    private BookProgressDownloadActivity progressScreen(int bookId, String format) {
        return Robolectric.buildActivity(BookProgressDownloadActivity.class, BookProgressDownloadActivity.getStartIntent(
                app, bookId, server.baseUrl() + "covers/cover-" + bookId + ".png", 100000, format)).setup().get();
    }

    private static Throwable lastLoggedError() {
        List<ShadowLog.LogItem> logs = ShadowLog.getLogsForTag(Logger.TAG);
        // The throwable of the last entry logged under Logger.TAG, the error of the download just
        // handled.
        return logs.get(logs.size() - 1).throwable;
    }
}
