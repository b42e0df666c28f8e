/*
 * Runs the app's start-up work in onCreate, once per process. In order, it checks for an emulator
 * and for root, opens the database and creates the launcher shortcut once. It then installs a
 * disk-cached global Picasso, starts the metadata update and the pending uploads, requests a
 * Firebase instance ID and registers a connectivity receiver. attachBaseContext installs MultiDex
 * before onCreate, so classes from secondary dex files can already load there. A shutdown receiver
 * unregisters both receivers. getImageCachePicasso lazily builds a second Picasso, backed by the
 * preview-images folder, and keeps it in a field for reuse.
 */
package cz.melleza.grada.ebookreader;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.StrictMode;
import android.util.Log;
import android.widget.Toast;

import androidx.multidex.MultiDex;

import com.framgia.android.emulator.EmulatorDetector;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.InstanceIdResult;
import com.jakewharton.picasso.OkHttp3Downloader;
import com.scottyab.rootbeer.RootBeer;
import com.squareup.picasso.Picasso;

import cz.melleza.grada.ebookreader.db.DbOpenHelper;
import cz.melleza.grada.ebookreader.receivers.UploadDataReceiver;
import cz.melleza.grada.ebookreader.services.intent.DownloadBookIntentService;
import cz.melleza.grada.ebookreader.services.intent.UploadDataIntentService;
import cz.melleza.grada.ebookreader.tools.FileTools;
import cz.melleza.grada.ebookreader.tools.PicasoDiskCacheDownloader;
import cz.melleza.grada.ebookreader.tools.settings.BookportSettings;

import java.io.File;

import okhttp3.OkHttpClient;

public class BookportApp extends Application {

    /**
     * Created on the first getImageCachePicasso call and reused after that; it is separate from
     * the global singleton installed by initPicasso.
     */
    private Picasso imageCachePicasso;
    /**
     * Kept in a field so the shutdown receiver can unregister it; it is set to null once
     * unregistered.
     */
    private UploadDataReceiver uploadDataReceiver;

    @Override
    public void onCreate() {
        super.onCreate();

        // The emulator check reports through a listener and ends the process on a positive result;
        // the root check only shows a toast and start-up goes on.
        checkEmulator();
        checkRoot();

        // Makes the singleton helper open the database at start-up instead of on the first query.
        initDb();
        addShortcutIcon();

        // Must run before anything gets the global Picasso instance, because setSingletonInstance
        // throws once that instance exists.
        initPicasso();

        DownloadBookIntentService.updateMedatatas(getApplicationContext());
        UploadDataIntentService.uploadAllUnuploaded(getApplicationContext());

        // Get token
        FirebaseInstanceId.getInstance().getInstanceId()
                .addOnCompleteListener(new OnCompleteListener<InstanceIdResult>() {
                    @Override
                    public void onComplete(Task<InstanceIdResult> task) {
                        // A failed token request is only logged and onCreate has already moved on;
                        // nothing below waits for the result.
                        if (!task.isSuccessful()) {
                            Log.w("FCM", "getInstanceId failed", task.getException());
                            return;
                        }

                        // Get new Instance ID token
                        task.getResult().getToken();
                    }
                });

        // Volej při změně připojení k internetu
        uploadDataReceiver = new UploadDataReceiver();
        // Registered at runtime on the application, so it stays registered for the process's life
        // unless the shutdown receiver removes it.
        registerReceiver(uploadDataReceiver,
                new IntentFilter(android.net.ConnectivityManager.CONNECTIVITY_ACTION));

        // Unregister the receivers on shutdown
        IntentFilter filter = new IntentFilter(Intent.ACTION_SHUTDOWN);
        registerReceiver(new BroadcastReceiver() {

            @Override
            public void onReceive(Context context, Intent intent) {
                // The null check keeps unregisterReceiver from being called for a receiver that
                // was already removed, which would throw IllegalArgumentException.
                if (uploadDataReceiver != null) {
                    unregisterReceiver(uploadDataReceiver);
                    uploadDataReceiver = null;
                }
                // The shutdown receiver removes itself as well, so it handles the broadcast only
                // once.
                unregisterReceiver(this);
            }
        }, filter);
    }

