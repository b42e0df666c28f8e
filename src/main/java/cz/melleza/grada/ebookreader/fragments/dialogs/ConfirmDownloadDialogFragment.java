/*
 * Asks the user to confirm a book download, showing its size in whole megabytes, and on Yes posts
 * a DownloadBookEvent carrying the book id through the bus from getBus(). newInstance stores the
 * id and the size in the arguments Bundle. onCreateDialog reads them back into the fields that the
 * Yes listener uses when clicked.
 */
package cz.melleza.grada.ebookreader.fragments.dialogs;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;

import androidx.appcompat.app.AlertDialog;

import cz.melleza.grada.ebookreader.R;
import cz.melleza.grada.ebookreader.bus.events.borrowedBooks.DownloadBookEvent;
import cz.melleza.grada.ebookreader.fragments.base.BaseBookportDialogFragment;

public class ConfirmDownloadDialogFragment extends BaseBookportDialogFragment {

    public static final String EXTRA_SIZE = "ConfirmDownloadDialogFragment_EXTRA_SIZE";
    public static final String EXTRA_BOOK_ID = "ConfirmDownloadDialogFragment_EXTRA_BOOK_ID";
    long size;
    int bookId;

    public static ConfirmDownloadDialogFragment newInstance(int bookId, long size) {
        ConfirmDownloadDialogFragment fragment = new ConfirmDownloadDialogFragment();
        Bundle args = new Bundle();
        args.putLong(EXTRA_SIZE, size);
        args.putInt(EXTRA_BOOK_ID, bookId);

        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        size = getArguments().getLong(EXTRA_SIZE);
        bookId = getArguments().getInt(EXTRA_BOOK_ID);
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(R.string.dialog_fragment_download_book_title);
        // The size is divided by 1024 twice and cast to int, which truncates. For example, 5767168
        // gives 5.5 and shows 5, and any size under 1048576 shows 0.
        builder.setMessage(String.format(getString(R.string.dialog_fragment_download_book_text), (int)(size / 1024d / 1024d)));
        builder.setPositiveButton(R.string.globals_yes, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                getBus().post(new DownloadBookEvent(bookId));
            }
        });
        // A null listener means No only dismisses the dialog and posts nothing.
        builder.setNegativeButton(R.string.globals_no, null);

        return builder.create();
    }
}
