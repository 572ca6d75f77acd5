/*
 * Shows the normal and incognito tab lists, one TabFragment each, switched by a two-position
 * TabLayout where position 0 is normal and 1 is incognito. A position change swaps the visible
 * fragment and refreshes the count text from TabManager for the selected mode. onResume picks the
 * position matching the current tab's mode. The fragment callbacks select a tab, open a new one in
 * BrowserActivity, or close this screen.
 */
package i.gh.mt.am.browser;

import android.content.Intent;
import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v7.app.AppCompatActivity;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.PopupMenu;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.sibimobilelab.amazebrowses.R;

import app.browser2.AlbumListener;
import app.browser2.TabManager;
import app.download.ui.TabFragment;
import app.prefs.AppSettings;

public class TabSwitcherActivity extends AppCompatActivity implements TabFragment.TabFragmentListener {

    @BindView(R.id.tab_container)
    public FrameLayout mTabContainer;

    @BindView(R.id.tab_layout)
    protected TabLayout mTabLayout;

    @BindView(R.id.tv_tab)
    protected TextView mTabTv;

    /**
     * Both fragments are created once in onCreate and reused each time their position is selected.
     */
    private TabFragment normalFragment;
    private TabFragment incognitoFragment;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        setTheme(AppSettings.getTabActivityTheme());
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_tab);
        ButterKnife.bind(this);
        normalFragment = TabFragment.newInstance(false);
        incognitoFragment = TabFragment.newInstance(true);
        // The first tab added becomes selected before the listener is attached, so that initial
        // selection shows no fragment by itself; onResume covers it.
        mTabLayout.addTab(mTabLayout.newTab().setIcon(R.drawable.ic_tab_normal_btn));
        mTabLayout.addTab(mTabLayout.newTab().setIcon(R.drawable.ic_tab_incognito_btn));
        mTabLayout.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                if (tab.getPosition() == 0) {
                    showFragment(normalFragment);
                    onTabsChanged();
                } else if (tab.getPosition() == 1) {
                    showFragment(incognitoFragment);
                    onTabsChanged();
                }
            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {

            }

            @Override
            public void onTabReselected(TabLayout.Tab tab) {
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        // For incognito, selecting position 1 fires the listener, which shows the incognito
        // fragment.
        if (TabManager.isCurrentIncognito()) {
            onTabSelected(1);
            updateTabCount(true);
        } else {
            onTabSelected(0);
            // Position 0 is usually already selected, so selecting it counts as a reselect, which
            // is ignored; the fragment is therefore shown directly. The count is updated
            // explicitly in both branches.
            showFragment(normalFragment);
            updateTabCount(false);
        }
    }

    private void showFragment(Fragment targetFragment) {
        FragmentManager fm = getSupportFragmentManager();
        // A fragment already added is left alone. Otherwise it replaces whatever fills the
        // container, or is added when the container is empty, as on the first show.
        if (!targetFragment.isAdded()) {
            if (mTabContainer.getChildCount() > 0) {
                fm.beginTransaction().replace(R.id.tab_container, targetFragment).commit();
            } else {
                fm.beginTransaction().add(R.id.tab_container, targetFragment).commit();
            }
        }
    }

    private void updateTabCount(boolean incognito) {
        // Shows the number of tabs in the chosen mode, for example 3 when TabManager holds three
        // incognito tabs and incognito is true.
        mTabTv.setText(String.valueOf(TabManager.getTabs(incognito).size()));
    }

    @OnClick(R.id.btn_add)
    public void onAddBtnClick(View view) {
        // The new tab is incognito only when the incognito position is selected.
        onNewTabRequested(mTabLayout.getSelectedTabPosition() == 1);
    }

    @OnClick(R.id.btn_tab)
    public void onTabBtnClick(View view) {
        finish();
    }

    @OnClick(R.id.btn_overflow)
    public void onOverFlowBtnClick(View view) {
        final PopupMenu popupMenu = new PopupMenu(this, view);
        final MenuInflater inflater = popupMenu.getMenuInflater();
        inflater.inflate(R.menu.tab_menu, popupMenu.getMenu());
        popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                switch (item.getItemId()) {
                    case R.id.item_close_incognito_tabs:
                        TabManager.clearTabs(true);
                        // After closing incognito tabs the normal list is selected.
                        onTabSelected(0);
                        break;
                    case R.id.item_close_all_tabs:
                        TabManager.clearAllTabs();
                        // With every tab closed, a fresh normal tab is opened, which also finishes
                        // this screen.
                        onNewTabRequested(false);
                        break;
                }
                return true;
            }
        });
        popupMenu.show();
    }

    @Override
    public final void onTabsChanged() {
        updateTabCount(mTabLayout.getSelectedTabPosition() == 1);
    }

    @Override
    public final void onTabSelected(int position) {
        final TabLayout.Tab tab = mTabLayout.getTabAt(position);
        if (tab != null)
            tab.select();
    }

    @Override
    public final void onTabClicked(AlbumListener albumController) {
        // The tab is switched only when it differs from the current one; the screen closes either
        // way.
        if (TabManager.getCurrentTab() != albumController)
            TabManager.selectTab(albumController);
        finish();
    }

    @Override
    public final void onNewTabRequested(boolean incognito) {
        // BrowserActivity receives the add_album action with the incognito flag, and this screen
        // closes.
        startActivity(new Intent(this, BrowserActivity.class).setAction("add_album").putExtra("incognito", incognito));
        finish();
    }

}
