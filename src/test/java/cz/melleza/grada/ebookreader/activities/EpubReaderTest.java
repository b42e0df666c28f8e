/*
 * Drives the EPUB reader through Robolectric, playing the page script's part by calling onRendered
 * and onBookSection directly, then checking what the activity loads into its WebView: documents,
 * javascript: calls and anchors. It also checks the progress labels, the seek bar, the menus, the
 * stored book preference and the read-time upload. Each test signs in and places book 101 before
 * opening it. The usual order is open, then render (which reports page 1), then more reports or
 * key presses. Every report advances the main looper 400 ms so the delayed work it triggers runs
 * before the asserts.
 */
package cz.melleza.grada.ebookreader.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.os.SystemClock;
import android.provider.Settings;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebResourceResponse;
import android.widget.PopupWindow;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;

import cz.melleza.grada.ebookreader.AppTestBase;
import cz.melleza.grada.ebookreader.R;
import cz.melleza.grada.ebookreader.db.DbOpenHelper;
import cz.melleza.grada.ebookreader.db.entities.DBBookPreference;
import cz.melleza.grada.ebookreader.services.BorrowedBooksService;
import cz.melleza.grada.ebookreader.services.intent.UploadDataIntentService;
import cz.melleza.grada.ebookreader.stub.LibraryServer;
import cz.melleza.grada.ebookreader.stub.StandInApp;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Date;

/** Reading an EPUB book placed behind the signature check; the tests do the page script's part. */
public class EpubReaderTest extends AppTestBase {
    /**
     * Holds the controller of the activity built most recently, so a test can later run pause,
     * stop and destroy on it; each open call replaces it.
     */
    private ActivityController<BookViewerActivity> controller;

    private BookViewerActivity open(int bookId) throws Exception {
        // Builds the activity from the same intent the app uses to read a borrowed book, so the
        // reader receives the book id the normal way.
        controller = Robolectric.buildActivity(BookViewerActivity.class, BorrowedBooksService.getReadBookIntent(app, bookId, "1"));
        // setup runs the activity through create, start and resume; idle then runs posted work so
        // the first document has been loaded before any assert.
        BookViewerActivity reader = controller.setup().get();
        idle();
        return reader;
    }

    private BookViewerActivity openPlaced() throws Exception {
        // Signing in comes before placing the book, and book 101 is placed on the device before
        // the reader is opened on it.
        signIn();
        StandInApp.placeBook(app, server, 101);
        return open(101);
    }

