/*
 * Copies seven views from a view tree into the fields of a BookViewerActivity, and unbind sets
 * those fields back to null. The one-argument constructor searches the activity's whole window, so
 * the layout must be set first. Each binding can be unbound once; a second call throws.
 */
package cz.melleza.grada.ebookreader.activities;

import android.view.View;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.annotation.UiThread;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import cz.melleza.grada.ebookreader.R;

/**
 * Binding for the EPUB reader: the context menu, the placeholder with its loading overlay and the
 * four progress views of the two bottom bars. Each lookup throws if the view is absent or of
 * another type.
 */
public class BookViewerActivity_ViewBinding implements Unbinder {
  private BookViewerActivity target;

  @UiThread
  public BookViewerActivity_ViewBinding(BookViewerActivity target) {
    // The decor view is the window's root, so every view in the content layout can be found from
    // it.
    this(target, target.getWindow().getDecorView());
  }

  @UiThread
  public BookViewerActivity_ViewBinding(BookViewerActivity target, View source) {
    this.target = target;

    // The last string names the field in the exception that is thrown when the id is absent.
    target.contextMenu = Utils.findRequiredView(source, R.id.activity_book_viewer_contextMenu, "field 'contextMenu'");
    target.flPlaceholder = Utils.findRequiredViewAsType(source, R.id.activity_book_viewer_flPlaceholder, "field 'flPlaceholder'", FrameLayout.class);
    target.rlLoading = Utils.findRequiredViewAsType(source, R.id.activity_book_viewer_rlProgress, "field 'rlLoading'", RelativeLayout.class);
    target.sbProgress = Utils.findRequiredViewAsType(source, R.id.bottom_bar_large_sbProgress, "field 'sbProgress'", SeekBar.class);
    target.tvProgress = Utils.findRequiredViewAsType(source, R.id.bottom_bar_large_tvProgress, "field 'tvProgress'", TextView.class);
    target.tvProgressSmall = Utils.findRequiredViewAsType(source, R.id.bottom_bar_small_tvPages, "field 'tvProgressSmall'", TextView.class);
    target.tvProgressPercents = Utils.findRequiredViewAsType(source, R.id.bottom_bar_small_tvPercents, "field 'tvProgressPercents'", TextView.class);
  }

  @Override
  public void unbind() {
    BookViewerActivity target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    // Clearing target before the fields makes a repeated unbind fail at the null check above.
    this.target = null;

    // Nulling the fields lets the activity stop holding its views once unbound.
    target.contextMenu = null;
    target.flPlaceholder = null;
    target.rlLoading = null;
    target.sbProgress = null;
    target.tvProgress = null;
    target.tvProgressSmall = null;
    target.tvProgressPercents = null;
  }
}
