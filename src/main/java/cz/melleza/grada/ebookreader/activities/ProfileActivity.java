/*
 * Shows the profile screen with the app version, the number of downloaded books, a bottom
 * navigation bar and a logout menu item. Logout goes through a confirmation dialog:
 * showLogoutDialog gives the dialog a fresh random id, and onLogoutConfirmed, subscribed to
 * ConfirmLogout events through Otto, runs logout only for an event with that id. logout
 * deregisters the device on a worker, and whether that call succeeds or fails, cleanAndClose
 * removes the stored credentials, books and private key and restarts at LoginActivity.
 */
package cz.melleza.grada.ebookreader.activities;

import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import butterknife.BindView;

import com.squareup.otto.Subscribe;

import cz.melleza.grada.ebookreader.R;
import cz.melleza.grada.ebookreader.activities.base.BaseBookportActivity;
import cz.melleza.grada.ebookreader.bus.events.ConfirmLogout;
import cz.melleza.grada.ebookreader.db.DbOpenHelper;
import cz.melleza.grada.ebookreader.fragments.dialogs.ConfirmLogoutDialogFragment;
import cz.melleza.grada.ebookreader.rest.BookportProxy;
import cz.melleza.grada.ebookreader.rest.entities.UserInfo;
import cz.melleza.grada.ebookreader.rest.interfaces.IBookportProxy;
import cz.melleza.grada.ebookreader.services.BorrowedBooksService;
import cz.melleza.grada.ebookreader.tools.CryptographyHelper;
import cz.melleza.grada.ebookreader.tools.logging.Logger;
import cz.melleza.grada.ebookreader.tools.settings.BookportSettings;
import cz.melleza.grada.ebookreader.tools.worker.IWorkerErrorCallBack;
import cz.melleza.grada.ebookreader.BuildConfig;

import java.sql.SQLException;
import java.util.UUID;

public class ProfileActivity extends BaseBookportActivity {

    /**
     * Intent extra set to true when the browse button or its layout opens DashboardActivity.
     */
    public static final String EXTRA_DO_NOT_START_BOORROWED_BOOKS = "EXTRA_DO_NOT_START_BOORROWED_BOOKS";

    @BindView(R.id.activityProfile_tvVersion)
    TextView tvVersion;

    @BindView(R.id.activityProfile_tvDownloadedBooks)
    TextView tvDownloadedBooks;

    @BindView(R.id.toolbar_navigation_bottom_btnHome)
    ImageButton btnHome;
    @BindView(R.id.toolbar_navigation_bottom_btnBroswe)
    ImageButton btnBroswe;
    @BindView(R.id.toolbar_navigation_bottom_btnProfile)
    ImageButton btnProfile;

    @BindView(R.id.toolbar_navigation_bottom_llHome)
    LinearLayout llHome;
    @BindView(R.id.toolbar_navigation_bottom_llProfile)
    LinearLayout llProfile;
    @BindView(R.id.toolbar_navigation_bottom_llBroswe)
    LinearLayout llBroswe;

