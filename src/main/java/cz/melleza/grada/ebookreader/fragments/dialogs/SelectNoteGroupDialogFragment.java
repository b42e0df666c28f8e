/*
 * Shows a single-choice dialog of note groups and reports the chosen group on the event bus.
 * newInstance packs parallel lists of names and ids, plus the current id, into the arguments.
 * onCreateDialog reads them back and preselects the current group. On a tap it closes the dialog
 * and posts a NoteGroupSelected carrying the id at the tapped position.
 */
package cz.melleza.grada.ebookreader.fragments.dialogs;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.widget.ArrayAdapter;

import androidx.appcompat.app.AlertDialog;

import cz.melleza.grada.ebookreader.R;
import cz.melleza.grada.ebookreader.bus.events.bookParts.NoteGroupSelected;
import cz.melleza.grada.ebookreader.fragments.base.BaseBookportDialogFragment;

import java.util.ArrayList;

public class SelectNoteGroupDialogFragment extends BaseBookportDialogFragment {
    public static final String EXTRA_GROUP_NAMES = "SelectNoteGroupDialogFragment_EXTRA_GROUP_NAMES";
    public static final String EXTRA_GROUP_IDS = "SelectNoteGroupDialogFragment_EXTRA_GROUP_IDS";
    public static final String EXTRA_SELECTED_GROUP_ID = "SelectNoteGroupDialogFragment_EXTRA_SELECTED_GROUP_ID";

    /**
     * groupNames and groupIds must have the same length and order, because a row's position in the
     * names list is used to look up its id.
     */
    public static SelectNoteGroupDialogFragment newInstance(ArrayList<String> groupNames, ArrayList<Integer> groupIds, int selectedGroupId) {
        SelectNoteGroupDialogFragment fragment = new SelectNoteGroupDialogFragment();

        Bundle args = new Bundle();
        args.putStringArrayList(EXTRA_GROUP_NAMES, groupNames);
        args.putIntegerArrayList(EXTRA_GROUP_IDS, groupIds);
        args.putInt(EXTRA_SELECTED_GROUP_ID, selectedGroupId);

        fragment.setArguments(args);

        return fragment;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        final ArrayList<String> groupNames = getArguments().getStringArrayList(EXTRA_GROUP_NAMES);
        final ArrayList<Integer> groupIds = getArguments().getIntegerArrayList(EXTRA_GROUP_IDS);
        int selectedGroupId = getArguments().getInt(EXTRA_SELECTED_GROUP_ID);

        // indexOf gives -1 when the current id is not in the list, and the dialog then opens with
        // no row checked.
        int selectedPosition = groupIds.indexOf(selectedGroupId);

        ArrayAdapter<String> adapter = new ArrayAdapter<String>(getActivity(), android.R.layout.simple_list_item_single_choice, groupNames);

        return new AlertDialog.Builder(getActivity())
                .setTitle(R.string.fragment_select_note_group_dialog_caption)
                .setSingleChoiceItems(adapter, selectedPosition, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();

                        // which is the tapped row's position, so the id at that index is sent; for
                        // example, tapping the second name posts groupIds.get(1).
                        getBus().post(new NoteGroupSelected(groupIds.get(which)));
                    }
                })
                .setCancelable(true)
                .create();
    }


}
