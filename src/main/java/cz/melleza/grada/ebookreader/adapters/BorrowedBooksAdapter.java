/*
 * Shows the user's borrowed books as a list of covers with titles, and turns taps into reading,
 * downloading or deleting a book. onBindViewHolder loads each cover into the holder through the
 * app's Picasso instance and attaches the listeners. A tap opens the book if it is already
 * downloaded; otherwise it posts a download event on the bus. A long press asks for confirmation,
 * then records the deletion, removes the local copy, starts an upload and drops the row from the
 * shared list.
 */
package cz.melleza.grada.ebookreader.adapters;

import android.content.Context;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import cz.melleza.grada.ebookreader.BookportApp;
import cz.melleza.grada.ebookreader.R;
import cz.melleza.grada.ebookreader.activities.BorrowedBookListActivity;
import cz.melleza.grada.ebookreader.bus.BusProvider;
import cz.melleza.grada.ebookreader.bus.events.borrowedBooks.DownloadBookClicked;
import cz.melleza.grada.ebookreader.db.DbOpenHelper;
import cz.melleza.grada.ebookreader.db.entities.DBBookInfo;
import cz.melleza.grada.ebookreader.db.entities.DBBookToDelete;
import cz.melleza.grada.ebookreader.services.BorrowedBooksService;
import cz.melleza.grada.ebookreader.services.intent.UploadDataIntentService;
import cz.melleza.grada.ebookreader.tools.logging.Logger;
import cz.melleza.grada.ebookreader.viewHolders.BorrowedBookHolder;

import java.util.List;

public class  BorrowedBooksAdapter extends RecyclerView.Adapter<BorrowedBookHolder>{

    private Context context;
    /**
     * This is the caller's list held by reference, not a copy, so the removals made on deletion
     * also change the caller's list; getItemCount and binding read it directly.
     */
    private List<DBBookInfo> borrowedBooks;
    public BorrowedBooksAdapter(Context context, List<DBBookInfo> borrowedBooks){
        this.borrowedBooks = borrowedBooks;
        this.context = context;
    }

    @Override
    public BorrowedBookHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        final View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_book_info,null);
        return new BorrowedBookHolder(view);
    }

    @Override
    public void onBindViewHolder(BorrowedBookHolder holder, final int position) {
        // The item is captured here so the listeners below act on the book bound now, even if the
        // row's position shifts later.
        final DBBookInfo bookInfo = borrowedBooks.get(position);
        ((BookportApp)context.getApplicationContext()).getImageCachePicasso()
                .load(borrowedBooks.get(position).getCoverUrl())
                .placeholder(R.drawable.animation_progress)
                .error(R.drawable.ic_search)
                .into(holder.bookCover);
        holder.bookCover.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The same tap opens the book or asks for a download, depending on whether a local
                // copy exists at tap time.
                if (BorrowedBooksService.isBookDownloaded(context.getApplicationContext(), bookInfo.getId())){
                    BorrowedBooksService.readBook(context, bookInfo.getId(), bookInfo.getEBookFormat());
                }
                else{
                    // No download starts here; the book id and file length are posted on the bus
                    // for a subscriber to handle.
                    BusProvider.getInstance().post(new DownloadBookClicked(bookInfo.getId(), bookInfo.getFileLength()));
                }
            }
        });
        holder.bookCover.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View view) {
                new AlertDialog.Builder(context)
                        .setMessage(R.string.adapter_borrowedBooksAdapter_msg_reallyDeleteBook)
                        .setPositiveButton(R.string.globals_yes, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                                // The order is: record a DBBookToDelete row, remove the local
                                // book, then request an upload of all unuploaded data. If any step
                                // throws, the later steps and the list change are skipped, and the
                                // user gets a toast while the error is logged.
                                try {
                                    DbOpenHelper.getInstance(context).getBooksToDeleteDao().create(new DBBookToDelete(bookInfo.getId()));
                                    BorrowedBooksService.removeBook(context, bookInfo.getId());
                                    UploadDataIntentService.uploadAllUnuploaded(context);
                                    // the bound position may be stale after earlier removals
                                    int currentPosition = borrowedBooks.indexOf(bookInfo);
                                    if (currentPosition >= 0) {
                                        borrowedBooks.remove(currentPosition);
                                        notifyItemRemoved(currentPosition);
                                    }
                                    ((BorrowedBookListActivity) context).setNoBooksVisibility(borrowedBooks.size() == 0);
                                    dialogInterface.dismiss();
                                }catch (Exception ex){
                                    Toast.makeText(context, R.string.adapter_borrowedBooksAdapter_msg_cannotDeleteBook, Toast.LENGTH_SHORT).show();

                                    Logger.LogError("BorrowedBooksAdapter",
                                            "onBindViewHolder.holder.bookCover.setOnLongClickListener", ex);
                                }
                            }
                        })
                        .setNegativeButton(R.string.globals_no, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                                dialogInterface.dismiss();
                            }
                        }).show();
                // Returning true consumes the long press, so no click follows when the finger lifts.
                return true;
            }
        });
        holder.caption.setText(bookInfo.getTitle());
    }

    @Override
    public int getItemCount() {
        return borrowedBooks.size();
    }

}
