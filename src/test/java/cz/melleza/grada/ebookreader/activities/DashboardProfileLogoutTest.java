package cz.melleza.grada.ebookreader.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;

import cz.melleza.grada.ebookreader.AppTestBase;
import cz.melleza.grada.ebookreader.R;
import cz.melleza.grada.ebookreader.bus.BusProvider;
import cz.melleza.grada.ebookreader.bus.events.ConfirmLogout;
import cz.melleza.grada.ebookreader.db.DbOpenHelper;
import cz.melleza.grada.ebookreader.rest.entities.AzureQueueInfo;
import cz.melleza.grada.ebookreader.rest.entities.UserInfo;
import cz.melleza.grada.ebookreader.services.BorrowedBooksService;
import cz.melleza.grada.ebookreader.stub.StandInApp;
import cz.melleza.grada.ebookreader.tools.CryptographyHelper;
import cz.melleza.grada.ebookreader.tools.settings.BookportSettings;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.security.interfaces.RSAPrivateKey;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

/** The dashboard, the profile and logout. */
public class DashboardProfileLogoutTest extends AppTestBase {
    private static final String SITE = "https://www.bookport.cz";
    /**
     * The page the dashboard loads in place of any page that fails.
     */
    private static final String ERROR_PAGE = DashboardActivity.ERROR_URL;

    /** Signed in as after the sign-in page, the device registered anew. */
    private String signedIn() throws Exception {
        signIn();
        // True marks the device as registered anew; a test that sets it false expects a logout at
        // start.
        BookportSettings.setHasBeenLoggedoutDueNewDeviceId(app, true);
        return BookportSettings.getAccessKey(app);
    }

    /** The dashboard as the profile's browse button opens it: without my books on top. */
    private static DashboardActivity dashboard() {
        // With this extra set, the dashboard does not open the borrowed-books screen on top.
        Intent intent = new Intent().putExtra(ProfileActivity.EXTRA_DO_NOT_START_BOORROWED_BOOKS, true);
        return Robolectric.buildActivity(DashboardActivity.class, intent).setup().get();
    }

    private static List<String> started(Activity activity) {
        List<String> names = new ArrayList<>();
        // Each getNextStartedActivity call removes one intent and returns null once the queue is
        // empty, so a later call only sees activities started since. Names are relative to the
        // package, e.g. ".activities.LoginActivity".
        for (Intent i; (i = shadowOf(activity).getNextStartedActivity()) != null; ) {
            names.add(i.getComponent().getShortClassName());
        }
        return names;
    }

