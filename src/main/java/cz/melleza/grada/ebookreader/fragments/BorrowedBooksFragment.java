/*
 * Shows the user's borrowed books in a grid and starts downloads. Books cached in the local
 * DBBookInfo table are shown at once in onCreateView. If any exist and the device is online,
 * onResume posts LoadBorrowedBooks on the bus, and a BorrowedBooksLoaded event later replaces the
 * grid. A download click opens one confirmation dialog; a DownloadBookEvent then posts
 * DownloadBook with the book's details and opens the download progress screen.
 */
package cz.melleza.grada.ebookreader.fragments;

import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.j256.ormlite.dao.Dao;
import com.squareup.otto.Subscribe;

import cz.melleza.grada.ebookreader.R;
import cz.melleza.grada.ebookreader.activities.BookProgressDownloadActivity;
import cz.melleza.grada.ebookreader.activities.BorrowedBookListActivity;
import cz.melleza.grada.ebookreader.adapters.BorrowedBooksAdapter;
import cz.melleza.grada.ebookreader.adapters.decorators.SpacesItemDecoration;
import cz.melleza.grada.ebookreader.bus.BusProvider;
import cz.melleza.grada.ebookreader.bus.events.borrowedBooks.BorrowedBooksLoadFailed;
import cz.melleza.grada.ebookreader.bus.events.borrowedBooks.BorrowedBooksLoaded;
import cz.melleza.grada.ebookreader.bus.events.borrowedBooks.CancelLoadBorrowedBooks;
import cz.melleza.grada.ebookreader.bus.events.borrowedBooks.DownloadBook;
import cz.melleza.grada.ebookreader.bus.events.borrowedBooks.DownloadBookClicked;
import cz.melleza.grada.ebookreader.bus.events.borrowedBooks.DownloadBookEvent;
import cz.melleza.grada.ebookreader.bus.events.borrowedBooks.LoadBorrowedBooks;
import cz.melleza.grada.ebookreader.db.DbOpenHelper;
import cz.melleza.grada.ebookreader.db.entities.DBBookInfo;
import cz.melleza.grada.ebookreader.fragments.base.BaseBookportFragment;
import cz.melleza.grada.ebookreader.fragments.dialogs.ConfirmDownloadDialogFragment;
import cz.melleza.grada.ebookreader.rest.BookportProxy;
import cz.melleza.grada.ebookreader.services.BorrowedBooksService;
import cz.melleza.grada.ebookreader.tools.ConnectivityTools;
import cz.melleza.grada.ebookreader.tools.logging.Logger;

import java.sql.SQLException;
import java.util.List;

public class BorrowedBooksFragment extends BaseBookportFragment {

    @BindView(R.id.fragment_borrowed_books_rvBooks)
    RecyclerView rView;

    GridLayoutManager gLayoutManager;

    private BorrowedBooksService borrowedBooksService;
    /**
     * Set only when the local table returned at least one book; it decides both the refresh in
     * onResume and the cancel in onPause.
     */
    private boolean areBooksLoaded = false;

