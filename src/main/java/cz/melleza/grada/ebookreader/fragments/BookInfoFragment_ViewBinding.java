/*
 * Connects BookInfoFragment to its inflated layout. The constructor finds each of the six views by
 * id and assigns it to the matching fragment field. unbind clears the stored target and then nulls
 * the same fields, so the fragment drops its view references.
 */
package cz.melleza.grada.ebookreader.fragments;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import cz.melleza.grada.ebookreader.R;

public class BookInfoFragment_ViewBinding implements Unbinder {
    private BookInfoFragment target;

    public BookInfoFragment_ViewBinding(BookInfoFragment target, View source) {
        this.target = target;

        // Each lookup fails when the id is absent or the view has another type; the quoted field
        // name identifies which binding failed.
        target.imvImage = Utils.findRequiredViewAsType(source, R.id.fragment_book_info_imvImage, "field 'imvImage'", ImageView.class);
        target.tvAuthors = Utils.findRequiredViewAsType(source, R.id.fragment_book_info_tvAuthors, "field 'tvAuthors'", TextView.class);
        target.tvBookInfo = Utils.findRequiredViewAsType(source, R.id.fragment_book_info_tvBookInfo, "field 'tvBookInfo'", TextView.class);
        target.tvCaption = Utils.findRequiredViewAsType(source, R.id.fragment_book_info_tvCaption, "field 'tvCaption'", TextView.class);
        target.tvPages = Utils.findRequiredViewAsType(source, R.id.fragment_book_info_tvPages, "field 'tvPages'", TextView.class);
        target.tvSubCaption = Utils.findRequiredViewAsType(source, R.id.fragment_book_info_tvSubCaption, "field 'tvSubCaption'", TextView.class);
    }

    @Override
    public void unbind() {
        BookInfoFragment target = this.target;
        // A second unbind finds target already null and throws.
        if (target == null) throw new IllegalStateException("Bindings already cleared.");
        this.target = null;

        target.imvImage = null;
        target.tvAuthors = null;
        target.tvBookInfo = null;
        target.tvCaption = null;
        target.tvPages = null;
        target.tvSubCaption = null;
    }
}
