/*
 * Shows search results within one book and lets the user run new searches from the toolbar.
 * getStartIntent stores the book id, the search text, the current segment and a PDF flag. onCreate
 * reads them, enables the back icon and places a SearchResultFragment built from them. The toolbar
 * SearchView sends each submitted query that is not empty to that same fragment instance, which
 * onCreate sets before the menu callback adds the listener.
 */
package cz.melleza.grada.ebookreader.activities;

import android.app.SearchManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;

import androidx.appcompat.widget.SearchView;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import cz.melleza.grada.ebookreader.R;
import cz.melleza.grada.ebookreader.activities.base.BaseBookportActivity;
import cz.melleza.grada.ebookreader.fragments.SearchResultFragment;

public class BookSearchResultsActivity extends BaseBookportActivity {
    /**
     * The values only need to be distinct, because getStartIntent and onCreate both use these
     * constants.
     */
    public static final String EXTRA_SEARCH_STRING = "BookSearchResultsActivityy_EXTRA_SEARCH_STRING";
    public static final String EXTRA_BOOK_ID = "BookSearchResultsActivity_EXTRA_BOOK_ID";
    public static final String EXTRA_ACTUAL_SEGMENT = "BookSearchResultsActivityy_EXTRA_ACTUAL_SEGMENT";
    public static final String EXTRA_IS_PDF = "BookSearchResultsActivityy_EXTRA_IS_PDF";

    String _searchText;
    int _bookId;
    int _actualSegment;
    boolean isPDF;

    /**
     * Set in onCreateOptionsMenu, so it stays null until the menu has been created.
     */
    MenuItem miSearchMenu;
    SearchView searchView;
    /**
     * The same instance that initFragment puts in the frame; the query listener calls search on it
     * directly.
     */
    SearchResultFragment searchResultFragment;

    public static Intent getStartIntent(Context context, int bookId, String searchText, int actualSegment, boolean isPdf)
    {
        Intent startIntent = new Intent(context, BookSearchResultsActivity.class);
        startIntent.putExtra(EXTRA_BOOK_ID, bookId);
        startIntent.putExtra(EXTRA_SEARCH_STRING, searchText);
        startIntent.putExtra(EXTRA_ACTUAL_SEGMENT, actualSegment);
        startIntent.putExtra(EXTRA_IS_PDF, isPdf);

        return startIntent;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_search_results);

        // A missing segment reads as 0 and a missing PDF flag as false.
        _bookId = getIntent().getExtras().getInt(EXTRA_BOOK_ID);
        _searchText = getIntent().getExtras().getString(EXTRA_SEARCH_STRING);
        _actualSegment = getIntent().getExtras().getInt(EXTRA_ACTUAL_SEGMENT);
        isPDF = getIntent().getExtras().getBoolean(EXTRA_IS_PDF);

        initUi();
        initFragment();
    }

    private void initFragment(){
        searchResultFragment = SearchResultFragment.newInstance(_bookId,_searchText,_actualSegment, isPDF);
        FragmentManager fragmentManager = getSupportFragmentManager();
        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();

        fragmentTransaction.replace(R.id.activity_search_results_flContent, searchResultFragment);
        fragmentTransaction.commit();
    }

    private void initUi(){
        allowBackAppIcon();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_search_result_fragment, menu);

        miSearchMenu = menu.findItem(R.id.menu_search_result_fragment_search);
        initSearchView(menu);

        return true;
    }

    /**
     * Links the SearchView to this activity's searchable configuration through SearchManager. The
     * submit listener returns false, so the SearchView's default submit handling still runs after
     * the fragment is called.
     */
    private void initSearchView(Menu menu){
        SearchManager searchManager = (SearchManager) getSystemService(Context.SEARCH_SERVICE);

        searchView = (SearchView) miSearchMenu.getActionView();
        searchView.setSearchableInfo(searchManager.getSearchableInfo(getComponentName()));

        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String query) {
                // Queries that are null or have zero length are skipped; text made only of spaces
                // still reaches search.
                if(!TextUtils.isEmpty(query)) {
                    searchResultFragment.search(query);
                }
                return false;
            }

            @Override
            public boolean onQueryTextChange(String newText) {
                // Typing alone never starts a search; only a submit does.
                return false;
            }
        });
    }

    /**
     * Home finishes the activity; false is returned for every item.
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
