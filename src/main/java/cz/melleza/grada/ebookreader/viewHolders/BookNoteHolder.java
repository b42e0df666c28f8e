/*
 * Note row holder that adds a text view for the note's own text beside the base heading and
 * content views.
 */
package cz.melleza.grada.ebookreader.viewHolders;

import android.view.View;
import android.widget.TextView;

import cz.melleza.grada.ebookreader.R;

public class BookNoteHolder extends BaseBookNamePartHolder {

    public TextView tvNote;

    public BookNoteHolder(View itemView) {
        super(itemView);
        tvNote = (TextView)itemView.findViewById(R.id.item_note_tvNote);
    }
}
