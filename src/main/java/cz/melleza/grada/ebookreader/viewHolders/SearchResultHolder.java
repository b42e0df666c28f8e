/*
 * Row holder for one search result. It holds two text views, segment and text, looked up once from
 * the row layout, and exposes the row's root view through getItemView.
 */
package cz.melleza.grada.ebookreader.viewHolders;

import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import cz.melleza.grada.ebookreader.R;

/**
 * Layout holder for one serach item
 */
public class SearchResultHolder extends RecyclerView.ViewHolder {

    public TextView segment;
    public TextView text;



    public SearchResultHolder(View v) {
        super(v);

        segment = (TextView)v.findViewById(R.id.item_serach_result_tvSegment);
        text = (TextView)v.findViewById(R.id.item_serach_result_tvText);
    }

    public View getItemView() {
        return itemView;
    }
}
