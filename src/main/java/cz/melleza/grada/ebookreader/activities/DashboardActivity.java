package cz.melleza.grada.ebookreader.activities;

import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Toast;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import butterknife.BindView;

import com.squareup.otto.Subscribe;

import cz.melleza.grada.ebookreader.R;
import cz.melleza.grada.ebookreader.activities.base.BaseBookportActivity;
import cz.melleza.grada.ebookreader.bus.events.ConfirmLogout;
import cz.melleza.grada.ebookreader.fragments.dialogs.ConfirmLogoutDialogFragment;
import cz.melleza.grada.ebookreader.rest.BookportProxy;
import cz.melleza.grada.ebookreader.services.BorrowedBooksService;
import cz.melleza.grada.ebookreader.tools.ConnectivityTools;
import cz.melleza.grada.ebookreader.tools.CryptographyHelper;
import cz.melleza.grada.ebookreader.tools.logging.Logger;
import cz.melleza.grada.ebookreader.tools.settings.BookportSettings;
import cz.melleza.grada.ebookreader.tools.worker.IWorkerErrorCallBack;
import cz.melleza.grada.ebookreader.rest.BookportConstants;
import cz.melleza.grada.ebookreader.BuildConfig;

import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.UUID;

/**
 * Dashboard that browses the site in a WebView, with a bottom navigation bar, swipe-to-refresh and
 * logout. The access key is sent as a request header only on navigations that pass isBookportUrl.
 */
public class DashboardActivity extends BaseBookportActivity implements SwipeRefreshLayout.OnRefreshListener {

    /**
     * Local page shown when offline, on a load error or on timeout. URLs are compared to it
     * exactly, so a navigation to it is redirected to lastNonErrorUrl instead.
     */
    public static final String ERROR_URL = "file:///android_asset/error.html";
    @BindView(R.id.activity_dashboard_vwContent) WebView vwContent;
    @BindView(R.id.activity_dashboard_list_slrContainer) SwipeRefreshLayout mSrlContainer;
    @BindView(R.id.toolbar_navigation_bottom_btnHome) ImageButton btnHome;
    @BindView(R.id.toolbar_navigation_bottom_btnProfile) ImageButton btnProfile;
    @BindView(R.id.toolbar_navigation_bottom_btnBroswe) ImageButton btnBroswe;
    @BindView(R.id.toolbar_navigation_bottom_llHome) LinearLayout llHome;
    @BindView(R.id.toolbar_navigation_bottom_llProfile) LinearLayout llProfile;
    @BindView(R.id.toolbar_navigation_bottom_llBroswe) LinearLayout llBroswe;
    @BindView(R.id.activity_dashboard_list_imvContainer) ImageView loadingBar;

