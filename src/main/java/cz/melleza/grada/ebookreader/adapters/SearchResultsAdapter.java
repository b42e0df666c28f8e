/*
 * Displays in-book search hits as rows of page number and snippet, and posts the hit's page on the
 * bus when a row is tapped. Results come in two ways: addResults appends a batch, and setResults
 * replaces the whole list through a DiffUtil diff. For EPUB hits, hilightText marks every
 * occurrence of the query in the snippet, ignoring case and accents. PDF snippets are shown as
 * HTML without any marking.
 */
package cz.melleza.grada.ebookreader.adapters;

import android.content.Context;
import android.text.Html;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.BackgroundColorSpan;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.DiffUtil;
import androidx.recyclerview.widget.RecyclerView;

import cz.melleza.grada.ebookreader.R;
import cz.melleza.grada.ebookreader.bus.BusProvider;
import cz.melleza.grada.ebookreader.bus.events.SearchResultClickedEvent;
import cz.melleza.grada.ebookreader.viewHolders.SearchResultHolder;

import java.text.Normalizer;
import java.util.ArrayList;
import java.util.List;

public class SearchResultsAdapter extends RecyclerView.Adapter<SearchResultHolder>{

    private Context context;
    /**
     * The adapter owns this list of (0-based page, snippet) pairs. It starts empty and is changed
     * only by addResults and setResults.
     */
    private List<Pair<Integer, String>> results = new ArrayList<>();
    private boolean isPDF;
    private String searchText;

    public SearchResultsAdapter(Context context, String query, boolean isPDF){
        this.context = context;
        searchText = query;
        this.isPDF = isPDF;
    }
    @Override
    public SearchResultHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_search_result, null);
        return new SearchResultHolder(view);
    }

    @Override
    public void onBindViewHolder(SearchResultHolder holder, int position) {
        final Pair<Integer, String> pair = results.get(position);
        // The stored 0-based page is shown one higher, as the reader shows it.
        holder.segment.setText(context.getString(R.string.globals_page) + (pair.first + 1));
        // PDF snippets are rendered as given. EPUB snippets get a leading ellipsis and then have
        // their query matches marked.
        if (isPDF){
            holder.text.setText(Html.fromHtml(pair.second));
        }
        else {
            holder.text.setText(Html.fromHtml("..." + pair.second));
            hilightText(holder.text);
        }
        holder.getItemView().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The posted value is the stored 0-based page, not the number shown in the row.
                BusProvider.getInstance().post(new SearchResultClickedEvent(pair.first));
            }
        });
    }
    @SuppressWarnings("ConstantConditions")
    private void hilightText(TextView textView) {
        Spannable upperText = new SpannableString(textView.getText());
        // Only the accents' combining marks are dropped, so every other character keeps its offset
        // and a match found here is marked at the same place in the shown text.
        Spannable normalizedText = new SpannableString(
                Normalizer.normalize(textView.getText().toString().toLowerCase(), Normalizer.Form.NFD)
                        .replaceAll("\\p{M}",""));

        // Old background spans are stripped first, so highlights do not pile up when the text is
        // marked again.
        BackgroundColorSpan[] spans = upperText.getSpans(0, upperText.length(), BackgroundColorSpan.class);
        for (BackgroundColorSpan span: spans) {
            upperText.removeSpan(span);
        }
        String query;
        int start;
        // The query is lowercased, decomposed with NFKD and stripped of non-ASCII characters; for
        // example "Čas" becomes "cas". Each hit found in the normalized snippet is marked at the
        // same offsets in the displayed text.
        for (query = Normalizer.normalize(searchText.toLowerCase(), Normalizer.Form.NFKD).replaceAll("[^\\p{ASCII}]","")
                , start = TextUtils.indexOf(normalizedText,  query.toLowerCase())
                ; start >= 0
                ; start = TextUtils.indexOf(normalizedText, query, start + searchText.length())){
            upperText.setSpan(new BackgroundColorSpan(context.getResources().getColor(R.color.searchBackgroundColor)), start, start + query.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
        textView.setText(upperText);
    }

    @Override
    public int getItemCount() {
        return results.size();
    }

    /**
     * Notifies only the appended range. For example, with 10 rows and 5 new ones, the notification
     * covers positions 10 to 14.
     */
    public void addResults(List<Pair<Integer, String>> newResults) {
        results.addAll(newResults);
        notifyItemRangeInserted(getItemCount()-newResults.size(), newResults.size());
    }


    /**
     * Both the identity and the content checks compare page and snippet together, so a changed
     * pair is treated as one removal plus one insertion, never as an update in place.
     */
    public void setResults(final List<Pair<Integer, String>> newResults) {
        DiffUtil.Callback callback = new DiffUtil.Callback() {
            @Override
            public int getOldListSize() {
                return results.size();
            }

            @Override
            public int getNewListSize() {
                return newResults.size();
            }

            @Override
            public boolean areItemsTheSame(int oldItemPosition, int newItemPosition) {
                final Pair<Integer, String> oldRecord = results.get(oldItemPosition);
                final Pair<Integer, String> newRecord = newResults.get(newItemPosition);

                return oldRecord.first.equals(newRecord.first) && oldRecord.second.equals(newRecord.second);
            }

            @Override
            public boolean areContentsTheSame(int oldItemPosition, int newItemPosition) {
                final Pair<Integer, String> oldRecord = results.get(oldItemPosition);
                final Pair<Integer, String> newRecord = newResults.get(newItemPosition);

                return oldRecord.first.equals(newRecord.first) && oldRecord.second.equals(newRecord.second);
            }
        };
        // The diff must be computed before the clear, because the callback reads the old list from
        // results. It runs on the calling thread, with move detection on.
        DiffUtil.DiffResult diffResult = DiffUtil.calculateDiff(callback,true);
        results.clear();
        results.addAll(newResults);
        diffResult.dispatchUpdatesTo(this);

    }
}
