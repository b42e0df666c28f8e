package cz.melleza.grada.ebookreader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.Context;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.webkit.WebView;

import com.squareup.picasso.Picasso;

import cz.melleza.grada.ebookreader.activities.LoginActivity;
import cz.melleza.grada.ebookreader.db.DbOpenHelper;
import cz.melleza.grada.ebookreader.receivers.UploadDataReceiver;
import cz.melleza.grada.ebookreader.tools.settings.BookportSettings;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

/** The app started as the host starts it: the application's start-up, then the launcher screen. */
@RunWith(RobolectricTestRunner.class)
public class BookportAppTest {

    @Test
    public void startUpPreparesTheAppAndTheLauncherShowsTheSignInPage() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        assertTrue(app instanceof BookportApp);
        // the root check ran at start; RootBeer reports this host as rooted
        assertEquals(app.getString(R.string.globals_root_warning), ShadowToast.getTextOfLatestToast());

        // database created and opened
        assertTrue(DbOpenHelper.getInstance(app).getReadableDatabase().isOpen());
        assertTrue(app.getDatabasePath(DbOpenHelper.getInstance(app).getDatabaseName()).exists());
        // closing the helper closes its database; the next helper opens it again
        SQLiteDatabase database = DbOpenHelper.getInstance(app).getReadableDatabase();
        DbOpenHelper.closeSingleton();
        assertFalse(database.isOpen());
        assertTrue(DbOpenHelper.getInstance(app).getReadableDatabase().isOpen());

        // Picasso's singleton was set: a second one is refused
        try {
            Picasso.setSingletonInstance(new Picasso.Builder(app).build());
            throw new AssertionError("Picasso singleton was not set at start");
        } catch (IllegalStateException expected) {
        }

        // the metadata refresh and the upload jobs were enqueued
        List<Integer> jobIds = new ArrayList<>();
        for (JobInfo job : ((JobScheduler) app.getSystemService(Context.JOB_SCHEDULER_SERVICE)).getAllPendingJobs()) {
            jobIds.add(job.getId());
        }
        assertTrue(jobIds.toString(), jobIds.contains(1000) && jobIds.contains(2000));

        // the connectivity receiver is registered, and the shortcut was requested once
        boolean receiver = false;
        for (ShadowApplication.Wrapper w : shadowOf(app).getRegisteredReceivers()) {
            receiver |= w.broadcastReceiver instanceof UploadDataReceiver;
        }
        assertTrue(receiver);
        assertTrue(BookportSettings.isIconCreated(app));
        assertEquals("com.android.launcher.action.INSTALL_SHORTCUT", shadowOf(app).getBroadcastIntents().get(0).getAction());

        // the launcher activity shows the sign-in page
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        assertEquals(LoginActivity.class.getName(), launch.getComponent().getClassName());
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class, launch).setup().get();
        WebView web = login.findViewById(R.id.activity_login_wvContent);
        assertTrue(shadowOf(web).getLastLoadedUrl(), shadowOf(web).getLastLoadedUrl().contains("Account/DeviceLogin?deviceId="));
    }
}
