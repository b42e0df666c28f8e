package cz.melleza.grada.ebookreader.fragments.base;

import androidx.fragment.app.Fragment;

import com.squareup.otto.Bus;

import cz.melleza.grada.ebookreader.bus.BusProvider;

/**
 * Base of the app's fragments: registered on the bus while resumed, so events posted while it is
 * paused are not delivered to it.
 */
public abstract class BaseBookportFragment extends Fragment {

    protected Bus getBus() {
        return BusProvider.getInstance();
    }

    @Override
    public void onResume() {
        super.onResume();
        getBus().register(this);
    }

    @Override
    public void onPause() {
        getBus().unregister(this);
        super.onPause();
    }
}
