package cz.melleza.grada.ebookreader;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.job.JobInfo;
import android.app.job.JobWorkItem;
import android.content.Intent;
import android.os.Looper;

import androidx.core.app.JobIntentService;

import com.squareup.picasso.Picasso;

import cz.melleza.grada.ebookreader.activities.BookViewerActivity;
import cz.melleza.grada.ebookreader.db.DbOpenHelper;
import cz.melleza.grada.ebookreader.stub.LibraryServer;
import cz.melleza.grada.ebookreader.stub.StandInApp;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowJobScheduler;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.function.BooleanSupplier;

/**
 * Shared test setup: the library server's stand-in with the app pointed at it, the system's part of running enqueued
 * JobIntentService work, waiting for background work, and resetting the statics a test leaves behind.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = AppTestBase.WorkRecorder.class)
public abstract class AppTestBase {
    protected Application app;
    protected LibraryServer server;

    @Before
    public void startServer() throws Exception {
        app = RuntimeEnvironment.getApplication();
        server = new LibraryServer().start();
        StandInApp.pointAt(app, server);
    }

    @After
    public void resetStatics() throws Exception {
        server.stop();
        WorkRecorder.work.clear();
        DbOpenHelper.closeSingleton();
        Field singleton = Picasso.class.getDeclaredField("singleton");
        singleton.setAccessible(true);
        singleton.set(null, null);
    }

    protected void signIn() throws Exception {
        StandInApp.signIn(app, server, LibraryServer.SAMPLE_USER);
    }

    /** The reader on book 101 after the page reported its first render (segments 0 and 1 in view). */
    protected BookViewerActivity openReader() throws Exception {
        signIn();
        StandInApp.placeBook(app, server, 101);
        BookViewerActivity reader = Robolectric.buildActivity(BookViewerActivity.class, BookViewerActivity.createStartIntent(app, 101)).setup().get();
        reader.onRendered("3", "1", "20", "2", "50", "10");
        reader.onBookSection("1", "3", "0", "1");
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400));
        return reader;
    }

    protected static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Idles the main looper until the condition holds, while background threads finish their work. */
    protected static void waitFor(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 400; i++) {
            idle();
            if (condition.getAsBoolean()) {
                return;
            }
            Thread.sleep(50);
        }
        fail("condition not reached");
    }

    /** Does the system's part: runs the work enqueued for the service so far, in order, on this thread. */
    protected int runEnqueuedWork(Class<? extends JobIntentService> service) throws Exception {
        List<Intent> todo = new ArrayList<>();
        for (Iterator<Intent> it = WorkRecorder.work.iterator(); it.hasNext(); ) {
            Intent intent = it.next();
            if (intent.getComponent().getClassName().equals(service.getName())) {
                todo.add(intent);
                it.remove();
            }
        }
        if (!todo.isEmpty()) {
            JobIntentService instance = Robolectric.buildService(service).create().get();
            Method handle = service.getDeclaredMethod("onHandleWork", Intent.class);
            handle.setAccessible(true);
            for (Intent intent : todo) {
                handle.invoke(instance, intent);
            }
            instance.onDestroy();
        }
        return todo.size();
    }

    /** Keeps the work items that JobIntentService.enqueueWork hands to the JobScheduler. */
    @Implements(className = "android.app.JobSchedulerImpl", isInAndroidSdk = false)
    public static class WorkRecorder extends ShadowJobScheduler.ShadowJobSchedulerImpl {
        static final List<Intent> work = new ArrayList<>();

        @Implementation
        @Override
        public int enqueue(JobInfo job, JobWorkItem item) {
            work.add(item.getIntent());
            return super.enqueue(job, item);
        }
    }
}
