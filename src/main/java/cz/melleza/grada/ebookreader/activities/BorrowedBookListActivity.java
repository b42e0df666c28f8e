package cz.melleza.grada.ebookreader.activities;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import cz.melleza.grada.ebookreader.R;
import cz.melleza.grada.ebookreader.activities.base.BaseBookportActivity;
import cz.melleza.grada.ebookreader.bus.events.borrowedBooks.LoadBorrowedBooks;
import cz.melleza.grada.ebookreader.db.DbOpenHelper;
import cz.melleza.grada.ebookreader.db.entities.DBBookInfo;
import cz.melleza.grada.ebookreader.fragments.BorrowedBooksFragment;
import cz.melleza.grada.ebookreader.services.BorrowedBooksService;
import cz.melleza.grada.ebookreader.tools.ConnectivityTools;
import cz.melleza.grada.ebookreader.tools.logging.Logger;
import cz.melleza.grada.ebookreader.tools.settings.BookportSettings;

import java.sql.SQLException;

/**
 * "My books" home screen: the borrowed books of BorrowedBooksFragment, a note when there are none,
 * and the bottom navigation bar. On a fresh start it reopens the book a reader was left in.
 */
public class BorrowedBookListActivity extends BaseBookportActivity {

    View tvNoBooks;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_borrowed_book_list);

        tvNoBooks = findViewById(R.id.activity_borrowed_book_list_tvNoBooks);
        initNavigation();

        // After a recreation the fragment manager restores the fragment itself.
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction()
                    .replace(R.id.activity_borrowed_book_list_flContent, new BorrowedBooksFragment())
                    .commit();

            openLastReadBook();
        }
    }

    private void initNavigation() {
        // Already on the home screen, so home does nothing.
        View.OnClickListener home = v -> {
        };
        View.OnClickListener profile = v -> startActivity(new Intent(this, ProfileActivity.class));
        View.OnClickListener browse = v -> {
            Intent intent = new Intent(this, DashboardActivity.class);
            intent.putExtra(ProfileActivity.EXTRA_DO_NOT_START_BOORROWED_BOOKS, true);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(intent);
            finish();
        };

        findViewById(R.id.toolbar_navigation_bottom_btnHome).setOnClickListener(home);
        findViewById(R.id.toolbar_navigation_bottom_llHome).setOnClickListener(home);
        findViewById(R.id.toolbar_navigation_bottom_btnProfile).setOnClickListener(profile);
        findViewById(R.id.toolbar_navigation_bottom_llProfile).setOnClickListener(profile);
        findViewById(R.id.toolbar_navigation_bottom_btnBroswe).setOnClickListener(browse);
        findViewById(R.id.toolbar_navigation_bottom_llBroswe).setOnClickListener(browse);
    }

    /**
     * The readers store their book on pause and -1 when the user closed it, so a stored id means
     * the app went away while that book was open.
     */
    private void openLastReadBook() {
        int bookId = BookportSettings.getLastReadBook(getApplicationContext());

        if (bookId != -1) {
            try {
                DBBookInfo book = DbOpenHelper.getInstance(getApplicationContext()).getBookInfoDao().queryForId(bookId);

                if (book != null && BorrowedBooksService.isBookDownloaded(getApplicationContext(), bookId)) {
                    BorrowedBooksService.readBook(this, bookId, book.getEBookFormat());
                }
            } catch (SQLException e) {
                Logger.LogError("BorrowedBookListActivity", "openLastReadBook", e);
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        // BorrowedBooksFragment refreshes only books it found stored, and cancels a pending load on
        // pause when it found none. So the first load, with nothing stored, is started here.
        try {
            if (DbOpenHelper.getInstance(getApplicationContext()).getBookInfoDao().countOf() == 0
                    && ConnectivityTools.isOnline(getApplicationContext())) {
                getBus().post(new LoadBorrowedBooks());
            }
        } catch (SQLException e) {
            Logger.LogError("BorrowedBookListActivity", "onResume", e);
        }
    }

    /**
     * Shows the no-books note for true and hides it for false.
     */
    public void setNoBooksVisibility(boolean noBooks) {
        tvNoBooks.setVisibility(noBooks ? View.VISIBLE : View.GONE);
    }
}
