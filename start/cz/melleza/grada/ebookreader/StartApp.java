package cz.melleza.grada.ebookreader;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import cz.melleza.grada.ebookreader.stub.LibraryServer;
import cz.melleza.grada.ebookreader.stub.StandInApp;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.URL;
import java.util.Scanner;

/**
 * The start example: Robolectric is the host. BookportApp.onCreate has run when this starts; it points the app at the
 * library server's stand-in, launches the manifest's launcher activity, does the WebView's part (fetch the page, report
 * it finished), prints what the screen shows and saves it as target/start-screen.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

    @Test
    public void start() throws Exception {
        LibraryServer server = new LibraryServer().start();
        try {
            android.app.Application app = RuntimeEnvironment.getApplication();
            StandInApp.pointAt(app, server);
            System.out.println("Library server stand-in at " + server.baseUrl()
                    + " (user " + LibraryServer.SAMPLE_USER + ", password " + LibraryServer.SAMPLE_PASSWORD + ")");

            // The manifest's launcher entry; getLaunchIntentForPackage gives null when the package
            // declares none, and the next line would then throw.
            Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
            @SuppressWarnings("unchecked")
            Class<? extends Activity> launcher = (Class<? extends Activity>) Class.forName(launch.getComponent().getClassName());
            // setup() takes the activity through create, start, postCreate, resume and visible, so
            // the views looked up below are inflated and attached.
            Activity activity = Robolectric.buildActivity(launcher, launch).setup().get();

            WebView web = activity.findViewById(R.id.activity_login_wvContent);
            // The shadow records the address last passed to loadUrl without loading anything.
            String url = shadowOf(web).getLastLoadedUrl();
            String page;
            try (InputStream in = new URL(url).openStream()) {
                // The \A delimiter makes the whole stream a single token; an empty response makes
                // next() throw NoSuchElementException.
                page = new Scanner(in, "UTF-8").useDelimiter("\\A").next();
            }
            // Taken before onPageFinished, so this image shows what the activity displays while it
            // still waits for the page.
            save(activity, "target/start-screen-loading.png");
            shadowOf(web).getWebViewClient().onPageFinished(web, url);
            // Runs the work queued on the main looper, including anything posted while
            // onPageFinished ran, before the screen is read.
            shadowOf(Looper.getMainLooper()).idle();

            System.out.println("Screen: " + activity.getClass().getSimpleName());
            System.out.println("Web page: " + url);
            // Script and style blocks go first (the \1 back-reference ties each closing tag to its
            // opening name), then every other tag, then runs of whitespace: "<p>Ahoj
            // <b>světe</b></p>" prints as "Ahoj světe".
            System.out.println("Page text: " + page.replaceAll("(?s)<(script|style).*?</\\1>", " ")
                    .replaceAll("<[^>]+>", " ").replaceAll("\\s+", " ").trim());
            printTexts(activity.getWindow().getDecorView());

            // Robolectric's WebView draws no page: this PNG shows the screen around it, the page's text is printed above
            save(activity, "target/start-screen.png");
        } finally {
            server.stop();
        }
    }

    private static void save(Activity activity, String name) throws Exception {
        View root = activity.getWindow().getDecorView();
        // EXACTLY forces a 1080×1920 frame whatever size the window reports; measure and layout
        // must both come before draw, or the views would draw with no size.
        root.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 1080, 1920);
        Bitmap bitmap = Bitmap.createBitmap(1080, 1920, Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        // A relative path resolves against the working directory; FileOutputStream throws if the
        // target folder does not exist.
        File png = new File(name);
        try (FileOutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Saved " + png.getAbsolutePath());
    }

    private static void printTexts(View view) {
        // A view that is INVISIBLE or GONE is skipped together with its whole subtree, because
        // none of its children would show on screen.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println("Text: " + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                printTexts(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
