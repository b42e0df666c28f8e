/*
 * Assigns ProfileActivity's eight view fields, the bottom navigation buttons and layouts plus the
 * version and downloaded-books texts, from the views with the matching ids, and sets them all back
 * to null on unbind. The one-argument constructor searches the activity window's decor view, so it
 * only finds these views once setContentView has put the profile layout in place. Each lookup
 * fails with a message naming the field when the view is missing or has another type, so a layout
 * without one of these ids stops the binding at that field.
 */
package cz.melleza.grada.ebookreader.activities;

import android.view.View;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.CallSuper;
import androidx.annotation.UiThread;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import cz.melleza.grada.ebookreader.R;

public class ProfileActivity_ViewBinding implements Unbinder {
  private ProfileActivity target;

  @UiThread
  public ProfileActivity_ViewBinding(ProfileActivity target) {
    // Uses the window's decor view as the root, so the search covers every view in the activity's
    // window.
    this(target, target.getWindow().getDecorView());
  }

  @UiThread
  public ProfileActivity_ViewBinding(ProfileActivity target, View source) {
    this.target = target;

    target.btnHome = Utils.findRequiredViewAsType(source, R.id.toolbar_navigation_bottom_btnHome, "field 'btnHome'", ImageButton.class);
    target.btnProfile = Utils.findRequiredViewAsType(source, R.id.toolbar_navigation_bottom_btnProfile, "field 'btnProfile'", ImageButton.class);
    target.btnBroswe = Utils.findRequiredViewAsType(source, R.id.toolbar_navigation_bottom_btnBroswe, "field 'btnBroswe'", ImageButton.class);
    target.llHome = Utils.findRequiredViewAsType(source, R.id.toolbar_navigation_bottom_llHome, "field 'llHome'", LinearLayout.class);
    target.llProfile = Utils.findRequiredViewAsType(source, R.id.toolbar_navigation_bottom_llProfile, "field 'llProfile'", LinearLayout.class);
    target.llBroswe = Utils.findRequiredViewAsType(source, R.id.toolbar_navigation_bottom_llBroswe, "field 'llBroswe'", LinearLayout.class);
    target.tvVersion = Utils.findRequiredViewAsType(source, R.id.activityProfile_tvVersion, "field 'tvVersion'", TextView.class);
    target.tvDownloadedBooks = Utils.findRequiredViewAsType(source, R.id.activityProfile_tvDownloadedBooks, "field 'tvDownloadedBooks'", TextView.class);
  }

  @Override
  @CallSuper
  public void unbind() {
    ProfileActivity target = this.target;
    // Unbinding works once only; target is set to null before the fields are cleared, so a second
    // call throws.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.btnHome = null;
    target.btnProfile = null;
    target.btnBroswe = null;
    target.llHome = null;
    target.llProfile = null;
    target.llBroswe = null;
    target.tvVersion = null;
    target.tvDownloadedBooks = null;
  }
}
