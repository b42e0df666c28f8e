/*
 * Connects SearchResultFragment to its layout. The constructor looks up the results list and the
 * two text views by id and stores them in the fragment's fields, and unbind sets those fields back
 * to null.
 */
package cz.melleza.grada.ebookreader.fragments;

import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import cz.melleza.grada.ebookreader.R;

public class SearchResultFragment_ViewBinding implements Unbinder {
  private SearchResultFragment target;

  public SearchResultFragment_ViewBinding(SearchResultFragment target, View source) {
    this.target = target;

    // Each lookup throws when the id is missing or the view has another type, so a layout without
    // these views fails at bind time.
    target.rView = Utils.findRequiredViewAsType(source, R.id.fragment_book_search_results_rvResults, "field 'rView'", RecyclerView.class);
    target.tvSearchPhrase = Utils.findRequiredViewAsType(source, R.id.fragment_book_search_results_tvSearchPhrase, "field 'tvSearchPhrase'", TextView.class);
    target.tvActualPage = Utils.findRequiredViewAsType(source, R.id.fragment_book_search_results_tvAcutalPage, "field 'tvActualPage'", TextView.class);
  }

  @Override
  public void unbind() {
    SearchResultFragment target = this.target;
    // Calling unbind a second time throws, since the first call drops the target reference.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.rView = null;
    target.tvSearchPhrase = null;
    target.tvActualPage = null;
  }
}
