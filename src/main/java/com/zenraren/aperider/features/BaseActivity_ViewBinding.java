/*
 * ButterKnife binding for BaseActivity: the constructor finds each title-bar and loading-overlay
 * view by id under a source view and stores it in the activity's protected fields. unbind clears
 * those fields and can run only once.
 */
package com.zenraren.aperider.features;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.zenraren.aperider.R;

public class BaseActivity_ViewBinding implements Unbinder {
  private BaseActivity target;

  @UiThread
  public BaseActivity_ViewBinding(BaseActivity target) {
    // With no source given, the whole window's decor view is searched, so views from both the base
    // frame and the subclass layout can be found.
    this(target, target.getWindow().getDecorView());
  }

  @UiThread
  public BaseActivity_ViewBinding(BaseActivity target, View source) {
    this.target = target;

    // Each lookup is required: a missing id or a view of another type throws, and the message
    // names the field. Every view must therefore exist by the time binding runs.
    target.baseLeftImg = Utils.findRequiredViewAsType(source, R.id.title_left_image, "field 'baseLeftImg'", ImageView.class);
    target.baseTitleText = Utils.findRequiredViewAsType(source, R.id.title_center_text, "field 'baseTitleText'", TextView.class);
    target.baseLogo = Utils.findRequiredViewAsType(source, R.id.title_center_image, "field 'baseLogo'", ImageView.class);
    target.baseRightLayout = Utils.findRequiredViewAsType(source, R.id.title_right_layout, "field 'baseRightLayout'", RelativeLayout.class);
    target.baseLeftLayout = Utils.findRequiredViewAsType(source, R.id.title_left_layout, "field 'baseLeftLayout'", RelativeLayout.class);
    target.baseRightImg = Utils.findRequiredViewAsType(source, R.id.title_right_image, "field 'baseRightImg'", ImageView.class);
    target.rlLoadingView = Utils.findRequiredViewAsType(source, R.id.rlLoadingView, "field 'rlLoadingView'", RelativeLayout.class);
  }

  @Override
  @CallSuper
  public void unbind() {
    BaseActivity target = this.target;
    // A second unbind throws instead of failing silently, because target is cleared the first
    // time.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    // The target reference is dropped before the fields are cleared, so later unbind calls see the
    // bindings as already cleared.
    this.target = null;

    // Every field set in the constructor is cleared here, so the activity keeps no references to
    // its views after unbinding.
    target.baseLeftImg = null;
    target.baseTitleText = null;
    target.baseLogo = null;
    target.baseRightLayout = null;
    target.baseLeftLayout = null;
    target.baseRightImg = null;
    target.rlLoadingView = null;
  }
}
