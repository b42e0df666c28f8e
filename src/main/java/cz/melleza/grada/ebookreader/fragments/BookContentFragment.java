package cz.melleza.grada.ebookreader.fragments;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.squareup.otto.Subscribe;
import com.unnamed.b.atv.model.TreeNode;
import com.unnamed.b.atv.view.AndroidTreeView;

import cz.melleza.grada.ebookreader.R;
import cz.melleza.grada.ebookreader.bus.events.borrowedBooks.BookChapterClick;
import cz.melleza.grada.ebookreader.fragments.base.BaseBookportFragment;
import cz.melleza.grada.ebookreader.rest.entities.EpubMetadata;
import cz.melleza.grada.ebookreader.rest.entities.ToCItem;
import cz.melleza.grada.ebookreader.rest.gson.GsonFactory;
import cz.melleza.grada.ebookreader.services.EPubService;
import cz.melleza.grada.ebookreader.tools.logging.Logger;
import cz.melleza.grada.ebookreader.viewHolders.BookChapterItemHolder;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.URISyntaxException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.SignatureException;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateException;
import java.util.List;

import javax.crypto.BadPaddingException;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;

/**
 * Fragment that is used for display full chapter list for ebook
 */
public class BookContentFragment extends BaseBookportFragment {

    /**
     * Key for the int book id in the arguments bundle. The chosen chapter target is returned in
     * the result intent under EXTRA_CHAPTER_URL, which has the same value.
     */
    public final static String EXTRA_BOOK_ID = "BookContentFragment_EXTRA_BOOK_ID";
    public final static String EXTRA_CHAPTER_URL = "BookContentFragment_EXTRA_BOOK_ID";

    @BindView(R.id.fragment_book_content_llContainer)
    LinearLayout llContaier;

    int _bookId;

    /**
     * Factory method
     */
    public static BookContentFragment newInstance(int bookId) {
        // The id goes into the arguments bundle rather than a constructor, so it is still there
        // when the framework recreates the fragment.
        BookContentFragment fragment = new BookContentFragment();
        Bundle bundle = new Bundle();
        bundle.putInt(EXTRA_BOOK_ID, bookId);
        fragment.setArguments(bundle);
        return fragment;
    }

    /**
     * Get chapter url from intent
     *
     * @param intent Intent
     */
    public static String getChapterUrl(Intent intent) {
        // getExtras returns null for an intent without extras, and this line would then throw. It
        // reads the EXTRA_CHAPTER_URL key, the same key that onBookChapterClick writes.
        Bundle bundle = intent.getExtras();
        return bundle.getString(EXTRA_CHAPTER_URL);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_book_content, container, false);
        ButterKnife.bind(this, view);
        Bundle bundle = getArguments();
        // getArguments is null unless the fragment was created through newInstance.
        _bookId = bundle.getInt(EXTRA_BOOK_ID);

        // Any failure while reading or decrypting the book is only logged. The view is still
        // returned, with an empty container.
        try {

            loadData();

        } catch (Exception e) {
            Logger.LogError("BookContentFragment", "onCreateView", e, getActivity().getString(R.string.fragment_book_content_msg_cannotLoadBookContent), getActivity());
        }

        return view;
    }

    /**
     * Load tree table of content from ebook
     *
     * @throws IOException
     * @throws CertificateException
     * @throws NoSuchAlgorithmException
     * @throws UnrecoverableKeyException
     * @throws KeyStoreException
     * @throws InvalidKeyException
     * @throws SignatureException
     * @throws InvalidAlgorithmParameterException
     * @throws IllegalBlockSizeException
     * @throws BadPaddingException
     * @throws NoSuchPaddingException
     * @throws URISyntaxException
     * @throws NoSuchProviderException
     */
    private void loadData() throws IOException, CertificateException, NoSuchAlgorithmException, UnrecoverableKeyException, KeyStoreException, InvalidKeyException, SignatureException, InvalidAlgorithmParameterException, IllegalBlockSizeException, BadPaddingException, NoSuchPaddingException, URISyntaxException, NoSuchProviderException {

        // The whole chapter tree is built under the root before the tree view is created from it.
        TreeNode root = TreeNode.root();
        appendBookContent(root);
        final AndroidTreeView treeView = new AndroidTreeView(getActivity(), root);
        treeView.setDefaultAnimation(false);
        llContaier.addView(treeView.getView());

    }

    /**
     * Method call when click on chapter item in table of content
     *
     * @param evntClick Event info
     */
    @Subscribe
    public void onBookChapterClick(BookChapterClick evntClick) {

        // The clicked chapter target goes back to the calling activity under EXTRA_CHAPTER_URL,
        // and this activity closes.
        Intent intent = new Intent();
        intent.putExtra(EXTRA_CHAPTER_URL, evntClick.getTarget());
        getActivity().setResult(Activity.RESULT_OK, intent);
        getActivity().finish();
    }

    /**
     * Load and put to table of content ToC information
     *
     * @param parent Table of content root
     * @throws IOException
     * @throws CertificateException
     * @throws NoSuchAlgorithmException
     * @throws UnrecoverableKeyException
     * @throws NoSuchProviderException
     * @throws InvalidKeyException
     * @throws SignatureException
     * @throws InvalidAlgorithmParameterException
     * @throws IllegalBlockSizeException
     * @throws BadPaddingException
     * @throws NoSuchPaddingException
     * @throws URISyntaxException
     * @throws KeyStoreException
     */
    private void appendBookContent(TreeNode parent) throws IOException, CertificateException, NoSuchAlgorithmException, UnrecoverableKeyException, NoSuchProviderException, InvalidKeyException, SignatureException, InvalidAlgorithmParameterException, IllegalBlockSizeException, BadPaddingException, NoSuchPaddingException, URISyntaxException, KeyStoreException {

        EPubService epubService = new EPubService(getActivity().getApplicationContext(), _bookId);        // Initialize service that return ebook data
        Reader reader = new InputStreamReader(epubService.getMetadataStream());                    // Get book structure information and read it directly from stream
        EpubMetadata epubMetadata;
        try {
            epubMetadata = GsonFactory.getGson().fromJson(reader, EpubMetadata.class);
        } finally {
            reader.close();
        }
        // A null or empty ToC list produces an empty tree and no error.
        addTableOfContentLevel(epubMetadata.getToC(), parent);

    }

    /**
     * Add new level to chapter list
     *
     * @param tocItems Data for construction of content level
     * @param root  Level data hierarchical node
     */
    private void addTableOfContentLevel(List<ToCItem> tocItems, TreeNode root) {

        // A null or empty child list ends the recursion at a leaf chapter.
        if (tocItems == null || tocItems.size() == 0) return;

        for (ToCItem tocItem : tocItems) {

            // Each node gets its own view holder instance.
            BookChapterItemHolder.ChapterItem item = new BookChapterItemHolder.ChapterItem(tocItem);
            TreeNode node = new TreeNode(item).setViewHolder(new BookChapterItemHolder(getActivity()));
            // Children are attached before the node joins its parent, so the tree is built
            // depth-first in ToC order.
            addTableOfContentLevel(tocItem.getChildren(), node);
            root.addChild(node);
        }
    }
}
