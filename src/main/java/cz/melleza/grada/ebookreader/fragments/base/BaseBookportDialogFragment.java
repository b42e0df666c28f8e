package cz.melleza.grada.ebookreader.fragments.base;

import androidx.fragment.app.DialogFragment;

import com.squareup.otto.Bus;

import cz.melleza.grada.ebookreader.bus.BusProvider;

/**
 * Base of the app's dialogs. They only post on the bus and subscribe to nothing.
 */
public abstract class BaseBookportDialogFragment extends DialogFragment {

    protected Bus getBus() {
        return BusProvider.getInstance();
    }
}
