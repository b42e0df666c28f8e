/*
 * Shows a borrowed EPUB book page by page in a WebView and keeps the reading position, display
 * preferences, reading time, bookmarks, notes and highlights in the local database. onCreate reads
 * the book's JSON metadata through EPubService, applies the stored preference row and loads a text
 * document, and each WebView request other than about:blank is answered with a stream from
 * EPubService. Page scripts report back through the JavascriptInterface methods, chiefly
 * onBookSection, which updates the segment counters and then, after short main-looper delays,
 * restyles the chapter, scrolls to an anchor, jumps to the chapter's last page or finishes
 * loading. The flags loading, restyleDocument, anchorID, skipToEndOfChapter and wasGoToChapter
 * carry intent from navigation calls such as loadUrl and goToPreviousChapter to those callbacks,
 * so they must be set before the document loads. A Timer counts viewing time in 500 ms ticks,
 * which saveReadInfo turns into one DBReadInfo row per visible segment.
 */
package cz.melleza.grada.ebookreader.activities;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.SearchManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.ActionMode;
import android.view.Display;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.ConsoleMessage;
import android.webkit.JavascriptInterface;
import android.webkit.JsResult;
import android.webkit.MimeTypeMap;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.FrameLayout;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.SearchView;
import androidx.core.view.MenuItemCompat;

import butterknife.BindView;

import com.daimajia.androidanimations.library.Techniques;
import com.daimajia.androidanimations.library.YoYo;
import com.google.gson.FieldNamingPolicy;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.Where;
import com.nineoldandroids.view.ViewHelper;
import com.squareup.otto.Subscribe;

import cz.melleza.grada.ebookreader.R;
import cz.melleza.grada.ebookreader.activities.base.BaseBookportActivity;
import cz.melleza.grada.ebookreader.bus.events.bookParts.EpubNoteSelected;
import cz.melleza.grada.ebookreader.bus.events.notes.NoteSavedEvent;
import cz.melleza.grada.ebookreader.db.DbOpenHelper;
import cz.melleza.grada.ebookreader.db.entities.DBBookPreference;
import cz.melleza.grada.ebookreader.db.entities.DBBookmark;
import cz.melleza.grada.ebookreader.db.entities.DBEPubHilight;
import cz.melleza.grada.ebookreader.db.entities.DBEPubNote;
import cz.melleza.grada.ebookreader.db.entities.DBNoteGroup;
import cz.melleza.grada.ebookreader.db.entities.DBReadInfo;
import cz.melleza.grada.ebookreader.enums.BookContentBookmarksActivityFragmentStart;
import cz.melleza.grada.ebookreader.exceptions.WebViewException;
import cz.melleza.grada.ebookreader.fragments.BookContentFragment;
import cz.melleza.grada.ebookreader.fragments.BookmarksFragment;
import cz.melleza.grada.ebookreader.fragments.SearchResultFragment;
import cz.melleza.grada.ebookreader.fragments.dialogs.EpubNoteDialogFragment;
import cz.melleza.grada.ebookreader.fragments.dialogs.SelectClickedNoteDialogFragment;
import cz.melleza.grada.ebookreader.rest.entities.AlignType;
import cz.melleza.grada.ebookreader.rest.entities.EpubMetadata;
import cz.melleza.grada.ebookreader.rest.entities.FontFamily;
import cz.melleza.grada.ebookreader.rest.entities.TextDocument;
import cz.melleza.grada.ebookreader.rest.gson.GsonFactory;
import cz.melleza.grada.ebookreader.services.BorrowedBooksService;
import cz.melleza.grada.ebookreader.services.EPubService;
import cz.melleza.grada.ebookreader.services.intent.UploadDataIntentService;
import cz.melleza.grada.ebookreader.tools.DimenUtils;
import cz.melleza.grada.ebookreader.tools.Direction;
import cz.melleza.grada.ebookreader.tools.entities.JsEbookHilight;
import cz.melleza.grada.ebookreader.tools.entities.JsEbookNote;
import cz.melleza.grada.ebookreader.tools.entities.JsHilightPosition;
import cz.melleza.grada.ebookreader.tools.entities.JsSelectData;
import cz.melleza.grada.ebookreader.tools.entities.JsSelectRect;
import cz.melleza.grada.ebookreader.tools.logging.Logger;
import cz.melleza.grada.ebookreader.tools.settings.BookportSettings;
import cz.melleza.grada.ebookreader.views.webview.EpubWebView;
import cz.melleza.grada.ebookreader.rest.BookportConstants;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.lang.reflect.Type;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URISyntaxException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.SignatureException;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateException;
import java.sql.SQLException;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.UUID;

import javax.crypto.BadPaddingException;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;

/**
 * Reader state lives in fields shared by the UI thread, the WebView's JavaScript bridge and the
 * page-view Timer thread. JavascriptInterface methods run on a thread owned by the WebView, which
 * is why most of them hand their UI work to runOnUiThread or to a Handler on the main looper.
 */
public class BookViewerActivity extends BaseBookportActivity {

    /**
     * Intent extra holding the book id; onCreate reads it through getExtras(), so the starting
     * intent must carry extras, as createStartIntent ensures.
     */
    public static final String EXTRA_BOOK_ID = "BookViewerActivity_EXTRA_BOOK_ID";

    /**
     * Bounds for actualFontSteps checked by addFont and subFont. With the default fontStep of 2
     * the zoom label runs from 96 % to 118 %, though onRendered replaces fontStep with the step
     * the page reports.
     */
    private static final int MIN_FONT_STEPS = -2;
    private static final int MAX_FONT_STEPS = 9;

    /**
     * Request codes that onActivityResult matches to tell a content or bookmark result from a
     * search result.
     */
    public static final int REQUEST_BOOK_CONTENT = 1378;
    public static final int REQUEST_BOOK_SEARCH = 1426;

    /**
     * Keys the EPubService instances, every database query and the settings written in onPause and
     * finishReading.
     */
    int bookId;

    WebView vw;

    EPubService es;

    @BindView(R.id.activity_book_viewer_contextMenu)
    View contextMenu;

    @BindView(R.id.activity_book_viewer_flPlaceholder)
    FrameLayout flPlaceholder;

    @BindView(R.id.activity_book_viewer_rlProgress)
    RelativeLayout rlLoading;

    @BindView(R.id.bottom_bar_large_sbProgress)
    SeekBar sbProgress;

    @BindView(R.id.bottom_bar_large_tvProgress)
    TextView tvProgress;

    @BindView(R.id.bottom_bar_small_tvPages)
    TextView tvProgressSmall;

    @BindView(R.id.bottom_bar_small_tvPercents)
    TextView tvProgressPercents;

    private PopupWindow pw;

    List<FontFamily> _fontFamilies;
    List<AlignType> _alignTypes;

    private String actualBgColor = "";
    private String actualTextColor = "";
    String actualAligmnet = "";

    /**
     * Segments are numbered across the whole book starting at 0; maxSegment is the last segment of
     * the last text document and is also the seek bar maximum.
     */
    int maxSegment;
    int actualSegment;
    /**
     * Page counters inside the currently loaded document, reported by the page script through
     * onRendered and onBookSection and stepped locally by goForward and goBack.
     */
    int actualPageNumber;
    int lastPageNumber;

    /**
     * True from the first load until the delayed runnable in onBookSection finishes; gestures, key
     * paging and the menu items are blocked meanwhile. Because it starts true, the first loadUrl
     * call skips touching the menu items, which do not exist before onCreateOptionsMenu.
     */
    boolean loading = true;
    /**
     * Set by goToPreviousChapter so that, once the previous document renders, onBookSection moves
     * to its last page instead of its first.
     */
    boolean skipToEndOfChapter;

    /**
     * Percentage shown in the display popup; 100 means no font steps applied.
     */
    int actualZoomLevel = 100;
    int actualPageSeekProgress = 0;

    /**
     * When false, the seek bar listener ignores a programmatic setProgress, so updateReadProgress
     * can move the thumb without overwriting actualPageSeekProgress.
     */
    boolean updateSeekChanged = true;

    /**
     * Shadowed by the local SeekBar of the same name in initPopup, so the slider listener writes
     * this field through BookViewerActivity.this.
     */
    Double sbBaclight = null;

    String actualTargetUrl;
    /**
     * Fragment to scroll to after the document reports in, such as "#segment-12"; onBookSection
     * clears it once scrollToAnchor is sent.
     */
    String anchorID = null;

    /**
     * Requests a styleChapter call on the next onBookSection. It is set when stored preferences
     * need applying and whenever loadUrl moves to a different document path.
     */
    boolean restyleDocument = false;

    /**
     * Defaults only; onRendered overwrites these with the values the page script computes.
     */
    int fontStep = 2;
    int minFontSize = 10;
    int maxFontSize = 50;

    double actualFontSize = 20.0;
    /**
     * Number of font steps from the default size, saved as the preference's font zoom level.
     */
    int actualFontSteps = 0;

    /**
     * Set when paging crosses into another document, so onRendered keeps the menus as they are
     * instead of hiding them.
     */
    boolean wasGoToChapter = false;
    /**
     * Set after a jump to a chapter's last page, so a following onBookSection that reports no
     * visible segment uses that document's max segment.
     */
    boolean wasGoToLastPage = false;
    /**
     * Set by finishReading so onPause does not store this book as the last read one.
     */
    boolean isFinshReading = false;

    /**
     * Blocks a second font change until onBookSection reports the relaid page.
     */
    boolean fontLoading = false;

    GestureDetector mGestureDetector;

    /**
     * Window brightness as the 0 to 1 fraction set by setBrightness.
     */
    float actualBrightness = 0;

    /**
     * Preference row loaded once in initWebView and later read by initPopup for the slider start;
     * updateBookPreference writes through its own freshly queried row and does not refresh this
     * field.
     */
    DBBookPreference preference;

    /**
     * Bookmarks on the currently visible segments, refreshed by updateBookmarks; addBookmark
     * removes them if any exist and adds one otherwise.
     */
    List<DBBookmark> bookmarks = new ArrayList<>();

    /**
     * Null until onCreateOptionsMenu runs; loadUrl disables and onBookSection enables them around
     * each first-load phase.
     */
    MenuItem miFontSettings;
    MenuItem miSearchMenu;
    MenuItem miBookmarks;

    /**
     * -1 means not read; the brightness value is read only when the system is in manual brightness
     * mode.
     */
    int defaultBrightnessMode = -1;
    int defaultBrightnessVal = -1;

    /**
     * First and last segment visible on the current screen, as reported by onBookSection; a first
     * segment of -1 means the screen shows no segment.
     */
    int actualViewFirstSegment;
    int actualViewLastSegment;

    /**
     * Set only on KitKat after a search result, so the page is asked to rescroll once the target
     * document finishes loading.
     */
    boolean wasGoToSearch = false;
    /**
     * Search text from the search results screen, applied with findAllAsync and copied into the
     * search view after the next load, then cleared.
     */
    String prefillSearch;

    /**
     * True while the toolbar and the large bottom bar are shown; taps, swipes and system UI
     * changes toggle it through scrollInMenus and scrollOutMenus.
     */
    boolean menusScrolled = true;
    SearchView sw;

    EpubMetadata epubMetadata;

    /**
     * Daos for the user's notes and highlights, taken from DbOpenHelper in initWebView before the
     * first document loads.
     */
    Dao<DBEPubNote, UUID> notesDao;
    Dao<DBEPubHilight, UUID> hilightsDao;

    private Window window;
    /**
     * Codes for the context menu buttons; lastAction records which one asked for selection data,
     * and onSelectionData dispatches on it. It is not reset after dispatch.
     */
    int ACTION_NOTE = 1;
    int ACTION_HILIGHT = 2;
    int ACTION_SEARCH = 3;
    int lastAction = -1;

