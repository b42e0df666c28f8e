/*
 * Signs the user in through a web login page and then sets up this device with the server.
 * onResume first makes sure all permissions are granted, then initApp either sends a user whose
 * info is already stored straight to the dashboard or, when online, loads the login page once into
 * the web view. The WebViewClient classifies each address the page navigates to; a success address
 * is handed to performLogin, which on a worker stores the access key, fetches user info, registers
 * the device and uploads a new RSA public key. The login address ends with a device id built from
 * a DRM unique id, a Firebase instance id or the Android id, tried in that order. If any setup
 * step fails, the stored key, user info and public key are cleared and the screen closes.
 */
package cz.melleza.grada.ebookreader.activities;

import android.content.Context;
import android.content.Intent;
import android.media.MediaDrm;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Message;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.Base64;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.Toast;
import android.widget.ViewSwitcher;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import butterknife.BindView;

import com.google.firebase.iid.FirebaseInstanceId;
import com.jaredrummler.android.device.DeviceName;

import cz.melleza.grada.ebookreader.R;
import cz.melleza.grada.ebookreader.activities.base.BaseBookportActivity;
import cz.melleza.grada.ebookreader.rest.BookportProxy;
import cz.melleza.grada.ebookreader.rest.entities.DeviceInfo;
import cz.melleza.grada.ebookreader.rest.entities.PublicKeyInfo;
import cz.melleza.grada.ebookreader.rest.entities.UserInfo;
import cz.melleza.grada.ebookreader.rest.interfaces.IBookportProxy;
import cz.melleza.grada.ebookreader.services.PermissionService;
import cz.melleza.grada.ebookreader.tools.ConnectivityTools;
import cz.melleza.grada.ebookreader.tools.CryptographyHelper;
import cz.melleza.grada.ebookreader.tools.logging.Logger;
import cz.melleza.grada.ebookreader.tools.settings.BookportSettings;
import cz.melleza.grada.ebookreader.tools.worker.IWorkerErrorCallBack;
import cz.melleza.grada.ebookreader.rest.BookportConstants;
import cz.melleza.grada.ebookreader.BuildConfig;

import java.security.KeyPair;
import java.security.interfaces.RSAPublicKey;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.Callable;

public class LoginActivity extends BaseBookportActivity {
    private final String SUCCESS_URI = "http://success";
    private final String FAIL_URI = "http://fail";
    /**
     * Query parameter of the success address whose value performLogin stores as the access key.
     */
    private final String ACCESS_KEY_PARAM = "access_key";
    /**
     * Passed to PermissionService when onResume asks for missing permissions;
     * onRequestPermissionsResult does not check it.
     */
    public static final int PERMISSIONS_REQUEST_CODE = 563;
    @BindView(R.id.activity_login_wvContent)
    WebView wvContent;
    @BindView(R.id.activity_login_vsSwitcher)
    ViewSwitcher vsSwitcher;
    @BindView(R.id.activity_login_ivProgress)
    ImageView ivProgress;

    /**
     * Set only in shouldOverrideUrlLoading, so it stays null until the first navigation after the
     * initial load; pull-to-refresh reloads it, or falls back to the login page while it is null.
     */
    private String previousNonErrorUrl;
    /**
     * Local page shown when offline or when a load other than the success address fails;
     * onBackPressed restarts the login from it.
     */
    private String errorUrl = "file:///android_asset/error.html";

    SwipeRefreshLayout swipeLayout;
    /**
     * Set after the first load so later resumes, which call initApp again, do not reconfigure the
     * view or restart the login page.
     */
    boolean wasWvLoaded = false;

    PermissionService permissionService;

    /**
     * Classification returned by getUrlType; it picks the branch in shouldOverrideUrlLoading and
     * decides whether onPageFinished and onReceivedError act.
     */
    public enum LoginUrlType {
        Sucess,
        Failed,
        Unknown
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);
        // Called after setContentView because initUi looks up the swipe layout in that layout.
        initUi();

