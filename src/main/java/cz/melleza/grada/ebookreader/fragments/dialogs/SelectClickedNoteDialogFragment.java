/*
 * Lists several EPUB notes, each labelled by the text it is attached to. When one is tapped, it
 * dismisses the dialog and posts an EpubNoteSelected event for that note through the bus from
 * getBus(). The list goes into the arguments as a Serializable ArrayList and is read back in
 * onCreateDialog.
 */
package cz.melleza.grada.ebookreader.fragments.dialogs;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;

import androidx.appcompat.app.AlertDialog;

import cz.melleza.grada.ebookreader.R;
import cz.melleza.grada.ebookreader.bus.events.bookParts.EpubNoteSelected;
import cz.melleza.grada.ebookreader.fragments.base.BaseBookportDialogFragment;
import cz.melleza.grada.ebookreader.tools.entities.JsEbookNote;

import java.util.ArrayList;

public class SelectClickedNoteDialogFragment extends BaseBookportDialogFragment {

    public static final String EXTRA_NOTES = "SelectClickedNoteDialogFragment_EXTRA_NOTES";

    public static SelectClickedNoteDialogFragment newInstance(ArrayList<JsEbookNote> notes) {
        SelectClickedNoteDialogFragment fragment = new SelectClickedNoteDialogFragment();
        Bundle args = new Bundle();

        args.putSerializable(EXTRA_NOTES, notes);

        fragment.setArguments(args);

        return fragment;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        final ArrayList<JsEbookNote> jsNotes = (ArrayList<JsEbookNote>) getArguments().getSerializable(EXTRA_NOTES);
        // Labels are built in list order, so the index the click listener receives maps straight
        // back to the same note. An empty list gives a dialog with no items.
        String[] options = new String[jsNotes.size()];
        for (int i = 0; i < jsNotes.size(); i++) {
            options[i] = jsNotes.get(i).getRelatedText();
        }

        return new AlertDialog.Builder(getActivity())
                .setTitle(R.string.dialog_fragment_selec_clicked_note_caption)
                .setCancelable(true)
                .setItems(options, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        getBus().post(new EpubNoteSelected(jsNotes.get(which)));
                    }
                })
                .create();
    }
}
