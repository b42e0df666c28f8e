/*
 * Sends locally stored reading data to the server as queued background work. uploadAllUnuploaded
 * enqueues a job. When user info is stored and the device is online, onHandleWork first uploads
 * unuploaded book named parts and updates borrowed-book data. It then makes sure a current Azure
 * queue SAS token is stored and sends each book's read records to the queue in batches. The two
 * stages sit in separate try blocks, so a failure in the first still lets the second run. Records
 * leave the local database only after their batch request has executed.
 */
package cz.melleza.grada.ebookreader.services.intent;

import android.content.Context;
import android.content.Intent;
import android.util.Base64;
import android.util.Log;

import androidx.core.app.JobIntentService;

import com.j256.ormlite.dao.Dao;

import cz.melleza.grada.ebookreader.db.DbOpenHelper;
import cz.melleza.grada.ebookreader.db.entities.DBBookInfo;
import cz.melleza.grada.ebookreader.db.entities.DBReadInfo;
import cz.melleza.grada.ebookreader.rest.AzureQueueProxy;
import cz.melleza.grada.ebookreader.rest.BookNamedPartUploader;
import cz.melleza.grada.ebookreader.rest.BookportProxy;
import cz.melleza.grada.ebookreader.rest.entities.AzureQueueInfo;
import cz.melleza.grada.ebookreader.rest.entities.ReadInfo;
import cz.melleza.grada.ebookreader.rest.entities.ReadInfoBody;
import cz.melleza.grada.ebookreader.rest.gson.GsonFactory;
import cz.melleza.grada.ebookreader.rest.interfaces.IAzureQueuePRoxy;
import cz.melleza.grada.ebookreader.rest.interfaces.IBookportProxy;
import cz.melleza.grada.ebookreader.services.BorrowedBooksService;
import cz.melleza.grada.ebookreader.tools.ConnectivityTools;
import cz.melleza.grada.ebookreader.tools.logging.Logger;
import cz.melleza.grada.ebookreader.tools.settings.BookportSettings;

import java.io.IOException;
import java.sql.SQLException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;


import retrofit2.Call;

public class UploadDataIntentService extends JobIntentService
{
    /**
     * 15 × 60 × 1000 = 900,000 ms, i.e. 15 minutes.
     */
    public final static int RETRY_INTERVAL_MS = 15 * 60 * 1000;
    /**
     * Unique job ID for this service.
     */
    static final int JOB_ID = 2000;

    /**
     * Every call uses JOB_ID 2000, so repeated calls queue up and run one after another.
     */
    public static void uploadAllUnuploaded(Context context)
    {
        Intent i = new Intent(context, UploadDataIntentService.class);
        enqueueWork(context, UploadDataIntentService.class, JOB_ID, i);
    }

    @Override
    protected void onHandleWork(Intent intent)
    {
        if(BookportSettings.getUserInfo(getApplicationContext()) != null)
        {
            if(ConnectivityTools.isOnline(getApplicationContext()))
            {
                BookportProxy bookportProxy = new BookportProxy(getApplicationContext());
                DbOpenHelper dbOpenHelper = DbOpenHelper.getInstance(getApplicationContext());

                try
                {
                    BookNamedPartUploader uploader = new BookNamedPartUploader();
                    uploader.uploadAllUnuploadedBookNamedParts(bookportProxy, dbOpenHelper, getApplicationContext());

                    new BorrowedBooksService(getApplicationContext(), bookportProxy, null).updateBooksData();
                }
                catch (Exception ex)
                {
                    Logger.LogError("UploadDataIntentService", "onHandleIntent-uploadAll", ex);
                }

                try
                {
                    AzureQueueInfo queueInfo = BookportSettings.getAzureQueueInfo(getApplicationContext());
                    Date now = new Date();

                    // A token is fetched when none is stored or its expiry has been reached; one
                    // expiring at exactly this millisecond already counts as expired.
                    if(queueInfo == null || queueInfo.getExpiryDate().getTime() <= now.getTime())
                    {
                        refreshAzureQueueInfo(bookportProxy);
                    }

                    // Called after the refresh because uploadBookReadInfo reads the stored queue
                    // token for every batch.
                    uploadAllBooksReadInfo(dbOpenHelper);
                }
                catch (Exception ex)
                {
                    Logger.LogError("UploadDataIntentService", "onHandleIntent", ex);
                }
            }
        }
        else
        {
            Log.i("UploadDataIntentService", "No internet");
        }
    }

