/*
 * Connects DownloadBookProgressFragment to its layout. The constructor finds each view by id in
 * the inflated root and stores it in the matching fragment field, and unbind clears those fields
 * again. ButterKnife.bind in the fragment's onCreateView is what creates this object.
 */
package cz.melleza.grada.ebookreader.fragments;

import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import cz.melleza.grada.ebookreader.R;

public class DownloadBookProgressFragment_ViewBinding implements Unbinder {
  private DownloadBookProgressFragment target;

  public DownloadBookProgressFragment_ViewBinding(DownloadBookProgressFragment target,
      View source) {
    this.target = target;

    // findRequiredViewAsType throws when the id is absent from the layout or the view has a
    // different type. The quoted field name goes into that error message.
    target.imvCover = Utils.findRequiredViewAsType(source, R.id.fragment_book_progress_download_imvImage, "field 'imvCover'", ImageView.class);
    target.imvProgress = Utils.findRequiredViewAsType(source, R.id.fragment_book_progress_download_imvProgressOverlay, "field 'imvProgress'", ImageView.class);
    target.tvPercents = Utils.findRequiredViewAsType(source, R.id.fragment_book_progress_download_tvPercents, "field 'tvPercents'", TextView.class);
    target.tvStatus = Utils.findRequiredViewAsType(source, R.id.fragment_book_progress_download_tvStatus, "field 'tvStatus'", TextView.class);
    target.btnCancel = Utils.findRequiredViewAsType(source, R.id.fragment_book_progress_download_btnCancel, "field 'btnCancel'", Button.class);
    target.btnOpen = Utils.findRequiredViewAsType(source, R.id.fragment_book_progress_download_btnOpen, "field 'btnOpen'", Button.class);
  }

  @Override
  public void unbind() {
    DownloadBookProgressFragment target = this.target;
    // A second unbind fails at once because target is already null. The reference is dropped
    // before the fields are cleared.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.imvCover = null;
    target.imvProgress = null;
    target.tvPercents = null;
    target.tvStatus = null;
    target.btnCancel = null;
    target.btnOpen = null;
  }
}
