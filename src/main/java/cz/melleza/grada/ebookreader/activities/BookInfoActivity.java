/*
 * Shows details of one book by hosting BookInfoFragment. getStartIntent stores the book id as an
 * extra, and onCreate reads it, enables the back icon and fills the content frame with a fragment
 * for that id. The home button finishes the activity.
 */
package cz.melleza.grada.ebookreader.activities;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;

import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import cz.melleza.grada.ebookreader.R;
import cz.melleza.grada.ebookreader.activities.base.BaseBookportActivity;
import cz.melleza.grada.ebookreader.fragments.BookInfoFragment;

public class BookInfoActivity extends BaseBookportActivity {

    public static final String EXTRA_BOOK_ID = "BookInfoActivity_EXTRA_BOOK_ID";

    int _bookId;

    public static Intent getStartIntent(Context context, int bookId)
    {
        Intent startIntent = new Intent(context, BookInfoActivity.class);
        startIntent.putExtra(EXTRA_BOOK_ID, bookId);

        return startIntent;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_book_info);

        // If the intent has no extras this line throws; a missing id reads as 0.
        _bookId = getIntent().getExtras().getInt(EXTRA_BOOK_ID);

        initUi();
        initFragment();
    }

    private void initUi(){
        allowBackAppIcon();
    }

    /**
     * Called on every onCreate, including after recreation; replace removes whatever fragment is
     * already in the frame, so fragments are not stacked.
     */
    private void initFragment() {
        BookInfoFragment fragment = BookInfoFragment.newInstance(_bookId);

        FragmentManager fragmentManager = getSupportFragmentManager();
        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();

        fragmentTransaction.replace(R.id.activity_book_info_flContent, fragment);
        fragmentTransaction.commit();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()){
            case android.R.id.home:
                finish();
                break;
        }

        // After home finishes the activity, the item still goes on to the superclass handler.
        return super.onOptionsItemSelected(item);
    }
}
