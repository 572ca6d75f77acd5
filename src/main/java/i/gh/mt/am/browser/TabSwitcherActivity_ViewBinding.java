/*
 * Binds the tab switcher's three view fields and three button clicks to views found under a source
 * view, and undoes the binding in unbind. The constructor must run on the UI thread before the
 * activity uses those fields. unbind clears them, detaches the listeners and may run only once.
 */
package i.gh.mt.am.browser;

import android.support.annotation.UiThread;
import android.support.design.widget.TabLayout;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.sibimobilelab.amazebrowses.R;

public class TabSwitcherActivity_ViewBinding<T extends TabSwitcherActivity> implements Unbinder {
    protected T target;

    /**
     * Button views are kept so unbind can remove their listeners.
     */
    private View addButton;

    private View tabButton;

    private View overflowButton;

    @UiThread
    public TabSwitcherActivity_ViewBinding(final T target, View source) {
        this.target = target;

        View view;
        // Each lookup is required: a missing or wrongly typed view makes it throw, naming the
        // field or method in the message.
        target.mTabContainer = Utils.findRequiredViewAsType(source, R.id.tab_container, "field 'mTabContainer'", FrameLayout.class);
        target.mTabLayout = Utils.findRequiredViewAsType(source, R.id.tab_layout, "field 'mTabLayout'", TabLayout.class);
        target.mTabTv = Utils.findRequiredViewAsType(source, R.id.tv_tab, "field 'mTabTv'", TextView.class);
        view = Utils.findRequiredView(source, R.id.btn_add, "method 'onAddBtnClick'");
        addButton = view;
        // Debounced listeners drop a click that follows another too quickly, so one tap cannot
        // fire a handler twice.
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View v) {
                target.onAddBtnClick(v);
            }
        });
        view = Utils.findRequiredView(source, R.id.btn_tab, "method 'onTabBtnClick'");
        tabButton = view;
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View v) {
                target.onTabBtnClick(v);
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
    public void unbind() {
        T target = this.target;
        // A second unbind finds target null and throws.
        if (target == null) throw new IllegalStateException("Bindings already cleared.");

        target.mTabContainer = null;
        target.mTabLayout = null;
        target.mTabTv = null;

        addButton.setOnClickListener(null);
        addButton = null;
        tabButton.setOnClickListener(null);
        tabButton = null;
        overflowButton.setOnClickListener(null);
        overflowButton = null;

        this.target = null;
    }
}
