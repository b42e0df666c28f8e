/*
 * Downloads borrowed books and refreshes the metadata of stored books as queued background work.
 * downloadBook and updateMedatatas enqueue an intent tagged with an action, and onHandleWork
 * dispatches on it. A book goes through initDownload and downloadFile; metadata for every book
 * goes through downloadBookMetadata. Both paths stream a server response into a cache temp file,
 * then validateBookSignature checks the signature, writes the metadata as JSON and unpacks the zip
 * payload into the target directory. The book path keeps one notification and its builder in
 * fields shared by several methods, posts DownloadBookProgress events on the Otto bus, and polls
 * canceledBookId, which a CancelBookDownload event sets.
 */
package cz.melleza.grada.ebookreader.services.intent;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import androidx.core.app.JobIntentService;
import androidx.core.app.NotificationCompat;

import com.google.gson.Gson;
import com.squareup.otto.Bus;
import com.squareup.otto.Subscribe;

import cz.melleza.grada.ebookreader.R;
import cz.melleza.grada.ebookreader.bus.BusProvider;
import cz.melleza.grada.ebookreader.bus.events.borrowedBooks.CancelBookDownload;
import cz.melleza.grada.ebookreader.bus.events.borrowedBooks.DownloadBookProgress;
import cz.melleza.grada.ebookreader.db.DbOpenHelper;
import cz.melleza.grada.ebookreader.db.entities.DBBookInfo;
import cz.melleza.grada.ebookreader.rest.BookportProxy;
import cz.melleza.grada.ebookreader.rest.entities.BookMetadata;
import cz.melleza.grada.ebookreader.rest.gson.GsonFactory;
import cz.melleza.grada.ebookreader.rest.interfaces.IBookportProxy;
import cz.melleza.grada.ebookreader.services.BorrowedBooksService;
import cz.melleza.grada.ebookreader.tools.CryptographyHelper;
import cz.melleza.grada.ebookreader.tools.FileTools;
import cz.melleza.grada.ebookreader.tools.logging.Logger;
import cz.melleza.grada.ebookreader.rest.BookportConstants;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Writer;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.InvalidParameterException;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.SignatureException;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateException;
import java.security.spec.InvalidKeySpecException;
import java.util.List;

import javax.crypto.BadPaddingException;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;

import okhttp3.ResponseBody;

import retrofit2.Call;

public class DownloadBookIntentService extends JobIntentService
{
    /**
     * Holds either ACTION_DOWNLOAD_BOOK or ACTION_DOWNLOAD_METADATA; onHandleWork reads it through
     * getExtras without a null check, so every intent handled here must carry it.
     */
    public static String EXTRA_ACTION = "DownloadBookIntentService_EXTRA_ACTION";
    public static String ACTION_DOWNLOAD_BOOK = "ACTION_DOWNLOAD_BOOK";
    public static String ACTION_DOWNLOAD_METADATA = "ACTION_DOWNLOAD_METADATA";
    public static String EXTRA_BOOK_ID = "DownloadBookIntentService_EXTRA_BOOK_ID";
    public static String EXTRA_BOOK_TITLE = "DownloadBookIntentService_EXTRA_BOOK_TITLE";
    public static String EXTRA_BOOK_SIZE = "DownloadBookIntentService_EXTRA_BOOK_SIZE";
    public static String EXTRA_BOOK_FORMAT = "DownloadBookIntentService_EXTRA_BOOK_FORMAT";

    /**
     * Suffixes for the temp files in the cache directory; createTempFile puts a random part
     * between the prefix and the suffix, e.g. book_42, then digits, then .book.
     */
    public static String BOOK_FILE_EXTENSION = ".book";
    public static String BOOK_METADATA_FILE_EXTENSION = ".meta";

    /**
     * Unique job ID for this service.
     */
    static final int JOB_ID = 1000;
    /**
     * Book size in whole megabytes, shared by the error, progress and finished notifications and
     * events.
     */
    private int totalFileSize;

