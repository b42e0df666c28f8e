/*
 * Builds the two tabs of a book's side panel, table of contents and bookmarks, as fragment and
 * caption pairs. The pairs are created once in the constructor. The pager then reads them by
 * position through getCount, getItem and getPageTitle, so one book id and PDF flag serve every
 * tab.
 */
package cz.melleza.grada.ebookreader.adapters;

import android.content.Context;
import android.util.Pair;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;

import cz.melleza.grada.ebookreader.R;
import cz.melleza.grada.ebookreader.fragments.BookContentFragment;
import cz.melleza.grada.ebookreader.fragments.BookmarksFragment;

import java.util.ArrayList;
import java.util.List;

public class ContentBookmarksFragmentPageAdapter extends FragmentPagerAdapter {
    Context context;
    int bookId;
    boolean isPdf;
    List<Pair<? extends Fragment, String>> fragments;

    public ContentBookmarksFragmentPageAdapter(FragmentManager fm, Context context, int bookId, boolean isPdf) {
        super(fm);
        this.context = context;
        this.bookId=bookId;
        this.isPdf = isPdf;
        createFragments();
    }

    /**
     * Insertion order is tab order: position 0 is the content tab and position 1 is the bookmarks
     * tab, so getCount is always 2.
     */
    private void createFragments() {
        fragments=new ArrayList<>(2);
        fragments.add(getContentFragment());
        fragments.add(getBookmarksFragment());
    }

    /**
     * Builds the BookContentFragment tab.
     */
    private Pair<? extends Fragment, String> getContentFragment() {
        return new Pair<Fragment, String>( BookContentFragment.newInstance(bookId), context.getString(R.string.fragment_book_content_tab_caption));
    }

    /**
     * Only the bookmarks fragment receives isPdf; the content fragment needs just the book id.
     */
    public Pair<? extends Fragment, String> getBookmarksFragment() {
        return new Pair<Fragment, String>( BookmarksFragment.newInstance(bookId, isPdf), context.getString(R.string.fragment_bookmarks_tab_caption));
    }

    @Override
    public int getCount() {
        return fragments.size();
    }

    @Override
    public Fragment getItem(int position) {
        return fragments.get(position).first;
    }

    @Override
    public CharSequence getPageTitle(int position) {
        return  fragments.get(position).second;
    }
}
