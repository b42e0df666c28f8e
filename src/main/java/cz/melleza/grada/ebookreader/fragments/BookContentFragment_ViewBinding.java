/*
 * Connects BookContentFragment to its inflated layout: the constructor looks up the container view
 * by id and stores it in the fragment's field, and unbind clears that field again.
 */
package cz.melleza.grada.ebookreader.fragments;

import android.view.View;
import android.widget.LinearLayout;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import cz.melleza.grada.ebookreader.R;

public class BookContentFragment_ViewBinding implements Unbinder {
    private BookContentFragment target;

    public BookContentFragment_ViewBinding(BookContentFragment target, View source) {
        this.target = target;

        target.llContaier = Utils.findRequiredViewAsType(source, R.id.fragment_book_content_llContainer, "field 'llContaier'", LinearLayout.class);
    }

    @Override
    public void unbind() {
        BookContentFragment target = this.target;
        // Because target is nulled before the fields are cleared, a second unbind call fails here.
        if (target == null) throw new IllegalStateException("Bindings already cleared.");
        this.target = null;

        target.llContaier = null;
    }
}