    /**
     * Built for each book download in onHandleWork before initDownload runs;
     * showErrorNotification, sendDownloadProgress and onDownloadComplete use it, so they depend on
     * that order.
     */
    private NotificationCompat.Builder notificationBuilder;
    private NotificationManager notificationManager;

    /**
     * Id of the book asked to stop. It can be written from another thread than the worker running
     * downloadFile, hence volatile. It is reset to 0 once the matching download stops.
     */
    private volatile int canceledBookId;
    private Bus bus;
    private IBookportProxy bp;

    /**
     * Packs the id, the title, the size in bytes and the format into the intent. Every job uses
     * JOB_ID 1000, so downloads and metadata updates share one queue and run one after another.
     */
    public static void downloadBook(Context context, int bookId, String bookTitle, long bookSize, String bookFormat)
    {

        Intent intent = new Intent(context, DownloadBookIntentService.class);

        intent.putExtra(EXTRA_BOOK_ID, bookId);
        intent.putExtra(EXTRA_BOOK_TITLE, bookTitle);
        intent.putExtra(EXTRA_BOOK_SIZE, bookSize);
        intent.putExtra(EXTRA_BOOK_FORMAT, bookFormat);
        intent.putExtra(EXTRA_ACTION, ACTION_DOWNLOAD_BOOK);

        enqueueWork(context, DownloadBookIntentService.class, JOB_ID, intent);

    }

    /**
     * Carries only the action extra; onHandleWork then reloads metadata for every book row in the
     * database.
     */
    public static void updateMedatatas(Context context)
    {
        Intent intent = new Intent(context, DownloadBookIntentService.class);
        intent.putExtra(EXTRA_ACTION, ACTION_DOWNLOAD_METADATA);
        enqueueWork(context, DownloadBookIntentService.class, JOB_ID, intent);
    }

    /**
     * Registering here lets cancelBookDownload receive CancelBookDownload events for as long as
     * the instance lives; onDestroy undoes it.
     */
    @Override
    public void onCreate()
    {
        super.onCreate();
        bus = BusProvider.getInstance();
        bp = new BookportProxy(getApplicationContext());
        bus.register(this);
    }

