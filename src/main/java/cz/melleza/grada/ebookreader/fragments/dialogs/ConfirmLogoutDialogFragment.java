/*
 * Asks the user to confirm logging out and, on Yes, posts a ConfirmLogout event through the bus
 * from getBus(). The event carries the UUID given to newInstance, which travels in the arguments
 * Bundle as a Serializable. onCreateDialog reads it back into the field that the Yes listener
 * reads.
 */
package cz.melleza.grada.ebookreader.fragments.dialogs;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;

import androidx.appcompat.app.AlertDialog;

import cz.melleza.grada.ebookreader.R;
import cz.melleza.grada.ebookreader.bus.events.ConfirmLogout;
import cz.melleza.grada.ebookreader.fragments.base.BaseBookportDialogFragment;

import java.util.UUID;

public class ConfirmLogoutDialogFragment extends BaseBookportDialogFragment {

    public static final String EXTRA_ID = "ConfirmLogoutDialogFragment_EXTRA_ID";

    UUID id;

    public static ConfirmLogoutDialogFragment newInstance(UUID id) {
        ConfirmLogoutDialogFragment fragment = new ConfirmLogoutDialogFragment();
        Bundle args = new Bundle();
        args.putSerializable(EXTRA_ID, id);
        fragment.setArguments(args);

        return fragment;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // If newInstance was given a null id, this yields null and the posted event carries null.
        id = (UUID) getArguments().getSerializable(EXTRA_ID);
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(R.string.dialog_fragment_confirm_logout_title);
        builder.setMessage(getString(R.string.dialog_fragment_confirm_logout_text));
        builder.setPositiveButton(R.string.globals_yes, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                getBus().post(new ConfirmLogout(id));
            }
        });
        // No has no listener, so it just dismisses without posting.
        builder.setNegativeButton(R.string.globals_no, null);

        return builder.create();
    }
}
