/*
 * Connects TabSwitcherView to its layout for ButterKnife. The constructor looks up the tab
 * container, the tab layout and three buttons in the inflated source, and routes each button's
 * clicks to the matching handler method. unbind reverses each of these steps.
 * ButterKnife.bind(this, v) in TabSwitcherView.getView reaches this class by its name.
 */
package app.browser2;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.support.design.widget.TabLayout;
import android.view.View;
import android.widget.FrameLayout;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.sibimobilelab.amazebrowses.R;

public class TabSwitcherView_ViewBinding<T extends TabSwitcherView> implements Unbinder {
  protected T target;

  private View addButton;

  private View backButton;

  private View overflowButton;

  @UiThread
  public TabSwitcherView_ViewBinding(final T target, View source) {
    this.target = target;

    // The findRequired lookups throw if the id is absent or the view has another type, so a layout
    // missing any of these views fails at bind time.
    target.mTabContainer = Utils.findRequiredViewAsType(source, R.id.tab_container, "field 'mTabContainer'", FrameLayout.class);
    target.mTabLayout = Utils.findRequiredViewAsType(source, R.id.tab_layout, "field 'mTabLayout'", TabLayout.class);
    View view;
    view = Utils.findRequiredView(source, R.id.btn_add, "method 'onAddBtnClick'");
    addButton = view;
    // DebouncingOnClickListener drops clicks that arrive before the main thread re-enables it, so
    // rapid taps give one call.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onAddBtnClick(v);
      }
    });
    view = Utils.findRequiredView(source, R.id.btn_back, "method 'onBackBtnClick'");
    backButton = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onBackBtnClick(v);
      }
    });
    view = Utils.findRequiredView(source, R.id.btn_overflow, "method 'onOverFlowBtnClick'");
    overflowButton = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onOverFlowBtnClick(v);
      }
    });
  }

  @Override
  @CallSuper
  public void unbind() {
    T target = this.target;
    // A second unbind throws, because the first one cleared target.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");

    target.mTabContainer = null;
    target.mTabLayout = null;

    // Listeners are removed before the references are dropped, so the buttons no longer call into
    // the released view.
    addButton.setOnClickListener(null);
    addButton = null;
    backButton.setOnClickListener(null);
    backButton = null;
    overflowButton.setOnClickListener(null);
    overflowButton = null;

    this.target = null;
  }
}
