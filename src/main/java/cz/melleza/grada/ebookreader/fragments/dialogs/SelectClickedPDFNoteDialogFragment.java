/*
 * Lists several PDF notes, each labelled by its own text. When one is tapped, it dismisses the
 * dialog and posts a PdfNoteSelected event carrying that DBPdfNote through the bus from getBus().
 * The notes travel in the arguments as a Serializable ArrayList, and onCreateDialog reads them
 * back before building the item list.
 */
package cz.melleza.grada.ebookreader.fragments.dialogs;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;

import androidx.appcompat.app.AlertDialog;

import cz.melleza.grada.ebookreader.R;
import cz.melleza.grada.ebookreader.bus.events.bookParts.PdfNoteSelected;
import cz.melleza.grada.ebookreader.db.entities.DBPdfNote;
import cz.melleza.grada.ebookreader.fragments.base.BaseBookportDialogFragment;

import java.util.ArrayList;

public class SelectClickedPDFNoteDialogFragment extends BaseBookportDialogFragment {

    public static final String EXTRA_NOTES = "SelectClickedPDFNoteDialogFragment_EXTRA_NOTES";

    public static SelectClickedPDFNoteDialogFragment newInstance(ArrayList<DBPdfNote> notes) {
        SelectClickedPDFNoteDialogFragment fragment = new SelectClickedPDFNoteDialogFragment();
        Bundle args = new Bundle();
        args.putSerializable(EXTRA_NOTES, notes);

        fragment.setArguments(args);

        return fragment;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        ArrayList<DBPdfNote> notes = (ArrayList<DBPdfNote>) getArguments().getSerializable(EXTRA_NOTES);
        // Options follow the list order, so the position in which matches the note at the same
        // index. Two notes with the same text show as identical rows, but each still selects its
        // own note.
        String[] options = new String[notes.size()];
        for (int i = 0; i < notes.size(); i++) {
            options[i] = notes.get(i).getNoteText();
        }

        return new AlertDialog.Builder(getActivity())
                .setTitle(R.string.dialog_fragment_selec_clicked_note_caption)
                .setCancelable(true)
                .setItems(options, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Dismissing first closes the list before subscribers receive the event.
                        dialog.dismiss();
                        getBus().post(new PdfNoteSelected(notes.get(which)));
                    }
                })
                .create();
    }
}
