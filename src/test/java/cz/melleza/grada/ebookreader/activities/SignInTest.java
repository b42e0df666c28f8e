package cz.melleza.grada.ebookreader.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.provider.Settings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import cz.melleza.grada.ebookreader.AppTestBase;
import cz.melleza.grada.ebookreader.R;
import cz.melleza.grada.ebookreader.rest.entities.UserInfo;
import cz.melleza.grada.ebookreader.stub.LibraryServer;
import cz.melleza.grada.ebookreader.tools.CryptographyHelper;
import cz.melleza.grada.ebookreader.tools.settings.BookportSettings;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.security.interfaces.RSAPrivateKey;
import java.security.interfaces.RSAPublicKey;

/** From the library's sign-in page to the dashboard. */
public class SignInTest extends AppTestBase {
    /**
     * The bundled asset the WebView shows when a page fails to load or there is no connection.
     */
    private static final String ERROR_PAGE = "file:///android_asset/error.html";

    private LoginActivity start() {
        return Robolectric.buildActivity(LoginActivity.class).setup().get();
    }

    private static WebView web(LoginActivity login) {
        return login.findViewById(R.id.activity_login_wvContent);
    }

    private static WebViewClient client(LoginActivity login) {
        return shadowOf(web(login)).getWebViewClient();
    }

    private void offline() {
        // With no active network info, the activity treats the device as offline.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
    }

    @Test
    public void signInOnThePageRegistersTheDeviceAndOpensTheDashboard() throws Exception {
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "a1b2c3d4");
        LoginActivity login = start();
        String page = shadowOf(web(login)).getLastLoadedUrl();
        // The sign-in URL ends with the device id: "AI" followed by the ANDROID_ID set above.
        assertEquals(server.loginUrl() + "AIa1b2c3d4", page); // no DRM id, no instance id: ANDROID_ID

        // The login form's result comes back as a redirect; the client consumes it and starts
        // registration instead of loading it.
        assertTrue(client(login).shouldOverrideUrlLoading(web(login), LibraryServer.submitLogin(page, LibraryServer.SAMPLE_USER, LibraryServer.SAMPLE_PASSWORD)));
        // Registration runs asynchronously, so the test waits until the activity finishes.
        waitFor(login::isFinishing);

