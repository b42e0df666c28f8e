/*
 * Butter Knife binding for BookContentBookmarksActivity. The constructor finds the ViewPager and
 * TabLayout by id in the source view, which defaults to the window's decor view, and stores them
 * in the activity's fields. unbind clears both fields and its own target reference.
 */
package cz.melleza.grada.ebookreader.activities;

import android.view.View;

import androidx.annotation.UiThread;
import androidx.viewpager.widget.ViewPager;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.google.android.material.tabs.TabLayout;

import cz.melleza.grada.ebookreader.R;

public class BookContentBookmarksActivity_ViewBinding implements Unbinder {
  private BookContentBookmarksActivity target;

  @UiThread
  public BookContentBookmarksActivity_ViewBinding(BookContentBookmarksActivity target) {
    this(target, target.getWindow().getDecorView());
  }

  @UiThread
  public BookContentBookmarksActivity_ViewBinding(BookContentBookmarksActivity target,
      View source) {
    this.target = target;

    // findRequiredViewAsType throws if the id is missing or the view has a different type, and
    // names the field in the message.
    target.viewPager = Utils.findRequiredViewAsType(source, R.id.activity_content_bookmarks_vpPages, "field 'viewPager'", ViewPager.class);
    target.tabLayout = Utils.findRequiredViewAsType(source, R.id.activity_content_bookmarks_tlTabs, "field 'tabLayout'", TabLayout.class);
  }

  @Override
  public void unbind() {
    BookContentBookmarksActivity target = this.target;
    // A second unbind throws, because the first one set target to null.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.viewPager = null;
    target.tabLayout = null;
  }
}
