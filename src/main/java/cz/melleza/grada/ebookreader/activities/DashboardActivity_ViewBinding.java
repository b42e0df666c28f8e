/*
 * Looks up each dashboard view by resource id and stores it in the matching activity field, then
 * nulls those fields again on unbind. One constructor searches from the window's decor view and
 * the other from any given root view. The target is kept only until unbind runs, so unbind can
 * succeed once.
 */
package cz.melleza.grada.ebookreader.activities;

import android.view.View;
import android.webkit.WebView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import cz.melleza.grada.ebookreader.R;

public class DashboardActivity_ViewBinding implements Unbinder {
  /**
   * Non-null only between construction and unbind; null afterwards marks the bindings as cleared.
   */
  private DashboardActivity target;

  public DashboardActivity_ViewBinding(DashboardActivity target) {
    // Uses the decor view as the search root, so the activity's content view must already be set
    // or the lookups fail.
    this(target, target.getWindow().getDecorView());
  }

  public DashboardActivity_ViewBinding(DashboardActivity target, View source) {
    this.target = target;

    // Each required lookup throws if the id is missing or the view has another type, so the layout
    // and these field types must stay in step.
    target.vwContent = Utils.findRequiredViewAsType(source, R.id.activity_dashboard_vwContent, "field 'vwContent'", WebView.class);
    target.mSrlContainer = Utils.findRequiredViewAsType(source, R.id.activity_dashboard_list_slrContainer, "field 'mSrlContainer'", SwipeRefreshLayout.class);
    target.btnHome = Utils.findRequiredViewAsType(source, R.id.toolbar_navigation_bottom_btnHome, "field 'btnHome'", ImageButton.class);
    target.btnProfile = Utils.findRequiredViewAsType(source, R.id.toolbar_navigation_bottom_btnProfile, "field 'btnProfile'", ImageButton.class);
    target.btnBroswe = Utils.findRequiredViewAsType(source, R.id.toolbar_navigation_bottom_btnBroswe, "field 'btnBroswe'", ImageButton.class);
    target.llHome = Utils.findRequiredViewAsType(source, R.id.toolbar_navigation_bottom_llHome, "field 'llHome'", LinearLayout.class);
    target.llProfile = Utils.findRequiredViewAsType(source, R.id.toolbar_navigation_bottom_llProfile, "field 'llProfile'", LinearLayout.class);
    target.llBroswe = Utils.findRequiredViewAsType(source, R.id.toolbar_navigation_bottom_llBroswe, "field 'llBroswe'", LinearLayout.class);
    target.loadingBar = Utils.findRequiredViewAsType(source, R.id.activity_dashboard_list_imvContainer, "field 'loadingBar'", ImageView.class);
  }

  @Override
  public void unbind() {
    DashboardActivity target = this.target;
    // A second unbind throws here instead of quietly clearing the fields again.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    // Clearing the fields drops the activity's references to the views after unbinding.
    target.vwContent = null;
    target.mSrlContainer = null;
    target.btnHome = null;
    target.btnProfile = null;
    target.btnBroswe = null;
    target.llHome = null;
    target.llProfile = null;
    target.llBroswe = null;
    target.loadingBar = null;
  }
}