    /** The page reports its pages and visible segments; the delayed work that follows runs. */
    private static void report(BookViewerActivity reader, int page, int pages, int first, int last) {
        // The callback takes strings only, so each number is turned into a string by
        // concatenation, just as the page script would pass it.
        reader.onBookSection("" + page, "" + pages, "" + first, "" + last);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400));
    }

    private static void render(BookViewerActivity reader, int pages, int first, int last) {
        // Only the page count varies between calls; the other arguments stay fixed. Render is
        // always followed by a report of page 1, which is the page a freshly rendered document
        // starts on.
        reader.onRendered("" + pages, "1", "20,0", "2", "50", "10");
        report(reader, 1, pages, first, last);
    }

    private static String lastUrl(BookViewerActivity reader) {
        // Both navigation and script calls go through the WebView, so this one value shows either
        // the last document URL or the last javascript: call.
        return shadowOf(reader.vw).getLastLoadedUrl();
    }

    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    private static void key(BookViewerActivity reader, int keyCode) {
        // Only a key-up event is dispatched, so these tests rely on the reader turning pages on
        // key up.
        reader.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, keyCode));
    }

    @Test
    public void opensPlacedBookAndServesDecryptedDocumentsThroughTheWebViewClient() throws Exception {
        BookViewerActivity reader = openPlaced();

        assertFalse(reader.isFinishing());
        assertEquals("Cesta na Sněžku", reader.toolbar.getTitle().toString());
        assertEquals("file://book/text/chapter-1.html", lastUrl(reader));

        File stored = new File(BorrowedBooksService.getBookDirectory(app, 101), "text/chapter-1.html");
        // On disk the chapter is stored encrypted, so its plain heading text must not appear in
        // the raw bytes.
        assertFalse(new String(Files.readAllBytes(stored.toPath()), StandardCharsets.UTF_8).contains("Ráno v údolí"));
        // The WebViewClient intercepts the book URL and returns the decrypted document, with its
        // MIME type derived from the file.
        WebResourceResponse document = shadowOf(reader.vw).getWebViewClient().shouldInterceptRequest(reader.vw, lastUrl(reader));
        assertEquals("text/html", document.getMimeType());
        assertTrue(new String(document.getData().readAllBytes(), StandardCharsets.UTF_8).contains("<h1>1. Ráno v údolí</h1>"));

        // styles are stored and served unencrypted
        WebResourceResponse style = shadowOf(reader.vw).getWebViewClient().shouldInterceptRequest(reader.vw, "file://book/styles/book.css");
        // The stylesheet comes back as text/css and is readable as plain text.
        assertEquals("text/css", style.getMimeType());
        assertTrue(new String(style.getData().readAllBytes(), StandardCharsets.UTF_8).startsWith("body {"));
    }

    @Test
    public void pageCallbacksDriveProgressPagesChaptersSeekBarAndMenus() throws Exception {
        BookViewerActivity reader = openPlaced();
        View root = reader.getWindow().getDecorView();
        // The seek bar stays disabled until the page has reported its layout.
        assertFalse(reader.sbProgress.isEnabled());

        render(reader, 3, 0, 1);
        // With 11 segments in the book, visible segments 0 and 1 appear as pages 1 až 2 of 11;
        // 1/11 truncates to 9%.
        assertEquals("strana 1 až 2 z 11 | 9%", text(root, R.id.bottom_bar_large_tvProgress));
        assertEquals("strana 1 až 2 z 11", text(root, R.id.bottom_bar_small_tvPages));
        assertEquals("9%", text(root, R.id.bottom_bar_small_tvPercents));
        // After the first report the loading overlay is detached and the seek bar is enabled, with
        // a maximum of 10 for segments 0 to 10.
        assertNull(reader.rlLoading.getParent());
        assertTrue(reader.sbProgress.isEnabled());
        assertEquals(10, reader.sbProgress.getMax());
        assertFalse(reader.menusScrolled);

        // a downward swipe shows the menus, a page turn hides them again
        long t = SystemClock.uptimeMillis();
        for (int i = 0; i < 3; i++) {
            // Three events 10 ms apart: down at y 100, move to 400, up at 700. Together they form
            // the downward swipe.
            reader.vw.dispatchTouchEvent(MotionEvent.obtain(t, t + 10 * i, i == 0 ? MotionEvent.ACTION_DOWN
                    : i == 1 ? MotionEvent.ACTION_MOVE : MotionEvent.ACTION_UP, 100, 100 + 300 * i, 0));
        }
        assertTrue(reader.menusScrolled);

        // pages within the document, then the next document at its last page
        key(reader, KeyEvent.KEYCODE_PAGE_DOWN);
        // On page 1 of 3, PAGE_DOWN asks the page script for the next page instead of loading a
        // document.
        assertEquals("javascript:nextPage();", lastUrl(reader));
        assertFalse(reader.menusScrolled);
        report(reader, 2, 3, 2, 2);
        key(reader, KeyEvent.KEYCODE_PAGE_DOWN);
        report(reader, 3, 3, 3, 3);
        // On page 3 of 3, where segment 3 is visible, the seek bar follows the first visible
        // segment.
        assertEquals(3, reader.sbProgress.getProgress());
        key(reader, KeyEvent.KEYCODE_PAGE_DOWN);
        // On the last page of chapter 1, PAGE_DOWN loads chapter 2, and the reader is marked as
        // loading until the page renders.
        assertEquals("file://book/text/chapter-2.html", lastUrl(reader));
        assertTrue(reader.loading);
        render(reader, 2, 4, 5);
        // Entering a document forward styles it with its last argument false. Going back, it is
        // true, so the document opens at its end.
        assertEquals("javascript:styleChapter(0,'','','',false);", lastUrl(reader));
        report(reader, 1, 2, 4, 5);
        // Segments 4 and 5 show as pages 5 až 6, and 5/11 truncates to 45%.
        assertEquals("strana 5 až 6 z 11 | 45%", text(root, R.id.bottom_bar_large_tvProgress));

        // back from its first page: the previous document, at its end
        key(reader, KeyEvent.KEYCODE_PAGE_UP);
        assertEquals("file://book/text/chapter-1.html", lastUrl(reader));
        render(reader, 3, 0, 1);
        assertEquals("javascript:styleChapter(0,'','','',true);", lastUrl(reader));
        // Page 3 of 3 reports no visible segments (-1), yet the seek bar reads 3, the last segment
        // of chapter 1, since chapter 2 begins at segment 4.
        report(reader, 3, 3, -1, -1);
        assertEquals(3, reader.sbProgress.getProgress());

        // the seek bar jumps to a segment of another document when released
        SeekBar seekBar = reader.sbProgress;
        seekBar.setProgress(10);
        // Moving the bar updates the label at once, but navigation waits for the touch to be
        // released.
        assertTrue(text(root, R.id.bottom_bar_large_tvProgress).startsWith("strana 11 "));
        shadowOf(seekBar).getOnSeekBarChangeListener().onStopTrackingTouch(seekBar);
        // Segment 10 lies in chapter 3, so that document is loaded with the segment anchor.
        assertEquals("file://book/text/chapter-3.html#segment-10", lastUrl(reader));
        render(reader, 2, 8, 9);
        report(reader, 1, 2, 8, 9);
        // The anchor is scrolled to only after the freshly rendered document reports its first
        // page.
        assertEquals("javascript:scrollToAnchor('#segment-10');", lastUrl(reader));
        report(reader, 2, 2, 10, 10);
        // Segment 10 is the last one, and on this last page the label reads 100%.
        assertEquals("strana 11 až 11 z 11 | 100%", text(root, R.id.bottom_bar_large_tvProgress));

        // the seek bar back to the first document: back on its first page stays there
        seekBar.setProgress(0);
        shadowOf(seekBar).getOnSeekBarChangeListener().onStopTrackingTouch(seekBar);
        assertEquals("file://book/text/chapter-1.html#segment-0", lastUrl(reader));
        render(reader, 3, 0, 1);
        // The first report after render and the one after it leave the reader settled on page 1,
        // so the key press below has a fixed starting point.
        report(reader, 1, 3, 0, 1);
        report(reader, 1, 3, 0, 1);
        String first = lastUrl(reader);
        key(reader, KeyEvent.KEYCODE_PAGE_UP);
        // PAGE_UP on the first page of the first document loads nothing, so the last URL is
        // unchanged.
        assertEquals(first, lastUrl(reader));

        // about the book, from the menu
        shadowOf(reader).clickMenuItem(R.id.menu_book_viewer_about_book);
        // The menu item only starts an activity, so the started intent is captured and built
        // separately to check what it shows.
        BookInfoActivity about = Robolectric.buildActivity(BookInfoActivity.class, shadowOf(reader).getNextStartedActivity()).setup().get();
        assertEquals("Cesta na Sněžku", text(about.getWindow().getDecorView(), R.id.fragment_book_info_tvCaption));
        assertEquals("Cesta na Sněžku", about.toolbar.getTitle().toString());
    }

    @Test
    public void readingSettingsAreKeptAsThePreferenceAndUploadedWithTheLastPageAndReadTime() throws Exception {
        // Mode 0 is manual brightness, so the system brightness of 150 is what the slider starts
        // from.
        Settings.System.putInt(app.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS_MODE, 0);
        Settings.System.putInt(app.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS, 150);
        BookViewerActivity reader = openPlaced();
        render(reader, 3, 0, 1);

        shadowOf(reader).clickMenuItem(R.id.menu_book_viewer_display_settings);
        // The display settings open as a popup window, and its content view holds the controls.
        PopupWindow popup = shadowOf(app).getLatestPopupWindow();
        assertTrue(popup.isShowing());
        View settings = popup.getContentView();

        settings.findViewById(R.id.popup_reading_settings_btn_colorSchemeYellow).performClick();
        // The yellow scheme is sent to the page as a text colour and a background colour.
        assertEquals("javascript:changeColors('#453420','#fbecca');", lastUrl(reader));
        settings.findViewById(R.id.popup_reading_settings_btn_colorSchemeDark).performClick();

        // one step at a time until the page reports, and no further than 9 steps up or 2 down
        View bigger = settings.findViewById(R.id.popup_reading_settings_btn_ZoomFontIn);
        bigger.performClick();
        bigger.performClick();
        // Each zoom step is 2%, and a second click before the page reports is ignored, so two
        // clicks give only 100 + 2 = 102 %.
        assertEquals("102 %", text(settings, R.id.popup_reading_settings_tv_ActualFontSize));
        for (int i = 0; i < 10; i++) {
            report(reader, 1, 3, 0, 1);
            bigger.performClick();
        }
        // With a report before each click, ten clicks reach the limit of 9 steps: 100 + 9 × 2 =
        // 118 %.
        assertEquals("118 %", text(settings, R.id.popup_reading_settings_tv_ActualFontSize));
        for (int i = 0; i < 13; i++) {
            report(reader, 1, 3, 0, 1);
            settings.findViewById(R.id.popup_reading_settings_btn_ZoomFontOut).performClick();
        }
        // Thirteen clicks down from +9 stop at the lower limit of −2 steps: 100 − 2 × 2 = 96 %.
        assertEquals("96 %", text(settings, R.id.popup_reading_settings_tv_ActualFontSize));

        ((Spinner) settings.findViewById(R.id.popup_reading_settings_sp_Justify)).setSelection(1);
        // The spinner delivers its selection through posted work, so the looper must run before
        // the script call appears.
        idle();
        assertEquals("javascript:changeTextAlign('justify');", lastUrl(reader));
        // no brightness stored for the book: the slider starts at the system's manual brightness
        assertEquals(150, ((SeekBar) settings.findViewById(R.id.popup_reading_settings_sb_Brightnes)).getProgress());
        ((SeekBar) settings.findViewById(R.id.popup_reading_settings_sb_Brightnes)).setProgress(51);
        // The slider value maps to window brightness over 255: 51 / 255 = 0.2.
        assertEquals(0.2f, reader.getWindow().getAttributes().screenBrightness, 0.001f);

        // Reporting page 2 of 3 with segments 2 to 3 makes this the last read position saved when
        // the reader closes.
        report(reader, 2, 3, 2, 3);
        reader.onBackPressed();
        assertTrue(reader.isFinishing());
        // The lifecycle after finishing is what stores the preference and the read time, so it has
        // to run before the database is queried.
        controller.pause().stop().destroy();

        DBBookPreference preference = DbOpenHelper.getInstance(app).getBookPreferencesDao().queryForId(101);
        // The dark scheme was clicked last, so it is the one stored, overriding the yellow one.
        assertEquals("black;white", preference.getColorScheme());
        assertEquals(Integer.valueOf(-2), preference.getFontZoomLevel());
        assertEquals("justify", preference.getTextAlign());
        assertEquals(51.0, preference.getBrightnessValue(), 0);
        assertEquals(2, preference.getLastReadPage());
        // The preference is marked as changed, so the upload sends it.
        assertTrue(preference.isHasChanged());
        // the time before the page turn went to segments 0 and 1; segment 3 has only the time saved at closing
        assertEquals(1, DbOpenHelper.getInstance(app).getReadInfoDao().queryForEq("DBReadInfo_PAGE_COLUMN", 3).size());

        // The upload service must have had work queued for it; running it sends the preference and
        // the read reports, and empties the local read records.
        assertTrue(runEnqueuedWork(UploadDataIntentService.class) > 0);
        LibraryServer.User user = server.user(LibraryServer.SAMPLE_USER);
        assertEquals(2, server.epubUserData(user, 101).getPreferences().getLastReadPage());
        assertFalse(server.readReports.isEmpty());
        assertTrue(DbOpenHelper.getInstance(app).getReadInfoDao().queryForAll().isEmpty());

        // opened again: the stored page, scheme, steps, alignment and brightness are applied
        BookViewerActivity again = open(101);
        // The stored brightness is applied when the activity opens, before the page renders.
        assertEquals(0.2f, again.getWindow().getAttributes().screenBrightness, 0.001f);
        // The stored position, segment 2, lies in chapter 1, so that document is loaded.
        assertEquals("file://book/text/chapter-1.html", lastUrl(again));
        render(again, 3, 0, 1);
        // The stored zoom steps, colours and alignment are passed to the page in the same styling
        // call that a fresh document gets.
        assertEquals("javascript:styleChapter(-2,'black','white','justify',false);", lastUrl(again));
        report(again, 1, 3, 0, 1);
        // As with a seek, the stored segment is scrolled to after the first page report.
        assertEquals("javascript:scrollToAnchor('#segment-2');", lastUrl(again));
        report(again, 2, 3, 2, 3); // the stored brightness outlives the save that follows the load
        assertEquals(51.0, DbOpenHelper.getInstance(app).getBookPreferencesDao().queryForId(101).getBrightnessValue(), 0);
    }

    @Test
    public void expiredLeaseShowsItsMessageRemovesTheBookAndCloses() throws Exception {
        signIn();
        // The lease is set to have ended a minute ago, before the book is placed, so the placed
        // book is already expired when it is opened.
        server.borrow(server.user(LibraryServer.SAMPLE_USER), 101).leaseExpiryDate = new Date(System.currentTimeMillis() - 60000);
        StandInApp.placeBook(app, server, 101);

        BookViewerActivity reader = open(101);

        // Opening an expired book closes the reader with the expiry message, drops the book's
        // database row and empties its directory.
        assertTrue(reader.isFinishing());
        assertEquals(app.getString(R.string.activity_book_viewer_msg_bookExpired), ShadowToast.getTextOfLatestToast());
        assertNull(DbOpenHelper.getInstance(app).getBookInfoDao().queryForId(101));
        assertEquals(0, BorrowedBooksService.getBookDirectory(app, 101).list().length);
    }
}
