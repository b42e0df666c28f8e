/*
 * Searches the open book for a query, lists the hits and returns the chosen one to the calling
 * activity. An AsyncTask does the searching in one of two ways. For a PDF it scans a JSON search
 * index and ranks pages by how many query words they hit. For an EPUB it runs EpubSearchService
 * over each HTML file. In both cases it streams partial results into SearchResultsAdapter. A click
 * arrives as a SearchResultClickedEvent and becomes an activity result carrying the segment and
 * the query, which getPage and getSearchText read back. search restarts with a new query, and
 * onDestroyView stops the running task through the ended flag and cancel.
 */
package cz.melleza.grada.ebookreader.fragments;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.squareup.otto.Subscribe;

import cz.melleza.grada.ebookreader.R;
import cz.melleza.grada.ebookreader.adapters.SearchResultsAdapter;
import cz.melleza.grada.ebookreader.bus.events.SearchResultClickedEvent;
import cz.melleza.grada.ebookreader.fragments.base.BaseBookportFragment;
import cz.melleza.grada.ebookreader.rest.gson.GsonFactory;
import cz.melleza.grada.ebookreader.services.EPubService;
import cz.melleza.grada.ebookreader.services.EpubSearchService;
import cz.melleza.grada.ebookreader.tools.entities.SearchIndex;
import cz.melleza.grada.ebookreader.tools.logging.Logger;

import java.io.File;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.text.Normalizer;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;

public class SearchResultFragment extends BaseBookportFragment {

    public static SearchResultFragment newInstance(int bookId, String searchText, int actualSegment, boolean isPDF) {
        SearchResultFragment fragment = new SearchResultFragment();
        Bundle args = new Bundle();
        args.putInt(EXTRA_BOOK_ID, bookId);
        args.putString(EXTRA_SEARCH_TEXT, searchText);
        args.putInt(EXTRA_ACTUAL_SEGMENT, actualSegment);
        args.putBoolean(EXTRA_IS_PDF, isPDF);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Reads the segment that onResultClicked stored in the result intent.
     */
    public static int getPage(Intent data) {
        return data.getExtras().getInt(EXTRA_SEGMENT_NUMBER);
    }

    /**
     * Gives null when the intent holds no query.
     */
    public static String getSearchText(Intent data) {
        return data.getExtras().getString(EXTRA_SEARCH_TEXT, null);
    }

    public static final String EXTRA_BOOK_ID = "SearchResultFragment_EXTRA_BOOK_ID";
    public static final String EXTRA_SEARCH_TEXT = "SearchResultFragment_EXTRA_SEARCH_TEXT";
    public static final String EXTRA_ACTUAL_SEGMENT = "SearchResultFragment_EXTRA_ACTUAL_SEGMENT";
    public static final String EXTRA_IS_PDF = "SearchResultFragment_EXTRA_IS_PDF";
    /**
     * Used only in the result intent. EXTRA_SEARCH_TEXT is used both as an argument key and as a
     * result key.
     */
    public static final String EXTRA_SEGMENT_NUMBER = "SearchResultFragment_EXTRA_SEGMENT_NUMBER";

    int _bookId;
    String _searchText;
    int _actualSegment;
    boolean isPDF;

    @BindView(R.id.fragment_book_search_results_rvResults)
    RecyclerView rView;

    @BindView(R.id.fragment_book_search_results_tvSearchPhrase)
    TextView tvSearchPhrase;

    @BindView(R.id.fragment_book_search_results_tvAcutalPage)
    TextView tvActualPage;

    LinearLayoutManager lLayoutManager;
    SearchResultsAdapter adapter;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_book_search_results, container, false);
        ButterKnife.bind(this, v);

        _bookId = getArguments().getInt(EXTRA_BOOK_ID);
        _searchText = getArguments().getString(EXTRA_SEARCH_TEXT);
        // The caller's segment number is shifted by one for display only; segment 4 shows as 5 in
        // tvActualPage.
        _actualSegment = getArguments().getInt(EXTRA_ACTUAL_SEGMENT) + 1;
        isPDF = getArguments().getBoolean(EXTRA_IS_PDF);

        // The adapter has to exist before startSearch, because the task's progress callbacks write
        // into it.
        initAdapter();
        initUI();
        startSearch();

