/*
 * Shows a text box for a note tied to two points on a PDF page and posts the result on the bus
 * from getBus(). There are two newInstance overloads. One stores only the coordinates and the edit
 * flag. The other also stores an existing note's UUID and text. onCreateDialog reads the arguments
 * and fills the box. Save then posts a NotePDFSavedEvent with the id, the coordinates and the
 * current text, while the other button posts a NoteCanceledEvent.
 */
package cz.melleza.grada.ebookreader.fragments.dialogs;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;

import androidx.appcompat.app.AlertDialog;

import cz.melleza.grada.ebookreader.R;
import cz.melleza.grada.ebookreader.bus.events.notes.NoteCanceledEvent;
import cz.melleza.grada.ebookreader.bus.events.notes.NotePDFSavedEvent;
import cz.melleza.grada.ebookreader.fragments.base.BaseBookportDialogFragment;

import java.util.UUID;

public class PDFNoteDialogFragment extends BaseBookportDialogFragment {

    public static final String EXTRA_UUID = "PDFNoteDialogFragment_EXTRA_UUID";
    public static final String EXTRA_TEXT = "PDFNoteDialogFragment_EXTRA_TEXT";
    public static final String EXTRA_X1 = "PDFNoteDialogFragment_EXTRA_X1";
    public static final String EXTRA_Y1 = "PDFNoteDialogFragment_EXTRA_Y1";
    public static final String EXTRA_X2 = "PDFNoteDialogFragment_EXTRA_X2";
    public static final String EXTRA_Y2 = "PDFNoteDialogFragment_EXTRA_Y2";
    public static final String EXTRA_CAN_MODIFY = "PDFNoteDialogFragment_EXTRA_CAN_MODIFY";


    EditText etNote;

    UUID id;
    String text;
    boolean canModify;

    /**
     * No UUID or text is stored here, so onCreateDialog reads both as null, and a save from this
     * dialog posts a null id.
     */
    public static PDFNoteDialogFragment newInstance(boolean canModify, int x1, int y1, int x2, int y2) {
        PDFNoteDialogFragment fragment = new PDFNoteDialogFragment();
        Bundle args = new Bundle();
        args.putInt(EXTRA_X1, x1);
        args.putInt(EXTRA_Y1, y1);
        args.putInt(EXTRA_X2, x2);
        args.putInt(EXTRA_Y2, y2);
        args.putBoolean(EXTRA_CAN_MODIFY, canModify);

        fragment.setArguments(args);

        return fragment;
    }

    public static PDFNoteDialogFragment newInstance(boolean canModify, UUID id, String text, int x1, int y1, int x2, int y2) {
        PDFNoteDialogFragment fragment = new PDFNoteDialogFragment();
        Bundle args = new Bundle();
        args.putInt(EXTRA_X1, x1);
        args.putInt(EXTRA_Y1, y1);
        args.putInt(EXTRA_X2, x2);
        args.putInt(EXTRA_Y2, y2);
        args.putBoolean(EXTRA_CAN_MODIFY, canModify);
        args.putSerializable(EXTRA_UUID, id);
        args.putString(EXTRA_TEXT, text);

        fragment.setArguments(args);

        return fragment;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        // The coordinates are final locals so the save listener can capture them. Both overloads
        // always store all four, so none falls back to the 0 default.
        final int x1 = getArguments().getInt(EXTRA_X1);
        final int y1 = getArguments().getInt(EXTRA_Y1);
        final int x2 = getArguments().getInt(EXTRA_X2);
        final int y2 = getArguments().getInt(EXTRA_Y2);
        // These three fields are set here, before any button can be pressed, so the save listener
        // sees the values from the arguments.
        id = (UUID) getArguments().getSerializable(EXTRA_UUID);
        text = getArguments().getString(EXTRA_TEXT);
        canModify = getArguments().getBoolean(EXTRA_CAN_MODIFY);
        View dialogView = getActivity().getLayoutInflater().inflate(R.layout.fragment_dialog_add_note, null);


        etNote = (EditText) dialogView.findViewById(R.id.fragment_dialog_add_note_etNote);
        // Null or empty text, which is what the coordinates-only factory leads to, leaves the box
        // as the layout defines it.
        if (!TextUtils.isEmpty(text)) {
            etNote.setText(text);
        }

        // With canModify false, the box can't be edited and Save only dismisses without posting.
        etNote.setEnabled(canModify);

        Dialog dialog = new AlertDialog.Builder(getActivity())
                .setTitle(R.string.fragment_epub_note_dialog_caption)
                .setView(dialogView)
                .setPositiveButton(R.string.fragment_epub_note_dialog_btn_save_note, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (canModify) {
                            getBus().post(new NotePDFSavedEvent(id, x1, y1, x2, y2, etNote.getText().toString()));
                        }
                    }
                })
                .setNegativeButton(R.string.fragment_epub_note_dialog_btn_delete_note, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        getBus().post(new NoteCanceledEvent());
                    }
                })
                .create();
        // Requests the soft keyboard when the window gains focus. Together with the focus request
        // below, this lets the user type straight into the note.
        dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
        etNote.requestFocus();

        return dialog;
    }


}
