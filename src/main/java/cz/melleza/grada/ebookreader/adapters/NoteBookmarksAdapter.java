/*
 * Lists a book's bookmarks, highlights and notes, in both EPUB and PDF forms, in one RecyclerView.
 * getItemViewType maps each item's class to a code from 0 to 4. onCreateViewHolder turns that code
 * into a layout and holder, and onBindViewHolder fills the heading and text for the same class.
 * Taps and long presses are not handled here; they are posted on the bus as events carrying the
 * item. removeItem lets callers drop an item by its internal id and then notify the adapter
 * themselves.
 */
package cz.melleza.grada.ebookreader.adapters;

import android.content.Context;
import android.text.Html;
import android.text.Spanned;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import cz.melleza.grada.ebookreader.R;
import cz.melleza.grada.ebookreader.bus.BusProvider;
import cz.melleza.grada.ebookreader.bus.events.bookParts.NamedBookPartClicked;
import cz.melleza.grada.ebookreader.bus.events.bookParts.NamedBookPartLongClicked;
import cz.melleza.grada.ebookreader.db.entities.DBBookmark;
import cz.melleza.grada.ebookreader.db.entities.DBEPubHilight;
import cz.melleza.grada.ebookreader.db.entities.DBEPubNote;
import cz.melleza.grada.ebookreader.db.entities.DBPdfHilight;
import cz.melleza.grada.ebookreader.db.entities.DBPdfNote;
import cz.melleza.grada.ebookreader.db.entities.IBookNamedPart;
import cz.melleza.grada.ebookreader.viewHolders.BaseBookNamePartHolder;
import cz.melleza.grada.ebookreader.viewHolders.BookBookmarkHolder;
import cz.melleza.grada.ebookreader.viewHolders.BookHilightHolder;
import cz.melleza.grada.ebookreader.viewHolders.BookNoteHolder;

import java.util.Date;
import java.util.List;

import org.ocpsoft.prettytime.PrettyTime;

public class NoteBookmarksAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder>{
    private Context context;
    /**
     * The wildcard lets the list hold any supertype of IBookNamedPart, so every item read back
     * must be cast to IBookNamedPart.
     */
    private List<? super IBookNamedPart> namedBookPars;

    public NoteBookmarksAdapter(Context context, List<? super IBookNamedPart> namedBookPars) {
        this.namedBookPars = namedBookPars;
        this.context = context;
    }

    /**
     * Removes only the first item whose getPartInternalId equals the argument's and returns its
     * former index, so the caller can call notifyItemRemoved with it. Returns -1 if nothing
     * matches. It sends no notification itself.
     */
    @SuppressWarnings("unchecked")
    public int removeItem(IBookNamedPart o){
        for (int i =0 ;i<namedBookPars.size(); i++){
            if (((IBookNamedPart)namedBookPars.get(i)).getPartInternalId().equals(o.getPartInternalId())){
                namedBookPars.remove(i);
                return i;
            }
        }
        return -1;
    }

    /**
     * The checks run in this order, and the code they return must match a case in
     * onCreateViewHolder. An item of any other class fails with AssertionError instead of getting
     * a wrong layout.
     */
    @Override
    public int getItemViewType(int position) {
        if (namedBookPars.get(position) instanceof DBBookmark)
            return 0;
        if (namedBookPars.get(position) instanceof DBEPubHilight)
            return 1;
        if (namedBookPars.get(position) instanceof DBEPubNote)
            return 2;
        if (namedBookPars.get(position) instanceof DBPdfHilight)
            return 3;
        if (namedBookPars.get(position) instanceof DBPdfNote)
            return 4;

        throw new AssertionError("Unknown view type");
    }

    @Override
    public int getItemCount() {
        return namedBookPars.size();
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view;
        // The bind step casts the holder to BookNoteHolder only for codes 2 and 4, and both of
        // those cases create a BookNoteHolder here.
        switch (viewType){
            case 0:
                view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_bookmark,null);
                return new BookBookmarkHolder(view);
            case 1:
                view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_hilight,null);
                return new BookHilightHolder(view);
            case 2:
                view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_note,null);
                return new BookNoteHolder(view);
            case 3:
                view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_hilight,null);
                return new BookBookmarkHolder(view);
            case 4:
                view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_note,null);
                return new BookNoteHolder(view);
        }
        throw new AssertionError("Unknown view type");
    }

    /**
     * A single PrettyTime instance is reused by getHeadingText to write creation dates as relative
     * time.
     */
    PrettyTime ptt = new PrettyTime();
    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        BaseBookNamePartHolder hHolder = (BaseBookNamePartHolder)holder;
        // Declared final so the click listeners post this exact item, not whatever later sits at
        // the position.
        final IBookNamedPart item = (IBookNamedPart) namedBookPars.get(position);
        hHolder.llContainer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                BusProvider.getInstance().post(new NamedBookPartClicked(item));
            }
        });

        hHolder.llContainer.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View view) {
                BusProvider.getInstance().post(new NamedBookPartLongClicked(item));
                return true;
            }
        });

        // Each branch picks the item's location for the heading: page number for bookmarks,
        // segment number for EPUB items, page for PDF items. Every branch formats it with the
        // creation date through getHeadingText.
        if (item instanceof  DBBookmark){
            hHolder.tvContent.setText(((DBBookmark)item).getRelatedText());
            hHolder.tvHeading.setText(getHeadingText(((DBBookmark)item).getPageNumber(), ((DBBookmark)item).getCreated()));
        }
        else if (item instanceof  DBEPubHilight){
            hHolder.tvContent.setText(((DBEPubHilight)item).getRelatedText());
            hHolder.tvHeading.setText(getHeadingText(((DBEPubHilight)item).getSegmentNumber(), ((DBEPubHilight)item).getCreated()));
        }else if (item instanceof  DBEPubNote) {
            hHolder.tvContent.setText(((DBEPubNote) item).getRelatedText());
            hHolder.tvHeading.setText(getHeadingText(((DBEPubNote)item).getSegmentNumber(), ((DBEPubNote)item).getCreated()));
            ((BookNoteHolder)holder).tvNote.setText(((DBEPubNote) namedBookPars.get(position)).getNoteText());
        }else if (item instanceof  DBPdfHilight){
            hHolder.tvContent.setText(((DBPdfHilight)item).getRelatedText());
            hHolder.tvHeading.setText(getHeadingText(((DBPdfHilight)item).getPage(), ((DBPdfHilight)item).getCreated()));
        }else if (item instanceof  DBPdfNote) {
            hHolder.tvContent.setText(((DBPdfNote)item).getNoteText());
            hHolder.tvHeading.setText(getHeadingText(((DBPdfNote)item).getPage(), ((DBPdfNote)item).getCreated()));
            ((BookNoteHolder) holder).tvNote.setText(((DBPdfNote) namedBookPars.get(position)).getNoteText());
        }else {
            throw new AssertionError("Unknown view type");
        }
    }

    /**
     * Fills the string resource with the location plus one and the relative date, then parses the
     * result as HTML. For example, segment 4 created two hours ago is shown as location 5 with
     * PrettyTime's text for two hours ago.
     */
    private Spanned getHeadingText(int segment, Date date) {
        final String dateText = ptt.format(date);
        return Html.fromHtml(String.format(context.getString(R.string.item_bookmark_hilight_note_addedBeforeText), segment + 1, dateText));
    }
}
