/*
 * Base RecyclerView row holder extended by the bookmark, note and highlight holders. It looks up a
 * container, a heading and a content text view once from a shared row layout, so subclasses and
 * adapters reuse the same three references when binding.
 */
package cz.melleza.grada.ebookreader.viewHolders;

import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import cz.melleza.grada.ebookreader.R;

/**
 * Defines base class for viewholders that want to show part of book name - bookmarks,notes,hilights
 */
public abstract class BaseBookNamePartHolder extends RecyclerView.ViewHolder {

    public LinearLayout llContainer;
    public TextView tvHeading;
    public TextView tvContent;

    /**
     * The item view must contain all three ids; the casts assume the layout's view types.
     */
    public BaseBookNamePartHolder(View itemView){
        super(itemView);
        this.llContainer = (LinearLayout)itemView.findViewById(R.id.item_bookmark_hilight_note_llContainer);
        this.tvHeading = (TextView)itemView.findViewById(R.id.item_bookmark_hilight_note_tvHeading);
        this.tvContent = (TextView)itemView.findViewById(R.id.item_bookmark_hilight_note_tvContent);
    }
}