    public BorrowedBooksFragment() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // One service per fragment, built with the application context, a BookportProxy and the
        // shared bus; onDestroy unregisters it from the bus.
        borrowedBooksService = new BorrowedBooksService(getActivity().getApplicationContext(), new BookportProxy(getActivity().getApplicationContext()), BusProvider.getInstance());
    }

    @Override
    public void onDestroy() {
        // The service registered itself on the bus for this screen only: a screen opened later brings its own.
        getBus().unregister(borrowedBooksService);
        super.onDestroy();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View rootView = inflater.inflate(R.layout.fragment_boorrowed_books, container, false);
        ButterKnife.bind(this, rootView);

        loadData();
        initUI();
        return rootView;
    }

    /**
     * When the local table is empty the grid gets no adapter here and areBooksLoaded stays false;
     * errors are logged with a user message.
     */
    public void loadData() {
        try {
            final DbOpenHelper dbOpenHelper = DbOpenHelper.getInstance(getActivity().getApplicationContext());
            final Dao<DBBookInfo, Integer> dbBookInfoDao = dbOpenHelper.getBookInfoDao();

            List<DBBookInfo> dbBooks = dbBookInfoDao.queryForAll();
            if (dbBooks.size() > 0) {
                loadBooksAdapter(dbBookInfoDao.queryForAll());
                areBooksLoaded = true;
            }
        } catch (Exception ex) {
            Logger.LogError("BorrowedBooksFragment", "loadData", ex, getString(R.string.fragment_borrowed_books_msg_cannotLoadBooks), getActivity());
        }
    }

    private void initUI() {
        // The column count comes from the screen width, worked out in calculateNoOfColumns.
        gLayoutManager = new GridLayoutManager(getActivity(), calculateNoOfColumns());
        rView.setHasFixedSize(true);
        rView.setLayoutManager(gLayoutManager);
        int spacingInPixels = getResources().getDimensionPixelSize(R.dimen.books_spacing);
        rView.addItemDecoration(new SpacesItemDecoration(spacingInPixels));
    }

    /**
     * Calculate rView number of columns
     * RecyclerView item has size ~ 160dp
     */
    private int calculateNoOfColumns() {
        // Example: 1080 px wide at density 2.625 is about 411 dp, and 411 / 160 truncates to 2
        // columns.
        DisplayMetrics displayMetrics = getActivity().getApplicationContext().getResources().getDisplayMetrics();
        float dpWidth = displayMetrics.widthPixels / displayMetrics.density;
        int columns = (int) (dpWidth / 160); //gridView dimension
        return columns;
    }

    @Override
    public void onResume() {
        super.onResume();

        // A refresh is posted only while cached books are on screen and the device is online; with
        // an empty cache nothing is posted here.
        if (areBooksLoaded && ConnectivityTools.isOnline(getActivity().getApplicationContext())) {
            getBus().post(new LoadBorrowedBooks());
        }
    }

    /**
     * Load Books data to custom adapter
     */
    @Subscribe
    public void onBorrowedBooksLoaded(BorrowedBooksLoaded loadedBooksEvent) {
        ((BorrowedBookListActivity) getActivity()).setNoBooksVisibility(loadedBooksEvent.getBorrowedBooks().size() == 0);
        // The cast above requires a BorrowedBookListActivity host; an empty result shows its
        // no-books view, and the grid gets a new adapter either way.
        loadBooksAdapter(loadedBooksEvent.getBorrowedBooks());
    }

    private void loadBooksAdapter(List<DBBookInfo> books) {
        BorrowedBooksAdapter adapter = new BorrowedBooksAdapter(getActivity(), books);
        rView.setAdapter(adapter);
    }

    @Subscribe
    public void onBorrowedBooksLoadFailed(BorrowedBooksLoadFailed event) {
        // A failed load only shows a toast; the grid keeps what it already showed.
        Toast.makeText(getActivity().getApplicationContext(), getString(R.string.fragment_borrowed_books_msg_cannotLoadBorrowedBooks), Toast.LENGTH_SHORT).show();
    }

    @Subscribe
    public void onDownloadBookClicked(DownloadBookClicked downlodEvent) {
        // The tag check keeps repeated clicks from stacking a second confirmation dialog while one
        // is still attached.
        if (getActivity().getSupportFragmentManager().findFragmentByTag("confirmBookDownload") == null) {
            ConfirmDownloadDialogFragment dialog = ConfirmDownloadDialogFragment.newInstance(downlodEvent.getBookId(), downlodEvent.getFileLength());
            dialog.show(getActivity().getSupportFragmentManager(), "confirmBookDownload");
        }
    }

    @Subscribe
    public void onDownloadBook(DownloadBookEvent event) {
        // Reads the book row for the details the download needs, posts DownloadBook on the bus,
        // then opens BookProgressDownloadActivity with the id, cover URL, length and format; a
        // database error is logged instead.
        try {
            final DbOpenHelper dbOpenHelper = DbOpenHelper.getInstance(getActivity().getApplicationContext());
            final Dao<DBBookInfo, Integer> dbBookInfoDao = dbOpenHelper.getBookInfoDao();
            DBBookInfo book = dbBookInfoDao.queryForId(event.getBookId());

            getBus().post(new DownloadBook(book.getId(), book.getTitle(), book.getFileLength(), book.getEBookFormat()));

            //open downloadActivity
            getActivity().startActivity(BookProgressDownloadActivity.getStartIntent(
                    getActivity().getApplicationContext(),
                    book.getId(),
                    book.getCoverUrl(),
                    book.getFileLength(),
                    book.getEBookFormat()
            ));
        } catch (SQLException e) {
            Logger.LogError("BorrowedBooksFragment","onDownloadBook", e, R.string.fragment_book_download_progress_msg_downlaodFailed, getActivity());
        }
    }

    @Override
    public void onPause() {
        super.onPause();

        // A pending load is cancelled only when nothing was cached: that is the first load, which
        // the host activity starts on resume. A refresh of cached books is left to finish.
        if (!areBooksLoaded) {
            getBus().post(new CancelLoadBorrowedBooks());
        }
    }
}
