/*
 * Shows the download state of one book. The fragment reads the book id, cover URL, size and format
 * from its arguments, loads the cover, and redraws a translucent overlay over it each time a
 * DownloadBookProgress bus event for the same book id arrives. A finished event swaps the cancel
 * button for an open button. A failed or error event shows a toast and closes the hosting
 * activity. Cancel posts CancelBookDownload on the bus and open hands the book to
 * BorrowedBooksService.readBook, and both then finish the activity. onResume feeds in a finished
 * event when the book is already stored, so a reopened screen does not wait for a bus event.
 */
package cz.melleza.grada.ebookreader.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.squareup.otto.Subscribe;
import com.squareup.picasso.Picasso;

import cz.melleza.grada.ebookreader.R;
import cz.melleza.grada.ebookreader.bus.events.borrowedBooks.CancelBookDownload;
import cz.melleza.grada.ebookreader.bus.events.borrowedBooks.DownloadBookProgress;
import cz.melleza.grada.ebookreader.fragments.base.BaseBookportFragment;
import cz.melleza.grada.ebookreader.services.BorrowedBooksService;

public class DownloadBookProgressFragment extends BaseBookportFragment {

    /**
     * Packs the book data into the argument bundle under the EXTRA_ keys below. onCreateView reads
     * it back through getArguments(), so the fragment has to be built through this method and not
     * with a bare constructor.
     */
    public static DownloadBookProgressFragment newInstance(int bookId, String coverUrl, long bookSize, String bookFormat) {
        DownloadBookProgressFragment fragment = new DownloadBookProgressFragment();
        Bundle args = new Bundle();
        args.putString(EXTRA_COVER_URL, coverUrl.toString());
        args.putLong(EXTRA_BOOK_SIZE, bookSize);
        args.putInt(EXTRA_BOOK_ID, bookId);
        args.putString(EXTRA_BOOK_FORMAT, bookFormat);
        fragment.setArguments(args);
        return fragment;
    }

    public static final String EXTRA_COVER_URL = "DownloadBookProgressFragment_EXTRA_COVER_URL";
    public static final String EXTRA_BOOK_SIZE = "DownloadBookProgressFragment_EXTRA_BOOK_SIZE";
    public static final String EXTRA_BOOK_ID = "DownloadBookProgressFragment_EXTRA_BOOK_ID";
    public static final String EXTRA_BOOK_FORMAT = "DownloadBookProgressFragment_EXTRA_BOOK_FORMAT";

    /**
     * Copies of the arguments, filled in onCreateView before initUI uses them. _bookSize is a byte
     * count, turned into megabytes for display.
     */
    String _coverUrl;
    long _bookSize;
    int _bookId;
    String _bookFormat;

    @BindView(R.id.fragment_book_progress_download_imvImage)
    ImageView imvCover;
    @BindView(R.id.fragment_book_progress_download_imvProgressOverlay)
    ImageView imvProgress;
    @BindView(R.id.fragment_book_progress_download_tvPercents)
    TextView tvPercents;
    @BindView(R.id.fragment_book_progress_download_tvStatus)
    TextView tvStatus;
    @BindView(R.id.fragment_book_progress_download_btnCancel)
    Button btnCancel;
    @BindView(R.id.fragment_book_progress_download_btnOpen)
    Button btnOpen;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_book_progress_download, container, false);
        ButterKnife.bind(this, v);

        // Arguments are read before initUI because the click handlers, the cover load and the size
        // text all depend on these fields.
        _coverUrl = getArguments().getString(EXTRA_COVER_URL);
        _bookSize = getArguments().getLong(EXTRA_BOOK_SIZE);
        _bookId = getArguments().getInt(EXTRA_BOOK_ID);
        _bookFormat = getArguments().getString(EXTRA_BOOK_FORMAT);

        initUI();

        return v;
    }

    private void initUI() {

        btnCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Only the book id goes with the cancel request, and the screen closes right after
                // posting it.
                getBus().post(new CancelBookDownload(_bookId));
                getActivity().finish();
            }
        });

        btnOpen.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                BorrowedBooksService.readBook(getActivity(), _bookId, _bookFormat);
                getActivity().finish();
            }
        });

        // Picasso shows the animated placeholder while the cover loads and the search icon if
        // loading fails. fit() sizes the image to imvCover's bounds, and centerInside keeps the
        // whole cover visible.
        Picasso.with(getActivity().getApplicationContext()).load(_coverUrl)
                .placeholder(R.drawable.animation_progress)
                .error(R.drawable.ic_search)
                .fit()
                .centerInside()
                .into(imvCover);

        // Bytes become megabytes by dividing twice by 1024 and are printed grouped with two
        // decimals; for example, 5,767,168 bytes shows as 5.50 MB.
        tvStatus.setText(String.format("Stahuji...\n(%1$,.2f MB)", ((double) _bookSize) / 1024 / 1024));
        setPercentsText(0);
    }

    private void setPercentsText(long percents) {
        tvPercents.setText(String.format("%d %%",percents));
    }

    @Override
    public void onResume() {
        super.onResume();

        // When the book is already on the device, a synthetic event at 100 % and marked finished
        // goes straight to the handler, so the open button appears without any bus event.
        if(BorrowedBooksService.isBookDownloaded(getActivity().getApplicationContext(),_bookId))
        {
            DownloadBookProgress event = new DownloadBookProgress();
            event.setBookId(_bookId);
            event.setProgress(100);
            event.setFinished(true);

            onBookDownloadProgress(event);
        }
    }
    @Subscribe
    public void onBookDownloadProgress(DownloadBookProgress _event) {

        // Events that carry another book id are ignored.
        if (_event.getBookId() == _bookId) {
            // Progress is clamped to 100 so the overlay never grows past the cover; a reported 130
            // is drawn and printed as 100.
            int progress =  Math.min(100,_event.getProgress());

            int coverHeight = imvCover.getHeight();

            setPercentsText(progress);

            ViewGroup.LayoutParams paramsProgress = imvProgress.getLayoutParams();

            // The overlay takes the same share of the cover height as the progress; a 400 px cover
            // at 37 % gives a 148 px overlay. Before the cover is laid out, getHeight() is 0, so
            // the overlay stays at zero height.
            paramsProgress.height = (int)(coverHeight * (((double)progress)/100));
            imvProgress.setLayoutParams(paramsProgress);
            imvProgress.requestLayout();
            imvProgress.setBackgroundColor(getResources().getColor(R.color.transparentProgress));

            // Finished is tested first, so an event also marked failed or error is still treated
            // as a completed download.
            if(_event.isFinished())
            {
                btnOpen.setVisibility(View.VISIBLE);
                btnCancel.setVisibility(View.GONE);
                tvStatus.setText(String.format("Staženo...\n(%1$,.2f MB)", ((double) _bookSize) / 1024 / 1024));
            }
            else if(_event.isFailed())
            {
                Toast.makeText(getActivity(),R.string.fragment_book_download_progress_msg_downlaodFailed,Toast.LENGTH_SHORT).show();
                getActivity().finish();
            }
            else if(_event.isError())
            {
                Toast.makeText(getActivity(),R.string.fragment_book_download_progress_msg_downlaodError,Toast.LENGTH_SHORT).show();
                getActivity().finish();
            }
        }

    }
}
