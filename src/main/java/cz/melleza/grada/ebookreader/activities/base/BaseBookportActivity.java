package cz.melleza.grada.ebookreader.activities.base;

import android.app.ProgressDialog;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.squareup.otto.Bus;

import java.util.concurrent.Callable;

import butterknife.ButterKnife;
import butterknife.Unbinder;
import cz.melleza.grada.ebookreader.R;
import cz.melleza.grada.ebookreader.bus.BusProvider;
import cz.melleza.grada.ebookreader.tools.worker.IWorkerErrorCallBack;

/**
 * Base of the app's screens. setContentView binds the ButterKnife fields and makes the layout's
 * R.id.toolbar, when it has one, the action bar. The screen is registered on the bus while resumed.
 */
public abstract class BaseBookportActivity extends AppCompatActivity {

    /**
     * Null when the layout has no R.id.toolbar.
     */
    public Toolbar toolbar;

    private Unbinder unbinder;

    @Override
    public void setContentView(int layoutResID) {
        super.setContentView(layoutResID);
        bindViews();
    }

    @Override
    public void setContentView(View view) {
        super.setContentView(view);
        bindViews();
    }

    @Override
    public void setContentView(View view, ViewGroup.LayoutParams params) {
        super.setContentView(view, params);
        bindViews();
    }

    private void bindViews() {
        unbinder = ButterKnife.bind(this);
        toolbar = findViewById(R.id.toolbar);
        if (toolbar != null) {
            // A toolbar that already has a title keeps what the screen sets on it later, instead of the window title.
            toolbar.setTitle(getTitle());
            setSupportActionBar(toolbar);
        }
    }

    /**
     * Shows the Up arrow in the action bar. The screen handles android.R.id.home itself.
     */
    protected void allowBackAppIcon() {
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setDisplayShowHomeEnabled(true);
        }
    }

    /**
     * Runs the worker off the main thread behind a non-cancelable progress dialog with the given
     * title and message, then calls back on the main thread with the result or the exception.
     */
    protected <T> void runWorkerAsync(final Callable<T> worker, String title, String message, final IWorkerErrorCallBack<T> callBack) {
        final ProgressDialog dialog = ProgressDialog.show(this, title, message, true, false);
        final Handler mainHandler = new Handler(Looper.getMainLooper());
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    final T result = worker.call();
                    mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            dismiss(dialog);
                            callBack.onSucess(result);
                        }
                    });
                } catch (final Exception e) {
                    mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            dismiss(dialog);
                            callBack.onException(e);
                        }
                    });
                }
            }
        }).start();
    }

    private void dismiss(ProgressDialog dialog) {
        if (dialog.isShowing() && !isDestroyed()) {
            dialog.dismiss();
        }
    }

    protected Bus getBus() {
        return BusProvider.getInstance();
    }

    @Override
    protected void onResume() {
        super.onResume();
        getBus().register(this);
    }

    @Override
    protected void onPause() {
        getBus().unregister(this);
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        if (unbinder != null) {
            unbinder.unbind();
            unbinder = null;
        }
        super.onDestroy();
    }
}
