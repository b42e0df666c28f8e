/*
 * Checks search end to end: a query submitted in a toolbar search field opens or refreshes the
 * results screen, whose rows are read back as "segment|text" once the background search reports
 * its count. A tapped row returns a segment or page to the caller. Queries are typed without
 * accents and must match accented text. Rows are labelled "Strana n" with n one above the 0-based
 * segment or page. One test calls EpubSearchService.search directly on small HTML fragments to
 * check which segment a hit is credited to and how spaces match.
 */
package cz.melleza.grada.ebookreader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.text.Spanned;
import android.text.style.BackgroundColorSpan;
import android.util.Pair;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import androidx.appcompat.widget.SearchView;
import androidx.recyclerview.widget.RecyclerView;

import cz.melleza.grada.ebookreader.activities.BookSearchResultsActivity;
import cz.melleza.grada.ebookreader.activities.BookViewerActivity;
import cz.melleza.grada.ebookreader.fragments.SearchResultFragment;
import cz.melleza.grada.ebookreader.services.EpubSearchService;
import cz.melleza.grada.ebookreader.stub.StandInApp;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/** Search in a book placed behind the check: the EPUB's documents, the PDF's search index, and the jump back. */
public class BookSearchTest extends AppTestBase {

    /** Waits for the search and lays the list out; returns its rows as "segment|text". */
    private static List<String> results(BookSearchResultsActivity screen) throws Exception {
        TextView phrase = screen.findViewById(R.id.fragment_book_search_results_tvSearchPhrase);
        // The label starts with "Počet" once a search has ended and written its count, as in the
        // no-hit case below.
        waitFor(() -> phrase.getText().toString().startsWith("Počet"));
        // The extra sleep and idle leave time for results still being delivered after the count
        // appears, before the list is laid out.
        Thread.sleep(300);
        idle();
        RecyclerView list = screen.findViewById(R.id.fragment_book_search_results_rvResults);
        // A 4000 px tall layout is used so that all rows of a search become child views; rows
        // beyond that height would be left out.
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 4000);
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            rows.add(((TextView) list.getChildAt(i).findViewById(R.id.item_serach_result_tvSegment)).getText() + "|"
                    + ((TextView) list.getChildAt(i).findViewById(R.id.item_serach_result_tvText)).getText());
        }
        return rows;
    }

    private static void submit(Menu menu, int item, String query) {
        ((SearchView) menu.findItem(item).getActionView()).setQuery(query, true);
        idle();
    }

    @Test
    public void accentedWordFoundByItsPlainFormAndTheTapTakesTheReaderToItsSegment() throws Exception {
        BookViewerActivity reader = openReader();

        // Typed without accents, yet the hits must be for "Dědeček".
        submit(reader.toolbar.getMenu(), R.id.menu_book_viewer_search, "dedecek");
        Intent started = shadowOf(reader).getNextStartedActivityForResult().intent;
        BookSearchResultsActivity screen = Robolectric.buildActivity(BookSearchResultsActivity.class, started).setup().get();
        List<String> rows = results(screen);
        List<String> sorted = new ArrayList<>(rows);
        // The rows' order is not checked here, so they are sorted as strings; lexically "Strana
        // 10" comes before "Strana 2" and "Strana 8", the order the assertion expects.
        sorted.sort(null);
        assertEquals(3, sorted.size());
        // labelled as the reader shows the segments: one higher than their 0-based numbers 1, 7 and 9
        assertTrue(sorted.toString(), sorted.get(0).startsWith("Strana 10|") && sorted.get(1).startsWith("Strana 2|") && sorted.get(2).startsWith("Strana 8|"));
        for (String row : rows) {
            assertTrue(row, row.contains("Dědeček"));
        }

        // the screen's own search field: the excerpt stays the text around the hit after quotation marks; no hits, no rows
        Menu menu = screen.toolbar.getMenu();
        submit(menu, R.id.menu_search_result_fragment_search, "stribrna nit");
        rows = results(screen);
        // One hit in segment 3 (label "Strana 4"), and the excerpt still ends with the hit's own
        // text.
        assertTrue(rows.toString(), rows.size() == 1 && rows.get(0).startsWith("Strana 4|") && rows.get(0).endsWith(" jako stříbrná nit."));
        submit(menu, R.id.menu_search_result_fragment_search, "vyrazime"); // the hit is marked where it stands, after „
        results(screen);
        Spanned text = (Spanned) ((TextView) ((RecyclerView) screen.findViewById(R.id.fragment_book_search_results_rvResults))
                .getChildAt(0).findViewById(R.id.item_serach_result_tvText)).getText();
        BackgroundColorSpan mark = text.getSpans(0, text.length(), BackgroundColorSpan.class)[0];
        // The first background span covers exactly the accented "vyrazíme", although the query was
        // plain "vyrazime".
        assertEquals("vyrazíme", text.subSequence(text.getSpanStart(mark), text.getSpanEnd(mark)).toString());
        submit(menu, R.id.menu_search_result_fragment_search, "lanovka");
        assertEquals(0, results(screen).size());

        // a tap returns the segment to the reader, which loads its document there
        submit(menu, R.id.menu_search_result_fragment_search, "dedecek");
        rows = results(screen);
        RecyclerView list = screen.findViewById(R.id.fragment_book_search_results_rvResults);
        // indexOf finds, in the unsorted order, the row of the first sorted entry, segment 9
        // ("Strana 10"), and taps it.
        list.getChildAt(rows.indexOf(sorted.get(0))).performClick();
        assertTrue(screen.isFinishing());
        shadowOf(reader).receiveResult(started, Activity.RESULT_OK, shadowOf(screen).getResultIntent());
        WebView page = (WebView) ((ViewGroup) reader.findViewById(R.id.activity_book_viewer_flPlaceholder)).getChildAt(0);
        // Segment 9 is in chapter 3, so the reader loads that document with the segment's anchor
        // as the fragment.
        assertEquals("file://book/text/chapter-3.html#segment-9", shadowOf(page).getLastLoadedUrl());
    }

    @Test
    public void segmentMarkersOnOneLineEachStartTheirSegment() throws Exception {
        // Two empty segment markers on one line; text that follows a marker belongs to that
        // marker's segment.
        String html = "<p><span id=\"segment-1\"></span>Dědeček spal. <span id=\"segment-2\"></span>Babička vařila.</p>";
        // Each hit is a pair: first the segment number, second the excerpt.
        List<Pair<Integer, String>> hits = new EpubSearchService().search(0, new ByteArrayInputStream(html.getBytes(StandardCharsets.UTF_8)), "dedecek");
        assertEquals(1, hits.size());
        // "Dědeček" follows the segment-1 marker, so its hit is credited to segment 1.
        assertEquals(1, (int) hits.get(0).first);
        hits = new EpubSearchService().search(0, new ByteArrayInputStream(html.getBytes(StandardCharsets.UTF_8)), "babicka");
        assertEquals(1, hits.size());
        assertEquals(2, (int) hits.get(0).first);
        // The excerpt holds only segment 2's text, not "Dědeček spal." from the same line.
        assertEquals("Babička vařila.", hits.get(0).second.trim());
        // a no-break space, as Czech text has after one-letter words, is found by a plain space
        html = "<p><span id=\"segment-4\"></span>Cesta zmizela v&nbsp;mlze.</p>";
        // The HTML has the &nbsp; entity between "v" and "mlze"; the plain-space query must still
        // match.
        hits = new EpubSearchService().search(0, new ByteArrayInputStream(html.getBytes(StandardCharsets.UTF_8)), "v mlze");
        assertEquals(1, hits.size());
    }

    @Test
    public void pdfSearchGoesByTheIndexAndReturnsThePage() throws Exception {
        signIn();
        StandInApp.placeBook(app, server, 102);
        // Opens the results screen for the placed PDF book 102 with the query "Hvězd souhvezdi",
        // which mixes accented and plain words and starts with a capital.
        BookSearchResultsActivity screen = Robolectric.buildActivity(BookSearchResultsActivity.class,
                BookSearchResultsActivity.getStartIntent(app, 102, "Hvězd souhvezdi", 0, true)).setup().get();
        List<String> rows = results(screen);
        // accents and case ignored; pages with both words first, then by page; 0-based pages labelled from 1
        assertEquals(3, rows.size());
        // Given the rule above, pages 0 and 2 hold both words and come first in page order (Strana
        // 1, Strana 3); page 1 holds one word and comes last (Strana 2).
        assertTrue(rows.toString(), rows.get(0).startsWith("Strana 1|") && rows.get(1).startsWith("Strana 3|") && rows.get(2).startsWith("Strana 2|"));
        RecyclerView list = screen.findViewById(R.id.fragment_book_search_results_rvResults);
        list.getChildAt(1).performClick();
        // The second row, "Strana 3", returns the 0-based page 2.
        assertEquals(2, SearchResultFragment.getPage(shadowOf(screen).getResultIntent()));

        // a word on no page: the search ends with the count
        submit(screen.toolbar.getMenu(), R.id.menu_search_result_fragment_search, "kometa");
        assertEquals(0, results(screen).size());
        // No row and the count line stating 0 occurrences with the quoted phrase.
        assertEquals("Počet výskytů: 0, hledaný výraz: „kometa“",
                ((TextView) screen.findViewById(R.id.fragment_book_search_results_tvSearchPhrase)).getText().toString());
    }
}