        // Created here because onResume, which follows onCreate, uses it on every resume.
        permissionService = new PermissionService(this.getApplicationContext());
    }

    /**
     * Runs on each resume once every permission is granted. Stored user info means a finished
     * login, so the dashboard opens and this screen closes; a new login needs a connection, and
     * without one the screen closes with a message.
     */
    private void initApp() {
        if (BookportSettings.getUserInfo(getApplicationContext()) != null) {
            goToDasboard();
            finish();
        } else {

            //we need to be online in order to log in.
            if (!ConnectivityTools.isOnline(getApplicationContext())) {
                Toast.makeText(this, R.string.activity_login_msg_NoInternetCannotLogin, Toast.LENGTH_SHORT).show();
                this.finish();
            } else {
                initWebView();
            }

        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // When permissions are missing, the request is made instead of initApp;
        // onRequestPermissionsResult closes the screen unless all are granted, and initApp runs on
        // a later resume.
        if(!permissionService.areAllPermissionsGranted()){
            permissionService.requestPermissons(this, PERMISSIONS_REQUEST_CODE);
        }
        else{
            initApp();
        }
    }

    private void initUi() {

        swipeLayout =  findViewById(R.id.activity_login_slrContainer);
        // A pull reloads the last non-error address, which takes the user from the error page back
        // to the page that failed; onPageFinished turns the spinner off.
        swipeLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                if(!swipeLayout.isRefreshing()){
                    swipeLayout.setRefreshing(true);
                }

                if(previousNonErrorUrl != null) {
                    wvContent.loadUrl(previousNonErrorUrl);
                }
                else{
                    wvContent.loadUrl(getLoginUrl());
                }

            }
        });

        // The autofill flag exists only from Android 8.0 (API 26); it excludes the whole window
        // and all its views from autofill.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            getWindow().getDecorView().setImportantForAutofill(View.IMPORTANT_FOR_AUTOFILL_NO_EXCLUDE_DESCENDANTS);
        }
    }

    private void initWebView() {
        if (wasWvLoaded) {
            return;
        }

        // With multiple windows on, a page's request for a new window reaches onCreateWindow,
        // which opens the link in an external app through ACTION_VIEW instead of in this view.
        wvContent.getSettings().setSupportMultipleWindows(true);
        wvContent.setWebChromeClient(new WebChromeClient() {
            @Override
            public boolean onCreateWindow(WebView view, boolean isDialog, boolean isUserGesture, Message resultMsg) {

                // The hit test result holds the link the user last touched, so its extra is the
                // address to open.
                WebView.HitTestResult result = view.getHitTestResult();
                String data = result.getExtra();
                Context context = view.getContext();
                Intent browser = new Intent(Intent.ACTION_VIEW, Uri.parse(data));
                context.startActivity(browser);

                // Returning false tells the WebView that no new window was created for the
                // request.
                return false;
            }
        });

        wvContent.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {

                super.onPageFinished(view, url);
                // Wrapped in runOnUiThread so the spinner is always changed on the UI thread.
                LoginActivity.this.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if(swipeLayout.isRefreshing()){
                            swipeLayout.setRefreshing(false);
                        }
                    }
                });




                // Moves the switcher on to the swipe layout with the web view once a page has
                // finished, unless the switcher already shows that layout or the page is the
                // success address, whose branch moves the switcher back with showPrevious.
                if(vsSwitcher.getCurrentView() != swipeLayout && getUrlType(url) != LoginUrlType.Sucess) {
                    vsSwitcher.showNext();
                }
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {

                // Every address except the local error page is recorded, so refresh goes back to
                // the page the user was on before the error.
                if(!url.equals(errorUrl)){
                    previousNonErrorUrl = url;
                }

                // Offline, any navigation is sent to the local error page instead.
                if (ConnectivityTools.isOnline(getApplicationContext())) {

                    switch (getUrlType(url)) {
                        case Failed:
                            // Shows the failure message and restarts at the login page so the user
                            // can sign in again.
                            Toast.makeText(LoginActivity.this, R.string.activity_login_msg_loginFailed, Toast.LENGTH_SHORT).show();
                            // True keeps the web view from going on to the fail address.
                            wvContent.loadUrl(getLoginUrl(), getExtraHeaders());
                            return true;
                        case Unknown:
                            // Other addresses are loaded again by this view with the app header
                            // from getExtraHeaders; returning true cancels the default load, which
                            // would not carry that header.
                            view.loadUrl(url, getExtraHeaders());
                            return true;
                        case Sucess:
                            // The blank page and the hidden view stop the web content while
                            // performLogin reads the access key from this address on a worker.
                            // True keeps the web view from requesting the address with the key.
                            wvContent.loadUrl("about:blank");
                            vsSwitcher.showPrevious();
                            wvContent.setVisibility(View.GONE);
                            performLogin(url);
                            return true;
                        default:
                            // Reached only if LoginUrlType gets a value that is not handled above.
                            throw new AssertionError("Invalid URL Type");

                    }

                } else {
                    view.loadUrl(errorUrl);
                    return true;
                }


            }

            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                // A load error for the success address is ignored so it cannot put the error page
                // over the login in progress; any other failing address is replaced by the local
                // error page.
                if (getUrlType(failingUrl) != LoginUrlType.Sucess) {
                    view.stopLoading();

                    view.loadUrl(errorUrl);
                }
            }
        });

        // Each page is fetched from the network without the cache; JavaScript is on for the login
        // page; pinch zoom works but the on-screen zoom buttons are hidden.
        wvContent.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
        wvContent.getSettings().setAllowContentAccess(true);
        wvContent.getSettings().setJavaScriptEnabled(true);
        wvContent.getSettings().setLayoutAlgorithm(WebSettings.LayoutAlgorithm.NORMAL);
        wvContent.getSettings().setBuiltInZoomControls(true);
        wvContent.getSettings().setDisplayZoomControls(false);

        // First load of the login page; wasWvLoaded is set afterwards so initWebView returns at
        // once on later calls.
        wvContent.loadUrl(getLoginUrl());
        wasWvLoaded = true;
    }

    /**
     * Every execute() call blocks the worker in turn, so the steps run in the order shown, and an
     * exception at any step skips the remaining steps and reaches onException.
     */
    private void performLogin(String url) {
        runWorkerAsync(new Callable<Void>() {
            @Override
            public Void call() throws Exception {
                //get access key
                Uri uri = Uri.parse(url);
                String akKey = uri.getQueryParameter(ACCESS_KEY_PARAM);
                // getQueryParameter decodes '+' as a space, so the spaces are turned back into '+'
                // to restore the key as sent.
                akKey = akKey.replace(' ', '+');

                //save access key
                saveLoginInfo(akKey);

                //read user info
                IBookportProxy client = new BookportProxy(getApplicationContext());
                // body() is the user info parsed from the response; it is stored as given.
                UserInfo ubi = client.getUserInfo().execute().body();
                saveUserInfo(ubi);

                //register device and upload public key
                DeviceInfo deviceInfo = new DeviceInfo();
                deviceInfo.setApplicationVersion(BuildConfig.VERSION_NAME);
                deviceInfo.setName(DeviceName.getDeviceName());
                deviceInfo.setPlatform("Android");
                client.setDeviceInfo(deviceInfo).execute();

                // A new RSA key pair is made for each login: the public half goes to the server in
                // XML form, the private half is stored through CryptographyHelper, and the public
                // key is also kept in settings.
                KeyPair keyPair = CryptographyHelper.generateRSAKeyPair();
                String pubKey = CryptographyHelper.getXMLPublicRSAKey(keyPair);
                PublicKeyInfo pubKeyInfo = new PublicKeyInfo();
                pubKeyInfo.setKeyFormat(BookportConstants.XML_KEY_FORMAT);
                pubKeyInfo.setKey(pubKey);
                client.uploadPublicKey(pubKeyInfo).execute();
                CryptographyHelper.savePrivateKey(keyPair, getApplicationContext());

                //save public key to app config
                BookportSettings.setPublicKey(LoginActivity.this.getApplication(), (RSAPublicKey) keyPair.getPublic());
                BookportSettings.setHasBeenLoggedoutDueNewDeviceId(LoginActivity.this.getApplication(), true);
                return null;
            }
        }, getString(R.string.globals_please_wait), getString(R.string.activity_login_msg_Logging), new IWorkerErrorCallBack<Void>() {
            @Override
            public void onException(Exception ex) {
                //error
                //show webview again
                wvContent.setVisibility(View.VISIBLE);
                //clean all in case something was changed
                BookportSettings.setAccessKey(getApplicationContext(), null);
                BookportSettings.setUserInfo(getApplicationContext(), null);
                BookportSettings.setPublicKey(LoginActivity.this.getApplication(), null);
                Toast.makeText(LoginActivity.this, R.string.activity_login_msg_UnexpectedErrorDuringLogin, Toast.LENGTH_SHORT).show();
                finish();

            }

            @Override
            public void onSucess(Void result) {
                //OK
                goToDasboard();
                finish();
            }
        });
    }

    /**
     * One header whose value is "Android/" followed by the app version name; it is added to loads
     * made in shouldOverrideUrlLoading.
     */
    private Map<String, String> getExtraHeaders() {
        Map<String, String> headers = new HashMap<>();
        headers.put(BookportConstants.BOOKPORT_APP_HEADER, String.format("%s/%s", "Android", BuildConfig.VERSION_NAME));
        return headers;
    }

    @Override
    public void onBackPressed() {

        // On the error page, back clears the history and reloads the login page, so back never
        // leads to the error page or to pages before it; otherwise back moves through the web
        // history and leaves the screen only when that history is empty.
        if(errorUrl.equals(wvContent.getUrl())){
            wvContent.clearHistory();
            wvContent.loadUrl(getLoginUrl());
        }
        else if (wvContent.canGoBack()) {
            wvContent.goBack();
        } else {
            super.onBackPressed();
        }
    }


    private void saveUserInfo(UserInfo ub) {
        BookportSettings.setUserInfo(getApplicationContext(), ub);
    }

    private void saveLoginInfo(String accessKey) {
        BookportSettings.setAccessKey(getApplicationContext(), accessKey);

    }

    /**
     * Checks the success prefix first, then the fail prefix; any other address, including the
     * error page and the login page, is Unknown.
     */
    protected LoginUrlType getUrlType(String url) {
        if (url.startsWith(SUCCESS_URI)) {
            return LoginUrlType.Sucess;
        } else if (url.startsWith(FAIL_URI)) {
            return LoginUrlType.Failed;
        } else {
            return LoginUrlType.Unknown;
        }

    }

    /**
     * The device id is appended directly to the stored login address, with no separator added.
     */
    protected String getLoginUrl() {
        return BookportSettings.getLoginUrl(getApplicationContext()) + getDeviceID();
    }


    /**
     * On API 18 and newer, where MediaDrm exists, tries each of four fixed scheme UUIDs in order
     * and returns the device unique id of the first one that gives a non-empty value, Base64
     * encoded with NO_WRAP so there are no line breaks in the URL. An unsupported scheme or a
     * failed read is logged and the next scheme is tried; null means none worked.
     */
    private String getDRMId() {

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
            List<UUID> uuidsDrmToTry = Arrays.asList(
                    new UUID(1186680826959645954L, -5988876978535335093L)
                    , new UUID(-2129748144642739255L, 8654423357094679310L)
                    , new UUID(-1301668207276963122L, -6645017420763422227L)
                    , new UUID(-7348484286925749626L, -6083546864340672619L));
            for (UUID uuid : uuidsDrmToTry) {
                try {
                    MediaDrm mediaDrm = new MediaDrm(uuid);
                    byte[] bytes;
                    try {
                        bytes = mediaDrm.getPropertyByteArray(MediaDrm.PROPERTY_DEVICE_UNIQUE_ID);
                    } finally {
                        // Released in finally so the MediaDrm is freed even if reading the
                        // property throws.
                        mediaDrm.release();
                    }
                    if (null != bytes && bytes.length > 0) {
                        return Base64.encodeToString(bytes, Base64.NO_WRAP);
                    }
                } catch (Exception e) {
                    Logger.LogError("LoginActivity", "getDRMId", e);
                }
            }
        }
        return null;
    }

    /**
     * The two-letter prefix marks the source of the id: "DI" for the DRM id, "II" for the Firebase
     * instance id, "AI" for the Android id. For example, DRM bytes that encode to "QUJD" give
     * "DIQUJD". The instance id is read even when a DRM id is found.
     */
    protected String getDeviceID() {
        String drmId = getDRMId();
        String instanceId = FirebaseInstanceId.getInstance().getId();
        if (!TextUtils.isEmpty(drmId)) {
            return "DI" + drmId;
        } else if (!TextUtils.isEmpty(instanceId)) {
            return "II" + instanceId;
        } else {
            return "AI" + Settings.Secure.getString(getApplicationContext().getContentResolver(),
                    Settings.Secure.ANDROID_ID);
        }
    }

    /**
     * Only starts the dashboard; each caller finishes this activity itself.
     */
    private void goToDasboard() {
        Intent intent = new Intent(this, DashboardActivity.class);
        startActivity(intent);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if(!permissionService.areAllPermissionsGranted()){
            finish();
        }
    }
}