    /**
     * Books are sent one by one with a single queue proxy; an exception stops the remaining books
     * until the next run.
     */
    private void uploadAllBooksReadInfo(DbOpenHelper dbOpenHelper) throws SQLException, IOException {
        AzureQueueProxy azureQueueProxy = new AzureQueueProxy(getApplicationContext());
        List<DBBookInfo> bookInfos = dbOpenHelper.getBookInfoDao().queryForAll();

        for (DBBookInfo bookInfo : bookInfos) {
            uploadBookReadInfo(azureQueueProxy, dbOpenHelper, bookInfo.getId(), bookInfo.getBookBorrowId());
        }
    }

    private void uploadBookReadInfo(IAzureQueuePRoxy proxy, DbOpenHelper dbOpenHelper, int bookId, int borrowId) throws SQLException, IOException {
        Dao readInfoDao = dbOpenHelper.getReadInfoDao();

        List<DBReadInfo> readInfos = readInfoDao.queryForEq(DBReadInfo.BOOK_ID_COLUMN, bookId);

        List<DBReadInfo> readInfosToDelete = new ArrayList<>();
        List<ReadInfo> readInfosGsonReady = new ArrayList<>();

        // Upload in batches of at most 100 records
        while (readInfos.size() > 0) {
            for (int i = 0; i < 100; i++) {
                if (i < readInfos.size()) {
                    readInfosToDelete.add(readInfos.get(i));
                    readInfosGsonReady.add(readInfos.get(i).toJson());
                } else {
                    break;
                }
            }

            ReadInfoBody body = new ReadInfoBody();
            body.setBookBorrowId(borrowId);
            body.setDeviceToken(BookportSettings.getAccessKey(getApplicationContext()));
            body.setReads(readInfosGsonReady);

            SimpleDateFormat sdfDate = new SimpleDateFormat("yyyy-MM-dd");
            Date now = new Date();

            // The JSON body is Base64-encoded without line breaks and wrapped in the XML envelope
            // that Azure Queue storage expects for a message.
            String queueMessage = String.format("<QueueMessage><MessageText>%s</MessageText></QueueMessage>",
                                    Base64.encodeToString(GsonFactory.getGson().toJson(body).getBytes(), Base64.NO_WRAP));


            Call<Void> readInfoUploadCall = proxy.uploadReadInfos(
                    queueMessage,
                    BookportSettings.getAzureQueueInfo(getApplicationContext()).getToken(),
                    sdfDate.format(now));

            // Only an exception from execute, such as an IOException, keeps this batch in the
            // database for a later run; the response itself is not read.
            readInfoUploadCall.execute();

            // Taking the sent records out of the in-memory list moves the next pass to the
            // following 100 and ends the loop once it is empty.
            for (DBReadInfo dbReadInfo : readInfosToDelete) {
                readInfos.remove(dbReadInfo);
            }

            readInfoDao.delete(readInfosToDelete);

            readInfosToDelete.clear();
            readInfosGsonReady.clear();
        }
    }

    /**
     * Gets a new SAS token through the Bookport proxy and rewrites its queue path to the queue's
     * messages endpoint, which the upload call posts to. It then stores the token for later
     * batches and runs; a null body fails here with a NullPointerException.
     */
    private void refreshAzureQueueInfo(IBookportProxy bookportProxy) throws IOException {
        Call<AzureQueueInfo> getQueueCall = bookportProxy.getSasToken();
        AzureQueueInfo queueInfo = getQueueCall.execute().body();
        queueInfo.setToken(queueInfo.getToken().replace("/bookportread?", "/bookportread/messages?"));
        BookportSettings.setAzureQueueInfo(getApplicationContext(), queueInfo);
    }
}
