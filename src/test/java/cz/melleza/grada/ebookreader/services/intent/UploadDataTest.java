package cz.melleza.grada.ebookreader.services.intent;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.j256.ormlite.dao.Dao;

import cz.melleza.grada.ebookreader.AppTestBase;
import cz.melleza.grada.ebookreader.R;
import cz.melleza.grada.ebookreader.activities.BookPDFViewerActivity;
import cz.melleza.grada.ebookreader.db.DbOpenHelper;
import cz.melleza.grada.ebookreader.db.entities.DBReadInfo;
import cz.melleza.grada.ebookreader.rest.entities.AzureQueueInfo;
import cz.melleza.grada.ebookreader.rest.entities.ReadInfoBody;
import cz.melleza.grada.ebookreader.stub.LibraryServer;
import cz.melleza.grada.ebookreader.stub.StandInApp;
import cz.melleza.grada.ebookreader.tools.settings.BookportSettings;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.util.Date;
import java.util.UUID;

/** Background upload of the read reports to the stand-in's queue. */
public class UploadDataTest extends AppTestBase {

    private Dao<DBReadInfo, UUID> readInfos() throws Exception {
        return DbOpenHelper.getInstance(app).getReadInfoDao();
    }

    /**
     * Each row is for book 102, with pages cycling 0 to 4, a duration of 3 and the current time,
     * so the rows differ only in page.
     */
    private void record(int count) throws Exception {
        for (int i = 0; i < count; i++) {
            DBReadInfo info = new DBReadInfo();
            info.setBookId(102);
            info.setPage(i % 5);
            info.setDuration(3);
            info.setAccessDate(new Date());
            readInfos().create(info);
        }
    }

    private int borrowId(int bookId) {
        return server.borrow(server.user(LibraryServer.SAMPLE_USER), bookId).borrowId;
    }

    @Test
    public void pagesReadInThePdfReaderReachTheQueueAndLeaveTheDatabase() throws Exception {
        signIn();
        StandInApp.placeBook(app, server, 102);
        ActivityController<BookPDFViewerActivity> reader = Robolectric.buildActivity(BookPDFViewerActivity.class,
                BookPDFViewerActivity.createStartIntent(app, 102)).setup();
        // The progress bar is enabled once the page has been shown, so waiting for it ensures the
        // first page has been counted before the reader turns the page.
        waitFor(() -> reader.get().findViewById(R.id.bottom_bar_large_sbProgress).isEnabled());
        reader.get().next(null);
        waitFor(() -> reader.get().findViewById(R.id.bottom_bar_large_sbProgress).isEnabled());
        reader.pause().stop().destroy();
        // Closing the reader leaves one row for each page shown: pages 0 and 1.
        assertEquals(2, readInfos().countOf());

        runEnqueuedWork(UploadDataIntentService.class);

        assertEquals(1, server.readReports.size());
        ReadInfoBody report = server.readReports.get(0);
        assertEquals(borrowId(102), report.getBookBorrowId());
        assertEquals(BookportSettings.getAccessKey(app), report.getDeviceToken());
        assertEquals(2, report.getReads().size());
        // The two pages are 0 and 1 in either order, so their sum is 1.
        assertEquals(1, report.getReads().get(0).getPage() + report.getReads().get(1).getPage());
        assertEquals(0, readInfos().countOf());
        // The upload stores the queue token it used, which points at the read-messages queue.
        assertTrue(BookportSettings.getAzureQueueInfo(app).getToken().contains("/bookportread/messages?"));
    }

    @Test
    public void moreThanAHundredGoInBatchesAndAnExpiredTokenIsRenewed() throws Exception {
        signIn();
        StandInApp.placeBook(app, server, 102);
        StandInApp.placeBook(app, server, 101);
        AzureQueueInfo expired = new AzureQueueInfo();
        expired.setToken(server.baseUrl() + "bookportread/messages?sig=old");
        // The stored token expired a second ago, and the server also knows it as expired, so the
        // upload must obtain a new token before sending.
        expired.setExpiryDate(new Date(System.currentTimeMillis() - 1000));
        server.queueTokens.put("old", expired.getExpiryDate());
        BookportSettings.setAzureQueueInfo(app, expired);
        record(250);

        runEnqueuedWork(UploadDataIntentService.class);

        // The 250 rows go out as batches of 100, 100 and 50.
        assertEquals(3, server.readReports.size());
        assertEquals(100, server.readReports.get(0).getReads().size());
        assertEquals(100, server.readReports.get(1).getReads().size());
        assertEquals(50, server.readReports.get(2).getReads().size());
        for (ReadInfoBody body : server.readReports) {
            // Every row was recorded for book 102, so every batch carries that book's borrow id
            // even though book 101 is also placed.
            assertEquals(borrowId(102), body.getBookBorrowId());
        }
        assertEquals(0, readInfos().countOf());
    }

    @Test
    public void offlineNothingIsSentAndTheConnectivityChangeStartsTheUpload() throws Exception {
        signIn();
        StandInApp.placeBook(app, server, 102);
        record(3);
        runEnqueuedWork(UploadDataIntentService.class);
        // The first three rows have been uploaded; clearing the server's reports means the counts
        // below concern only the two new rows.
        server.readReports.clear();
        record(2);
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo online = cm.getActiveNetworkInfo();
        // A disconnected Wi-Fi network stands in for losing the connection.
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.DISCONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.DISCONNECTED));

        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        idle();
        // The broadcast still queues one upload job, but while offline it sends nothing and the
        // two rows stay in the database.
        assertEquals(1, runEnqueuedWork(UploadDataIntentService.class));
        assertEquals(0, server.readReports.size());
        assertEquals(2, readInfos().countOf());

        shadowOf(cm).setActiveNetworkInfo(online);
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        idle();
        // Once the network is back, the next broadcast queues one job, which sends both rows in
        // one report and removes them.
        assertEquals(1, runEnqueuedWork(UploadDataIntentService.class));
        assertEquals(2, server.readReports.get(0).getReads().size());
        assertEquals(0, readInfos().countOf());
    }
}