    /**
     * Builds the intent that opens a book; the extra is the only input onCreate reads from the
     * intent.
     */
    public static Intent createStartIntent(Context context, int bookId) {
        Intent intent = new Intent(context, BookViewerActivity.class);
        intent.putExtra(EXTRA_BOOK_ID, bookId);

        return intent;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Cleared on every open; onPause sets it again once enough viewing time has been counted.
        BookportSettings.setWasBookReadForWholeInterval(getApplicationContext(), false);

        window = getWindow();

        // Fixes the current orientation while the book loads; onBookSection releases it with
        // SCREEN_ORIENTATION_UNSPECIFIED after the first document is ready.
        lockOrientation();
        initFullScreenMode();
        getSystemBrightnessSettings();

        // FLAG_SECURE keeps the window out of screenshots and off non-secure displays.
        getWindow().setFlags(
                WindowManager.LayoutParams.FLAG_SECURE, WindowManager.LayoutParams.FLAG_SECURE
        );
        //keep screen on
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        setContentView(R.layout.activity_book_viewer);

        // getExtras() must not be null; createStartIntent always puts the extra.
        bookId = this.getIntent().getExtras().getInt(EXTRA_BOOK_ID);

        // Shows the toolbar and bottom bar before the web view exists so the loading screen has
        // its bars.
        scrollInMenus();

        initSystemUiHandler();

        try {
            // initWebView throws on metadata, crypto, URI or database failures; any exception here
            // logs a message and closes the reader through finishReading.
            initWebView();

            // Compares the current time with the lease expiry from the metadata; an expired book
            // is removed from the borrowed list before the activity closes.
            if (GregorianCalendar.getInstance().getTime().after(this.epubMetadata.getLeaseExpiryDate())) {
                Toast.makeText(this, R.string.activity_book_viewer_msg_bookExpired, Toast.LENGTH_LONG).show();
                BorrowedBooksService.removeBook(getApplicationContext(), bookId);
                finishReading();
            } else {
                allowBackAppIcon();
                initUI();

                // Repeated after initUI has set the title, so the bars are shown with the book's
                // name.
                scrollInMenus();
            }
        } catch (Exception e) {
            Logger.LogError(
                    getClass().getSimpleName(), "onCreate", e,
                    getString(R.string.activity_book_viewer_msg_cannotLoadBook), this
            );

            finishReading();
        }
    }