        return v;
    }

    private void initAdapter() {
        adapter = new SearchResultsAdapter(getActivity(), _searchText, isPDF);
        rView.setAdapter(adapter);
    }

    private void startSearch() {

        // The progress type is a result list. PDF search publishes the whole ranked list each
        // time, while EPUB search publishes only the hits of the file just scanned, and
        // onProgressUpdate handles the two differently.
        searcher = new AsyncTask<String, List<Pair<Integer, String>>, List<Pair<Integer, String>>>() {
            @Override
            protected List<Pair<Integer, String>> doInBackground(String... params) {
                if (isPDF)
                    return searchPdf();
                else
                    return searchEpub();
            }

            private List<Pair<Integer, String>> searchPdf() {
                // Per page index, results holds the matched index tokens and the count of distinct
                // query words found there. resultsWords holds those query words so that the count
                // can be rebuilt.
                HashMap<Integer, Pair<List<String>, Integer>> results = new HashMap<>();
                HashMap<Integer, HashSet<String>> resultsWords = new HashMap<>();
                try {
                    EPubService ePubService = new EPubService(getActivity().getApplicationContext(), _bookId);

                    InputStream inputStream = ePubService.getPDFFileStream("searchindex");

                    SearchIndex index;
                    try {
                        // The index file is parsed as JSON into a SearchIndex, whose getIndex maps
                        // each token to the page indices where it occurs. The stream is closed
                        // even if parsing throws.
                        index = GsonFactory.getGson().fromJson(new InputStreamReader(inputStream), SearchIndex.class);
                    } finally {
                        inputStream.close();
                    }

                    // Query words and index tokens both pass through normalize(), and the query
                    // is split on single spaces. A token matches when it starts with a query word.
                    String normalizedSearchText = normalize(_searchText);
                    String[] words = normalizedSearchText.split(" ");

                    for (String token : index.getIndex().keySet()) {
                        // Checked once per index token, so a cancel or a destroyed view stops the
                        // scan within one token and returns an empty list.
                        if (ended || isCancelled())
                            return new ArrayList<>();

                        String normalizedToken = normalize(token);
                        boolean found = false;
                        for (String word : words) {
                            // With the query "kon dom", a token "konec" listed for pages 3 and 8
                            // adds "konec" to both pages and marks "kon" as found on each of them.
                            if (normalizedToken.startsWith(word)) {
                                found = true;

                                for (Integer pageIndex : index.getIndex().get(token)) {

                                    HashSet<String> foundPageWords = resultsWords.get(pageIndex);

                                    if (foundPageWords == null) {
                                        foundPageWords = new HashSet<>();
                                        resultsWords.put(pageIndex, foundPageWords);
                                    }

                                    foundPageWords.add(word);

                                    Pair<List<String>, Integer> foundTokens = results.get(pageIndex);

                                    if (foundTokens == null) {

                                        List<String> tokens = new LinkedList<>();
                                        tokens.add(token);

                                        // A page seen for the first time has exactly one query
                                        // word in its set, so its count starts at 1. Later hits
                                        // take the set's size, so a second token for an already
                                        // found word lengthens the list but not the count.
                                        foundTokens = new Pair<>(tokens, 1);
                                        results.put(pageIndex, foundTokens);
                                    } else {
                                        foundTokens.first.add(token);
                                        foundTokens = new Pair<>(foundTokens.first, foundPageWords.size());
                                        results.put(pageIndex, foundTokens);
                                    }
                                }
                            }
                        }
                        // Only tokens that matched trigger a publish, each time with a freshly
                        // built and sorted list of every page found so far.
                        if (found)
                            publishProgress(getListResults(results));
                    }
                } catch (Exception e) {
                    // Any exception is logged, and the pages gathered up to that point are still
                    // returned.
                    Logger.LogError("SearchResultFragment", "searchPdf", e);
                }
                return getListResults(results);
            }

            private List<Pair<Integer, String>> searchEpub() {

                List<Pair<Integer, String>> result = new ArrayList<>();
                try {
                    EPubService ePubService = new EPubService(getActivity().getApplicationContext(), _bookId);

                    int actualSegment = 0;
                    for (String item : ePubService.getEpubFolderFiles("text")) {

                        if (ended || isCancelled())
                            return new ArrayList<>();

                        // Only entries whose lower-cased name ends in html or htmlx are searched;
                        // other entries are skipped without publishing anything.
                        if (item.toLowerCase().endsWith("html") || item.toLowerCase().endsWith("htmlx")) {

                            List<Pair<Integer, String>> found;
                            try (InputStream stream = ePubService.getEPubFileStream(new File(item))) {
                                // Each file gets a new EpubSearchService along with the current
                                // actualSegment. Try-with-resources closes the stream before the
                                // hits are used.
                                found = new EpubSearchService().search(actualSegment, stream, _searchText);
                            }
                            result.addAll(found);

                            // Published even when empty.
                            publishProgress(found);

                            // The segment of this file's last hit is passed on to the next file's
                            // search; a file without hits leaves it unchanged.
                            if (found.size() > 0)
                                actualSegment = found.get(found.size() - 1).first;
                        }
                    }
                } catch (Exception e) {
                    Logger.LogError("SearchResultFragment", "searchEpub", e);

                }
                return result;
            }

            @Override
            protected void onProgressUpdate(List<Pair<Integer, String>>... values) {
                if (isPDF) {
                    adapter.setResults(values[0]);

                    updateSearchOccurence(adapter.getItemCount());
                } else {

                    adapter.addResults(values[0]);

                    updateSearchOccurence(adapter.getItemCount());
                }

                super.onProgressUpdate(values);
            }

            @Override
            protected void onPostExecute(List<Pair<Integer, String>> result) {
                updateSearchOccurence(adapter.getItemCount());
            }
        };
        tvSearchPhrase.setText(R.string.fragment_search_result_tvSearchPhraseSearching_text);
        searcher.execute(_searchText);
    }

    /**
     * Turns the per-page map into (page, comma-joined tokens) pairs sorted by the number of
     * distinct query words, highest first, then by page ascending. Pages 7 and 5 with two words
     * each and page 2 with one come out as 5, 7, 2.
     */
    private List<Pair<Integer, String>> getListResults(final HashMap<Integer, Pair<List<String>, Integer>> results) {

        List<Pair<Integer, String>> result = new ArrayList<>();

        for (Integer key : results.keySet()) {
            result.add(new Pair<>(key, getCommaWords(results.get(key).first)));
        }

        Collections.sort(result, new Comparator<Pair<Integer, String>>() {
            @Override
            public int compare(Pair<Integer, String> integerStringPair, Pair<Integer, String> t1) {
                int tc1 = results.get(integerStringPair.first).second;
                int tc2 = results.get(t1.first).second;

                if (tc1 == tc2)
                    return integerStringPair.first - t1.first;
                return tc2 - tc1;
            }
        });
        return result;
    }

    /**
     * Joins the tokens with a comma and a space, so ["kone", "konec"] becomes "kone, konec"; an
     * empty list gives an empty string.
     */
    private String getCommaWords(List<String> tokens) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < tokens.size(); i++) {
            if (i != 0)
                sb.append(", ");
            sb.append(tokens.get(i));
        }
        return sb.toString();
    }

    /**
     * NFKD splits accented letters into a base letter plus a combining mark, the non-ASCII filter
     * drops the marks, and the text is then lower-cased, so "Čeština" becomes "cestina".
     * Characters with no ASCII base disappear entirely.
     */
    private String normalize(String str) {
        str = Normalizer.normalize(str, Normalizer.Form.NFKD);
        str = str.replaceAll("[^\\p{ASCII}]", "");
        return str.toLowerCase();
    }

    private void updateSearchOccurence(int occur) {
        // Fills the format resource with the current hit count and the query.
        tvSearchPhrase.setText(String.format(getString(R.string.fragment_search_result_tvSearchPhrase_text), occur, _searchText));
    }

    @Subscribe
    public void onResultClicked(SearchResultClickedEvent _event) {

        // The chosen segment and the query go back to the calling activity as RESULT_OK, where
        // getPage and getSearchText read them.
        Intent intent = new Intent();
        intent.putExtra(EXTRA_SEGMENT_NUMBER, _event.getSegment());
        intent.putExtra(EXTRA_SEARCH_TEXT, _searchText);
        getActivity().setResult(Activity.RESULT_OK, intent);
        getActivity().finish();
    }

    private void initUI() {
        lLayoutManager = new LinearLayoutManager(getActivity());

        rView.setHasFixedSize(false);

        rView.setLayoutManager(lLayoutManager);

        tvActualPage.setText(String.format(getString(R.string.fragment_search_result_tvActualPage_text), _actualSegment));

    }

    /**
     * Must be called after onCreateView, because searcher is used here without a null check. A new
     * adapter is built because the adapter is created with the query text. The old task is
     * cancelled with interruption before the new one starts.
     */
    public void search(String text) {
        _searchText = text;

        searcher.cancel(true);

        initAdapter();
        startSearch();
    }

    /**
     * The task from the latest startSearch call; search and onDestroyView cancel it.
     */
    AsyncTask<String, List<Pair<Integer, String>>, List<Pair<Integer, String>>> searcher;
    /**
     * Set only in onDestroyView and read by both background loops, which return an empty list at
     * their next check.
     */
    boolean ended = false;

    @Override
    public void onDestroyView() {
        ended = true;
        // cancel(true) also interrupts the worker thread, in addition to the ended flag the loops
        // check.
        if (searcher != null)
            searcher.cancel(true);
        super.onDestroyView();
    }
}
