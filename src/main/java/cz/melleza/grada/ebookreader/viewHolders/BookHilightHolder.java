/*
 * Highlight row holder that uses the base holder's views unchanged.
 */
package cz.melleza.grada.ebookreader.viewHolders;

import android.view.View;

public class BookHilightHolder extends BaseBookNamePartHolder {
    public BookHilightHolder(View itemView) {
        super(itemView);
    }
}
