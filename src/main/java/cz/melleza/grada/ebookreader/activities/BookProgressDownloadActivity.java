/*
 * Shows download progress for one book by hosting DownloadBookProgressFragment. getStartIntent
 * packs the book id, cover URL, size and format into extras. onCreate unpacks them under the same
 * keys and passes all four to a new fragment, which it places in the content frame.
 */
package cz.melleza.grada.ebookreader.activities;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import cz.melleza.grada.ebookreader.R;
import cz.melleza.grada.ebookreader.activities.base.BaseBookportActivity;
import cz.melleza.grada.ebookreader.fragments.DownloadBookProgressFragment;

public class BookProgressDownloadActivity extends BaseBookportActivity {

    /**
     * Keys used by both getStartIntent and onCreate, so a rename here applies to both sides.
     */
    public static final String EXTRA_COVER_URL = "BookProgressDownloadActivity_EXTRA_COVER_URL";
    public static final String EXTRA_BOOK_SIZE = "BookProgressDownloadActivity_EXTRA_BOOK_SIZE";
    public static final String EXTRA_BOOK_ID = "BookProgressDownloadActivity_EXTRA_BOOK_ID";
    public static final String EXTRA_BOOK_FORMAT = "BookProgressDownloadActivity_EXTRA_BOOK_FORMAT";

    String _coverUrl;
    long _bookSize;
    int _bookId;
    String _bookFormat;

    /**
     * bookSize is stored as a long and must be read back with getLong; a typed Bundle getter of
     * the wrong type returns its default, so getInt would give 0.
     */
    public static Intent getStartIntent(Context context, int bookId, String coverUrl, long bookSize, String bookFormat){
        Intent startIntent = new Intent(context, BookProgressDownloadActivity.class);
        startIntent.putExtra(EXTRA_COVER_URL,coverUrl);
        startIntent.putExtra(EXTRA_BOOK_SIZE,bookSize);
        startIntent.putExtra(EXTRA_BOOK_ID,bookId);
        startIntent.putExtra(EXTRA_BOOK_FORMAT,bookFormat);
        return startIntent;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_book_progress_download);

        // String extras that are absent come back as null and are passed to the fragment as they
        // are.
        _coverUrl = getIntent().getExtras().getString(EXTRA_COVER_URL);
        _bookSize = getIntent().getExtras().getLong(EXTRA_BOOK_SIZE);
        _bookId = getIntent().getExtras().getInt(EXTRA_BOOK_ID);
        _bookFormat = getIntent().getExtras().getString(EXTRA_BOOK_FORMAT);

        initFragment();
    }

    /**
     * Each onCreate replaces whatever is in the content frame with a new fragment built from the
     * current extras.
     */
    private void initFragment(){
        DownloadBookProgressFragment fragment = DownloadBookProgressFragment.newInstance(_bookId, _coverUrl, _bookSize, _bookFormat);

        FragmentManager fragmentManager = getSupportFragmentManager();
        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();

        fragmentTransaction.replace(R.id.activity_book_progress_download_flContent, fragment);
        fragmentTransaction.commit();
    }
}