    /**
     * Id of the latest confirmation dialog shown; onLogoutConfirmed compares incoming events
     * against it.
     */
    UUID logoutId;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_profile);
        initUi();
    }

    private void initUi() {

        // The home button and its layout do the same thing: CLEAR_TOP reuses a
        // BorrowedBookListActivity already in the task and removes the activities above it, then
        // this screen closes.
        btnHome.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(ProfileActivity.this, BorrowedBookListActivity.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(intent);
                ProfileActivity.this.finish();
            }
        });

        // The profile button and its layout do nothing because this screen is already the profile.
        btnProfile.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
            }
        });

        btnBroswe.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(ProfileActivity.this, DashboardActivity.class);
                intent.putExtra(EXTRA_DO_NOT_START_BOORROWED_BOOKS, true);
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(intent);
                ProfileActivity.this.finish();
            }
        });


        llHome.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(ProfileActivity.this, BorrowedBookListActivity.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(intent);
                ProfileActivity.this.finish();
            }
        });

        llProfile.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
            }
        });

        llBroswe.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(ProfileActivity.this, DashboardActivity.class);
                intent.putExtra(EXTRA_DO_NOT_START_BOORROWED_BOOKS, true);
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(intent);
                ProfileActivity.this.finish();
            }
        });

        tvVersion.setText(BuildConfig.VERSION_NAME);
        try {
            UserInfo ubi = BookportSettings.getUserInfo(getApplicationContext());
            DbOpenHelper dbh = DbOpenHelper.getInstance(getApplicationContext());
            // The count is the number of rows in the book info table; queryForAll loads every row
            // just to count them.
            int downloadedBooksCount = dbh.getBookInfoDao().queryForAll().size();

            String maxString = "";
            if (ubi != null) {
                // "/limit" is added only for a positive limit; for example, 3 books with a limit
                // of 5 shows "3/5", and with a limit of 0 or no user info it shows "3".
                if (ubi.getActiveOfflineBorrowsSoftUserLimit() > 0) {
                    maxString = "/" + ubi.getActiveOfflineBorrowsSoftUserLimit();
                }
            }
            tvDownloadedBooks.setText(downloadedBooksCount + maxString);
        } catch (SQLException exception) {
            // On a database error the error is logged and the downloaded count keeps its layout
            // text.
            Logger.LogError("ProfileActivity", "initUi", exception, "Nepodařilo se získat počet vypůjčených knih", this);
        }
    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_profile, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        int id = item.getItemId();

        //noinspection SimplifiableIfStatement
        if (id == R.id.menu_profile_logout) {
            showLogoutDialog();
        }

        // The superclass also sees every item, including logout.
        return super.onOptionsItemSelected(item);
    }

    public void logout() {

        // The device is deregistered off the UI thread; both callbacks call cleanAndClose, so
        // local sign-out happens even when the server call fails.
        runWorkerAsync(() -> {
            IBookportProxy client = new BookportProxy(getApplicationContext());
            client.deregisterDevice().execute();
            return null;
        }, getString(R.string.globals_please_wait), getString(R.string.activity_dashboard_msg_logging_out), new IWorkerErrorCallBack<Void>() {
            @Override
            public void onException(Exception ex) {
                Logger.LogError("ProfileActivity", "logout", ex);
                cleanAndClose();
            }

            @Override
            public void onSucess(Void result) {
                cleanAndClose();
            }
        });

    }

    /**
     * Clears the access key, user info, public key and queue info, then removes all books.
     * Removing the private key has its own try so that a failure there is logged and the login
     * screen still opens.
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
        //go to login activity
        showLoginScreen();
    }

    public void showLogoutDialog() {

        // The tag check stops a second dialog while one is already shown. A new id is made each
        // time a dialog opens, so a confirmation from an older dialog no longer matches.
        if(getSupportFragmentManager().findFragmentByTag("confimrLogoutDialog")==null){
            //show dialog fragment
            logoutId = UUID.randomUUID();
            ConfirmLogoutDialogFragment confirmLogoutDialog = ConfirmLogoutDialogFragment.newInstance(logoutId);
            confirmLogoutDialog.show(getSupportFragmentManager(), "confimrLogoutDialog");
        }
    }

    @Subscribe
    public void onLogoutConfirmed(ConfirmLogout logout) {
        // Events carrying any other id are ignored, so only the dialog opened here starts a
        // logout.
        if(logout.getId().equals(logoutId)){
            logout();
        }
    }

    private void showLoginScreen() {
        Intent intent = new Intent(ProfileActivity.this, LoginActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);
        // finishAffinity closes this activity and the ones below it in the task that share its
        // affinity, so back from the login screen does not return to signed-in screens.
        finishAffinity();
    }
}