    @Override
    protected void onHandleWork(Intent intent)
    {
        String action = intent.getExtras().getString(EXTRA_ACTION);

        if(action.equals(ACTION_DOWNLOAD_BOOK))
        {
            // Bundle getters give 0 or null for a missing extra, so a bare intent would ask for
            // book 0 with no title.
            int bookId = intent.getExtras().getInt(EXTRA_BOOK_ID);
            String bookTitle = intent.getExtras().getString(EXTRA_BOOK_TITLE);
            long bookSize = intent.getExtras().getLong(EXTRA_BOOK_SIZE);
            String bookFormat = intent.getExtras().getString(EXTRA_BOOK_FORMAT);

            // A book already on the device is skipped with no request, no notification and no bus
            // event.
            if(!BorrowedBooksService.isBookDownloaded(getApplicationContext(), bookId))
            {
                notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);

                // From Android O a notification needs a channel. Its id and name both come from
                // default_channel_name, and setSound(null, null) keeps the repeated progress
                // updates silent.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
                {
                    String channelId = getString(R.string.default_channel_name);
                    NotificationChannel channel = new NotificationChannel(channelId, getString(R.string.default_channel_name), NotificationManager.IMPORTANCE_DEFAULT);

                    channel.setSound(null, null);
                    notificationManager.createNotificationChannel(channel);

                    notificationBuilder = new NotificationCompat.Builder(this, channelId);
                }
                else
                {
                    notificationBuilder = new NotificationCompat.Builder(this);
                }

                notificationBuilder
                        .setSmallIcon(R.drawable.ic_get_app_black_36dp)
                        .setContentTitle(String.format("%s - %s", getString(R.string.notification_downloading_book), bookTitle))
                        .setContentText("")
                        .setOngoing(true)
                        .setAutoCancel(true);

                // Id 0 is the only notification id used here, and every later update and cancel
                // targets it, so each download replaces the previous download's notification.
                notificationManager.notify(0, notificationBuilder.build());

                initDownload(bookId, bookSize, bookFormat);
            }


        }
        else if(action.equals(ACTION_DOWNLOAD_METADATA))
        {
            // The outer catch covers the DAO query; if that fails, no book gets its metadata
            // updated.
            DbOpenHelper helper = DbOpenHelper.getInstance(getApplicationContext());

            try
            {
                List<DBBookInfo> bookInfos = helper.getBookInfoDao().queryForAll();

                for(DBBookInfo bookInfo : bookInfos)
                {
                    // Each book is caught on its own, so one failing book does not stop metadata
                    // updates for the books after it.
                    try
                    {
                        downloadBookMetadata(bookInfo.getId());
                    }
                    catch (Exception ex)
                    {
                        Logger.LogError("DownloadBookIntentService", "onHandleIntent", ex);
                    }
                }
            }
            catch (Exception ex)
            {
                Logger.LogError("DownloadBookIntentService", "onHandleIntent", ex);
            }
        }
    }

    /**
     * Runs the borrow request synchronously on the worker thread and passes the body to
     * downloadFile. UnknownHostException and SocketException are reported as failed; any other
     * exception is reported as an error. That includes a cancel, a bad signature, a file error and
     * the NullPointerException from a null body, which Retrofit returns for an unsuccessful
     * response.
     */
    private void initDownload(int bookId, final long bookSize, final String bookFormat)
    {
        Call<ResponseBody> borrowCall = bp.borrowBook(bookId);

        try
        {
            downloadFile(bookId, borrowCall.execute().body(), bookSize, bookFormat);
        }
        catch (Exception ex)
        {
            Logger.LogError("DownloadBookIntentService", "initDownload", ex);
            if(ex instanceof UnknownHostException || ex instanceof SocketException)
            {
                showErrorNotification(bookId, R.string.notifiation_book_download_failed, true);
            }
            else
            {
                showErrorNotification(bookId, R.string.notifiation_book_download_error, false);
            }
        }
    }

    /**
     * Turns the ongoing progress notification into a dismissible message, then posts a
     * DownloadBookProgress with progress 0, flagged failed for network trouble or error for
     * anything else, so listeners can tell the two apart.
     */
    private void showErrorNotification(int bookId, int msgResId, Boolean failed)
    {
        notificationManager.cancel(0);
        notificationBuilder.setProgress(0, 0, false);
        notificationBuilder.setContentText(getString(msgResId));
        notificationBuilder.setAutoCancel(true);
        notificationBuilder.setOngoing(false);
        notificationManager.notify(0, notificationBuilder.build());

        DownloadBookProgress downloadBookProgressEvent = new DownloadBookProgress();

        downloadBookProgressEvent.setBookId(bookId);
        downloadBookProgressEvent.setProgress(0);
        downloadBookProgressEvent.setTotalSize(totalFileSize);

        if(failed)
        {
            downloadBookProgressEvent.setFailed(true);
        }
        else
        {
            downloadBookProgressEvent.setError(true);
        }

        bus.post(downloadBookProgressEvent);
    }

    /**
     * Otto calls this for each CancelBookDownload; only the latest id is kept, so a cancel for
     * another book overwrites a pending one.
     */
    @Subscribe
    public void cancelBookDownload(CancelBookDownload event)
    {
        canceledBookId = event.getBookId();
    }

    private void downloadFile(int bookId, ResponseBody body, long bookSize, String bookFormat)
            throws IOException, UnrecoverableKeyException, CertificateException, NoSuchAlgorithmException, KeyStoreException, InvalidKeyException, BadPaddingException, NoSuchPaddingException, IllegalBlockSizeException, InvalidAlgorithmParameterException, NoSuchProviderException, SignatureException, InvalidKeySpecException, InterruptedException
    {
        int count;
        // Whole megabytes by truncation: 5,500,000 bytes / 1,048,576 = 5.24, cast to 5.
        int bookSizeInMb = (int) (bookSize / Math.pow(1024, 2));
        // Counts the seconds for which progress has already been sent. After a slow chunk it lags
        // behind the clock, and the following chunks each send an event until it catches up.
        int lastTime = 1;
        byte data[] = new byte[4096];
        long total = 0;

        File tempBookFile = null;
        InputStream in = null;
        OutputStream out = null;
        long startTime = System.currentTimeMillis();

        try
        {
            in = new BufferedInputStream(body.byteStream(), 8192);
            tempBookFile = File.createTempFile(String.format("book_%d", bookId), BOOK_FILE_EXTENSION, getApplicationContext().getCacheDir());
            out = new FileOutputStream(tempBookFile);

            // read returns up to 4096 bytes per call and -1 at end of stream.
            while((count = in.read(data)) != -1)
            {
                // Checked once per 4096-byte chunk against the book of the latest CancelBookDownload
                // event, which is cleared once it stops its book. The resulting InterruptedException
                // reaches initDownload and is shown as an error, not a network failure.
                if(canceledBookId == bookId)
                {
                    canceledBookId = 0;
                    throw new InterruptedException("Download canceled");
                }

                total += count;
                totalFileSize = bookSizeInMb;
                // Rounded to the nearest whole megabyte for display: 2,621,440 bytes is 2.5 MB and
                // shows as 3.
                double actualDownloadSizeMB = (double) total / Math.pow(1024, 2);
                actualDownloadSizeMB = Math.round(actualDownloadSizeMB);
                // The product is divided as longs before it becomes a double, so progress is a
                // whole percent: 1,000,000 of 4,000,000 bytes gives 25.
                double progress = (total * 100) / bookSize;

                long timeCount = System.currentTimeMillis() - startTime;

                DownloadBookProgress downloadBookProgressEvent = new DownloadBookProgress();
                downloadBookProgressEvent.setBookId(bookId);
                downloadBookProgressEvent.setTotalSize(totalFileSize);

                // With lastTime 3, the first chunk after more than 3000 ms sends an event, and
                // lastTime becomes 4; other chunks build an event and drop it.
                if(timeCount > 1000 * lastTime)
                {
                    downloadBookProgressEvent.setActualDownloadedSize((int)actualDownloadSizeMB);
                    downloadBookProgressEvent.setProgress((int)progress);

                    sendDownloadProgress(downloadBookProgressEvent);
                    lastTime++;
                }

                // The write comes after the cancel check, so the chunk read when a cancel is seen
                // is not written.
                out.write(data, 0, count);
            }

            // Closing before validation means every byte is on disk when validateBookSignature
            // reopens the file by path.
            out.flush();
            out.close();
            in.close();

            // The finished event reports the full size and 100% whatever the throttled loop last
            // sent. It reaches the bus only through onDownloadComplete, after the signature check
            // passes.
            DownloadBookProgress downloadBookProgressEvent = new DownloadBookProgress();
            downloadBookProgressEvent.setBookId(bookId);
            downloadBookProgressEvent.setTotalSize(totalFileSize);
            downloadBookProgressEvent.setActualDownloadedSize(totalFileSize);
            downloadBookProgressEvent.setProgress(100);
            downloadBookProgressEvent.setFinished(true);

            // Throws on a bad length or a bad signature; that exception skips onDownloadComplete
            // and is shown by initDownload as an error.
            validateBookSignature(bookId, tempBookFile, false);

            onDownloadComplete(downloadBookProgressEvent, bookFormat);
        }
        finally
        {
            // Closes what a cancel or an error mid-transfer left open; a second close does nothing.
            if(out != null)
            {
                out.close();
            }

            if(in != null)
            {
                in.close();
            }

            // Deleted on success as well, because by then its payload has been unpacked into the
            // book directory.
            if(tempBookFile != null)
            {
                tempBookFile.delete();
            }
        }
    }

    /**
     * Uses the same path as downloadFile, from stream to temp file to validation, but with no
     * progress, cancel check or notification. Passing isMetadata as true sends the output to the
     * metadata directory. Exceptions go to the per-book catch in onHandleWork.
     */
    private void downloadBookMetadata(int bookId)
            throws IOException, UnrecoverableKeyException, CertificateException, NoSuchAlgorithmException,
            KeyStoreException, InvalidKeyException, BadPaddingException, NoSuchPaddingException,
            IllegalBlockSizeException, InvalidAlgorithmParameterException, NoSuchProviderException,
            SignatureException, InvalidKeySpecException, InterruptedException
    {
        int count;
        byte data[] = new byte[4096];

        File tempBookMetadataFile = null;
        InputStream in = null;
        OutputStream out = null;

        try
        {
            Call<ResponseBody> downloadMetadataCall = bp.getBookMetadata(bookId);
            ResponseBody body = downloadMetadataCall.execute().body();

            in = new BufferedInputStream(body.byteStream(), 8192);
            tempBookMetadataFile = File.createTempFile(String.format("book_metadata_%d", bookId), BOOK_METADATA_FILE_EXTENSION, getApplicationContext().getCacheDir());
            out = new FileOutputStream(tempBookMetadataFile);

            while((count = in.read(data)) != -1)
            {
                out.write(data, 0, count);
            }

            out.flush();
            out.close();
            in.close();

            validateBookSignature(bookId, tempBookMetadataFile, true);
        }
        finally
        {
            if(out != null)
            {
                out.close();
            }

            if(in != null)
            {
                in.close();
            }

            if(tempBookMetadataFile != null)
            {
                tempBookMetadataFile.delete();
            }
        }
    }

    /**
     * Expects a 4-byte little-endian length N, then N bytes of UTF-8 JSON metadata, then a zip
     * payload. The signature carried in that metadata is checked against the server's public RSA
     * key over the bytes after the metadata. The metadata is then written to METADATA_FILE_NAME,
     * and the zip is unpacked into the book directory or, for metadata updates, the metadata
     * directory.
     */
    private void validateBookSignature(int bookId, File file, boolean isMetadata) throws UnrecoverableKeyException, CertificateException, NoSuchAlgorithmException, KeyStoreException, IOException, IllegalBlockSizeException, InvalidKeyException, BadPaddingException, NoSuchPaddingException, InvalidAlgorithmParameterException, NoSuchProviderException, SignatureException, InvalidKeySpecException
    {
        DataInputStream dataInputStream = null;

        try
        {
            dataInputStream = new DataInputStream(new FileInputStream(file));
            byte [] byteInt = new byte[4];
            dataInputStream.read(byteInt, 0, byteInt.length);

            ByteBuffer bb = ByteBuffer.wrap(byteInt);
            bb.order(ByteOrder.LITTLE_ENDIAN);
            int metadataLength = bb.getInt();

            // N has to fit in the file after the prefix: for a 1000-byte file it may be 0 to 996;
            // a negative value from a high top byte is refused too.
            if(metadataLength < 0 || metadataLength > file.length() - byteInt.length)
            {
                throw new InvalidParameterException("Invalid metadata length");
            }

            byte[] metadata = new byte[metadataLength];
            dataInputStream.read(metadata, 0, metadata.length);

            Gson gson = GsonFactory.getGson();
            BookMetadata bookMetadata = gson.fromJson(new String(metadata, "UTF-8"), BookMetadata.class);

            // Checked before the book's directory is made, so a refused file leaves no directory
            // that isBookDownloaded would take for a downloaded book. The signature check consumes
            // the rest of this stream, which is why the file is reopened below before unpacking.
            if(!CryptographyHelper.isSignatureValid(dataInputStream, CryptographyHelper.getServerPublicRSAKey(), bookMetadata.getSignature()))
            {
                throw new InvalidParameterException("Invalid signature");
            }

            // Both branches write to a file of the same name; only the directory differs between a
            // book and a metadata update.
            File metafile = null;

            if(!isMetadata)
            {
                metafile = new File(BorrowedBooksService.getBookDirectory(getApplicationContext(), bookId), BookportConstants.METADATA_FILE_NAME);
            }
            else
            {
                metafile = new File(BorrowedBooksService.getBookMetadataDirectory(getApplicationContext(), bookId), BookportConstants.METADATA_FILE_NAME);
            }

            // Writes JSON serialized by Gson from the parsed object, not the bytes read from the
            // file.
            Writer writer = new FileWriter(metafile);
            gson.toJson(bookMetadata, writer);
            writer.close();


            File bookDir = null;

            // Reopen the file and skip the length prefix and metadata to reach the zip payload
            dataInputStream.close();
            dataInputStream = new DataInputStream(new FileInputStream(file));
            // The same buffers are read again only to move past the prefix and the metadata,
            // leaving the stream at the first zip byte.
            dataInputStream.read(byteInt, 0, byteInt.length);
            dataInputStream.read(metadata, 0, metadata.length);

            if(!isMetadata)
            {
                bookDir = BorrowedBooksService.getBookDirectory(getApplicationContext(), bookId);
            }
            else
            {
                bookDir = BorrowedBooksService.getBookMetadataDirectory(getApplicationContext(), bookId);
            }

            FileTools fileTools = new FileTools();
            // unpackZip reads the stream from its current position, so the two reads above must
            // come first.
            fileTools.unpackZip(dataInputStream, bookDir);
        }
        finally
        {
            if(dataInputStream != null)
            {
                dataInputStream.close();
            }
        }
    }

    /**
     * Sets the bar to the event's percent and the text to the downloading string plus downloaded
     * and total megabytes, e.g. 3/5 MB, then posts the same event to the bus.
     */
    private void sendDownloadProgress(DownloadBookProgress downloadBookProgressEvent)
    {
        notificationBuilder.setProgress(100, downloadBookProgressEvent.getProgress(), false);
        notificationBuilder.setContentText(String.format("%s - %d/%d MB", getString(R.string.notification_downloading_book), downloadBookProgressEvent.getActualDownloadedSize(), totalFileSize));
        notificationManager.notify(0, notificationBuilder.build());

        bus.post(downloadBookProgressEvent);
    }

    /**
     * Replaces the progress bar with a tappable notification whose PendingIntent opens the book in
     * the given format through BorrowedBooksService.getReadBookIntent. After that it posts the
     * finished event.
     */
    private void onDownloadComplete(DownloadBookProgress downloadBookProgressEvent, String bookFormat)
    {
        Intent notificationIntent = BorrowedBooksService.getReadBookIntent(getApplicationContext(), downloadBookProgressEvent.getBookId(), bookFormat);

        PendingIntent contentIntent = PendingIntent.getActivity(getApplicationContext(), 0, notificationIntent, PendingIntent.FLAG_IMMUTABLE);

        notificationManager.cancel(0);
        notificationBuilder.setProgress(0, 0, false);
        notificationBuilder.setContentText(getString(R.string.notification_book_downloaded));
        notificationBuilder.setContentIntent(contentIntent);
        notificationBuilder.setAutoCancel(true);
        notificationBuilder.setOngoing(false);
        notificationManager.notify(0, notificationBuilder.build());

        bus.post(downloadBookProgressEvent);
    }

    /**
     * The notification was set ongoing, so the user cannot swipe it away; it is cancelled here
     * when the app's task is removed.
     */
    @Override
    public void onTaskRemoved(Intent rootIntent)
    {
        // Set by the first book download; metadata updates alone post no notification.
        if(notificationManager != null)
        {
            notificationManager.cancel(0);
        }
    }

    /**
     * Unregistering lets the bus drop this instance; CancelBookDownload events posted later are
     * not received.
     */
    @Override
    public void onDestroy()
    {
        super.onDestroy();
        bus.unregister(this);
    }
}
