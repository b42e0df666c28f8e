/*
 * Shows details of one stored book. newInstance puts the book id into the arguments, and
 * onCreateView reads it back and loads the matching record from the local database into bookInfo.
 * initUI then copies its text fields into the bound views, sets the host toolbar title and loads
 * the cover image. Any failure during loading or display is logged with a user message, and the
 * host activity is closed.
 */
package cz.melleza.grada.ebookreader.fragments;

import android.os.Bundle;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.squareup.picasso.Picasso;

import cz.melleza.grada.ebookreader.R;
import cz.melleza.grada.ebookreader.activities.base.BaseBookportActivity;
import cz.melleza.grada.ebookreader.db.DbOpenHelper;
import cz.melleza.grada.ebookreader.db.entities.DBBookInfo;
import cz.melleza.grada.ebookreader.fragments.base.BaseBookportFragment;
import cz.melleza.grada.ebookreader.tools.logging.Logger;

/**
 * Fragment with concrete additional book information
 */
public class BookInfoFragment extends BaseBookportFragment {

    /**
     * Arguments key written by newInstance and read in onCreateView; both must use this same
     * constant.
     */
    public final static String EXTRA_BOOK_ID = "BookInfoFragment_EXTRA_BOOK_ID";

    @BindView(R.id.fragment_book_info_tvCaption)
    TextView tvCaption;
    @BindView(R.id.fragment_book_info_tvSubCaption)
    TextView tvSubCaption;
    @BindView(R.id.fragment_book_info_tvAuthors)
    TextView tvAuthors;
    @BindView(R.id.fragment_book_info_tvPages)
    TextView tvPages;
    @BindView(R.id.fragment_book_info_imvImage)
    ImageView imvImage;
    @BindView(R.id.fragment_book_info_tvBookInfo)
    TextView tvBookInfo;

    int _bookId;

    /**
     * Loaded in onCreateView before initUI runs; initUI reads it without a null check.
     */
    DBBookInfo bookInfo;

    /**
     * Factory method that create new fragment with necessary parameters
     *
     * @param bookId Database identifier of ebook
     */
    public static BookInfoFragment newInstance(int bookId) {
        BookInfoFragment fragment = new BookInfoFragment();
        Bundle bundle = new Bundle();
        bundle.putInt(EXTRA_BOOK_ID, bookId);
        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_book_info, container, false);
        ButterKnife.bind(this, view);
        Bundle bundle = getArguments();
        // Arguments are read outside the try, so a fragment created without newInstance fails here
        // rather than being logged.
        _bookId = bundle.getInt(EXTRA_BOOK_ID);

        try {

            bookInfo = DbOpenHelper.getInstance(getActivity().getApplicationContext()).getBookInfoDao().queryForId(_bookId);
            initUI();

        } catch (Exception e) {
            // Any exception from the query or from initUI lands here; the view is still returned,
            // but the activity is finished.
            Logger.LogError("BookInfoFragment", "onCreateView", e, getActivity().getString(R.string.fragment_book_info_msg_cannotLoadBookInfo), getActivity());
            getActivity().finish();
        }

        return view;
    }

    /**
     * Setup UI by loaded information about ebook
     */
    private void initUI() {

        ((BaseBookportActivity) getActivity()).toolbar.setTitle(bookInfo.getTitle());
        // Each text field goes through Html.fromHtml so markup in stored values renders; a null
        // value is replaced by an empty string first.
        tvAuthors.setText(Html.fromHtml(bookInfo.getAuthors() == null ? "" : bookInfo.getAuthors()));
        tvBookInfo.setText(Html.fromHtml(bookInfo.getShortAnnotation() == null ? "" : bookInfo.getShortAnnotation()));
        tvCaption.setText(Html.fromHtml(bookInfo.getTitle() == null ? "" : bookInfo.getTitle()));
        tvPages.setText(Html.fromHtml(bookInfo.getSubtitle() == null ? "" : bookInfo.getSubtitle()));
        tvSubCaption.setText(Html.fromHtml(bookInfo.getSubtitle() == null ? "" : bookInfo.getSubtitle()));

        // The placeholder drawable shows while the cover loads, and the error drawable shows if
        // loading fails; fit scales the image to the ImageView bounds, keeping it inside them.
        Picasso.with(getActivity().getApplicationContext())
                .load(bookInfo.getCoverUrl())
                .placeholder(R.drawable.animation_progress)
                .error(R.drawable.ic_search)
                .fit().centerInside()
                .into(imvImage);
    }
}
