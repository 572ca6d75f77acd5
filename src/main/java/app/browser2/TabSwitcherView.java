/*
 * Shows the tab switcher: a header with normal and incognito groups above a container that holds
 * the selected group's tab list. Selecting a header tab empties the container and builds a fresh
 * RecyclerView with its own TabAdapter, so each switch reflects TabManager's current state. List
 * events and the back, add and overflow buttons all report to TabManager's current callback.
 * ButterKnife wires the views and clicks in getView.
 */
package app.browser2;

import android.content.Context;
import android.support.design.widget.TabLayout;
import android.support.v7.view.ContextThemeWrapper;
import android.support.v7.widget.DividerItemDecoration;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.PopupMenu;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.helper.ItemTouchHelper;
import android.view.LayoutInflater;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.FrameLayout;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.sibimobilelab.amazebrowses.R;

import app.prefs.AppSettings;
import amaze.view.TabAdapter;
import amaze.view.TabTouchCallback;
import amaze.view.TabView;

public class TabSwitcherView extends TabView {

    /**
     * Every inflated view and adapter uses this context, so the switcher follows the tab theme
     * from AppSettings, not the theme of the passed context.
     */
    private ContextThemeWrapper themeContext;

    @BindView(R.id.tab_layout)
    protected TabLayout mTabLayout;

    @BindView(R.id.tab_container)
    public FrameLayout mTabContainer;

    /**
     * Header tabs at positions 0 (normal) and 1 (incognito); the listeners and the add button rely
     * on these positions.
     */
    private TabLayout.Tab normalTab, incognitoTab;

    public TabSwitcherView(Context context) {
        super(context, null, 0);
        themeContext = new ContextThemeWrapper(context, AppSettings.getTabActivityTheme());
        setFlag(262);
        // getView must run after themeContext is set, because it inflates with it.
        addView(getView());
    }

    /**
     * Builds a new list view for one group on every switch, so adapters are never reused.
     */
    private View createTabView(boolean isIncognito) {
        View v = LayoutInflater.from(themeContext).inflate(R.layout.bubble_fragment_tab, null);
        View emptyView = v.findViewById(R.id.incognito_empty_view);
        RecyclerView rv = v.findViewById(R.id.tab_rv);

        TabAdapter tabAdapter = new TabAdapter(themeContext, isIncognito);
        rv.setAdapter(tabAdapter);
        rv.setLayoutManager(new LinearLayoutManager(themeContext));
        rv.addItemDecoration(new DividerItemDecoration(themeContext, DividerItemDecoration.VERTICAL));
        // TabTouchCallback handles touch gestures on the rows through tabAdapter.
        TabTouchCallback callback = new TabTouchCallback(tabAdapter);
        (new ItemTouchHelper(callback)).attachToRecyclerView(rv);
        tabAdapter.listener = new TabAdapter.TabAdapterListener() {
            @Override
            public void onTabsEmpty() {
                // Emptying either group opens a normal new tab page, even from the incognito
                // group.
                TabManager.getCurrentCallback().openNewTabPage(false);
            }

            @Override
            public void onTabClosed() {

            }

            @Override
            public void onTabSelected(AlbumListener tab) {
                TabManager.getCurrentCallback().selectTab(tab);
            }

            @Override
            public void onSwitchGroup(int tabPosition) {
                // If that header tab is not already selected, selecting it fires the
                // OnTabSelectedListener, which rebuilds the container for that group.
                if (tabPosition == 0) {
                    normalTab.select();
                } else if (tabPosition == 1) {
                    incognitoTab.select();
                }
            }
        };

        //scroll to right position
        if (tabAdapter.getItemCount() > 0) {
            // The current tab's index applies only when its group matches this list; otherwise the
            // list jumps to its last item. For example, with an incognito tab current and 5 normal
            // tabs, the normal list scrolls to 4.
            if (TabManager.isCurrentIncognito() == isIncognito)
                rv.scrollToPosition(TabManager.getCurrentTabIndex());
            else
                rv.scrollToPosition(tabAdapter.getItemCount() - 1);
        } else if (isIncognito) {
            // Only the incognito list shows an empty placeholder; an empty normal list stays
            // blank.
            emptyView.setVisibility(VISIBLE);
        }


        return v;
    }

    private View getView() {
        View v = LayoutInflater.from(themeContext).inflate(R.layout.bubble_tab, null);
        // Binding fills mTabLayout and mTabContainer and hooks up the three buttons before they
        // are used below.
        ButterKnife.bind(this, v);

        normalTab = mTabLayout.newTab().setIcon(R.drawable.ic_tab_normal_btn);
        incognitoTab = mTabLayout.newTab().setIcon(R.drawable.ic_tab_incognito_btn);
        // TabLayout selects the first tab added, so normalTab starts selected before any listener
        // exists.
        mTabLayout.addTab(normalTab);
        mTabLayout.addTab(incognitoTab);

        mTabLayout.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                if (tab.getPosition() == 0) {
                    mTabContainer.removeAllViews();
                    mTabContainer.addView(createTabView(false));
                } else if (tab.getPosition() == 1) {
                    mTabContainer.removeAllViews();
                    mTabContainer.addView(createTabView(true));
                }
            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {

            }

            @Override
            public void onTabReselected(TabLayout.Tab tab) {

            }
        });

        // incognitoTab.select() fires the listener and builds the incognito list. normalTab is
        // already selected, so its select() is only a reselection and the list must be built by
        // hand.
        if (TabManager.getCurrentTab().isIncognito()) {
            incognitoTab.select();
        } else {
            normalTab.select();
            mTabContainer.removeAllViews();
            mTabContainer.addView(createTabView(false));
        }


        return v;
    }

    @OnClick(R.id.btn_back)
    public void onBackBtnClick(View view) {
        TabManager.getCurrentCallback().selectTab(TabManager.getCurrentTab());
    }

    @OnClick(R.id.btn_add)
    public void onAddBtnClick(View view) {
        // Position 1 means the incognito group is shown, so the new tab opens incognito.
        TabManager.getCurrentCallback().openNewTabPage(mTabLayout.getSelectedTabPosition() == 1);
    }

    @OnClick(R.id.btn_overflow)
    public void onOverFlowBtnClick(View view) {
        PopupMenu popup = new PopupMenu(themeContext, view);
        MenuInflater inflater = popup.getMenuInflater();
        inflater.inflate(R.menu.tab_menu, popup.getMenu());
        popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                switch (item.getItemId()) {
                    case R.id.item_close_all_tabs:
                        // After every tab is cleared, a fresh normal new tab page is opened.
                        TabManager.clearAllTabs();
                        TabManager.getCurrentCallback().openNewTabPage(false);
                        break;
                    case R.id.item_close_incognito_tabs:
                        TabManager.clearTabs(true);
                        // Returns the view to the normal group; if that group was already
                        // selected, the list is not rebuilt.
                        normalTab.select();
                        break;
                }
                // Returns true for every item, so the click counts as handled even for unmatched
                // ids.
                return true;
            }
        });
        popup.show();
    }
}
