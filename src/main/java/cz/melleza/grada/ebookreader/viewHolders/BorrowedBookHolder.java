/*
 * Row holder for a borrowed book in a RecyclerView list. It looks up the cover image and caption
 * text once, so binding code can set them directly without repeating view lookups.
 */
package cz.melleza.grada.ebookreader.viewHolders;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import cz.melleza.grada.ebookreader.R;

/**
 * View holder for Borrowed book item in ebooks
 */
public class BorrowedBookHolder extends RecyclerView.ViewHolder {

    public ImageView bookCover;
    public TextView caption;

    public BorrowedBookHolder(View itemView) {
        super(itemView);
        this.bookCover = (ImageView)itemView.findViewById(R.id.item_book_info_imvBookCover);
        this.caption = (TextView)itemView.findViewById(R.id.item_book_info_tvBookCaption);
    }
}
