/*
 * Attaches BubbleBrowserView's layout views and handlers. The constructor looks up each required
 * view in the inflated source, stores it in the target's fields, and wires editor and click
 * listeners that forward to the target's handler methods. unbind reverses this by clearing the
 * fields, removing the listeners and dropping the target, and it rejects a second call.
 */
package app.browser2;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.support.design.widget.CoordinatorLayout;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AutoCompleteTextView;
import android.widget.TextSwitcher;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.sibimobilelab.amazebrowses.R;

import amaze.view.TabContainer;

/**
 * Binds BubbleBrowserView's views and handlers from the inflated layout. findRequiredView and its variants throw
 * when an id is missing or the view has the wrong type.
 */
public class BubbleBrowserView_ViewBinding<T extends BubbleBrowserView> implements Unbinder {
  /**
   * The target is non-null from construction until unbind; unbind uses its null value to detect a
   * repeated call.
   */
  protected T target;

  /**
   * The views holding listeners are kept only so that unbind can remove those listeners.
   */
  private View autoCompleteView;

  private View mediaButtonView;

  private View overflowButtonView;

  private View tabButtonView;

  @UiThread
  public BubbleBrowserView_ViewBinding(final T target, View source) {
    this.target = target;

    target.mBottomBar = Utils.findRequiredView(source, R.id.bottom_bar, "field 'mBottomBar'");
    View view;
    view = Utils.findRequiredView(source, R.id.auto_tv, "field 'mAutoCompleteTv' and method 'onEditorAction'");
    // The same view is both stored in the field and given the editor listener.
    target.mAutoCompleteTv = Utils.castView(view, R.id.auto_tv, "field 'mAutoCompleteTv'", AutoCompleteTextView.class);
    autoCompleteView = view;
    ((TextView) view).setOnEditorActionListener(new TextView.OnEditorActionListener() {
      @Override
      public final boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
        return target.onEditorAction(v, actionId, event);
      }
    });
    target.mMediaTs = Utils.findRequiredViewAsType(source, R.id.ts_media, "field 'mMediaTs'", TextSwitcher.class);
    view = Utils.findRequiredView(source, R.id.btn_media, "field 'mMediaBtn' and method 'onBtnMediaClick'");
    target.mMediaBtn = view;
    mediaButtonView = view;
    // ButterKnife's debouncing listener ignores repeat clicks until it re-enables on the next
    // main-thread pass.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public final void doClick(View v) {
        target.onBtnMediaClick(v);
      }
    });
    view = Utils.findRequiredView(source, R.id.btn_overflow, "field 'mOverflowBtn' and method 'onBtnOverflowClick'");
    target.mOverflowBtn = view;
    overflowButtonView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public final void doClick(View v) {
        target.onBtnOverflowClick(v);
      }
    });
    target.mTabTv = Utils.findRequiredViewAsType(source, R.id.tv_tab, "field 'mTabTv'", TextView.class);
    target.mContentFrame = Utils.findRequiredViewAsType(source, R.id.main_content, "field 'mContentFrame'", TabContainer.class);
    target.mCoordinateLayout = Utils.findRequiredViewAsType(source, R.id.coordinate_layout, "field 'mCoordinateLayout'", CoordinatorLayout.class);
    // btn_tab has no field on the target; only tabButtonView keeps it so that its listener can be
    // cleared.
    view = Utils.findRequiredView(source, R.id.btn_tab, "method 'onBtnTabClick'");
    tabButtonView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public final void doClick(View v) {
        target.onBtnTabClick(v);
      }
    });
  }

  @Override
  @CallSuper
  public void unbind() {
    T target = this.target;
    // A second unbind throws IllegalStateException, because the first one nulled target.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");

    // The target's view fields are nulled here, so its methods that use them fail after unbind.
    target.mBottomBar = null;
    target.mAutoCompleteTv = null;
    target.mMediaTs = null;
    target.mMediaBtn = null;
    target.mOverflowBtn = null;
    target.mTabTv = null;
    target.mContentFrame = null;
    target.mCoordinateLayout = null;

    ((TextView) autoCompleteView).setOnEditorActionListener(null);
    autoCompleteView = null;
    mediaButtonView.setOnClickListener(null);
    mediaButtonView = null;
    overflowButtonView.setOnClickListener(null);
    overflowButtonView = null;
    tabButtonView.setOnClickListener(null);
    tabButtonView = null;

    this.target = null;
  }
}
