/*
 * A frame layout that shows one tab at a time. attachChild swaps in an AlbumListener view and
 * tells the TabCallback controller about the switch. The overridden addView clears all children
 * before adding, so each attach replaces what was shown. The controller hears about incognito
 * changes only when the new tab differs from the last incognito state. setBrowserController must
 * be called before the first attachChild.
 */
package amaze.view;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;

import app.browser2.AlbumListener;
import app.browser2.TabCallback;

public class TabContainer extends FrameLayout {
    private Context context;
    private AlbumListener currentChild;
    private TabCallback browserController;

    public TabContainer(Context context) {
        this(context, null);
    }

    public TabContainer(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public TabContainer(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        this.context = context;
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public TabContainer(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    public final void attachChild(AlbumListener child) {
        // Re-attaching the shown child returns early, so no view change or callback happens.
        if (currentChild == child) {
            return;
        }
        currentChild = child;
        // The child must also be a View, or this cast fails.
        addView((View) child);
        if (incognito != child.isIncognito()) {
            incognito = child.isIncognito();
            browserController.onIncognitoChanged();
        }
        browserController.onTabChanged(child);
        browserController.onTabAttached(child);
    }

    @Override
    public void addView(View view) {
        removeAllViews();
        super.addView(view);
    }

    public AlbumListener getCurrentChild() {
        return currentChild;
    }

    public void setBrowserController(TabCallback controller) {
        browserController = controller;
    }

    /**
     * Changes the tracked child without touching views or callbacks. A later attachChild of that
     * same child then returns early.
     */
    public void setCurrentChild(AlbumListener child) {
        currentChild = child;
    }

    private boolean incognito = false;
}
