package cz.melleza.grada.ebookreader.views.webview;

import android.content.Context;
import android.view.ActionMode;
import android.webkit.WebView;

import cz.melleza.grada.ebookreader.activities.BookViewerActivity;

/**
 * WebView of the EPUB reader. A text selection starts its action mode on the view itself, not
 * through the activity, so the system selection bar is swapped here for the reader's no-op one and
 * only the page's own context menu is shown.
 */
public class EpubWebView extends WebView {

    public EpubWebView(Context context) {
        super(context);
    }

    @Override
    public ActionMode startActionMode(ActionMode.Callback callback) {
        return startActionMode(callback, ActionMode.TYPE_PRIMARY);
    }

    @Override
    public ActionMode startActionMode(ActionMode.Callback callback, int type) {
        if (getContext() instanceof BookViewerActivity) {
            return ((BookViewerActivity) getContext()).dummyActionMode();
        }

        return super.startActionMode(callback, type);
    }
}