        assertEquals(DashboardActivity.class.getName(), shadowOf(login).getNextStartedActivity().getComponent().getClassName());
        LibraryServer.Device device = server.devices.get("AIa1b2c3d4");
        assertEquals(device.accessKey, BookportSettings.getAccessKey(app));
        assertEquals(LibraryServer.SAMPLE_USER, BookportSettings.getUserInfo(app).getUserName());
        assertEquals("Android", device.info.getPlatform());
        RSAPublicKey publicKey = BookportSettings.getPublicKey(app);
        assertEquals(device.publicKey, publicKey);
        // The stored public key is the one the server received, and the private key shares its
        // modulus, so the two form a key pair.
        assertEquals(publicKey.getModulus(), ((RSAPrivateKey) CryptographyHelper.getPrivateKey(app)).getModulus());
        assertTrue(BookportSettings.getHasBeenLoggedoutDueNewDeviceId(app));
    }

    @Test
    public void aWrongPasswordShowsTheFailureAndTheSignInPageAgain() throws Exception {
        LoginActivity login = start();
        String page = shadowOf(web(login)).getLastLoadedUrl();
        String redirect = LibraryServer.submitLogin(page, LibraryServer.SAMPLE_USER, "spatneheslo");
        // A wrong password makes the server redirect to the fail address.
        assertEquals("http://fail", redirect);

        assertTrue(client(login).shouldOverrideUrlLoading(web(login), redirect)); // the fail address itself is not loaded
        idle();
        assertEquals(app.getString(R.string.activity_login_msg_loginFailed), ShadowToast.getTextOfLatestToast());
        // After the failure toast the sign-in page itself is reloaded.
        assertEquals(page, shadowOf(web(login)).getLastLoadedUrl());
        // The reload carries the app header naming the platform and app version.
        assertEquals("Android/0.2.0", shadowOf(web(login)).getLastAdditionalHttpHeaders().get("X-BookportApp"));
        assertFalse(login.isFinishing());
        // A failed sign-in stores no access key and registers no device.
        assertNull(BookportSettings.getAccessKey(app));
        assertTrue(server.devices.isEmpty());
    }

    @Test
    public void aPageThatFailsShowsTheErrorPageAndPullToRefreshReloadsTheLastGoodPage() throws Exception {
        LoginActivity login = start();
        WebView web = web(login);
        String other = server.baseUrl() + "Account/ForgottenPassword";
        // Navigation to another page of the library site is loaded directly into the WebView.
        client(login).shouldOverrideUrlLoading(web, other);
        assertEquals(other, shadowOf(web).getLastLoadedUrl());

        client(login).onReceivedError(web, WebViewClient.ERROR_HOST_LOOKUP, "net::ERR", other);
        assertEquals(ERROR_PAGE, shadowOf(web).getLastLoadedUrl());
        // Handing the error page through the client keeps it from being recorded as the page to
        // reload.
        client(login).shouldOverrideUrlLoading(web, ERROR_PAGE); // the error page is not a page to go back to
        // SwipeRefreshLayout offers no getter for its listener, so the private field is read by
        // reflection to trigger a refresh.
        Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
        listener.setAccessible(true);
        ((SwipeRefreshLayout.OnRefreshListener) listener.get(login.swipeLayout)).onRefresh();
        // The refresh reloads the last page that loaded successfully, not the error page.
        assertEquals(other, shadowOf(web).getLastLoadedUrl());

        offline();
        client(login).shouldOverrideUrlLoading(web, other);
        // While offline, navigation shows the error page instead of the requested page.
        assertEquals(ERROR_PAGE, shadowOf(web).getLastLoadedUrl());
    }

    @Test
    public void startAndSignInBranches() throws Exception {
        // offline: the message, and the screen closes
        offline();
        LoginActivity login = start();
        assertEquals(app.getString(R.string.activity_login_msg_NoInternetCannotLogin), ShadowToast.getTextOfLatestToast());
        assertTrue(login.isFinishing());
        // Offline at start, nothing is loaded into the WebView.
        assertNull(shadowOf(web(login)).getLastLoadedUrl());

        // a user already stored: straight to the dashboard
        UserInfo user = new UserInfo();
        user.setUserName(LibraryServer.SAMPLE_USER);
        BookportSettings.setUserInfo(app, user);
        // The network is still offline here, so a stored user goes to the dashboard without any
        // network check.
        login = start();
        assertTrue(login.isFinishing());
        assertEquals(DashboardActivity.class.getName(), shadowOf(login).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void aSignInTheServerCannotCompleteLeavesNothingBehind() throws Exception {
        LoginActivity login = start();
        String redirect = LibraryServer.submitLogin(shadowOf(web(login)).getLastLoadedUrl(), LibraryServer.SAMPLE_USER, LibraryServer.SAMPLE_PASSWORD);
        // The server stops after handing out the redirect, so device registration cannot reach it.
        server.stop();
        client(login).shouldOverrideUrlLoading(web(login), redirect);
        waitFor(login::isFinishing);

        assertEquals(app.getString(R.string.activity_login_msg_UnexpectedErrorDuringLogin), ShadowToast.getTextOfLatestToast());
        // After the failure, the access key, user and public key all stay unset, and no dashboard
        // is started.
        assertNull(BookportSettings.getAccessKey(app));
        assertNull(BookportSettings.getUserInfo(app));
        assertNull(BookportSettings.getPublicKey(app));
        assertNull(shadowOf(login).getNextStartedActivity());
    }
}