    /** Opens the logout dialog from the menu and answers yes. */
    private static void confirmLogout(FragmentActivity activity, int menuItem) {
        shadowOf(activity).clickMenuItem(menuItem);
        idle();
        // The tag string must match the one the app registers the dialog under, spelling included.
        DialogFragment dialog = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("confimrLogoutDialog");
        ((AlertDialog) dialog.getDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    }

    private NetworkInfo network;

    private void setOnline(boolean online) {
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // The first call keeps the real network info, so going online again restores it; a null
        // active network means offline.
        network = network == null ? cm.getActiveNetworkInfo() : network;
        shadowOf(cm).setActiveNetworkInfo(online ? network : null);
    }

    /** Everything a logout clears, the private key included (asked for with the old key). */
    private void assertLoggedOutLocally(String oldKey) throws Exception {
        assertNull(BookportSettings.getAccessKey(app));
        assertNull(BookportSettings.getUserInfo(app));
        assertNull(BookportSettings.getPublicKey(app));
        assertNull(BookportSettings.getAzureQueueInfo(app));
        assertEquals(0, DbOpenHelper.getInstance(app).getBookInfoDao().countOf());
        assertFalse(BorrowedBooksService.isBookDownloaded(app, 101));
        // The private key is only read under an access key, so the old key is restored briefly to
        // prove the key itself is gone, then cleared again.
        BookportSettings.setAccessKey(app, oldKey);
        assertNull(CryptographyHelper.getPrivateKey(app));
        BookportSettings.setAccessKey(app, null);
    }

    @Test
    public void logoutFromTheProfileDeregistersTheDeviceAndClearsEverything() throws Exception {
        String key = signedIn();
        StandInApp.placeBook(app, server, 101);
        BookportSettings.setAzureQueueInfo(app, new AzureQueueInfo());
        ProfileActivity profile = Robolectric.buildActivity(ProfileActivity.class).setup().get();

        shadowOf(profile).clickMenuItem(R.id.menu_profile_logout);
        idle();
        // A confirmation with a different random id must be ignored; the wait and idle give any
        // handler time to act before the profile is checked.
        BusProvider.getInstance().post(new ConfirmLogout(UUID.randomUUID())); // not the dialog that was opened
        Thread.sleep(300);
        idle();
        assertFalse(profile.isFinishing());
        assertNotNull(server.deviceByKey(key));

        DialogFragment dialog = (DialogFragment) profile.getSupportFragmentManager().findFragmentByTag("confimrLogoutDialog");
        ((AlertDialog) dialog.getDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor(profile::isFinishing);

        assertNull(server.deviceByKey(key)); // the key stops working at the server
        assertLoggedOutLocally(key);
        assertEquals(List.of(".activities.LoginActivity"), started(profile));
    }

    @Test
    public void logoutFromTheDashboardCompletesWhenTheServerCannotBeReached() throws Exception {
        String key = signedIn();
        StandInApp.placeBook(app, server, 101);
        DashboardActivity dashboard = dashboard();
        // The server is stopped before the confirmation, yet the local logout and the move to
        // sign-in still complete.
        server.stop();
        confirmLogout(dashboard, R.id.menu_dashboard_logout);
        waitFor(dashboard::isFinishing);

        assertLoggedOutLocally(key);
        assertEquals(List.of(".activities.LoginActivity"), started(dashboard));
    }

    @Test
    public void theProfileShowsTheVersionAndTheDownloadedBooksAgainstTheSoftLimit() throws Exception {
        signedIn();
        StandInApp.placeBook(app, server, 101);
        StandInApp.placeBook(app, server, 102);
        ProfileActivity profile = Robolectric.buildActivity(ProfileActivity.class).setup().get();
        assertEquals("0.2.0", ((TextView) profile.findViewById(R.id.activityProfile_tvVersion)).getText().toString());
        // Two downloaded books against a soft limit of 3.
        assertEquals("2/3", ((TextView) profile.findViewById(R.id.activityProfile_tvDownloadedBooks)).getText().toString());

        UserInfo user = BookportSettings.getUserInfo(app);
        user.setActiveOfflineBorrowsSoftUserLimit(0);
        BookportSettings.setUserInfo(app, user);
        profile = Robolectric.buildActivity(ProfileActivity.class).setup().get();
        // With a soft limit of 0, only the count is shown.
        assertEquals("2", ((TextView) profile.findViewById(R.id.activityProfile_tvDownloadedBooks)).getText().toString());

        // the bottom bar: browse opens the dashboard without my books on top
        profile.findViewById(R.id.toolbar_navigation_bottom_btnBroswe).performClick();
        Intent browse = shadowOf(profile).getNextStartedActivity();
        assertEquals(DashboardActivity.class.getName(), browse.getComponent().getClassName());
        assertTrue(browse.getBooleanExtra(ProfileActivity.EXTRA_DO_NOT_START_BOORROWED_BOOKS, false));
    }

    @Test
    public void anExpiredKeyOrADeviceNotRegisteredAnewLogsOutAtStart() throws Exception {
        String key = signedIn();
        // Puts the last key refresh 31 days back: 31L*24*3600*1000 is 2,678,400,000 ms, above the
        // int maximum of 2,147,483,647, so the long literal keeps the product from overflowing.
        app.getSharedPreferences(BookportSettings.SETTINGS_NAME, Context.MODE_PRIVATE).edit()
                .putLong(BookportSettings.LAST_ACCESS_KEY_REFRESH, System.currentTimeMillis() - 31L * 24 * 3600 * 1000).commit();
        DashboardActivity dashboard = dashboard();
        assertEquals(app.getString(R.string.activityDashboard_msg_accessTokenExpired), ShadowToast.getTextOfLatestToast());
        waitFor(dashboard::isFinishing);
        assertNull(server.deviceByKey(key));
        assertNull(BookportSettings.getAccessKey(app));
        assertEquals(List.of(".activities.LoginActivity"), started(dashboard));

        key = signedIn(); // signed in again after the logout: the app holds the new private key
        // The same modulus shows that the stored private key belongs to the public key of the new
        // sign-in.
        assertEquals(BookportSettings.getPublicKey(app).getModulus(), ((RSAPrivateKey) CryptographyHelper.getPrivateKey(app)).getModulus());
        // Not registered anew: opening the dashboard logs out and deregisters the new key as well.
        BookportSettings.setHasBeenLoggedoutDueNewDeviceId(app, false);
        dashboard = dashboard();
        waitFor(dashboard::isFinishing);
        assertNull(server.deviceByKey(key));
        assertEquals(List.of(".activities.LoginActivity"), started(dashboard));
    }

    @Test
    public void theDashboardShowsTheSiteWithTheAppHeadersOnlyOnTheLibrarysHttpsAddresses() throws Exception {
        String key = signedIn();
        // Built without the extra, so the borrowed-books screen opens on top.
        ActivityController<DashboardActivity> controller = Robolectric.buildActivity(DashboardActivity.class).setup();
        DashboardActivity dashboard = controller.get();
        WebView web = dashboard.findViewById(R.id.activity_dashboard_vwContent);
        WebViewClient client = shadowOf(web).getWebViewClient();
        assertEquals(SITE, shadowOf(web).getLastLoadedUrl());
        assertEquals(List.of(".activities.BorrowedBookListActivity"), started(dashboard)); // my books on top

        client.shouldOverrideUrlLoading(web, SITE + "/kniha/101");
        assertEquals(key, shadowOf(web).getLastAdditionalHttpHeaders().get("X-BookportAuth"));
        assertEquals("Android/0.2.0", shadowOf(web).getLastAdditionalHttpHeaders().get("X-BookportApp"));
        assertEquals("0.2.0", shadowOf(web).getLastAdditionalHttpHeaders().get("X-OfflineAppVersion"));
        // Plain http, a host that merely starts with the library's host, and a different host are
        // each loaded unchanged and with no extra headers.
        for (String elsewhere : new String[]{"http://www.bookport.cz/kniha/1", "https://bookport.cz.example.com/", "https://notbookport.cz/"}) {
            client.shouldOverrideUrlLoading(web, elsewhere);
            assertEquals(elsewhere, shadowOf(web).getLastLoadedUrl());
            assertNull(elsewhere, shadowOf(web).getLastAdditionalHttpHeaders());
        }
        // Loads a library page so it becomes the last page that loaded.
        client.shouldOverrideUrlLoading(web, SITE + "/kniha/101");

        // offline: the error page; pull to refresh, the page's retry and coming back all retry the last page
        setOnline(false);
        // Offline, the requested page is replaced by the error page.
        client.shouldOverrideUrlLoading(web, SITE + "/kniha/102");
        assertEquals(ERROR_PAGE, shadowOf(web).getLastLoadedUrl());
        dashboard.onRefresh();
        assertEquals(ERROR_PAGE, shadowOf(web).getLastLoadedUrl());
        setOnline(true);
        dashboard.reloadPage();
        idle();
        // The retry returns to the page last loaded while online, not to the one requested while
        // offline.
        assertEquals(SITE + "/kniha/101", shadowOf(web).getLastLoadedUrl());
        client.onReceivedError(web, WebViewClient.ERROR_CONNECT, "net::ERR", SITE + "/kniha/101");
        assertEquals(ERROR_PAGE, shadowOf(web).getLastLoadedUrl());
        // Coming back to the screen retries the last page as well.
        controller.pause().resume();
        assertEquals(SITE + "/kniha/101", shadowOf(web).getLastLoadedUrl());
        dashboard = controller.recreate().get(); // turned: refresh still retries the last page
        web = dashboard.findViewById(R.id.activity_dashboard_vwContent);
        // Drains the borrowed-books start made by the recreated screen, so the bottom-bar checks
        // see only their own starts.
        started(dashboard);
        dashboard.onRefresh();
        assertEquals(SITE + "/kniha/101", shadowOf(web).getLastLoadedUrl());

        // the bottom bar
        dashboard.findViewById(R.id.toolbar_navigation_bottom_btnHome).performClick();
        assertEquals(List.of(".activities.BorrowedBookListActivity"), started(dashboard));
        dashboard.findViewById(R.id.toolbar_navigation_bottom_btnProfile).performClick();
        assertEquals(List.of(".activities.ProfileActivity"), started(dashboard));
        dashboard.findViewById(R.id.toolbar_navigation_bottom_btnBroswe).performClick();
        // Browse reloads the site's home page in place instead of starting an activity.
        assertEquals(SITE, shadowOf(web).getLastLoadedUrl());
        assertFalse(dashboard.isFinishing());
    }
}
