/*
 * Robolectric tests drive the browser view shown by BubbleService: the address bar, Back, the tab
 * switcher and the overflow menu. setUp creates the service and sends it OPEN_URL, then
 * launch_bubble, idling 500 ms after each, and then takes the service's browserView. Helpers pair
 * each click, key event or start with a fixed idle time, so posted and delayed UI work has run
 * before the next assertion. tearDown empties the static TabManager state that the service's tabs
 * live in.
 */
package app.browser2;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.ListView;

import com.sibimobilelab.amazebrowses.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

import java.time.Duration;

import amaze.services.BubbleService;
import amaze.view.AmazeWebView;
import amaze.view.NewTabView;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class BubbleBrowserViewTest {
    /**
     * Only the URLs handed to the shadow WebView are checked, so no server needs to answer at this
     * address.
     */
    private static final String URL = "http://127.0.0.1/a";
    private final Application app = RuntimeEnvironment.getApplication();
    private ServiceController<BubbleService> controller;
    private BubbleBrowserView bubble;

    @Before
    public void setUp() {
        // create only; each intent is delivered later by start.
        controller = Robolectric.buildService(BubbleService.class).create();
        // The URL is opened before the bubble is launched, so the bubble starts on a web tab.
        start(new Intent("OPEN_URL").putExtra("URL", URL));
        start(new Intent("launch_bubble"));
        bubble = controller.get().browserView;
    }

    @After
    public void tearDown() {
        TabManager.clearAllTabs();
        TabManager.setCurrentCallback(null);
    }

    private void start(Intent intent) {
        // Every command is sent with flags 0 and start id 1.
        controller.withIntent(intent).startCommand(0, 1);
        // 500 ms of looper time lets delayed work from the command run.
        idle(500);
    }

    private static void idle(long ms) {
        // Moves the main looper clock forward by ms and runs every task that falls due.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    private static void click(View view) {
        view.performClick();
        idle(100);
    }

    private ShadowWebView web() {
        // Read again on each call, because the current tab changes as tabs are added, picked or
        // closed.
        return shadowOf((AmazeWebView) TabManager.getCurrentTab());
    }

    private void back() {
        // Only an ACTION_UP Back event is dispatched; the view is expected to act on the release.
        bubble.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        idle(500);
    }

    @Test
    public void addressBarLoadsTypedTextAndBackGoesBackThenCollapses() {
        assertEquals(View.VISIBLE, bubble.getVisibility());
        // Whitespace-only input is rejected with the empty-input toast and loads nothing.
        bubble.mAutoCompleteTv.setText(" ");
        bubble.mAutoCompleteTv.onEditorAction(EditorInfo.IME_ACTION_GO);
        assertEquals(app.getString(R.string.toast_input_empty), ShadowToast.getTextOfLatestToast());
        bubble.mAutoCompleteTv.setText("127.0.0.1/b");
        bubble.mAutoCompleteTv.onEditorAction(EditorInfo.IME_ACTION_GO);
        assertEquals("http://127.0.0.1/b", web().getLastLoadedUrl());
        // With two history entries the WebView can go back, so Back goes back once instead of
        // hiding the bubble.
        web().pushEntryToHistory(URL);
        web().pushEntryToHistory("http://127.0.0.1/b");
        back();
        assertEquals(1, web().getGoBackInvocations());
        assertEquals(View.VISIBLE, bubble.getVisibility());
        // The bar follows the shown tab: after Back, on a new tab, on a tab picked in the switcher.
        AmazeWebView page = (AmazeWebView) TabManager.getCurrentTab();
        // A received title makes the bar show the tab's URL.
        web().getWebChromeClient().onReceivedTitle(page, "A");
        assertEquals(URL, bubble.mAutoCompleteTv.getText().toString());
        click(bubble.findViewById(R.id.btn_tab));
        click(((View) bubble.mContentFrame.getCurrentChild()).findViewById(R.id.btn_add));
        // A new tab page leaves the bar empty.
        assertEquals("", bubble.mAutoCompleteTv.getText().toString());
        click(bubble.findViewById(R.id.btn_tab));
        // Picking the first row shows the first tab again, and the bar shows its URL.
        click(row(0));
        assertEquals(URL, bubble.mAutoCompleteTv.getText().toString());
        back();
        // After the earlier go-back there is no page left to go back to, so this Back hides the
        // bubble.
        assertEquals(View.GONE, bubble.getVisibility());
    }

    @Test
    public void tabButtonShowsSwitcher() {
        // Tabs are held as AlbumListener; both web tabs and new tab pages are compared by
        // identity.
        AlbumListener first = TabManager.getCurrentTab();
        click(bubble.findViewById(R.id.btn_tab));
        TabSwitcherView switcher = (TabSwitcherView) bubble.mContentFrame.getCurrentChild();
        // While the switcher fills the content frame the bottom bar is INVISIBLE, which keeps its
        // layout space.
        assertEquals(View.INVISIBLE, bubble.mBottomBar.getVisibility());
        // Add a normal tab; a URL typed on its new-tab page turns it into a web tab.
        click(switcher.findViewById(R.id.btn_add));
        assertTrue(TabManager.getCurrentTab() instanceof NewTabView);
        // The tab counter shows the count as text, here "2".
        assertEquals("2", bubble.mTabTv.getText().toString());
        bubble.mAutoCompleteTv.setText("127.0.0.1/c");
        bubble.mAutoCompleteTv.onEditorAction(EditorInfo.IME_ACTION_GO);
        AlbumListener second = TabManager.getCurrentTab();
        assertEquals("http://127.0.0.1/c", web().getLastLoadedUrl());
        // Loading a URL on the new tab page leaves the new web tab at index 1 and current.
        assertSame(second, TabManager.getTabs(false).get(1));
        assertSame(second, bubble.mContentFrame.getCurrentChild());
        // Select the first tab through its row, then close that row.
        click(bubble.findViewById(R.id.btn_tab));
        click(row(0));
        assertSame(first, TabManager.getCurrentTab());
        assertSame(first, bubble.mContentFrame.getCurrentChild());
        assertEquals(View.VISIBLE, bubble.mBottomBar.getVisibility());
        click(bubble.findViewById(R.id.btn_tab));
        // Closing the current first tab makes the remaining tab current and leaves one normal tab.
        click(row(0).findViewById(R.id.tab_item_close));
        assertEquals(1, TabManager.getTabs(false).size());
        assertSame(second, TabManager.getCurrentTab());
        // An incognito tab from the incognito group.
        switcher = (TabSwitcherView) bubble.mContentFrame.getCurrentChild();
        // Tab 1 of the switcher's layout is the incognito group, so the add button there makes an
        // incognito tab.
        switcher.mTabLayout.getTabAt(1).select();
        click(switcher.findViewById(R.id.btn_add));
        assertTrue(TabManager.getCurrentTab().isIncognito());
        // Close incognito tabs, then close all: one new normal tab is left.
        tabMenu(0);
        assertTrue(TabManager.getTabs(true).isEmpty());
        assertSame(second, TabManager.getCurrentTab());
        tabMenu(1);
        assertEquals(1, TabManager.getTabs(false).size());
        assertTrue(TabManager.getCurrentTab() instanceof NewTabView);
        assertSame(TabManager.getCurrentTab(), bubble.mContentFrame.getCurrentChild());
    }

    private View row(int position) {
        TabSwitcherView switcher = (TabSwitcherView) bubble.mContentFrame.getCurrentChild();
        RecyclerView rows = switcher.mTabContainer.findViewById(R.id.tab_rv);
        // The holder is null when the row is not laid out, so this throws if the switcher has not
        // been drawn.
        return rows.findViewHolderForAdapterPosition(position).itemView;
    }

    /**
     * Opens the switcher, then its overflow popup, and clicks the list item at the given index.
     */
    private void tabMenu(int item) {
        click(bubble.findViewById(R.id.btn_tab));
        click(((View) bubble.mContentFrame.getCurrentChild()).findViewById(R.id.btn_overflow));
        ((ListView) shadowOf(app).getLatestPopupWindow().getContentView()).performItemClick(null, item, item);
        idle(100);
    }

    /**
     * Opens the bubble's overflow popup and returns the view with id from its content.
     */
    private View menu(int id) {
        click(bubble.findViewById(R.id.btn_overflow));
        return shadowOf(app).getLatestPopupWindow().getContentView().findViewById(id);
    }

    @Test
    public void overflowMenu() {
        BubbleService service = controller.get();
        // Two history entries followed by goBack leave a page to go forward to, so Forward is
        // enabled.
        web().pushEntryToHistory(URL);
        web().pushEntryToHistory(URL + "b");
        ((AmazeWebView) TabManager.getCurrentTab()).goBack();
        View forward = menu(R.id.btn_forward);
        assertTrue(forward.isEnabled());
        click(forward);
        assertEquals(1, web().getGoForwardInvocations());
        click(menu(R.id.btn_refresh));
        assertEquals(1, web().getReloadInvocations());
        // The bookmark button toggles: the first click adds the page and the second removes it.
        click(menu(R.id.btn_bookmark));
        assertEquals(app.getString(R.string.toast_add_bookmark_successful), ShadowToast.getTextOfLatestToast());
        click(menu(R.id.btn_bookmark));
        assertEquals(app.getString(R.string.toast_delete_bookmark_successful), ShadowToast.getTextOfLatestToast());
        ((AmazeWebView) TabManager.getCurrentTab()).loadUrl("https://m.example.test/x");
        click(menu(R.id.cb_request_desktop));
        assertTrue(((AmazeWebView) TabManager.getCurrentTab()).isDesktopUserAgent());
        assertEquals("https://example.test/x", web().getLastLoadedUrl());
        click(menu(R.id.cb_media_detection));
        assertEquals(app.getString(R.string.toast_media_detection_turned_off), ShadowToast.getTextOfLatestToast());
        // Turning media detection off also hides the media button.
        assertEquals(View.GONE, bubble.mMediaBtn.getVisibility());
        click(menu(R.id.btn_add_to_home));
        // Add to home sends the launcher's INSTALL_SHORTCUT broadcast.
        assertEquals("com.android.launcher.action.INSTALL_SHORTCUT", shadowOf(app).getBroadcastIntents().get(0).getAction());
        click(menu(R.id.btn_share));
        assertEquals(Intent.ACTION_SEND, shadowOf(app).getNextStartedActivity().getAction());
        // Sharing hides the bubble as well as starting the share intent.
        assertEquals(View.GONE, bubble.getVisibility());
        // Parallel arrays: each menu id is paired with the suffix of the screen class it must
        // start.
        int[] opens = {R.id.btn_media, R.id.btn_settings};
        String[] screens = {"MainActivity", "SettingsActivity"};
        for (int i = 0; i < 2; i++) {
            // The previous action hid the bubble, so it is launched again before its menu is used.
            start(new Intent("launch_bubble"));
            click(menu(opens[i]));
            idle(300);
            assertTrue(shadowOf(app).getNextStartedActivity().getComponent().getClassName().endsWith(screens[i]));
            assertEquals(View.GONE, bubble.getVisibility());
        }
        start(new Intent("launch_bubble"));
        click(menu(R.id.btn_exit));
        idle(300);
        // Exit stops the service itself.
        assertTrue(shadowOf(service).isStoppedBySelf());
        // The view is still held by the test after the service stops, so its menu still works, and
        // Open in browser starts BrowserActivity.
        click(menu(R.id.btn_open_in_browser));
        idle(300);
        assertTrue(shadowOf(app).getNextStartedActivity().getComponent().getClassName().endsWith("BrowserActivity"));
    }
}
