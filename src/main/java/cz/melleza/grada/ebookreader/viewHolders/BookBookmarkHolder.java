/*
 * Bookmark row holder that adds nothing to the base holder's three views.
 */
package cz.melleza.grada.ebookreader.viewHolders;

import android.view.View;

public class BookBookmarkHolder extends BaseBookNamePartHolder {

    public BookBookmarkHolder(View itemView) {
        super(itemView);
    }
}