    /**
     * Maps the display's current rotation to the matching fixed orientation, for example
     * ROTATION_90 to landscape; any other value leaves the requested orientation unchanged.
     */
    private void lockOrientation() {
        Display display = getWindowManager().getDefaultDisplay();
        int rotation = display.getRotation();
        switch (rotation) {
            case Surface.ROTATION_0:
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
                break;
            case Surface.ROTATION_90:
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
                break;
            case Surface.ROTATION_180:
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT);
                break;
            case Surface.ROTATION_270:
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE);
                break;
        }
    }

    /**
     * When the system bars come back while the reader menus are hidden, for example after an edge
     * swipe in immersive mode, they are hidden again.
     */
    private void initSystemUiHandler() {
        View decorView = getWindow().getDecorView();
        decorView.setOnSystemUiVisibilityChangeListener(new View.OnSystemUiVisibilityChangeListener() {
            @Override
            public void onSystemUiVisibilityChange(int visibility) {
                // Note that system bars will only be "visible" if none of the
                // LOW_PROFILE, HIDE_NAVIGATION, or FULLSCREEN flags are set.
                if ((visibility & View.SYSTEM_UI_FLAG_FULLSCREEN) == 0) {
                    if (!menusScrolled) {
                        hideSystemUI();
                    }
                }
            }
        });
    }

    private void initFullScreenMode() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            hideSystemUI();
        }
    }

    /**
     * The seek bar spans all segments but stays disabled until the first load completes in
     * onBookSection.
     */
    private void initUI() {
        sbProgress.setMax(maxSegment);
        sbProgress.setEnabled(false);

        sbProgress.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Dragging updates the label immediately; the jump itself waits for the finger to
                // lift.
                if (updateSeekChanged) {
                    actualPageSeekProgress = progress;
                    updateProgressText(actualPageSeekProgress);
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                // Only the final dragged position loads a page, so one drag causes one navigation.
                goToSegment(actualPageSeekProgress);
            }
        });

        toolbar.setTitle(epubMetadata.getName());
    }

    /**
     * Finds the document holding the segment; if the loaded URL already starts with that name, the
     * page just scrolls to the segment anchor, otherwise loadUrl turns the #segment fragment into
     * anchorID. Example: with "Text/ch2.html#segment-3" loaded and segment 12 in Text/ch2.html,
     * scrollToAnchor('#segment-12') is sent without a reload.
     */
    private void goToSegment(int segmentNumber) {
        String url = getPageForSegment(segmentNumber);
        actualSegment = segmentNumber;

        if (!(
                actualTargetUrl.startsWith(url) ||
                        actualTargetUrl.equals(url)
        )) {
            try {
                loadUrl(url + "#segment-" + segmentNumber);
                updateProgressText(actualSegment);
            } catch (Exception e) {
                Logger.LogError(
                        getClass().getSimpleName(), "initUI.sbProgress.setOnSeekBarChangeListener", e,
                        getString(R.string.activity_book_viewer_msg_couldNotLoadPage), this
                );
            }
        } else {
            // Uses actualSegment, which was set to segmentNumber above, so it equals the requested
            // segment.
            vw.loadUrl("javascript:scrollToAnchor('#segment-" + actualSegment + "');");
        }
    }

    /**
     * Linear scan of the text documents in order; returns the first whose inclusive segment range
     * contains the number, or null when none does, for example past maxSegment.
     */
    private String getPageForSegment(int segmentNumber) {
        for (int i = 0; i < epubMetadata.getTextDocuments().size(); i++) {
            TextDocument doc = epubMetadata.getTextDocuments().get(i);

            if (doc.getMinSegment() <= segmentNumber && doc.getMaxSegment() >= segmentNumber) {
                return doc.getName();
            }
        }

        return null;
    }

    /**
     * Posted to the UI thread because onBookSection calls it from the JavaScript bridge.
     * updateSeekChanged is set from the argument for just the one setProgress call and restored to
     * true afterwards.
     */
    public void updateReadProgress(final boolean updateSeekBar) {
        runOnUiThread(
                new Runnable() {
                    @Override
                    public void run() {

                        updateProgressText(actualSegment);

                        updateSeekChanged = updateSeekBar;
                        sbProgress.setProgress(actualSegment);
                        updateSeekChanged = true;
                    }
                }
        );
    }

    /**
     * Labels are 1-based, while segments are 0-based. For example, segment 4, last visible segment
     * 6 and maxSegment 99 give "strana 5 až 7 z 100" and 5 * 100 / 100 = 5 %.
     */
    private void updateProgressText(int segment) {
        int page = segment + 1;

        //XXXX strana ZZZZ z AAAA | BBBB%
        double currentPage = page;
        double pageCount = (double) maxSegment + 1;

        int percents = (int) ((currentPage * 100f) / pageCount);

        tvProgress.setText(String.format("strana %d až %d z %d | %d%%", page, actualViewLastSegment + 1, maxSegment + 1, percents));
        tvProgressSmall.setText(String.format("strana %d až %d z %d", page, actualViewLastSegment + 1, maxSegment + 1));
        tvProgressPercents.setText(String.format("%d%%", percents));
    }

    /**
     * Order matters here: the gesture detector and clients are attached before the view is added,
     * the metadata is parsed before loadUrl because getPageForSegment needs it, and the JavaScript
     * interface is registered before the first document loads so its script can call back.
     */
    private void initWebView()
            throws IOException, CertificateException, NoSuchAlgorithmException, UnrecoverableKeyException,
            NoSuchProviderException, InvalidKeyException, SignatureException, InvalidAlgorithmParameterException,
            IllegalBlockSizeException, BadPaddingException, NoSuchPaddingException, URISyntaxException,
            KeyStoreException, SQLException {

        // White by default; the colour scheme branch below may switch the loading screen to black
        // or sepia.
        rlLoading.setBackgroundColor(getResources().getColor(R.color.white));

        mGestureDetector = new GestureDetector(
                this, new GestureDetector.SimpleOnGestureListener() {
            private static final int SWIPE_MIN_DISTANCE = 120;
            private static final int SWIPE_MAX_OFF_PATH_SWIPE = 550;
            private static final int SWIPE_MAX_OFF_PATH = 250;
            private static final int SWIPE_THRESHOLD_VELOCITY = 200;

            @Override
            public boolean onDown(MotionEvent event) {
                // Returning false from onDown does not stop the detector from reporting later taps
                // and flings.
                return false;
            }

            @Override
            public boolean onDoubleTap(MotionEvent e) {
                // Double tap toggles zoom: it zooms out while possible, otherwise zooms in.
                if (vw.canZoomOut()) {
                    vw.zoomOut();
                } else {
                    if (vw.canZoomIn()) {
                        vw.zoomIn();
                    }
                }

                return super.onDoubleTap(e);
            }

            @Override
            public void onShowPress(MotionEvent event) {
            }

            @Override
            public boolean onSingleTapConfirmed(MotionEvent event) {
                // Splits the width into zones; with a 1000 px wide view, x below 200 goes back, x
                // from 200 to 799 toggles the menus and x from 800 goes forward.
                if (event.getX() < vw.getWidth() * 0.2f) {
                    goBack();
                } else {
                    if (event.getX() < vw.getWidth() * 0.8f) {
                        if (menusScrolled) {
                            scrollOutMenus();
                        } else {
                            scrollInMenus();
                        }
                    } else {
                        goForward();
                    }
                }

                // Returns false so the WebView also receives the tap.
                return false;
            }

            @Override
            public boolean onScroll(MotionEvent event1, MotionEvent event2, float distanceX, float distanceY) {
                return false;
            }

            @Override
            public boolean onFling(MotionEvent downEvent, MotionEvent moveEvent, float velocityX, float velocityY) {
                try {
                    // Flings are ignored while a document is loading; any exception while turning
                    // them into a direction is printed and the fling reported unhandled.
                    if (!loading) {
                        Direction direction = getDirection(downEvent.getX(), downEvent.getY(), moveEvent.getX(), moveEvent.getY());

                        return onSwipe(direction);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }

                return false;
            }

            // A downward swipe shows hidden menus but still returns false; left goes forward and
            // right goes back, both consumed; other directions do nothing.
            public boolean onSwipe(Direction direction){
                if (direction == Direction.down) {
                    if(!menusScrolled) {
                        scrollInMenus();
                    }
                }else if (direction == Direction.right) {
                    goBack();
                    return true;
                }else if (direction == Direction.left) {
                    goForward();
                    return true;
                }

                return false;
            }

            public Direction getDirection(float x1, float y1, float x2, float y2){
                double angle = getAngle(x1, y1, x2, y2);
                return Direction.fromAngle(angle);
            }

            // Turns the swipe into degrees counter-clockwise from the positive x axis with screen
            // y flipped, in the range 0 to 360. Example: a pure leftward swipe gives atan2(0, -d)
            // = PI, plus PI is 2 PI, so 360 + 180 mod 360 = 180; an upward swipe gives 90.
            public double getAngle(float x1, float y1, float x2, float y2) {
                double rad = Math.atan2(y1-y2,x2-x1) + Math.PI;
                return (rad*180/Math.PI + 180)%360;
            }
        }
        );

        // Created in code and inserted at index 0 of flPlaceholder, so rlLoading and other
        // children added later are drawn above it.
        vw = new EpubWebView(this);
        vw.setOnTouchListener(
                new View.OnTouchListener() {
                    @Override
                    public boolean onTouch(View v, MotionEvent event) {
                        // Returns the detector's result; when it is false the WebView still
                        // handles the event itself, which keeps scrolling and text selection
                        // working.
                        return mGestureDetector.onTouchEvent(event);
                    }
                }
        );

        // Pinch zoom stays on while the on-screen zoom buttons are hidden.
        vw.getSettings().setBuiltInZoomControls(true);
        vw.getSettings().setDisplayZoomControls(false);

        vw.setWebChromeClient(
                new WebChromeClient() {

                    // Page console output is logged as errors; returning true marks the message
                    // handled.
                    @Override
                    public boolean onConsoleMessage(ConsoleMessage consoleMessage) {
                        Logger.LogError(
                                "BookViewerActivity", "WebChromeClient.onConsoleMessage",
                                new WebViewException(
                                        consoleMessage.message() + " - " +
                                                consoleMessage.lineNumber() + " - " +
                                                consoleMessage.sourceId()
                                )
                        );

                        return true;
                    }

                    @SuppressWarnings("deprecation")
                    @Override
                    public void onConsoleMessage(String message, int lineNumber, String sourceID) {
                        Logger.LogError(
                                "BookViewerActivity", "WebChromeClient.onConsoleMessage",
                                new WebViewException(message + " - " + lineNumber + " - " + sourceID)
                        );
                    }

                    @Override
                    public boolean onJsAlert(WebView view, String url, String message, JsResult result) {
                        // Script alerts appear as a long toast instead of a dialog.
                        Toast.makeText(BookViewerActivity.this, message, Toast.LENGTH_LONG).show();
                        return true;
                    }

                }
        );

        vw.setWebViewClient(
                new WebViewClient() {
                    // Separate EPubService instance used only for answering resource requests.
                    EPubService epubService = new EPubService(getApplicationContext(), bookId);

                    @TargetApi(Build.VERSION_CODES.M)
                    @Override
                    public void onReceivedError(
                            WebView view, WebResourceRequest request, WebResourceError error
                    ) {
                        super.onReceivedError(view, request, error);

                        Logger.LogError(
                                "BookViewerActivity", "WebViewClient.onReceivedError",
                                new WebViewException(error.getDescription() + " - " + error.getErrorCode())
                        );
                    }

                    @SuppressWarnings("deprecation")
                    @Override
                    public void onReceivedError(
                            WebView webView, int errorCode, String description, String failingUrl
                    ) {
                        super.onReceivedError(webView, errorCode, description, failingUrl);

                        Logger.LogError(
                                "BookViewerActivity", "WebViewClient.onReceivedError",
                                new WebViewException(description + " - " + errorCode)
                        );
                    }

                    @Override
                    public boolean shouldOverrideUrlLoading(WebView view, String url) {
                        if (!url.startsWith("file://")) {
                            Intent intent = new Intent(Intent.ACTION_VIEW);
                            intent.setData(Uri.parse(url));
                            startActivity(intent);

                            return true;
                        }

                        return super.shouldOverrideUrlLoading(view, url);
                    }

                    @Override
                    public WebResourceResponse shouldInterceptRequest(WebView view, String url) {
                        WebResourceResponse response = null;

                        if (!url.equals("about:blank")) {
                            try {
                                URI uri = new URI(url);
                                String path = uri.getPath();
                                String extension = path.substring(path.lastIndexOf(".") + 1);
                                String mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);

                                response = new WebResourceResponse(
                                        mimeType, "UTF-8", epubService.getEPubFileStream(url)
                                );
                            } catch (Exception e) {
                                Logger.LogError(
                                        "BookViewerActivity.vw.setWebViewClient",
                                        "shouldInterceptRequest", e
                                );
                            }
                        }

                        return response;
                    }
                }
        );

        // Caching is turned off and cleared so no book content is kept by the WebView between
        // loads.
        vw.setLayoutParams(new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        vw.getSettings().setAppCacheEnabled(false);
        vw.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
        vw.clearCache(true);
        vw.clearHistory();
        vw.clearFormData();

        // Index 0 places the web view below the loading overlay inside the placeholder.
        flPlaceholder.addView(vw, 0);

        // Scripts are required: paging, styling, selection and highlight rendering all run through
        // javascript: calls.
        vw.getSettings().setJavaScriptEnabled(true);

        vw.getSettings().setAllowFileAccess(true);
        vw.getSettings().setAllowUniversalAccessFromFileURLs(false);
        vw.getSettings().setAllowContentAccess(true);

        vw.getSettings().setLayoutAlgorithm(WebSettings.LayoutAlgorithm.NORMAL);

        Gson gson = GsonFactory.getGson();

        this.es = new EPubService(getApplicationContext(), bookId);

        // Reads the whole metadata stream into a string in 8192-char chunks; the reader is closed
        // in finally even when a read fails.
        Reader reader = new InputStreamReader(es.getMetadataStream());
        char[] buffer = new char[8192];
        StringBuilder out = new StringBuilder();
        int read;

        try {
            while ((read = reader.read(buffer, 0, buffer.length)) != -1) {
                out.append(buffer, 0, read);
            }
        } finally {
            reader.close();
        }

        epubMetadata = gson.fromJson(out.toString(), EpubMetadata.class);

        actualSegment = 0;

        // maxSegment is the last document's max segment; an empty document list throws here, which
        // onCreate turns into closing the reader.
        maxSegment = epubMetadata.getTextDocuments().get(epubMetadata.getTextDocuments().size() - 1).getMaxSegment();

        // Null for a book never opened before; then the first text document loads with default
        // styling.
        preference = DbOpenHelper.getInstance(getApplicationContext()).getBookPreferencesDao().queryForId(bookId);

        hilightsDao = DbOpenHelper.getInstance(getApplicationContext()).getEPubHilightsDao();
        notesDao = DbOpenHelper.getInstance(getApplicationContext()).getEPubNoteDao();

        // Exposes this activity's @JavascriptInterface methods to the page under the name
        // BookportConstants.JS_INTERFACE.
        vw.addJavascriptInterface(this, BookportConstants.JS_INTERFACE);

        if (preference != null) {
            int pageNumber = preference.getLastReadPage();

            // The scheme is stored as "background;text"; ";" is what updateBookPreference writes
            // for the default scheme, so it is skipped. Example: "black;white" sets actualBgColor
            // to "black" and actualTextColor to "white".
            if (preference.getColorScheme() != null && !preference.getColorScheme().equals(";")) {
                actualBgColor = preference.getColorScheme().split(";")[0];
                actualTextColor = preference.getColorScheme().split(";")[1];

                // Mirrors the native bar colours that chageStyleToBlack and chageStyleToYellow
                // set, since the stored scheme is applied without calling them.
                if (actualBgColor.equals("black")) {
                    findViewById(R.id.bottom_bar_small_rlContainer).setBackgroundColor(getResources().getColor(R.color.black));
                    rlLoading.setBackgroundColor(getResources().getColor(R.color.black));
                    tvProgressSmall.setTextColor(getResources().getColor(R.color.white));
                    tvProgressPercents.setTextColor(getResources().getColor(R.color.white));
                } else {
                    if (actualBgColor.equals("#fbecca")) {
                        findViewById(R.id.bottom_bar_small_rlContainer).setBackgroundColor(getResources().getColor(R.color.sepiaYellow));
                        tvProgressSmall.setTextColor(getResources().getColor(R.color.sepiaBlack));
                        tvProgressPercents.setTextColor(getResources().getColor(R.color.sepiaBlack));
                        rlLoading.setBackgroundColor(getResources().getColor(R.color.sepiaYellow));
                    }
                }

                restyleDocument = true;
            }

            // An empty alignment is the first entry of getAlignTypes and means the document's own
            // alignment.
            if (preference.getTextAlign() != null && !preference.getTextAlign().equals("")) {
                actualAligmnet = preference.getTextAlign();
                restyleDocument = true;
            }

            // Example: a stored level of 3 with fontStep 2 gives actualZoomLevel 106.
            if (preference.getFontZoomLevel() != null && preference.getFontZoomLevel() != 0) {
                actualFontSteps = preference.getFontZoomLevel();
                actualZoomLevel += (actualFontSteps * fontStep);

                restyleDocument = true;
            }

            // Stored brightness uses the slider scale, which setBrightness divides by 255. It is
            // kept, so saving the preferences before the slider moves does not lose it.
            sbBaclight = preference.getBrightnessValue();
            if (preference.getBrightnessValue() != null && !preference.isAutomaticBrightness()) {
                setBrightness(preference.getBrightnessValue().floatValue());
            }

            // The stored position is a segment number; loadUrl gets only the document name, so the
            // anchor is kept here and used by onBookSection once no restyle is pending.
            anchorID = "#segment-" + pageNumber;
            loadUrl(getPageForSegment(pageNumber));
        } else {
            loadUrl(epubMetadata.getTextDocuments().get(0).getName());
        }

        // Returning false lets the WebView's default long-press handling, such as starting text
        // selection, go ahead.
        vw.setOnLongClickListener(
                new View.OnLongClickListener() {
                    @Override
                    public boolean onLongClick(View v) {
                        return false;
                    }
                }
        );
    }

    /**
     * Pages inside the document through the script and advances the local counter; at the last
     * page it loads the next document and flags wasGoToChapter for onRendered.
     */
    private void goForward() {
        if (menusScrolled) {
            scrollOutMenus();
        }

        if (actualPageNumber < lastPageNumber) {
            vw.loadUrl("javascript:nextPage();");
            actualPageNumber += 1;
        } else {
            wasGoToChapter = true;
            goToNextChapter();
        }
    }

    /**
     * Pages back inside the document; at page 1 it moves to the previous document unless the
     * loaded URL is exactly the first document's name.
     */
    private void goBack() {
        if (menusScrolled) {
            scrollOutMenus();
        }

        if (actualPageNumber > 1) {
            vw.loadUrl("javascript:previousPage();");

            actualPageNumber -= 1;
        } else {
            if (
                    !epubMetadata.getTextDocuments().get(0).getName().equals(actualTargetUrl)
            ) {
                wasGoToChapter = true;
                goToPreviousChapter();
            }
        }
    }

    /**
     * Case-insensitive prefix match, so a URL carrying a fragment still matches its document.
     * Example: "Text/ch2.html#segment-5" matches a document named "text/ch2.html". Returns the
     * first matching index, or -1.
     */
    public int getCurrentFileOrder(String name) {
        for (int i = 0; i < epubMetadata.getTextDocuments().size(); i++) {
            if (
                    name.toLowerCase().startsWith(
                            epubMetadata.getTextDocuments().get(i).getName().toLowerCase()
                    ) ||
                            name.toLowerCase().equals(
                                    epubMetadata.getTextDocuments().get(i).getName().toLowerCase()
                            )
            ) {
                return i;
            }
        }

        return -1;
    }

    /**
     * Returns the name after the first matching document, or null when the match is the last
     * document or nothing matches.
     */
    public String getNextFile(String name) {
        for (int i = 0; i < epubMetadata.getTextDocuments().size(); i++) {
            if (
                    (
                            name.toLowerCase().startsWith(
                                    epubMetadata.getTextDocuments().get(i).getName().toLowerCase()
                            ) ||
                                    name.toLowerCase().equals(
                                            epubMetadata.getTextDocuments().get(i).getName().toLowerCase()
                                    )
                    ) &&
                            i != epubMetadata.getTextDocuments().size() - 1
            ) {
                return epubMetadata.getTextDocuments().get(i + 1).getName();
            }
        }

        return null;
    }

    /**
     * Stops at the first match; returns null when that match is the first document or nothing
     * matches.
     */
    public String getPreviousFile(String name) {
        for (int i = 0; i < epubMetadata.getTextDocuments().size(); i++) {
            if (
                    name.toLowerCase().startsWith(
                            epubMetadata.getTextDocuments().get(i).getName().toLowerCase()
                    ) ||
                            name.toLowerCase().equals(
                                    epubMetadata.getTextDocuments().get(i).getName().toLowerCase()
                            )
            ) {
                if (i > 0) {
                    return epubMetadata.getTextDocuments().get(i - 1).getName();
                } else {
                    break;
                }
            }
        }

        return null;
    }

    /**
     * A null next path means the last document is loaded, and nothing happens.
     */
    private void goToNextChapter() {
        String nextPath = getNextFile(actualTargetUrl);

        if (nextPath != null) {
            try {
                loadUrl(nextPath);
            } catch (Exception e) {
                Logger.LogError(
                        getClass().getSimpleName(), "goToNextChapter", e,
                        getString(R.string.activity_book_viewer_msg_cannotGoToChapter), this
                );
            }
        }
    }

    private void goToPreviousChapter() {
        if (
                getCurrentFileOrder(actualTargetUrl) > 0
        ) {
            try {
                // Set before loadUrl so that the onBookSection reports for the previous document
                // land on its last page.
                skipToEndOfChapter = true;
                loadUrl(getPreviousFile(actualTargetUrl));
            } catch (Exception e) {
                Logger.LogError(
                        getClass().getSimpleName(), "goToPreviousChapter", e,
                        getString(R.string.activity_book_viewer_msg_cannotGoToChapter), this
                );
            }
        }
    }

    private void loadUrl(String url)
            throws MalformedURLException, URISyntaxException {

        if (!loading) {
            flPlaceholder.addView(rlLoading);

            loading = true;

            sbProgress.setEnabled(false);

            miFontSettings.setEnabled(false);
            miBookmarks.setEnabled(false);
            miSearchMenu.setEnabled(false);
        }

        URI targetURI = new URI("file://" + url);
        if (actualTargetUrl != null) {
            // Compares only URI paths, so moving to another fragment of the same document does not
            // trigger a restyle.
            if (!new URI(actualTargetUrl).getPath().equals(targetURI.getPath())) {
                restyleDocument = true;
            }
        }

        if (targetURI.getFragment() != null && !targetURI.getFragment().equals("")) {
            anchorID = "#" + targetURI.getFragment();
        }

        actualTargetUrl = url;

        // No-cache headers accompany the load to match the disabled WebView cache.
        Map<String, String> headers = new HashMap<>(2);
        headers.put("Pragma", "no-cache");
        headers.put("Cache-Control", "no-cache");

        vw.loadUrl("file://book/" + url, headers);

    }

    /**
     * Called by the page for book-internal links. The first "../" is removed and every "xhtml"
     * becomes "html", so "../Text/ch3.xhtml#n1" loads as "Text/ch3.html#n1".
     */
    @JavascriptInterface
    public void onBookLink(final String link) {
        runOnUiThread(
                new Runnable() {
                    @Override
                    public void run() {
                        String linkActualized = link.replaceFirst("\\.\\./", "").replaceAll("xhtml", "html");

                        try {
                            loadUrl(linkActualized);
                        } catch (Exception e) {
                            Logger.LogError(
                                    "BookViewerActivity", "onBookLink", e,
                                    getString(R.string.activity_book_viewer_msg_couldNotLoadLink), BookViewerActivity.this
                            );
                        }
                    }
                }
        );
    }

    /**
     * Cuts the text at the first '.', or failing that at the first ','; a separator at index 0 is
     * not cut. Example: "12.5" gives "12" and "7,0" gives "7".
     */
    private String getNumberWholePart(String number) {
        int pointIndex = number.indexOf(".");
        int comaIndex = number.indexOf(",");

        if (pointIndex > 0) {
            return number.substring(0, pointIndex);
        } else {
            if (comaIndex > 0) {
                return number.substring(0, comaIndex);
            } else {
                return number;
            }
        }
    }

    /**
     * The page reports numbers as strings that may carry a decimal part with either separator, so
     * whole parts are cut before parsing. After updating the counters and font limits it hides the
     * menus on a normal load, or after a chapter change only hides the system bars and clears
     * wasGoToChapter.
     */
    @JavascriptInterface
    public void onRendered(
            final String pagesMaxValue,
            final String actualPage,
            final String actualFontSizeValue,
            final String actualFontStepValue,
            final String maxFontSizeValue,
            final String minFontSizeValue) {
        runOnUiThread(
                new Runnable() {
                    @Override
                    public void run() {
                        lastPageNumber = Integer.parseInt(getNumberWholePart(pagesMaxValue));
                        actualPageNumber = Integer.parseInt(getNumberWholePart(actualPage));

                        actualFontSize = parseDouble(actualFontSizeValue);
                        fontStep = Integer.parseInt(getNumberWholePart(actualFontStepValue));

                        maxFontSize = Integer.parseInt(getNumberWholePart(maxFontSizeValue));
                        minFontSize = Integer.parseInt(getNumberWholePart(minFontSizeValue));

                        if (!wasGoToChapter) {
                            scrollOutMenus();
                        } else {
                            if (menusScrolled) {
                                hideSystemUI();
                            }

                            wasGoToChapter = false;
                        }
                    }
                }
        );
    }

    /**
     * Called by the page with its current page, page count and visible segment range. After saving
     * the finished view time and updating progress, it schedules at most one completion runnable
     * and then exactly one of a restyle, an anchor scroll or a last-page jump. A pending restyle
     * wins; anchorID then stays set for a later report, while skipToEndOfChapter is passed into
     * styleChapter and cleared.
     */
    @JavascriptInterface
    public void onBookSection(final String actualPage, String pagesMaxValue, String firstSegmentValue, String lastSegmentValue) {
        // The page has reported back, so a new font change may be requested.
        if (fontLoading) {
            fontLoading = false;
        }

        // The time counted since the timer started was spent on the segments reported before
        // this one, so it is saved for them. pageViewedAt is set again when the timer restarts.
        saveReadInfo();
        pageViewedAt = null;

        // Parsed directly, so the page must send these four values as whole numbers.
        actualViewFirstSegment = Integer.parseInt(firstSegmentValue);
        actualViewLastSegment = Integer.parseInt(lastSegmentValue);

        actualPageNumber = Integer.parseInt(actualPage);
        lastPageNumber = Integer.parseInt(pagesMaxValue);

        // -1 means no segment is visible; progress then changes only right after a jump to a
        // chapter's last page, using that document's max segment.
        if (actualViewFirstSegment != -1) {
            actualSegment = actualViewFirstSegment;

            updateReadProgress(true);
        } else {
            if (wasGoToLastPage){
                actualSegment = epubMetadata.getTextDocuments().get(getCurrentFileOrder(actualTargetUrl)).getMaxSegment();
                updateReadProgress(true);

                wasGoToLastPage = false;
            }
        }

        // First-load completion, run only when no anchor, last-page jump or restyle is still
        // pending. After 300 ms it refreshes bookmarks and highlights, saves the position, applies
        // any search, removes the overlay, re-enables controls, restarts the view timer and
        // releases the orientation lock.
        if (loading && anchorID == null && !skipToEndOfChapter && !restyleDocument) {
            new Handler(Looper.getMainLooper()).postDelayed(
                    new Runnable() {
                        @Override
                        public void run() {

                            updateBookmarks();

                            updateHilights();

                            updateBookPreference();

                            // Requires sw, which exists only after onCreateOptionsMenu has run.
                            if (prefillSearch != null) {
                                vw.findAllAsync(prefillSearch);
                                sw.setQuery(prefillSearch, false);

                                prefillSearch = null;
                            }

                            flPlaceholder.removeView(rlLoading);

                            loading = false;

                            sbProgress.setEnabled(true);

                            miFontSettings.setEnabled(true);
                            miBookmarks.setEnabled(true);
                            miSearchMenu.setEnabled(true);

                            pageViewedAt = new Date();

                            initPageViewTimer();

                            if (wasGoToSearch){
                                vw.loadUrl("javascript:rescroll();");

                                wasGoToSearch = false;
                            }

                            // Undoes lockOrientation now that the first document is laid out.
                            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
                        }
                    }, 300
            );
        } else {
            // Ordinary page change after loading: the same refresh and timer restart, without
            // overlay or control changes, after 50 ms.
            if (anchorID == null && !skipToEndOfChapter && !restyleDocument) {
                new Handler(Looper.getMainLooper()).postDelayed(
                        new Runnable() {
                            @Override
                            public void run() {
                                updateBookmarks();

                                updateHilights();

                                updateBookPreference();

                                if (prefillSearch != null) {
                                    vw.findAllAsync(prefillSearch);
                                    sw.setQuery(prefillSearch, false);

                                    prefillSearch = null;
                                }

                                pageViewedAt = new Date();

                                initPageViewTimer();

                                if (wasGoToSearch){
                                    vw.loadUrl("javascript:rescroll();");

                                    wasGoToSearch = false;
                                }
                            }
                        }, 50
                );
            }
        }

        // Sends styleChapter with the font steps, background colour, text colour, alignment and
        // the skip flag. Example: styleChapter(3,'black','white','justify',false). A last-page
        // jump folded into it sets wasGoToLastPage and moves actualPageNumber to lastPageNumber.
        if (restyleDocument) {
            new Handler(Looper.getMainLooper()).postDelayed(
                    new Runnable() {
                        @Override
                        public void run() {
                            vw.loadUrl(
                                    "javascript:styleChapter(" + actualFontSteps +
                                            ",'" + actualBgColor + "','" + actualTextColor + "','" + actualAligmnet + "'," + skipToEndOfChapter + ");"
                            );

                            restyleDocument = false;

                            if (skipToEndOfChapter) {
                                skipToEndOfChapter = false;

                                wasGoToLastPage = true;
                                actualPageNumber = lastPageNumber;
                            }
                        }
                    }, 100
            );
        } else {
            // Scrolls to the pending anchor once and clears it, so the next report takes the
            // completion path.
            if (anchorID != null) {
                new Handler(Looper.getMainLooper()).postDelayed(
                        new Runnable() {
                            @Override
                            public void run() {
                                vw.loadUrl("javascript:scrollToAnchor('" + anchorID + "');");

                                anchorID = null;
                            }
                        }, 100
                );
            } else {
                // Last-page jump requested by goToPreviousChapter for a document that needs no
                // restyle.
                if (skipToEndOfChapter) {
                    new Handler(Looper.getMainLooper()).postDelayed(
                            new Runnable() {
                                @Override
                                public void run() {
                                    vw.loadUrl("javascript:goToLastPage();");
                                    skipToEndOfChapter = false;

                                    actualPageNumber = lastPageNumber;
                                    wasGoToLastPage = true;
                                }
                            }, 100
                    );
                }
            }
        }
    }

    /**
     * Writes one DBReadInfo row per visible segment, each with half the 500 ms tick count, so 9
     * ticks store 4 and 20 ticks store 10 on every row. Nothing is written while pageViewedAt is
     * null, between a report and the timer restart, or when no segment is visible.
     */
    private void saveReadInfo() {
        if (pageViewedAt != null && actualViewFirstSegment >= 0) {
            try {
                Dao<DBReadInfo, UUID> readInfoDao = DbOpenHelper.getInstance(getApplicationContext()).getReadInfoDao();

                for (int i = actualViewFirstSegment; i <= actualViewLastSegment; i++) {
                    createReadSegment(i, pageViewedFor500ms/2, readInfoDao);
                }
            } catch (Exception e) {
                Logger.LogError(getClass().getSimpleName(), "saveReadInfo", e);
            }
        }
    }

    /**
     * Start of the current view, shared by every row saveReadInfo writes for it.
     */
    Date pageViewedAt;
    /**
     * Ticks since the last initPageViewTimer call; the Timer thread increments it.
     */
    long pageViewedFor500ms;
    /**
     * Ticks over the whole activity lifetime, never reset here; onPause compares it with the
     * review interval.
     */
    long pageViewedFor500msTotal;
    Timer pageViewTimer;

    /**
     * A cancelled Timer cannot be scheduled again, so a new one is created each time; the per-view
     * count restarts at 0 while the total keeps growing.
     */
    private void initPageViewTimer(){
        if (pageViewTimer != null){
            pageViewTimer.cancel();

            pageViewedFor500ms = 0;
            pageViewTimer = new Timer("pageViewTimer");
        } else {
            pageViewTimer = new Timer("pageViewTimer");
        }

        scheduleTimer();
    }

    /**
     * Ticks every 500 ms starting now, on the Timer's own thread.
     */
    private void scheduleTimer() {
        pageViewTimer.schedule(
                new TimerTask() {
                    @Override
                    public void run() {
                        pageViewedFor500ms += 1;
                        pageViewedFor500msTotal += 1;
                    }
                }, new Date(),500
        );
    }

    @Override
    protected void onDestroy() {
        // Stores the time of the last view before the web view is torn down.
        saveReadInfo();

        if (loading){
            vw.stopLoading();
        }

        // Loads a blank page and clears caches, history and form data before removing the bridge
        // and destroying the view; vw is null afterwards, so nothing may use it later.
        vw.loadUrl("about:blank");

        vw.clearView();
        vw.clearCache(true);
        vw.clearHistory();
        vw.clearFormData();

        vw.removeJavascriptInterface(BookportConstants.JS_INTERFACE);

        vw.removeAllViews();

        vw.destroy();

        vw = null;

        // Starts an upload of any notes, highlights and bookmarks not yet uploaded.
        UploadDataIntentService.uploadAllUnuploaded(getApplicationContext());

        super.onDestroy();
    }

    /**
     * Re-reads the preference row, creating one for a first-time book, and writes document order,
     * segment, font steps, colour scheme and alignment, marking the row changed. createOrUpdate
     * inserts or updates by id. The default scheme is stored as ";" because both colours are
     * empty.
     */
    private void updateBookPreference() {
        try {
            DbOpenHelper h = DbOpenHelper.getInstance(getApplicationContext());

            DBBookPreference preference = h.getBookPreferencesDao().queryForId(bookId);

            if (preference == null) {
                preference = new DBBookPreference();
                preference.setBookId(bookId);
            }

            preference.setLastReadPageDocumentId(getCurrentFileOrder(actualTargetUrl));
            preference.setLastReadPage(actualSegment);
            preference.setHasChanged(true);

            preference.setFontZoomLevel(actualFontSteps);

            preference.setColorScheme(actualBgColor + ";" + actualTextColor);
            preference.setTextAlign(actualAligmnet);

            // Holds the slider value, or the stored one while the slider has not moved; null when
            // neither exists.
            preference.setBrightnessValue(sbBaclight);

            h.getBookPreferencesDao().createOrUpdate(preference);
        } catch (SQLException e) {
            Logger.LogError(
                    getClass().getSimpleName(), "updateBookPreference", e,
                    getString(R.string.activity_book_viewer_msg_cannot_save_book_preferences), this);
        }
    }

    @Override
    public void onPause() {
        // viewing time counted in 500 ms ticks
        if ((pageViewedFor500msTotal * 500) >= BookportConstants.READ_REVIEW_INTERVAL_MS) {
            // Example: 120 ticks make 60000 ms, which is compared with READ_REVIEW_INTERVAL_MS.
            BookportSettings.setWasBookReadForWholeInterval(getApplicationContext(), true);
        }

        // Stops counting so time spent paused is not stored as reading time.
        if (pageViewTimer != null){
            pageViewTimer.cancel();
        }

        // Remembers this book as the last read one unless the reader is closing through
        // finishReading.
        if (!isFinshReading){
            BookportSettings.setLastReadBook(getApplicationContext(), bookId);
        }

        super.onPause();
    }

    @Override
    public void onResume() {
        if (pageViewTimer != null){
            // A timer started while paused is stopped first, so only one counts.
            pageViewTimer.cancel();
            pageViewTimer = new Timer("pageViewTimer");
            scheduleTimer();
        }

        // Notes or highlights may have changed in another screen, so they are redrawn when loading
        // is finished.
        if (!loading) {
            updateHilights();
            updateBookmarks();
        }

        checkSystemUIAndMenuConsistency();

        super.onResume();
    }

    /**
     * Reapplies the system bar flags that match whether the reader menus are shown.
     */
    private void checkSystemUIAndMenuConsistency() {
        if (menusScrolled){
            showSystemUI();
        }else {
            hideSystemUI();
        }
    }

    /**
     * Creates one read record; the access date is the start of the current view, not the time of
     * saving.
     */
    private void createReadSegment(
            int segment, long duration, Dao<DBReadInfo, UUID> readInfoDao
    ) throws SQLException {
        DBReadInfo readInfo = new DBReadInfo();

        readInfo.setPage(segment);
        readInfo.setBookId(bookId);
        readInfo.setAccessDate(pageViewedAt);

        readInfo.setDuration(duration);
        readInfoDao.create(readInfo);
    }

    /**
     * Reply to returnSelectionData, parsed with identity field naming; the selected text,
     * serialized selection and segment go to onNote, onHilighted or onSearch depending on
     * lastAction.
     */
    @JavascriptInterface
    public void onSelectionData(String json){
        JsSelectData selectionData = GsonFactory.getGson(FieldNamingPolicy.IDENTITY).fromJson(json, JsSelectData.class);

        if (lastAction == ACTION_NOTE){
            onNote(selectionData.getSelectedText(), selectionData.getSerializedSelection(), String.valueOf(selectionData.getSelectResult().getSegmentNumber()));
        } else {
            if (lastAction == ACTION_HILIGHT){
                onHilighted(selectionData.getSelectedText(), selectionData.getSerializedSelection(), String.valueOf(selectionData.getSelectResult().getSegmentNumber()));
            } else {
                if (lastAction == ACTION_SEARCH){
                    onSearch(selectionData.getSelectedText());
                }
            }
        }
    }

    @JavascriptInterface
    public void onSelectionChanged(String s) {
    }

    /**
     * The page reports the selection rectangle; the values are truncated to int and converted from
     * dip to pixels in showContextPopup.
     */
    @JavascriptInterface
    public void onContextMenu(String json){
        JsSelectRect selectRect = GsonFactory.getGson(FieldNamingPolicy.IDENTITY).fromJson(json, JsSelectRect.class);

        showContextPopup((int)selectRect.getLeft(), (int)selectRect.getTop(), (int)selectRect.getBottom());
    }

    /**
     * Lets the page hide the selection menu; visibility changes are posted to the UI thread.
     */
    @JavascriptInterface
    public void hideContextMenu(){
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                contextMenu.setVisibility(View.GONE);
            }
        });
    }

    /**
     * The page sends every note under the tap. More than one opens a chooser, shown only if none
     * is already open under its tag; otherwise the single note opens for editing.
     */
    @JavascriptInterface
    public void onNoteClicked(String json) {
        Type listType = new TypeToken<ArrayList<JsEbookNote>>(){}.getType();
        ArrayList<JsEbookNote> notes = GsonFactory.getGson(FieldNamingPolicy.IDENTITY).fromJson(json, listType);

        if (notes.size() > 1){
            if (getSupportFragmentManager().findFragmentByTag("selectClickedNote") == null) {
                SelectClickedNoteDialogFragment dlg = SelectClickedNoteDialogFragment.newInstance(notes);
                dlg.show(getSupportFragmentManager(), "selectClickedNote");
            }
        } else {
            editNote(notes.get(0));
        }
    }

    /**
     * Opens the note dialog with the stored text and position; canModify comes from the note row.
     */
    private void editNote(JsEbookNote note){
        showNoteDialog(
                note.isCanModify(),
                note.getId(),
                note.getText(),
                note.getRelatedText(),
                note.getPosition().getSerializedSelection(),
                note.getPosition().getSegmentNumber()
        );
    }

    /**
     * Receives the note picked in the chooser dialog through the Otto bus and opens it like a
     * directly tapped note.
     */
    @Subscribe
    public void onNoteDialogClicked(EpubNoteSelected selected){
        editNote(selected.getJsEbookNote());
    }

    /**
     * Shows the bars and opens the search field filled with the selected text, posted to the UI
     * thread because it is reached from the JavaScript bridge.
     */
    @JavascriptInterface
    public void onSearch(final String selection){
        runOnUiThread(
                new Runnable() {
                    @Override
                    public void run() {
                        scrollInMenus();

                        MenuItemCompat.expandActionView(miSearchMenu);
                        sw.setQuery(selection, false);
                        sw.setIconified(false);
                    }
                }
        );
    }

    /**
     * A new note needs write rights in the book's current note group and a non-empty selection;
     * the segment arrives as text and is parsed. Failures, including a missing group, are logged
     * with a message.
     */
    @JavascriptInterface
    public void onNote(final String selectedText, final String serializedSelection, final String segment){
        try {
            DBNoteGroup group = getActualNoteGroup();

            if (group.isCanWriteNewToGroup()){
                if (!TextUtils.isEmpty(selectedText)) {
                    showNoteDialog(
                            true,
                            null,
                            "",
                            selectedText,
                            serializedSelection,
                            Integer.parseInt(segment)
                    );
                }
            } else {
                Toast.makeText(this, R.string.globals_cannot_add_note_inssuficient_rights, Toast.LENGTH_LONG).show();
            }
        } catch (Exception e) {
            Logger.LogError(
                    getClass().getSimpleName(), "onNote", e,
                    getString(R.string.globals_cannot_get_note_group), this
            );
        }
    }

    /**
     * The tag keeps at most one note dialog open at a time.
     */
    private void showNoteDialog(boolean canModify, UUID id, String noteText, String relatedText, String serializedSelection, int segment) {
        if (getSupportFragmentManager().findFragmentByTag("noteDialog") == null) {
            EpubNoteDialogFragment dlg = EpubNoteDialogFragment.newInstance(
                    canModify, id, noteText, relatedText, serializedSelection, segment
            );
            dlg.show(getSupportFragmentManager(), "noteDialog");
        }
    }

    /**
     * A null id means a new note: it is stored with the current document order and the group's
     * rights, then an upload starts. Otherwise only the text of the existing row changes and it is
     * marked changed. In both cases the highlights are redrawn on the UI thread.
     */
    @Subscribe
    public void onNoteAdded(NoteSavedEvent event) {
        try {
            if (event.getId() == null) {
                DBEPubNote note = new DBEPubNote();
                note.setBookId(bookId);
                note.setRelatedText(event.getRelatedText());
                note.setNoteText(event.getNote());
                note.setDocumentNumber(getCurrentFileOrder(actualTargetUrl));
                note.setSerializedSelection(event.getSerializedSelection());
                note.setSegmentNumber(event.getSegmentNumber());

                note.setCreated(new Date());
                note.setHasBeenUploaded(false);

                DBNoteGroup group = getActualNoteGroup();

                note.setGroupId(group.getId());
                note.setGroupName(group.getGroupName());
                note.setGroupOwner(group.isGroupOwner());
                note.setCanWriteNewToGroup(group.isCanWriteNewToGroup());
                note.setCanModify(true);
                note.setCanDelete(true);
                notesDao.create(note);

                UploadDataIntentService.uploadAllUnuploaded(getApplicationContext());
                Toast.makeText(this, R.string.globals_note_added, Toast.LENGTH_LONG).show();


            } else {
                DBEPubNote note = notesDao.queryForId(event.getId());
                note.setNoteText(event.getNote());
                note.setHasChanged(true);

                notesDao.update(note);
                Toast.makeText(this, R.string.globals_note_updated, Toast.LENGTH_LONG).show();
            }

            runOnUiThread(
                    new Runnable() {
                        @Override
                        public void run() {
                            updateHilights();
                        }
                    }
            );
        } catch (Exception e) {
            Logger.LogError(
                    getClass().getSimpleName(), "onNoteAdded", e,
                    getString(R.string.globals_cannot_add_note), this
            );
        }
    }

    /**
     * Takes the first note group row with the book's current group id; an empty result throws,
     * which the callers catch and log.
     */
    private DBNoteGroup getActualNoteGroup() throws SQLException {
        DbOpenHelper h = DbOpenHelper.getInstance(getApplicationContext());

        return h.getNoteGroupDao().queryForEq(
                DBNoteGroup.GROUP_ID_COLUMN,
                BorrowedBooksService.getActualBookNoteGroupId(getApplicationContext(), bookId)
        ).get(0);
    }

    /**
     * Converts database highlights to the script's shape; null gives an empty list, which
     * serializes as [].
     */
    List<JsEbookHilight> toJsEbookHilights(List<DBEPubHilight> hilights){
        List<JsEbookHilight> result = new ArrayList<>();

        if (hilights == null){
            return result;
        }

        for (DBEPubHilight hilight : hilights) {
            JsEbookHilight jsHilight = new JsEbookHilight();

            jsHilight.setRelatedText(hilight.getRelatedText());

            JsHilightPosition position = new JsHilightPosition();
            position.setSerializedSelection(hilight.getSerializedSelection());
            position.setSegmentNumber(hilight.getSegmentNumber());

            jsHilight.setPosition(position);

            result.add(jsHilight);
        }

        return result;
    }

    /**
     * Same conversion for notes, adding the id, text and modify flag the page needs to reopen a
     * note.
     */
    List<JsEbookNote> toJsEbookNotes(List<DBEPubNote> notes){
        List<JsEbookNote> result = new ArrayList<>();

        if (notes == null){
            return result;
        }

        for (DBEPubNote note : notes) {
            JsEbookNote jsNote = new JsEbookNote();

            jsNote.setRelatedText(note.getRelatedText());
            jsNote.setId(note.getInternalId());
            jsNote.setText(note.getNoteText());
            jsNote.setCanModify(note.isCanModify());

            JsHilightPosition position = new JsHilightPosition();
            position.setSegmentNumber(note.getSegmentNumber());
            position.setSerializedSelection(note.getSerializedSelection());

            jsNote.setPosition(position);

            result.add(jsNote);
        }

        return result;
    }

    /**
     * Serializes the current document's notes and highlights and passes them as literals, for
     * example renderUserDataHighlights([...],[...]). Notes are filtered to the current note group;
     * highlights are not.
     */
    private void updateHilights(){
        try{
            int documentNumber = getCurrentFileOrder(actualTargetUrl);

            String jsonNotes = GsonFactory.getGson(FieldNamingPolicy.IDENTITY).toJson(toJsEbookNotes(getDocumenNotes(documentNumber)));
            String jsonHilights = GsonFactory.getGson(FieldNamingPolicy.IDENTITY).toJson(toJsEbookHilights(getDocumentHilights(documentNumber)));

            vw.loadUrl("javascript:renderUserDataHighlights(" + jsonNotes + "," + jsonHilights + ");");
        }catch (SQLException e){
            Logger.LogError(
                    getClass().getSimpleName(), "updateHilights", e,
                    R.string.globals_cannot_load_user_hilights, this
            );
        }
    }

    /**
     * Non-deleted highlights of this book in the given document order.
     */
    private List<DBEPubHilight> getDocumentHilights(int documentNumber) throws SQLException {
        QueryBuilder<DBEPubHilight, UUID> builder = hilightsDao.queryBuilder();
        Where<DBEPubHilight, UUID> where = builder.where();

        where.and(
                where.eq(DBEPubHilight.BOOK_ID_COLUMN, bookId),
                where.eq(DBEPubHilight.DOCUMENT_NUMBER_COLUMN, documentNumber),
                where.eq(DBEPubHilight.IS_DELETED_COLUMN, false)
        );

        return where.query();
    }

    /**
     * Non-deleted notes of this book in the given document order and the book's current note
     * group.
     */
    private List<DBEPubNote> getDocumenNotes(int documentNumber) throws SQLException {
        QueryBuilder<DBEPubNote, UUID> builder = notesDao.queryBuilder();
        Where<DBEPubNote, UUID> where = builder.where();

        where.and(
                where.eq(DBEPubNote.GROUP_ID_COLUMN,
                        BorrowedBooksService.getActualBookNoteGroupId(getApplicationContext(), bookId)),
                where.eq(DBEPubNote.BOOK_ID_COLUMN, bookId),
                where.eq(DBEPubNote.DOCUMENT_NUMBER_COLUMN, documentNumber),
                where.eq(DBEPubNote.IS_DELETED_COLUMN, false)
        );

        return where.query();
    }

    /**
     * Stores a highlight for a non-empty selection with the current document order, starts an
     * upload and redraws highlights on the UI thread; any failure is logged with a message.
     */
    @JavascriptInterface
    public void onHilighted(final String selectedText, final String serializedSelection, final String segment){
        try {
            if (!TextUtils.isEmpty(selectedText)) {
                DBEPubHilight hilight = new DBEPubHilight();
                hilight.setBookId(bookId);
                hilight.setSegmentNumber(Integer.parseInt(segment));
                hilight.setRelatedText(selectedText);
                hilight.setDocumentNumber(getCurrentFileOrder(actualTargetUrl));
                hilight.setSerializedSelection(serializedSelection);
                hilight.setCreated(new Date());

                hilight.setHasBeenUploaded(false);
                hilightsDao.create(hilight);

                UploadDataIntentService.uploadAllUnuploaded(getApplicationContext());

                runOnUiThread(
                        new Runnable() {
                            @Override
                            public void run() {
                                updateHilights();
                            }
                        }
                );

                Toast.makeText(this, R.string.globals_hilight_added, Toast.LENGTH_LONG).show();
            }
        } catch (Exception e) {
            Logger.LogError(
                    getClass().getSimpleName(), "onHilighted", e,
                    getString(R.string.globals_cannot_add_hilight), this
            );
        }
    }

    /**
     * Parses with ',' as decimal separator, so "20,5" gives 20.5. Only when the first parse throws
     * are dots replaced with commas and the parse retried; a second failure becomes a
     * RuntimeException.
     */
    private double parseDouble(String number) {
        DecimalFormat format = new DecimalFormat();
        DecimalFormatSymbols symbols = new DecimalFormatSymbols();
        symbols.setDecimalSeparator(',');
        format.setDecimalFormatSymbols(symbols);

        try {
            return format.parse(number).doubleValue();
        } catch (ParseException e) {
            try {
                return format.parse(number.replace(".", ",")).doubleValue();
            } catch (ParseException e1) {
                throw new RuntimeException(e1);
            }
        }
    }

    /**
     * Back closes the reader through the same path as the home button.
     */
    @Override
    public void onBackPressed() {
        finishReading();
    }

    /**
     * Clears the stored last read book to -1 and sets the flag that stops onPause from storing it
     * again.
     */
    void finishReading() {
        isFinshReading = true;

        BookportSettings.setLastReadBook(getApplicationContext(), -1);

        finish();
    }

    /**
     * Every platform action mode request gets the inert mode below, so no system action bar
     * appears for text selection; selection actions go through the contextMenu view instead.
     */
    @Override
    public ActionMode startActionMode(ActionMode.Callback callback, int type) {
        return dummyActionMode();
    }

    @Override
    public ActionMode startActionMode(ActionMode.Callback callback) {
        return dummyActionMode();
    }

    /**
     * All setters do nothing and all getters return null.
     */
    public ActionMode dummyActionMode() {
        return new ActionMode() {
            @Override
            public void setTitle(CharSequence title) {

            }

            @Override
            public void setTitle(int resId) {

            }

            @Override
            public void setSubtitle(CharSequence subtitle) {

            }

            @Override
            public void setSubtitle(int resId) {

            }

            @Override
            public void setCustomView(View view) {

            }

            @Override
            public void invalidate() {

            }

            @Override
            public void finish() {

            }

            @Override
            public Menu getMenu() {
                return null;
            }

            @Override
            public CharSequence getTitle() {
                return null;
            }

            @Override
            public CharSequence getSubtitle() {
                return null;
            }

            @Override
            public View getCustomView() {
                return null;
            }

            @Override
            public MenuInflater getMenuInflater() {
                return null;
            }
        };

    }

    /**
     * Ignores the caller's callback and starts a support action mode whose callback accepts
     * creation and consumes every item click.
     */
    @Override
    public androidx.appcompat.view.ActionMode startSupportActionMode(androidx.appcompat.view.ActionMode.Callback callback) {
        return super.startSupportActionMode(new androidx.appcompat.view.ActionMode.Callback() {
            @Override
            public boolean onCreateActionMode(androidx.appcompat.view.ActionMode actionMode, Menu menu) {
                return true;
            }

            @Override
            public boolean onPrepareActionMode(androidx.appcompat.view.ActionMode actionMode, Menu menu) {
                return true;
            }

            @Override
            public boolean onActionItemClicked(androidx.appcompat.view.ActionMode actionMode, MenuItem menuItem) {
                return true;
            }

            @Override
            public void onDestroyActionMode(androidx.appcompat.view.ActionMode actionMode) {

            }
        });
    }

    @Override
    public void onSupportActionModeStarted(androidx.appcompat.view.ActionMode mode) {
        super.onSupportActionModeStarted(mode);
    }

    /**
     * Layout click handlers that page through the script without touching the page counters or
     * crossing into another document.
     */
    public void previous(View v) {
        vw.loadUrl("javascript:previousPage();");
    }

    public void next(View v) {
        vw.loadUrl("javascript:nextPage();");
    }

    /**
     * One font step up within MAX_FONT_STEPS while no change is pending. Example: from -1 steps at
     * 98 %, a click gives 0 steps at 100 %, so resetFontSize is sent instead of addFont.
     */
    public void addFont() {
        if (actualFontSteps < MAX_FONT_STEPS) {
            if (!fontLoading) {
                fontLoading = true;

                actualFontSize += fontStep;
                ++actualFontSteps;

                actualZoomLevel += fontStep;

                if (actualZoomLevel == 100) {
                    vw.loadUrl("javascript:resetFontSize();");
                } else {
                    vw.loadUrl("javascript:addFont();");
                }
            }
        }
    }

    /**
     * One font step down within MIN_FONT_STEPS, mirroring addFont; reaching 100 % sends
     * resetFontSize.
     */
    public void subFont() {
        if (actualFontSteps > MIN_FONT_STEPS) {
            if (!fontLoading) {
                fontLoading = true;

                actualFontSize -= fontStep;

                --actualFontSteps;
                actualZoomLevel -= fontStep;

                if (actualZoomLevel == 100) {
                    vw.loadUrl("javascript:resetFontSize();");
                } else {
                    vw.loadUrl("javascript:subFont();");
                }
            }
        }
    }

    /**
     * Stores the colours that updateBookPreference saves and passes the text colour first and the
     * background second to changeColors, then recolours the native small bar and loading screen.
     */
    public void chageStyleToBlack() {
        actualBgColor = "black";
        actualTextColor = "white";

        vw.loadUrl("javascript:changeColors('white','black');");

        findViewById(R.id.bottom_bar_small_rlContainer).setBackgroundColor(getResources().getColor(R.color.black));
        rlLoading.setBackgroundColor(getResources().getColor(R.color.black));
        tvProgressSmall.setTextColor(getResources().getColor(R.color.white));
        tvProgressPercents.setTextColor(getResources().getColor(R.color.white));
    }

    /**
     * Same as chageStyleToBlack with the yellow pair of colours.
     */
    public void chageStyleToYellow() {
        actualBgColor = "#fbecca";
        actualTextColor = "#453420";

        vw.loadUrl("javascript:changeColors('#453420','#fbecca');");

        findViewById(R.id.bottom_bar_small_rlContainer).setBackgroundColor(getResources().getColor(R.color.sepia));
        rlLoading.setBackgroundColor(getResources().getColor(R.color.sepia));
        tvProgressSmall.setTextColor(getResources().getColor(R.color.sepiaBlack));
        tvProgressPercents.setTextColor(getResources().getColor(R.color.sepiaBlack));
    }

    /**
     * Empty colours are saved as ";", which initWebView treats as no stored scheme.
     */
    public void setDefaultStyle() {
        actualBgColor = "";
        actualTextColor = "";

        vw.loadUrl("javascript:resetColors();");

        findViewById(R.id.bottom_bar_small_rlContainer).setBackgroundColor(getResources().getColor(R.color.white));
        rlLoading.setBackgroundColor(getResources().getColor(R.color.white));
        tvProgressSmall.setTextColor(getResources().getColor(R.color.dark_gray));
        tvProgressPercents.setTextColor(getResources().getColor(R.color.dark_gray));
    }

    /**
     * Sets only this window's brightness; the slider value is divided by 255, so 128 gives about
     * 0.502.
     */
    private void setBrightness(float value) {
        WindowManager.LayoutParams lp = window.getAttributes();
        lp.screenBrightness = value / 255.0f;

        actualBrightness = lp.screenBrightness;

        window.setAttributes(lp);
    }

    /**
     * The three items start disabled and are enabled by onBookSection when the first load
     * completes.
     */
    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {
        getMenuInflater().inflate(R.menu.menu_reading_activity, menu);

        miBookmarks = menu.findItem(R.id.menu_book_viewer_bookmarks);
        miSearchMenu = menu.findItem(R.id.menu_book_viewer_search);
        miFontSettings = menu.findItem(R.id.menu_book_viewer_display_settings);

        miBookmarks.setEnabled(false);
        miFontSettings.setEnabled(false);
        miSearchMenu.setEnabled(false);

        initSearchView(menu);

        return true;
    }

    /**
     * Submitting a non-empty query opens the search results screen; returning false leaves default
     * handling on. Expanding the search hides the other icons, and collapsing shows them and
     * clears the WebView's match highlighting.
     */
    private void initSearchView(final Menu menu) {
        SearchManager searchManager = (SearchManager) getSystemService(Context.SEARCH_SERVICE);
        sw = (SearchView) miSearchMenu.getActionView();
        sw.setSearchableInfo(
                searchManager.getSearchableInfo(getComponentName())
        );

        sw.setOnQueryTextListener(
                new SearchView.OnQueryTextListener() {
                    @Override
                    public boolean onQueryTextSubmit(String query) {
                        if (!TextUtils.isEmpty(query)) {
                            searchText(query);
                        }

                        return false;
                    }

                    @Override
                    public boolean onQueryTextChange(String newText) {
                        return false;
                    }
                }
        );

        MenuItemCompat.setOnActionExpandListener(
                miSearchMenu,
                new MenuItemCompat.OnActionExpandListener() {
                    @Override
                    public boolean onMenuItemActionExpand(MenuItem item) {
                        hideIcons(menu);
                        return true;
                    }

                    @Override
                    public boolean onMenuItemActionCollapse(MenuItem item) {
                        showIcons(menu);
                        vw.clearMatches();
                        return true;
                    }
                }
        );
    }

    /**
     * Passes the current segment along with the query to the search screen, whose result returns
     * to onActivityResult.
     */
    private void searchText(String query) {
        Intent intent = BookSearchResultsActivity.getStartIntent(this, bookId, query, actualSegment, false);
        startActivityForResult(intent, REQUEST_BOOK_SEARCH);
    }

    private void showIcons(Menu menu) {
        setItemsVisibility(
                menu, new int[]{
                        R.id.menu_book_viewer_bookmarks,
                        R.id.menu_book_viewer_display_settings,
                        R.id.menu_book_viewer_display_overflow,
                }, true
        );
    }

    private void hideIcons(Menu menu) {
        setItemsVisibility(
                menu, new int[]{
                        R.id.menu_book_viewer_bookmarks,
                        R.id.menu_book_viewer_display_settings,
                        R.id.menu_book_viewer_display_overflow,
                }, false
        );
    }

    /**
     * Each id must exist in the menu; findItem returns null for an unknown id.
     */
    private void setItemsVisibility(Menu menu, int[] itemIds, boolean visibility) {
        for (int i = 0; i < itemIds.length; i++) {
            menu.findItem(itemIds[i]).setVisible(visibility);
        }
    }

    /**
     * Dispatches menu items by id; super is called for every item, including home.
     */
    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        int id = item.getItemId();

        //noinspection SimplifiableIfStatement
        if (id == android.R.id.home) {
            finishReading();
        } else {
            if (id == R.id.menu_book_viewer_bookmarks) {
                addBookmark();
            } else {
                if (id == R.id.menu_book_viewer_display_settings) {
                    showDisplaySettings();
                } else {
                    if (id == R.id.menu_book_viewer_download) {
                        downloadBook();
                    } else {
                        if (id == R.id.menu_book_viewer_content) {
                            showContent();
                        } else {
                            if (id == R.id.menu_book_viewer_notes) {
                                showNotes();
                            } else {
                                if (id == R.id.menu_book_viewer_share) {
                                    share();
                                } else {
                                    if (id == R.id.menu_book_viewer_about_book) {
                                        showAbout();
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }

        return super.onOptionsItemSelected(item);
    }

    private void downloadBook() {
    }

    private void share() {
    }

    /**
     * Toggles a bookmark for the visible screen: if any bookmark lies on the visible segments all
     * of them are marked deleted, otherwise one is created at actualSegment and an upload starts.
     * The icon is refreshed afterwards.
     */
    private void addBookmark() {
        try {
            DbOpenHelper h = DbOpenHelper.getInstance(getApplicationContext());

            if (bookmarks != null && bookmarks.size() > 0) {
                for (DBBookmark bookmark : bookmarks) {
                    //smazani zalozky na strance
                    bookmark.setDeleted(true);
                    h.getBookmarksDao().update(bookmark);
                }

                Toast.makeText(this, R.string.globals_bookmark_deleted, Toast.LENGTH_LONG).show();
            } else {
                //pridani zalozky
                DBBookmark itm = new DBBookmark();
                itm.setBookId(bookId);
                itm.setRelatedText("");

                itm.setPageNumber(actualSegment);
                itm.setDocumentNumber(getCurrentFileOrder(actualTargetUrl));

                itm.setCreated(new Date());
                itm.setHasBeenUploaded(false);
                h.getBookmarksDao().create(itm);

                UploadDataIntentService.uploadAllUnuploaded(getApplicationContext());
                Toast.makeText(this, R.string.globals_bookmark_added, Toast.LENGTH_LONG).show();
            }

            updateBookmarks();
        } catch (Exception e) {
            Logger.LogError(
                    getClass().getSimpleName(), "addBookmark", e,
                    getString(R.string.globals_cannot_add_or_remove_bookmark), this
            );
        }
    }

    /**
     * Guards against a click or refresh before the menu exists.
     */
    private void setBookmarkIcon() {
        if (miBookmarks != null) {
            miBookmarks.setIcon(getResources().getDrawable(R.drawable.ic_bookmark));
        }
    }

    private void clearBookmarkIcon() {
        if (miBookmarks != null) {
            miBookmarks.setIcon(getResources().getDrawable(R.drawable.ic_bookmarks));
        }
    }

    /**
     * Inclusive range query: with visible segments 10 to 12, bookmarks on 10, 11 and 12 count. Any
     * match switches the icon to the filled one.
     */
    private void updateBookmarks() {
        try {
            DbOpenHelper h = DbOpenHelper.getInstance(getApplicationContext());

            bookmarks = h.getBookmarksDao()
                    .queryBuilder()
                    .where()
                    .between(
                            DBBookmark.PAGE_NUMBER_COLUMN, actualViewFirstSegment, actualViewLastSegment
                    )
                    .and()
                    .eq(DBBookmark.BOOK_ID_COLUMN, bookId)
                    .and()
                    .eq(DBBookmark.IS_DELETED_COLUMN, false)
                    .query();

            if (bookmarks.size() > 0) {
                setBookmarkIcon();
            } else {
                clearBookmarkIcon();
            }
        } catch (SQLException e) {
            Logger.LogError(this.getClass().getSimpleName(), "updateBookmarks", e);
        }
    }

    private void showAbout() {
        startActivity(BookInfoActivity.getStartIntent(this, bookId));
    }

    /**
     * Opens the content screen on its bookmarks tab; the result returns with REQUEST_BOOK_CONTENT.
     */
    private void showNotes() {
        Intent intent = BookContentBookmarksActivity.getStartIntent(
                this, bookId, BookContentBookmarksActivityFragmentStart.Bookmarks, false
        );
        startActivityForResult(intent, REQUEST_BOOK_CONTENT);
    }

    private void showContent() {
        Intent intent = BookContentBookmarksActivity.getStartIntent(
                this, bookId, BookContentBookmarksActivityFragmentStart.Content, false
        );
        startActivityForResult(intent, REQUEST_BOOK_CONTENT);
    }

    /**
     * The popup is built once and reused; it opens below the toolbar at the right edge, its y
     * being the toolbar's top in the window plus its height.
     */
    private void showDisplaySettings() {
        if (pw == null) {
            View popupView = getLayoutInflater().inflate(R.layout.popup_reading_settings, null, false);
            initPopup(popupView);

            pw = new PopupWindow(popupView, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, true);
            pw.setBackgroundDrawable(new ColorDrawable());
            pw.setOutsideTouchable(true);
            pw.setFocusable(true);
        }

        if (!pw.isShowing()) {
            int[] location = new int[2];

            View toolbar = findViewById(R.id.toolbar);

            toolbar.getLocationInWindow(location);

            pw.showAtLocation(
                    (View) findViewById(R.id.activity_book_viewer_rlContainer), Gravity.TOP | Gravity.RIGHT, 0, location[1] + toolbar.getHeight()
            );
        }
    }

    /**
     * Wires the popup controls once; each change is applied to the page at once and saved through
     * updateBookPreference.
     */
    private void initPopup(View popupView) {
        View.OnClickListener bgListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setDefaultStyle();
            }
        };

        popupView.findViewById(R.id.popup_reading_settings_btn_colorSchemeWhite).setOnClickListener(bgListener);
        popupView.findViewById(R.id.popup_reading_settings_btn_colorSchemeDark).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                chageStyleToBlack();
            }
        });
        popupView.findViewById(R.id.popup_reading_settings_btn_colorSchemeYellow).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                chageStyleToYellow();
            }
        });

        SeekBar sbBaclight = popupView.findViewById(R.id.popup_reading_settings_sb_Brightnes);
        // Starts at the system brightness in manual mode, or -1 which the SeekBar clamps, and is
        // replaced by the stored value when one exists.
        sbBaclight.setProgress(defaultBrightnessVal);
        if (preference != null && preference.getBrightnessValue() != null) {
            sbBaclight.setProgress(preference.getBrightnessValue().intValue());
        }

        sbBaclight.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Each move applies the brightness and saves the whole preference row.
                BookViewerActivity.this.sbBaclight = (double) progress;
                BookViewerActivity.this.setBrightness(progress);
                updateBookPreference();
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }
        });

        // Single entry with its selection ignored, so font family never changes.
        Spinner spFont = popupView.findViewById(R.id.popup_reading_settings_sp_FontFamily);
        populateSpinner(getFontFamilyTypes(), spFont);

        spFont.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });

        Spinner spAling = popupView.findViewById(R.id.popup_reading_settings_sp_Justify);
        populateSpinner(getAlignTypes(), spAling);
        setInitValue(spAling, actualAligmnet);
        spAling.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            // Skips the first onItemSelected call, which follows the initial setup, so opening the
            // popup does not rewrite the alignment.
            boolean loadedSpinner = false;

            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                if (loadedSpinner) {
                    actualAligmnet = ((AlignType) parent.getItemAtPosition(position)).getAlingType();
                    vw.loadUrl(
                            "javascript:changeTextAlign('" + actualAligmnet + "');"
                    );
                    updateBookPreference();
                }

                loadedSpinner = true;
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });

        // The label is refreshed after each click, showing the unchanged level when a step was
        // refused.
        final TextView tvZoomLevel = popupView.findViewById(R.id.popup_reading_settings_tv_ActualFontSize);
        updateActualZoomLevelText(tvZoomLevel);

        popupView.findViewById(R.id.popup_reading_settings_btn_ZoomFontIn).setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        addFont();
                        updateActualZoomLevelText(tvZoomLevel);
                    }
                }
        );
        popupView.findViewById(R.id.popup_reading_settings_btn_ZoomFontOut).setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        subFont();
                        updateActualZoomLevelText(tvZoomLevel);
                    }
                }
        );
    }

    /**
     * A missing setting is logged and leaves the -1 defaults in place.
     */
    private void getSystemBrightnessSettings() {
        try {
            defaultBrightnessMode = Settings.System.getInt(getContentResolver(), Settings.System.SCREEN_BRIGHTNESS_MODE);

            // Only in manual mode is the system value read.
            if (defaultBrightnessMode == Settings.System.SCREEN_BRIGHTNESS_MODE_MANUAL){
                defaultBrightnessVal = Settings.System.getInt(getContentResolver(), Settings.System.SCREEN_BRIGHTNESS);
            }
        } catch (Settings.SettingNotFoundException e) {
            Logger.LogError(
                    getClass().getSimpleName(),
                    "getSystemBrightnessSettings", e
            );
        }
    }

    /**
     * Selects the entry whose align value matches; without a match the spinner keeps its first
     * entry.
     */
    private void setInitValue(Spinner spAling, String actualAligmnet) {
        for (int i = 0; i < spAling.getAdapter().getCount(); i++) {
            if (((AlignType) spAling.getAdapter().getItem(i)).getAlingType().equals(actualAligmnet)) {
                spAling.setSelection(i);

                return;
            }
        }
    }

    private void updateActualZoomLevelText(TextView tvZoomLevel) {
        // Example: a zoom level of 106 shows "106 %".
        tvZoomLevel.setText(String.format("%d %%", actualZoomLevel));
    }

    /**
     * Built on first use; the empty value means the document's own alignment.
     */
    private List<AlignType> getAlignTypes() {
        if (_alignTypes == null) {
            _alignTypes = new ArrayList<>();
            _alignTypes.add(new AlignType("Původní", ""));
            _alignTypes.add(new AlignType("Do bloku", "justify"));
            _alignTypes.add(new AlignType("V levo", "left"));
            _alignTypes.add(new AlignType("V pravo", "right"));
        }

        return _alignTypes;
    }

    private List<FontFamily> getFontFamilyTypes() {
        if (_fontFamilies == null) {
            _fontFamilies = new ArrayList<>();
            _fontFamilies.add(new FontFamily("Tahoma", "Tahoma"));
        }

        return _fontFamilies;
    }

    /**
     * ArrayAdapter shows each item's toString() as its label.
     */
    private <T> void populateSpinner(List<T> types, Spinner spin) {
        ArrayAdapter<T> adapter = new ArrayAdapter<>(this, android.R.layout.simple_spinner_item, types);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spin.setAdapter(adapter);
    }

    private int getStatusBarHeight() {
        Rect rectangle = new Rect();
        Window window = getWindow();
        window.getDecorView().getWindowVisibleDisplayFrame(rectangle);
        int statusBarHeight = rectangle.top;

        int contentViewTop =
                window.findViewById(Window.ID_ANDROID_CONTENT).getTop();

        return Math.abs(contentViewTop - statusBarHeight);
    }

    /**
     * A content result carries BookContentFragment.EXTRA_CHAPTER_URL. Any other OK result from the
     * content screen is read as a bookmark segment.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == REQUEST_BOOK_CONTENT && resultCode == Activity.RESULT_OK) {
            if (data.hasExtra(BookContentFragment.EXTRA_CHAPTER_URL)) {
                String chapterTargetUrl = BookContentFragment.getChapterUrl(data);

                try {
                    loadUrl(chapterTargetUrl);
                } catch (Exception e) {
                    Logger.LogError(
                            getClass().getSimpleName(), "onActivityResult", e,
                            getString(R.string.activity_book_viewer_msg_cannotGoToChapter), this
                    );
                }
            } else {
                // A content result without a chapter URL carries a segment from the bookmarks
                // list.
                int segment = BookmarksFragment.getPage(data);

                goToSegment(segment);
                // goToSegment has already set actualSegment, so the label shows the target
                // immediately.
                updateProgressText(actualSegment);
            }
        } else {
            if (requestCode == REQUEST_BOOK_SEARCH && resultCode == Activity.RESULT_OK) {
                if (data.hasExtra(SearchResultFragment.EXTRA_SEGMENT_NUMBER)) {
                    // Stored for the completion runnable in onBookSection, which highlights the
                    // matches once the page is ready.
                    prefillSearch = SearchResultFragment.getSearchText(data);

                    int segmentNumber = SearchResultFragment.getPage(data);

                    // Only KitKat requests the extra rescroll after loading.
                    if (Build.VERSION.SDK_INT == Build.VERSION_CODES.KITKAT){
                        wasGoToSearch = true;
                    }

                    goToSegment(segmentNumber);
                    updateProgressText(actualSegment);
                }
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Hides the reader bars: landscape padding for a right-hand navigation bar is removed, the
     * selection menu is hidden, the system bars are hidden, and over 300 ms the small bar fades in
     * while the large bar and app bar slide away.
     */
    void scrollOutMenus() {
        if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE &&
                DimenUtils.isNavigationBarOnRight(this)){
            findViewById(R.id.appbar).findViewById(R.id.toolbar).setPadding(0,0,0,0);
            findViewById(R.id.bottom_bar_large_sbProgress).setPadding(0,0,0,0);
        }

        if (contextMenu != null && contextMenu.getVisibility() == View.VISIBLE) {
            contextMenu.setVisibility(View.GONE);
        }

        hideSystemUI();

        YoYo.with(Techniques.FadeIn).
                duration(300).
                playOn(findViewById(R.id.bottom_bar_small_rlContainer));

        YoYo.with(Techniques.SlideOutDown).
                duration(300).
                playOn(findViewById(R.id.bottom_bar_large_llContainer));

        YoYo.with(Techniques.SlideOutUp).
                duration(300).
                playOn(findViewById(R.id.appbar));

        menusScrolled = false;
    }

    /**
     * Uses horizontal physical dpi rather than the density bucket; with xdpi 320, 24 dp gives
     * round(24 * 2) = 48 px.
     */
    public int dpToPx(int dp) {
        float xdpi = getApplicationContext().getResources().getDisplayMetrics().xdpi;
        return Math.round(dp*(xdpi/DisplayMetrics.DENSITY_DEFAULT));
    }

    /**
     * Shows the reader bars: landscape padding clears a right-hand navigation bar, the large bar
     * is padded by any bottom navigation bar, and the app bar is padded by the status bar height
     * before sliding in.
     */
    void scrollInMenus() {
        if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE &&
                DimenUtils.isNavigationBarOnRight(this)){
            findViewById(R.id.appbar).findViewById(R.id.toolbar).setPadding(0,0,dpToPx(100),0);
            findViewById(R.id.bottom_bar_large_sbProgress).setPadding(dpToPx(40),0,dpToPx(100),0);
        }

        showSystemUI();

        YoYo.with(Techniques.FadeOut).
                duration(300).
                playOn(findViewById(R.id.bottom_bar_small_rlContainer));

        View view = findViewById(R.id.bottom_bar_large_llContainer);
        view.setPadding(0, 0, 0, DimenUtils.getNavigationBarSizeIfExistAtTheBottom(this).y);

        YoYo.with(Techniques.SlideInUp).
                duration(300).
                playOn(view);


        View appbar = findViewById(R.id.appbar);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            int height = DimenUtils.getStatusBarHeight(this);

            // a taller status bar on API 28+ only gets the padding in landscape
            if (height > dpToPx(24) && Build.VERSION.SDK_INT >= Build.VERSION_CODES.P){
                if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
                    appbar.setPadding(0, height, 0, 0);
                }
            } else {
                appbar.setPadding(0, height, 0, 0);
            }
        }

        YoYo.with(Techniques.SlideInDown).
                duration(300).
                playOn(findViewById(R.id.appbar));

        menusScrolled = true;
    }

    /**
     * Keeps the layout-stable and full-screen layout flags, so content does not jump when the bars
     * reappear.
     */
    @SuppressLint("InlinedApi")
    void showSystemUI() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {

            View decorView = getWindow().getDecorView();

            decorView.setSystemUiVisibility(
                    View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                            | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                            | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
            );
        }
    }

    /**
     * Adds the hide-navigation, fullscreen and immersive flags; in immersive mode an edge swipe
     * brings the bars back, which initSystemUiHandler reverses while the menus are hidden.
     */
    @SuppressLint("InlinedApi")
    void hideSystemUI() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {

            View decorView = getWindow().getDecorView();

            decorView.setSystemUiVisibility(
                    View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                            | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                            | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                            | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION // hide nav bar
                            | View.SYSTEM_UI_FLAG_FULLSCREEN
                            | View.SYSTEM_UI_FLAG_IMMERSIVE
            );
        }
    }

    /**
     * Places the selection menu 80 units above the selection, else at the bottom minus 80, else 20
     * below the bottom. Example: top 120 gives 40; top 50 with bottom 90 gives 10; top 30 with
     * bottom 60 gives 80. The x position ends the menu at the selection's left edge, clamped at 0.
     */
    void showContextPopup(final int left, final int top, final int bottom) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                int actualTop = top - 80;
                if (actualTop < 0) {
                    actualTop = bottom;
                    actualTop -= 80;

                    if (actualTop < 0) {
                        actualTop = bottom + 20;
                    }
                }

                contextMenu.setVisibility(View.VISIBLE);

                ViewHelper.setX(
                        contextMenu,
                        Math.max(
                                DimenUtils.dipToPixels(getApplicationContext(), left) -
                                        contextMenu.getWidth(), 0
                        )
                );

                ViewHelper.setY(
                        contextMenu,
                        DimenUtils.dipToPixels(getApplicationContext(), actualTop)
                );
            }
        });
    }

    /**
     * Records the action and asks the page for the selection; the reply arrives in
     * onSelectionData.
     */
    public void noteClick(View v) {
        lastAction = ACTION_NOTE;
        vw.loadUrl("javascript:returnSelectionData('userdata-note');");

        contextMenu.setVisibility(View.GONE);
    }

    public void hilightClick(View v) {
        lastAction = ACTION_HILIGHT;
        vw.loadUrl("javascript:returnSelectionData('userdata-highlight');");

        contextMenu.setVisibility(View.GONE);
    }

    /**
     * Sends the same request as hilightClick; only lastAction differs, which makes onSelectionData
     * open the search.
     */
    public void searchClick(View v) {
        lastAction = ACTION_SEARCH;
        vw.loadUrl("javascript:returnSelectionData('userdata-highlight');");

        contextMenu.setVisibility(View.GONE);
    }

    /**
     * Page up and page down keys turn pages on key release while nothing is loading; the event
     * still goes on to the default dispatch.
     */
    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        if (!loading) {
            if (event.getAction() == KeyEvent.ACTION_UP) {
                if (event.getKeyCode() == KeyEvent.KEYCODE_PAGE_UP) {
                    goBack();
                } else {
                    if (event.getKeyCode() == KeyEvent.KEYCODE_PAGE_DOWN) {
                        goForward();
                    }
                }
            }
        }

        return super.dispatchKeyEvent(event);
    }
}
