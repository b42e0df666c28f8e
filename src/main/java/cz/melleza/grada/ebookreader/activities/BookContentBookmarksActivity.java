/*
 * Shows a book's table of contents and its bookmarks as two tabs, using a ViewPager fed by
 * ContentBookmarksFragmentPageAdapter. getStartIntent packs the book id, the starting tab and the
 * PDF flag into extras, and onCreate reads them back under the same keys. initUi then selects the
 * starting tab and sets the toolbar title from the book record in the database. The home button
 * closes the screen.
 */
package cz.melleza.grada.ebookreader.activities;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;

import androidx.viewpager.widget.ViewPager;

import butterknife.BindView;

import com.google.android.material.tabs.TabLayout;

import cz.melleza.grada.ebookreader.R;
import cz.melleza.grada.ebookreader.activities.base.BaseBookportActivity;
import cz.melleza.grada.ebookreader.adapters.ContentBookmarksFragmentPageAdapter;
import cz.melleza.grada.ebookreader.db.DbOpenHelper;
import cz.melleza.grada.ebookreader.db.entities.DBBookInfo;
import cz.melleza.grada.ebookreader.enums.BookContentBookmarksActivityFragmentStart;
import cz.melleza.grada.ebookreader.tools.logging.Logger;

import java.sql.SQLException;

public class BookContentBookmarksActivity extends BaseBookportActivity {

    /**
     * Extra keys shared by getStartIntent and onCreate; build the intent with getStartIntent so
     * all three are present.
     */
    public static final String EXTRA_START_FRAGMENT = "BookContentBookmarksActivity_EXTRA_START_FRAGMENT";
    public static final String EXTRA_BOOK_ID = "BookContentBookmarksActivity_EXTRA_BOOK_ID";
    public static final String EXTRA_BOOK_IS_PDF = "BookContentBookmarksActivity_EXTRA_BOOK_IS_PDF";

    /**
     * Assigned by BookContentBookmarksActivity_ViewBinding, which is why these fields are not
     * private.
     */
    @BindView(R.id.activity_content_bookmarks_tlTabs)
    TabLayout tabLayout;

    @BindView(R.id.activity_content_bookmarks_vpPages)
    ViewPager viewPager;

    BookContentBookmarksActivityFragmentStart _fragmentStart;
    int _bookId;
    boolean _isPdf;

    public static Intent getStartIntent(Context context, int bookId, BookContentBookmarksActivityFragmentStart fragmentStart, boolean isPdf)
    {
        Intent startIntent = new Intent(context, BookContentBookmarksActivity.class);
        startIntent.putExtra(EXTRA_START_FRAGMENT,fragmentStart);
        startIntent.putExtra(EXTRA_BOOK_ID, bookId);
        startIntent.putExtra(EXTRA_BOOK_IS_PDF, isPdf);

        return startIntent;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_content_bookmarks);

        // getExtras() is not null-checked, so the activity expects the intent from getStartIntent;
        // a missing id reads as 0 and a missing flag as false.
        _bookId = getIntent().getExtras().getInt(EXTRA_BOOK_ID);
        // The enum travels as a Serializable extra, so it comes back as Serializable and must be
        // cast; a missing extra gives null.
        _fragmentStart = (BookContentBookmarksActivityFragmentStart) getIntent().getExtras().getSerializable(EXTRA_START_FRAGMENT);
        _isPdf = getIntent().getExtras().getBoolean(EXTRA_BOOK_IS_PDF);

        initUi();
    }

    private void initUi(){
        // setupWithViewPager creates one tab per adapter page, so tab indices follow the adapter's
        // page order.
        ContentBookmarksFragmentPageAdapter adapter = new ContentBookmarksFragmentPageAdapter(getSupportFragmentManager(), this, _bookId, _isPdf);
        viewPager.setAdapter(adapter);
        tabLayout.setupWithViewPager(viewPager);

        // Content selects tab 0 and Bookmarks selects tab 1; any other value, including null from
        // a missing extra, throws AssertionError.
        if(_fragmentStart == BookContentBookmarksActivityFragmentStart.Content){
            tabLayout.getTabAt(0).select();
        } else if(_fragmentStart == BookContentBookmarksActivityFragmentStart.Bookmarks){
            tabLayout.getTabAt(1).select();
        } else {
            throw new AssertionError("Unknown BookContentBookmarksActivityFragmentStart type");
        }

        allowBackAppIcon();
        setBookTitle();
    }

    /**
     * Loads the book by id through the book info DAO; on SQLException the error is logged and the
     * inherited toolbar keeps its current title.
     */
    private void setBookTitle(){
        try {
            DBBookInfo book = DbOpenHelper.getInstance(getApplicationContext()).getBookInfoDao().queryForId(_bookId);
            toolbar.setTitle(book.getTitle());
        } catch (SQLException e) {
            Logger.LogError("BookContentBookmarksActivity", "setBookTitle", e);
        }
    }

    /**
     * Home finishes the activity; false is returned for every item, whether it was handled or not.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()){
            case android.R.id.home:
                finish();
                break;
        }

        return false;
    }
}
