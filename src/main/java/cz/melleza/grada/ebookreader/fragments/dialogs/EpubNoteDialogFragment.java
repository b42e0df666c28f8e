/*
 * Shows a text box for a note attached to a selection in an EPUB book and reports the outcome on
 * the bus from getBus(). newInstance packs the note id, its current text, the selected text, the
 * serialized selection, the segment number and an edit flag into the arguments Bundle.
 * onCreateDialog unpacks them and fills the box, enabling or disabling it. The buttons then post
 * either a NoteSavedEvent with the box's text or a NoteCanceledEvent.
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
import cz.melleza.grada.ebookreader.bus.events.notes.NoteSavedEvent;
import cz.melleza.grada.ebookreader.fragments.base.BaseBookportDialogFragment;

import java.util.UUID;

public class EpubNoteDialogFragment extends BaseBookportDialogFragment {

    public static final String EXTRA_ID = "EpubNoteDialogFragment_EXTRA_ID";
    public static final String EXTRA_TEXT = "EpubNoteDialogFragment_EXTRA_TEXT";
    public static final String EXTRA_RELATED_TEXT = "EpubNoteDialogFragment_EXTRA_RELATED_TEXT";
    public static final String EXTRA_SERIALIZED_SELECTION = "EpubNoteDialogFragment_EXTRA_SERIALIZED_SELECTION";
    public static final String EXTRA_CAN_MODIFY = "EpubNoteDialogFragment_EXTRA_CAN_MODIFY";
    public static final String EXTRA_SEGMENT_NUMBER = "EpubNoteDialogFragment_EXTRA_SEGMENT_NUMBER";
    /**
     * Kept as a field so the save listener reads the text as it stands when the button is pressed,
     * not as it was when the dialog was built.
     */
    EditText etNote;

    public static EpubNoteDialogFragment newInstance(boolean canModify, UUID id, String text, String relatedText, String serializedSelection, int segmentNumber) {
        EpubNoteDialogFragment fragment = new EpubNoteDialogFragment();
        Bundle args = new Bundle();

        args.putSerializable(EXTRA_ID, id);
        args.putString(EXTRA_TEXT, text);
        args.putString(EXTRA_RELATED_TEXT, relatedText);
        args.putString(EXTRA_SERIALIZED_SELECTION, serializedSelection);
        args.putBoolean(EXTRA_CAN_MODIFY, canModify);
        args.putInt(EXTRA_SEGMENT_NUMBER, segmentNumber);

        fragment.setArguments(args);

        return fragment;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // The values the listeners use are final locals so the anonymous listeners can capture
        // them.
        final UUID id = (UUID) getArguments().getSerializable(EXTRA_ID);
        String text = getArguments().getString(EXTRA_TEXT);
        final String relatedText = getArguments().getString(EXTRA_RELATED_TEXT);
        final String serializedSelection = getArguments().getString(EXTRA_SERIALIZED_SELECTION);
        final boolean canModify = getArguments().getBoolean(EXTRA_CAN_MODIFY);
        final int segmentNumber = getArguments().getInt(EXTRA_SEGMENT_NUMBER);
        View dialogView = getActivity().getLayoutInflater().inflate(R.layout.fragment_dialog_add_note, null);

        etNote = (EditText) dialogView.findViewById(R.id.fragment_dialog_add_note_etNote);
        // A null or empty saved text leaves the box with whatever the layout gives it.
        if (!TextUtils.isEmpty(text)) {
            etNote.setText(text);
        }

        // When editing is not allowed, the box is disabled and the save button later posts
        // nothing, though pressing it still closes the dialog.
        etNote.setEnabled(canModify);

        Dialog dialog = new AlertDialog.Builder(getActivity())
                .setTitle(R.string.fragment_epub_note_dialog_caption)
                .setView(dialogView)
                .setPositiveButton(R.string.fragment_epub_note_dialog_btn_save_note, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (canModify) {
                            getBus().post(new NoteSavedEvent(
                                    relatedText,
                                    etNote.getText().toString(),
                                    serializedSelection, id, segmentNumber
                            ));
                        }
                    }
                })
                .setNegativeButton(R.string.fragment_epub_note_dialog_btn_delete_note, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // This posts an event with no data about the note, whatever the box
                        // contains.
                        getBus().post(new NoteCanceledEvent());
                    }
                })
                .create();
        // Asks for the soft keyboard to show when the window gains focus. The focus request below
        // puts the cursor in the note box so typing can start at once.
        dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
        etNote.requestFocus();

        return dialog;
    }

}
