/*
 * Binds the RecyclerView of BookmarksFragment's layout for ButterKnife: the constructor finds it
 * by id and stores it in the fragment's rView field, and unbind clears that field, which can be
 * done once only.
 */
package cz.melleza.grada.ebookreader.fragments;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import cz.melleza.grada.ebookreader.R;

public class BookmarksFragment_ViewBinding implements Unbinder {
  private BookmarksFragment target;

  public BookmarksFragment_ViewBinding(BookmarksFragment target, View source) {
    this.target = target;

    // Throws with the text naming field 'rView' if the layout has no such view or it is not a
    // RecyclerView.
    target.rView = Utils.findRequiredViewAsType(source, R.id.fragment_bookmarks_rvNamedParts, "field 'rView'", RecyclerView.class);
  }

  @Override
  public void unbind() {
    BookmarksFragment target = this.target;
    // A second unbind fails here because target was cleared by the first.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.rView = null;
  }
}