    public static final int REQUEST_PROFILE = 1157;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_dashboard);


        // Logout runs on a worker, so the rest of onCreate still runs after it is started.
        checkIfLogoutNeedeed();

        mSrlContainer.setOnRefreshListener(this);

        // The borrowed-books list opens on top unless the caller passes this extra as true; no
        // extras counts as false.
        if (getIntent().getExtras() == null || !getIntent().getExtras().getBoolean(ProfileActivity.EXTRA_DO_NOT_START_BOORROWED_BOOKS, false))
            gotoBoorrowedBooks();
        initWebView();
        // Only on a fresh start; on recreation the page history comes back through restoreState.
        if (savedInstanceState == null) {
            lastNonErrorUrl = "https://www.bookport.cz";
            vwContent.loadUrl(lastNonErrorUrl);
        }
        initUi();
    }

    private void checkIfLogoutNeedeed() {
        long latAccesKeyRefresh = BookportSettings.getLatAccesKeyRefresh(getApplicationContext());
        // 2592000000 ms = 30 days × 24 h × 3600 s × 1000 ms since the last access-key refresh.
        if (GregorianCalendar.getInstance().getTimeInMillis() - latAccesKeyRefresh > 2592000000l) { // 30dnu
            Toast.makeText(getApplicationContext(), getString(R.string.activityDashboard_msg_accessTokenExpired), Toast.LENGTH_SHORT).show();
            logout();
        }
        else if(!BookportSettings.getHasBeenLoggedoutDueNewDeviceId(getApplicationContext())){
            logout();
        }
    }


    /**
     * Called by the system, as part of destroying an
     * activity due to a configuration change, when it is known that a new
     * instance will immediately be created for the new configuration.  You
     * can use this method to save state information with the activity so
     * that it can be recreated with either {@link #onCreate} or
     * {@link #onRestoreInstanceState}. Note that it is important to save
     * persistent data in {@link #onPause} instead of {@link #onSaveInstanceState}
     * because the latter is not part of the lifecycle callbacks, so will not
     * be called in every situation as described in its documentation.
     *
     * @param outState Bundle in which to place the saved state.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        // WebView history goes into the same bundle and is read back in onRestoreInstanceState.
        vwContent.saveState(outState);
        outState.putString("lastNonErrorUrl", lastNonErrorUrl);
        super.onSaveInstanceState(outState);
    }

    /**
     * This method is called after {@link #onStart} when the activity is
     * being re-initialized from a previously saved state, given here in
     * <var>savedInstanceState</var>.  Most implementations will simply use {@link #onCreate}
     * to restore their state, but it is sometimes convenient to do it here
     * after all of the initialization has been done or to allow subclasses to
     * decide whether to use your default implementation.  The default
     * implementation of this method performs a restore of any view state that
     * had previously been frozen by {@link #onSaveInstanceState}.
     * <p>
     * <p>This method is called between {@link #onStart} and
     * {@link #onPostCreate}.
     *
     * @param savedInstanceState the data most recently supplied in {@link #onSaveInstanceState}.
     * @see #onCreate
     * @see #onPostCreate
     * @see #onResume
     * @see #onSaveInstanceState
     */
    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        vwContent.restoreState(savedInstanceState);
        lastNonErrorUrl = savedInstanceState.getString("lastNonErrorUrl");
    }

    private void gotoBoorrowedBooks() {
        startActivity(new Intent(DashboardActivity.this, BorrowedBookListActivity.class));
    }

    private void initWebView() {
        vwContent.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                if (ConnectivityTools.isOnline(getApplicationContext())) {
                    if (url.equals(ERROR_URL))
                        loadUrlWithHeaders(view, lastNonErrorUrl);
                    else {
                        lastNonErrorUrl = url;
                        loadUrlWithHeaders(view, url);
                    }
                    loadingBar.setVisibility(View.VISIBLE);
                } else {
                    // lastNonErrorUrl is left unchanged so a later reload retries the page that
                    // failed.
                    loadingBar.setVisibility(View.GONE);
                    vwContent.loadUrl(ERROR_URL);
                }
                return true;
            }

            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                // Cancel the watchdog so it does not load the error page a second time.
                if (wdTimer != null) {
                    wdTimer.cancel();
                    wdTimer = null;
                }
                view.stopLoading();
                loadingBar.setVisibility(View.GONE);
                vwContent.loadUrl(ERROR_URL);
            }

            /**
             * Notify the host application that a page has started loading.
             * This method is called once for each main frame load so a page with iframes or framesets will call onPageStarted
             * once and onPageFinished once. It will not be called for
             * same page navigations.
             *
             * @param view    The WebView that is initiating the callback.
             * @param url     The url to be loaded.
             * @param favicon The favicon for this page if it already exists in the
             *                database.
             */
            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                // Watchdog: each page start replaces any pending timer. If neither onPageFinished
                // nor onReceivedError cancels it within DEFAULT_TIMEOUT, the error page is loaded.
                // Timer runs on its own thread, so the WebView is touched only through
                // runOnUiThread.
                if (wdTimer != null) {
                    wdTimer.cancel();
                    wdTimer = null;
                }
                wdTimer = new Timer();
                wdTimer.schedule(new TimerTask() {
                    @Override
                    public void run() {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                vwContent.loadUrl(ERROR_URL);
                            }
                        });
                    }
                }, DEFAULT_TIMEOUT);
                loadingBar.setVisibility(View.VISIBLE);
                super.onPageStarted(view, url, favicon);
            }

            /**
             * Notify the host application that a page has finished loading.
             * This method is called only for main frame. When onPageFinished() is called, the rendering picture may not be updated yet.
             *
             * @param view The WebView that is initiating the callback.
             * @param url  The url of the page.
             */
            @Override
            public void onPageFinished(WebView view, String url) {

                // Also stops the swipe-refresh spinner started by onRefresh.
                if (wdTimer != null) {
                    wdTimer.cancel();
                    wdTimer = null;
                }
                loadingBar.setVisibility(View.GONE);
                mSrlContainer.setRefreshing(false);
                super.onPageFinished(view, url);
            }
        });
        vwContent.getSettings().setBuiltInZoomControls(true);
        vwContent.getSettings().setDisplayZoomControls(false);
        // Pages are always fetched from the network.
        vwContent.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
        vwContent.getSettings().setJavaScriptEnabled(true);
        vwContent.getSettings().setLayoutAlgorithm(WebSettings.LayoutAlgorithm.NORMAL);
        // Page script sees this activity as "OfflineBridge"; only methods marked
        // @JavascriptInterface, here reloadPage, are callable.
        vwContent.addJavascriptInterface(this, "OfflineBridge");


    }


    /**
     * Called from page script on a WebView background thread, so the reload is posted to the UI
     * thread.
     */
    @android.webkit.JavascriptInterface
    public void reloadPage(){
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                reloadContent();
            }
        });
    }

    /**
     * Headers carrying the access key go only to URLs accepted by isBookportUrl; all others load
     * without them.
     */
    private void loadUrlWithHeaders(WebView view, String url) {
        if (isBookportUrl(url))
            view.loadUrl(url, getExtraHeaders());
        else
            view.loadUrl(url);
    }

    private static boolean isBookportUrl(String url) {
        if (url == null)
            return false;
        Uri uri = Uri.parse(url);
        String host = uri.getHost();
        if (host == null || !"https".equalsIgnoreCase(uri.getScheme()))
            return false;
        host = host.toLowerCase();
        return host.equals("bookport.cz") || host.endsWith(".bookport.cz");
    }

    /**
     * Built per call so the current access key is read each time.
     */
    private Map<String, String> getExtraHeaders() {
        Map<String, String> res = new HashMap<>();
        res.put(BookportConstants.BOOKPORT_APP_HEADER, String.format("%s/%s", "Android", BuildConfig.VERSION_NAME));
        res.put(BookportConstants.BOOKPORT_AUTH_HEADER, BookportSettings.getAccessKey(getApplicationContext()));
        res.put(BookportConstants.BOOKPORT_VERSION_HEADER, BuildConfig.VERSION_NAME);
        return res;
    }


    /**
     * Watchdog for the page load in progress; null once a load finishes or fails.
     */
    Timer wdTimer = new Timer();
    /**
     * 15000 ms = 15 s.
     */
    final long DEFAULT_TIMEOUT = 15000l;
    /**
     * Target of reloads and of redirects away from the error page.
     */
    String lastNonErrorUrl;
    /**
     * Id of the logout dialog last shown; confirmations carrying any other id are ignored.
     */
    UUID logoutId;

    @Override
    public void onBackPressed() {
        // Back steps through WebView history before leaving the activity.
        if(vwContent.canGoBack())
            vwContent.goBack();
        else
            super.onBackPressed();
    }
    //<editor-fold desc="Menu">
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_dashboard, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        int id = item.getItemId();

        switch (id) {
            case R.id.menu_dashboard_logout:
                showLogoutDialog();
                break;
            case R.id.menu_dashboard_my_books:
                gotoBoorrowedBooks();
                break;
        }
        return super.onOptionsItemSelected(item);
    }
    //</editor-fold>

    //<editor-fold desc="Logout">
    public void logout() {
        // Deregisters the device on a worker. Local data is cleared whether the call succeeds or
        // throws, so the user is signed out locally either way.
        runWorkerAsync(() -> {
            BookportProxy proxy = new BookportProxy(getApplicationContext());
            proxy.deregisterDevice().execute();
            return null;
        }, getString(R.string.globals_please_wait), getString(R.string.activity_dashboard_msg_logging_out), new IWorkerErrorCallBack<Void>() {
            @Override
            public void onException(Exception e) {
                Logger.LogError("ProfileActivity", "logout", e);
                cleanAndClose();
            }

            @Override
            public void onSucess(Void aVoid) {
                cleanAndClose();
            }
        });
    }

    /**
     * Clears stored credentials and all books. Failure removing the private key is logged and does
     * not stop the switch to login.
     */
    private void cleanAndClose() {
        BookportSettings.setAccessKey(getApplicationContext(), null);
        BookportSettings.setUserInfo(getApplicationContext(), null);
        BookportSettings.setPublicKey(getApplication(), null);
        BookportSettings.setAzureQueueInfo(getApplication(), null);
        BorrowedBooksService.removeAllBooks(getApplicationContext());
        try {
            CryptographyHelper.removePrivateKey(getApplicationContext());
        } catch (Exception e) {
            Logger.LogError("ProfileActivity", "logout", e);
        }
        showLoginScreen();
    }

    public void showLogoutDialog() {
        // Tag check keeps repeated taps from stacking dialogs. Each dialog gets a fresh id so a
        // confirmation from an earlier one is not acted on.
        if (getSupportFragmentManager().findFragmentByTag("confimrLogoutDialog") == null)
            ConfirmLogoutDialogFragment.newInstance(logoutId = UUID.randomUUID()).show(getSupportFragmentManager(), "confimrLogoutDialog");
    }

    /**
     * Bus event posted by the logout dialog; matched by id to the dialog this activity opened.
     */
    @Subscribe
    public void onLogoutConfirmed(ConfirmLogout event) {
        if (event.getId().equals(logoutId)) {
            logout();
        }
    }

    private void showLoginScreen() {
        Intent intent = new Intent(this, LoginActivity.class);
        // CLEAR_TOP drops activities above an existing login screen in the task; finish closes the
        // dashboard.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);
        finish();
    }
    //</editor-fold>

    //<editor-fold desc="Navigation">
    private void initUi() {

        btnHome.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                gotoBoorrowedBooks();
            }
        });
        btnProfile.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivityForResult(new Intent(DashboardActivity.this, ProfileActivity.class), REQUEST_PROFILE);
            }
        });
        btnBroswe.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // loadUrl from app code does not pass through shouldOverrideUrlLoading, so this
                // load sends no extra headers and leaves lastNonErrorUrl unchanged.
                vwContent.loadUrl("https://www.bookport.cz");
            }
        });
        llHome.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                gotoBoorrowedBooks();
            }
        });
        llProfile.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(DashboardActivity.this, ProfileActivity.class));
            }
        });
        llBroswe.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                vwContent.loadUrl("https://www.bookport.cz");

            }
        });
    }
    //</editor-fold>

    //<editor-fold desc="Loading">


    /**
     * Called when a swipe gesture triggers a refresh.
     */
    @Override
    public void onRefresh() {
        reloadContent();
    }

    /**
     * Reloads lastNonErrorUrl rather than the current page, which may be the error page.
     */
    private void reloadContent() {
        if (ConnectivityTools.isOnline(getApplicationContext()))
            vwContent.loadUrl(lastNonErrorUrl);
        else {
            loadingBar.setVisibility(View.GONE);
            vwContent.loadUrl(ERROR_URL);
        }
    }

    boolean wasLoaded = false;

    @Override
    public void onResume() {
        super.onResume();

        // wasLoaded skips the first resume right after onCreate. On later resumes, an error page
        // still showing triggers a retry.
        if (wasLoaded && vwContent.getUrl() != null && vwContent.getUrl().toLowerCase().equals(ERROR_URL))
            reloadContent();

        wasLoaded = true;
    }

    @Override
    protected void onDestroy() {
        // The watchdog would otherwise load the error page into the destroyed web view.
        if (wdTimer != null) {
            wdTimer.cancel();
            wdTimer = null;
        }
        super.onDestroy();
    }
    //</editor-fold>

}
