/*
 * Robolectric tests drive BrowserActivity and TabSwitcherActivity over TabManager's static tab
 * state. The switcher is started from the intent the browser's tab button sends, and its tab
 * layout shows normal tabs on page 0 and incognito tabs on page 1. Helpers lay out the list so
 * rows get view holders, and swipe rows through the list's ItemTouchHelper callback. tearDown
 * clears all tabs and the callback, because TabManager's state would otherwise carry over into the
 * next test.
 */
package i.gh.mt.am.browser;

import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.helper.ItemTouchHelper;
import android.widget.PopupMenu;
import android.widget.TextView;

import com.sibimobilelab.amazebrowses.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.util.ReflectionHelpers;

import amaze.view.AmazeWebView;
import amaze.view.NewTabView;
import app.browser2.AlbumListener;
import app.browser2.TabManager;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class TabSwitcherActivityTest {

    @After
    public void tearDown() {
        TabManager.clearAllTabs();
        TabManager.setCurrentCallback(null);
    }

    /**
     * Reads the tab counter, which counts only tabs of the current tab's kind. For example, "2"
     * with two normal tabs and one incognito tab while a normal tab is current.
     */
    private static String count(android.app.Activity a) {
        return ((TextView) a.findViewById(R.id.tv_tab)).getText().toString();
    }

    private static RecyclerView list(TabSwitcherActivity a) {
        // Measures and lays the list out at 480×800 after idling. Without a layout pass no rows
        // are bound, and findViewHolderForAdapterPosition returns null.
        shadowOf(getMainLooper()).idle();
        RecyclerView rv = a.findViewById(R.id.tab_rv);
        rv.measure(0, 0);
        rv.layout(0, 0, 480, 800);
        return rv;
    }

    private static TabSwitcherActivity openSwitcher(ActivityController<BrowserActivity> browser) {
        // The tab button starts the switcher. The browser is paused, as it would be when covered,
        // and the switcher is built with the intent that was sent.
        browser.get().findViewById(R.id.btn_tab).performClick();
        Intent started = shadowOf(browser.get()).getNextStartedActivity();
        browser.pause();
        return Robolectric.buildActivity(TabSwitcherActivity.class, started).setup().get();
    }

    /** Swipes the row away through the swipe callback the list was given. */
    private static void swipe(RecyclerView rv, int position) {
        // The ItemTouchHelper is expected at item decoration index 1, and its callback is read by
        // reflection.
        ItemTouchHelper.Callback callback = ReflectionHelpers.getField(rv.getItemDecorationAt(1), "mCallback");
        callback.onSwiped(rv.findViewHolderForAdapterPosition(position), ItemTouchHelper.LEFT);
    }

    private static Intent startedFrom(android.app.Activity a) {
        return shadowOf(a).getNextStartedActivity();
    }

    @Test
    public void switcherShowsSelectsClosesAddsAndClearsTabs() {
        ActivityController<BrowserActivity> browser = Robolectric.buildActivity(BrowserActivity.class,
                new Intent("OPEN_URL").putExtra("URL", "http://a.test/")).setup();
        // The browser already holds the tab opened by OPEN_URL, so b lands at index 1 of the
        // normal list.
        browser.get().openUrlInNewTab("http://b.test/", false);
        AlbumListener b = TabManager.getTabs(false).get(1);
        AlbumListener incognito = new AmazeWebView.Creator(browser.get(), true).webView;
        TabManager.addTab(incognito, false);
        // The incognito tab is added without becoming current, so the counter still shows the two
        // normal tabs.
        assertEquals("2", count(browser.get()));

        // The normal list with the current tab marked; swiping it away reselects the tab beside it.
        TabSwitcherActivity switcher = openSwitcher(browser);
        RecyclerView rv = list(switcher);
        assertEquals(2, rv.getAdapter().getItemCount());
        assertEquals("2", count(switcher));
        RecyclerView.ViewHolder row = rv.findViewHolderForAdapterPosition(0);
        // Row 0 is the current tab and is drawn with the focused background.
        assertEquals(R.drawable.light_background_focused, shadowOf(row.itemView.getBackground()).getCreatedFromResId());
        // Swiping the current tab away makes its neighbour b current, and the counter drops to 1.
        swipe(rv, 0);
        assertSame(b, TabManager.getCurrentTab());
        assertEquals("1", count(switcher));

        // The incognito page; a tap makes its tab current and returns.
        switcher.mTabLayout.getTabAt(1).select();
        rv = list(switcher);
        assertEquals(1, rv.getAdapter().getItemCount());
        rv.findViewHolderForAdapterPosition(0).itemView.performClick();
        assertSame(incognito, TabManager.getCurrentTab());
        assertTrue(switcher.isFinishing());
        browser.resume();
        assertSame(incognito, browser.get().mContentFrame.getCurrentChild());
        assertEquals("1", count(browser.get()));

        // Add on the incognito page opens a new incognito tab in the browser.
        switcher = openSwitcher(browser);
        // Because the current tab is incognito, the switcher opens on page 1.
        assertEquals(1, switcher.mTabLayout.getSelectedTabPosition());
        // Add sends "add_album" with incognito true. Delivering that intent to the browser opens
        // an incognito NewTabView, and the incognito counter rises to 2.
        switcher.findViewById(R.id.btn_add).performClick();
        Intent add = startedFrom(switcher);
        assertEquals("add_album", add.getAction());
        assertTrue(add.getBooleanExtra("incognito", false));
        browser.newIntent(add).resume();
        assertTrue(TabManager.getCurrentTab() instanceof NewTabView);
        assertTrue(TabManager.isCurrentIncognito());
        assertEquals("2", count(browser.get()));

        // The menu closes the incognito tabs, then all tabs, which asks for a fresh normal tab.
        switcher = openSwitcher(browser);
        switcher.findViewById(R.id.btn_overflow).performClick();
        PopupMenu menu = ShadowPopupMenu.getLatestPopupMenu();
        // The popup's listener is called directly. Closing the incognito tabs returns the current
        // tab to b and moves the layout to page 0.
        shadowOf(menu).getOnMenuItemClickListener().onMenuItemClick(menu.getMenu().findItem(R.id.item_close_incognito_tabs));
        shadowOf(getMainLooper()).idle();
        assertTrue(TabManager.getTabs(true).isEmpty());
        assertSame(b, TabManager.getCurrentTab());
        assertEquals(0, switcher.mTabLayout.getSelectedTabPosition());
        // Closing every tab leaves no current tab and sends "add_album" for a normal tab.
        shadowOf(menu).getOnMenuItemClickListener().onMenuItemClick(menu.getMenu().findItem(R.id.item_close_all_tabs));
        assertNull(TabManager.getCurrentTab());
        add = startedFrom(switcher);
        assertEquals("add_album", add.getAction());
        assertFalse(add.getBooleanExtra("incognito", true));
    }

    @Test
    public void closingTheLastTabOfAListShowsTheOtherListAndTheLastOfAllAsksForANewTab() {
        ActivityController<BrowserActivity> browser = Robolectric.buildActivity(BrowserActivity.class,
                new Intent("add_album").putExtra("incognito", true)).setup();
        AlbumListener normal = new NewTabView(browser.get(), false);
        TabManager.addTab(normal, false);
        TabSwitcherActivity switcher = openSwitcher(browser);
        assertEquals(1, switcher.mTabLayout.getSelectedTabPosition());
        // Closing the only incognito row with its close button makes the normal tab current and
        // switches to page 0.
        list(switcher).findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.tab_item_close).performClick();
        assertSame(normal, TabManager.getCurrentTab());
        assertEquals(0, switcher.mTabLayout.getSelectedTabPosition());
        // Swiping away the last tab of either kind leaves no current tab, asks for a normal
        // "add_album", and finishes the switcher.
        swipe(list(switcher), 0);
        assertNull(TabManager.getCurrentTab());
        Intent add = startedFrom(switcher);
        assertEquals("add_album", add.getAction());
        assertFalse(add.getBooleanExtra("incognito", true));
        assertTrue(switcher.isFinishing());
    }
}
