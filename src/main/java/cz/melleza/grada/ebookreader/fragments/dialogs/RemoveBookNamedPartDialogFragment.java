/*
 * Asks the user to confirm removing a highlight, note or bookmark. On Yes it posts a
 * RemoveNamedBookPart event through the bus from getBus(), carrying the part's UUID, a PDF flag
 * and its NamedPartType. newInstance stores the three values in the arguments. This class reads
 * them in onCreateView rather than onCreateDialog, into fields that the Yes listener reads only
 * when clicked.
 */
package cz.melleza.grada.ebookreader.fragments.dialogs;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;

import cz.melleza.grada.ebookreader.R;
import cz.melleza.grada.ebookreader.bus.events.bookParts.RemoveNamedBookPart;
import cz.melleza.grada.ebookreader.fragments.base.BaseBookportDialogFragment;

import java.util.UUID;

public class RemoveBookNamedPartDialogFragment extends BaseBookportDialogFragment {

    public static final String EXTRA_ID = "RemoveBookNamedPartDialogFragment_EXTRA_ID";
    public static final String EXTRA_TYPE = "RemoveBookNamedPartDialogFragment_EXTRA_TYPE";
    public static final String EXTRA_IS_PDF = "RemoveBookNamedPartDialogFragment_EXTRA_IS_PDF";

    UUID id;
    NamedPartType type;
    boolean isPdf;

    public static RemoveBookNamedPartDialogFragment newInstance(NamedPartType part, UUID id, boolean isPdf) {
        RemoveBookNamedPartDialogFragment fragment = new RemoveBookNamedPartDialogFragment();
        Bundle args = new Bundle();
        args.putSerializable(EXTRA_ID, id);
        args.putBoolean(EXTRA_IS_PDF, isPdf);

        args.putSerializable(EXTRA_TYPE, part);
        fragment.setArguments(args);

        return fragment;
    }

    /**
     * Enum constants are Serializable, so the type can travel in the Bundle through
     * putSerializable and come back with the cast in onCreateView.
     */
    public enum NamedPartType {Hilight, Note, Bookmark}

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // The fields are filled here, not in onCreateDialog, so the Yes listener relies on
        // onCreateView having run before the button is pressed.
        id = (UUID) getArguments().getSerializable(EXTRA_ID);
        type = (NamedPartType) getArguments().getSerializable(EXTRA_TYPE);
        isPdf = getArguments().getBoolean(EXTRA_IS_PDF);

        return super.onCreateView(inflater, container, savedInstanceState);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(R.string.dialog_fragment_remove_named_book_part_title);
        builder.setMessage(R.string.dialog_fragment_remove_named_book_part_text);
        builder.setPositiveButton(R.string.globals_yes, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                getBus().post(new RemoveNamedBookPart(id, isPdf, type));
            }
        });
        // No has no listener and only dismisses.
        builder.setNegativeButton(R.string.globals_no, null);

        return builder.create();
    }
}
