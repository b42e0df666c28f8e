/*
 * Connects LoginActivity's web view, view switcher and progress image fields to the views with the
 * matching ids, and clears them again on unbind. The one-argument constructor searches the
 * activity window's decor view. Each lookup fails with a message that names the field when the
 * view is missing or has another type.
 */
package cz.melleza.grada.ebookreader.activities;

import android.view.View;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.ViewSwitcher;

import androidx.annotation.CallSuper;
import androidx.annotation.UiThread;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import cz.melleza.grada.ebookreader.R;

public class LoginActivity_ViewBinding implements Unbinder {
  private LoginActivity target;

  @UiThread
  public LoginActivity_ViewBinding(LoginActivity target) {
    this(target, target.getWindow().getDecorView());
  }

  @UiThread
  public LoginActivity_ViewBinding(LoginActivity target, View source) {
    this.target = target;

    target.wvContent = Utils.findRequiredViewAsType(source, R.id.activity_login_wvContent, "field 'wvContent'", WebView.class);
    target.vsSwitcher = Utils.findRequiredViewAsType(source, R.id.activity_login_vsSwitcher, "field 'vsSwitcher'", ViewSwitcher.class);
    target.ivProgress = Utils.findRequiredViewAsType(source, R.id.activity_login_ivProgress, "field 'ivProgress'", ImageView.class);
  }

  @Override
  @CallSuper
  public void unbind() {
    LoginActivity target = this.target;
    // Unbinding works once only; target is then null, so a second call throws.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.wvContent = null;
    target.vsSwitcher = null;
    target.ivProgress = null;
  }
}
