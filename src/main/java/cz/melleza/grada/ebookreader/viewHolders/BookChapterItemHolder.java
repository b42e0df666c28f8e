/*
 * Builds the row view for one table-of-contents node in a collapsible tree. Each row shows its
 * chapter name indented by depth, and shows an arrow only when the node has children. A tap on the
 * name posts a chapter-click event carrying the chapter target to the shared bus. toggle flips the
 * arrow as the node expands or collapses, reusing the arrow view created for that node.
 */
package cz.melleza.grada.ebookreader.viewHolders;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.unnamed.b.atv.model.TreeNode;

import cz.melleza.grada.ebookreader.R;
import cz.melleza.grada.ebookreader.bus.BusProvider;
import cz.melleza.grada.ebookreader.bus.events.borrowedBooks.BookChapterClick;
import cz.melleza.grada.ebookreader.rest.entities.ToCItem;

public class BookChapterItemHolder extends TreeNode.BaseNodeViewHolder<BookChapterItemHolder.ChapterItem> {

    private TextView tvText;
    private ImageView imvArrow;

    @Override
    public View createNodeView(TreeNode node, final ChapterItem value) {
        View res = LayoutInflater.from(context).inflate(R.layout.item_book_chapter, null, false);
        tvText = (TextView)res.findViewById(R.id.item_book_chapter_tvText);
        tvText.setText(value.ti.getName());
        // Indents 20 px per tree level; for example, a node at level 3 starts 60 px in.
        tvText.setPadding(node.getLevel()*20,0,0,0);

        imvArrow = (ImageView)res.findViewById(R.id.item_book_chapter_imvIcon);

        // Leaf nodes have no children to expand, so the arrow is hidden.
        if(node.size()==0){
            imvArrow.setVisibility(View.GONE);
        }
        else {
            imvArrow.setVisibility(View.VISIBLE);
        }

        tvText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // handle chapter change
                // notify about it through bus
                BusProvider.getInstance().post(new BookChapterClick(value.ti.getTarget()));
            }
        });

        return res;
    }

    @Override
    public void toggle(boolean active) {
        // Relies on the imvArrow set in createNodeView, so it must run after the node view exists;
        // the up arrow marks an expanded node.
        imvArrow.setImageDrawable(context.getResources().getDrawable(active ? R.drawable.ic_up : R.drawable.ic_down));
    }

    public BookChapterItemHolder(Context context) {
        super(context);
    }

    /**
     * Wraps one ToC entry as the tree node's value.
     */
    public static class ChapterItem {
        public ToCItem ti;

        public ChapterItem(ToCItem item){
            this.ti = item;
        }
    }
}
