/*
 * Adds space pixels on both sides and below every RecyclerView item, and above items in the first
 * row only.
 */
package cz.melleza.grada.ebookreader.adapters.decorators;

import android.graphics.Rect;
import android.view.View;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

/**
 * Puts space pixels left, right and below each item, and above the items of the first row.
 */
public class SpacesItemDecoration extends RecyclerView.ItemDecoration {
    private final int space;

    public SpacesItemDecoration(int space) {
        this.space = space;
    }

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        outRect.left = space;
        outRect.right = space;
        outRect.bottom = space;

        // A grid's first row holds spanCount items; for any other layout manager it is one item.
        // For example, spanCount 3 gives positions 0 to 2 a top gap.
        int firstRowSize = parent.getLayoutManager() instanceof GridLayoutManager
                ? ((GridLayoutManager) parent.getLayoutManager()).getSpanCount() : 1;
        if (parent.getChildAdapterPosition(view) < firstRowSize) {
            outRect.top = space;
        } else {
            outRect.top = 0;
        }
    }
}