    /**
     * Turns on the telephony checks and adds com.bluestacks as an extra package to look for; on a
     * positive result, System.exit(0) ends the whole process without showing anything to the user.
     */
    private void checkEmulator()
    {
        EmulatorDetector.with(this)
                .setCheckTelephony(true)
                .addPackageName("com.bluestacks")
                .setDebug(true)
                .detect(new EmulatorDetector.OnEmulatorDetectorListener() {
                    @Override
                    public void onResult(boolean isEmulator) {
                        if(isEmulator) {
                            System.exit(0);
                        }
                    }
                });
    }

    /**
     * On a rooted device this shows a long toast with R.string.globals_root_warning; the app keeps
     * running either way.
     */
    private void checkRoot()
    {
        RootBeer rootBeer = new RootBeer(this);
        boolean isRooted = rootBeer.isRooted();
        if (isRooted)
        {
            Toast.makeText(this,R.string.globals_root_warning,Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Puts the OkHttp disk cache for the global Picasso in the private app directory
     * "imagesCache", with a limit of Integer.MAX_VALUE bytes widened to long: 2147483647, about 2
     * GiB.
     */
    private void initPicasso(){
        File picassoCacheDir = getDir("imagesCache", Context.MODE_PRIVATE);
        long size = Integer.MAX_VALUE;
        OkHttp3Downloader downloader = new OkHttp3Downloader(picassoCacheDir, size);

        Picasso pcasso = new Picasso.Builder(this)
                .downloader(downloader)
                .build();

        Picasso.setSingletonInstance(pcasso);
    }

    /**
     * On the first call this builds a Picasso that uses PicasoDiskCacheDownloader over a new
     * OkHttpClient and the FileTools preview images folder; later calls return the same instance.
     */
    public Picasso getImageCachePicasso(){
        if(imageCachePicasso == null){
            OkHttpClient ok = new OkHttpClient();
            imageCachePicasso = new Picasso.Builder(getApplicationContext())
                    .downloader(new PicasoDiskCacheDownloader(ok, new FileTools().getPreviewImagesFolder(getApplicationContext())))
                    .build();
        }
        return imageCachePicasso;
    }

    @Override
    protected void attachBaseContext(Context context) {
        super.attachBaseContext(context);
        // Must follow super.attachBaseContext and come before any class from a secondary dex file
        // is touched, including in onCreate.
        MultiDex.install(this);
    }

    private void initDb(){
        DbOpenHelper.getInstance(getApplicationContext()).getReadableDatabase();
    }

    private void addShortcutIcon(){
        // The isIconCreated flag means the shortcut broadcast is sent only on the first start; the
        // flag is set right after sending, whether or not a launcher acted on it.
        if(!BookportSettings.isIconCreated(getApplicationContext())){
            final String APP_PNAME = getApplicationContext().getPackageName();

            // The shortcut opens this package's launch intent, with ACTION_MAIN set on it
            // explicitly.
            final Intent shortcutIntent =  getApplicationContext().getPackageManager().getLaunchIntentForPackage(APP_PNAME);

            shortcutIntent.setAction(Intent.ACTION_MAIN);

            final Intent intent = new Intent();

            intent.putExtra(Intent.EXTRA_SHORTCUT_INTENT, shortcutIntent);
            intent.putExtra(Intent.EXTRA_SHORTCUT_NAME, getString(R.string.app_name));
            intent.putExtra(Intent.EXTRA_SHORTCUT_ICON_RESOURCE, Intent.ShortcutIconResource.fromContext(getApplicationContext(), R.mipmap.ic_launcher));
            // Launcher broadcast that carries the shortcut intent, name and icon extras set above.
            intent.setAction("com.android.launcher.action.INSTALL_SHORTCUT");

            getApplicationContext().sendBroadcast(intent);

            BookportSettings.setIconCreated(getApplicationContext(), true);
        }
    }

    /**
     * Both policies detect every StrictMode violation and log it; with setCrashing true,
     * penaltyDeath is added, so any violation kills the process.
     */
    private void setStrictModeDialogPolicy(boolean setCrashing) {
        StrictMode.ThreadPolicy.Builder tpBuilder = new StrictMode.ThreadPolicy.Builder().detectAll().penaltyLog();
        StrictMode.VmPolicy.Builder vmPolicyBuilder = new StrictMode.VmPolicy.Builder().detectAll().penaltyLog();

        if (setCrashing) {
            tpBuilder = tpBuilder.penaltyDeath();
            vmPolicyBuilder = vmPolicyBuilder.penaltyDeath();
        }
        StrictMode.setThreadPolicy(tpBuilder.build());
        StrictMode.setVmPolicy(vmPolicyBuilder.build());
    }
}
