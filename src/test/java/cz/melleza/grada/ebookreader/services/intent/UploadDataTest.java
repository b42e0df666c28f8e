package cz.melleza.grada.ebookreader.services.intent;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.j256.ormlite.dao.Dao;

import cz.melleza.grada.ebookreader.AppTestBase;
import cz.melleza.grada.ebookreader.db.DbOpenHelper;
import cz.melleza.grada.ebookreader.db.entities.DBReadInfo;
import cz.melleza.grada.ebookreader.rest.entities.AzureQueueInfo;
import cz.melleza.grada.ebookreader.rest.entities.ReadInfoBody;
import cz.melleza.grada.ebookreader.stub.LibraryServer;
import cz.melleza.grada.ebookreader.stub.StandInApp;
import cz.melleza.grada.ebookreader.tools.settings.BookportSettings;

import org.junit.Test;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.util.Date;
import java.util.UUID;

/** Background upload of the read reports to the stand-in's queue. */
public class UploadDataTest extends AppTestBase {

    private Dao<DBReadInfo, UUID> readInfos() throws Exception {
        return DbOpenHelper.getInstance(app).getReadInfoDao();
    }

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
    public void moreThanAHundredGoInBatchesAndAnExpiredTokenIsRenewed() throws Exception {
        signIn();
        StandInApp.placeBook(app, server, 102);
        StandInApp.placeBook(app, server, 101);
        AzureQueueInfo expired = new AzureQueueInfo();
        expired.setToken(server.baseUrl() + "bookportread/messages?sig=old");
        expired.setExpiryDate(new Date(System.currentTimeMillis() - 1000));
        server.queueTokens.put("old", expired.getExpiryDate());
        BookportSettings.setAzureQueueInfo(app, expired);
        record(250);

        runEnqueuedWork(UploadDataIntentService.class);

        assertEquals(3, server.readReports.size());
        assertEquals(100, server.readReports.get(0).getReads().size());
        assertEquals(100, server.readReports.get(1).getReads().size());
        assertEquals(50, server.readReports.get(2).getReads().size());
        for (ReadInfoBody body : server.readReports) {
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
        server.readReports.clear();
        record(2);
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo online = cm.getActiveNetworkInfo();
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.DISCONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.DISCONNECTED));

        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        idle();
        assertEquals(1, runEnqueuedWork(UploadDataIntentService.class));
        assertEquals(0, server.readReports.size());
        assertEquals(2, readInfos().countOf());

        shadowOf(cm).setActiveNetworkInfo(online);
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        idle();
        assertEquals(1, runEnqueuedWork(UploadDataIntentService.class));
        assertEquals(2, server.readReports.get(0).getReads().size());
        assertEquals(0, readInfos().countOf());
    }
}
