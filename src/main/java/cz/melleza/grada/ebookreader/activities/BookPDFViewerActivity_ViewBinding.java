/*
 * Butter Knife binding for BookPDFViewerActivity. It fills six view fields from ids in the source
 * view: the seek bar, the progress texts of the large and small bottom bars, the placeholder frame
 * and the loading image. unbind sets all six back to null.
 */
package cz.melleza.grada.ebookreader.activities;

import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.annotation.UiThread;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import cz.melleza.grada.ebookreader.R;

public class BookPDFViewerActivity_ViewBinding implements Unbinder {
  private BookPDFViewerActivity target;

  @UiThread
  public BookPDFViewerActivity_ViewBinding(BookPDFViewerActivity target) {
    this(target, target.getWindow().getDecorView());
  }

  @UiThread
  public BookPDFViewerActivity_ViewBinding(BookPDFViewerActivity target, View source) {
    this.target = target;

    // The ids come from both bottom bars and the viewer layout, so all of them must be in the
    // inflated hierarchy or findRequiredViewAsType throws.
    target.sbProgress = Utils.findRequiredViewAsType(source, R.id.bottom_bar_large_sbProgress, "field 'sbProgress'", SeekBar.class);
    target.tvProgress = Utils.findRequiredViewAsType(source, R.id.bottom_bar_large_tvProgress, "field 'tvProgress'", TextView.class);
    target.tvProgressSmall = Utils.findRequiredViewAsType(source, R.id.bottom_bar_small_tvPages, "field 'tvProgressSmall'", TextView.class);
    target.tvProgressPercents = Utils.findRequiredViewAsType(source, R.id.bottom_bar_small_tvPercents, "field 'tvProgressPercents'", TextView.class);
    target.flPlaceholder = Utils.findRequiredViewAsType(source, R.id.activity_book_viewer_flPlaceholder, "field 'flPlaceholder'", FrameLayout.class);
    target.imvLoading = Utils.findRequiredViewAsType(source, R.id.activity_book_viewer_ivProgress, "field 'imvLoading'", ImageView.class);
  }

  @Override
  public void unbind() {
    BookPDFViewerActivity target = this.target;
    // Stops a second unbind, because the first one cleared target.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.sbProgress = null;
    target.tvProgress = null;
    target.tvProgressSmall = null;
    target.tvProgressPercents = null;
    target.flPlaceholder = null;
    target.imvLoading = null;
  }
}
