/*
 * Tests for TabManager's static tab lists check which tab becomes current after a removal or after
 * a list is cleared. They also check that tabs survive the move from BrowserActivity to the bubble
 * service and back, and a new process simulated by resetting the static fields. The tab helper
 * adds TabViews without selecting them, so each test selects explicitly. tearDown empties the
 * lists and the callback, because they are static and shared across tests.
 */
package app.browser2;

import android.content.Intent;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.util.ReflectionHelpers;

import amaze.services.BubbleService;
import amaze.view.TabView;
import i.gh.mt.am.browser.BrowserActivity;

import java.time.Duration;
import java.util.LinkedList;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class TabManagerTest {

    @After
    public void tearDown() {
        TabManager.clearAllTabs();
        TabManager.setCurrentCallback(null);
    }

    private static TabView tab(boolean incognito) {
        TabView tab = new TabView(RuntimeEnvironment.getApplication());
        tab.setIncognito(incognito);
        // Added with false; the tests pick the current tab themselves with selectTab.
        TabManager.addTab(tab, false);
        return tab;
    }

    @Test
    public void removingTheCurrentTabSelectsTheLeftOneThenTheFirstThenTheOtherList() {
        // Four normal tabs a, b, c and d plus one incognito tab i.
        TabView a = tab(false), b = tab(false), c = tab(false), d = tab(false), i = tab(true);
        TabManager.selectTab(c);
        // Removing the current c selects its left neighbour b.
        TabManager.removeTab(c);
        assertSame(b, TabManager.getCurrentTab());
        // Removing d, which is not current, keeps b current.
        TabManager.removeTab(d);
        assertSame(b, TabManager.getCurrentTab());
        TabManager.selectTab(a);
        // a has no left neighbour, so the first remaining tab, b, becomes current.
        TabManager.removeTab(a);
        assertSame(b, TabManager.getCurrentTab());
        TabManager.removeTab(b);
        // With the normal list empty the current tab moves to the incognito list; removing that
        // last tab leaves none.
        assertSame(i, TabManager.getCurrentTab());
        TabManager.removeTab(i);
        assertNull(TabManager.getCurrentTab());
    }

    @Test
    public void clearingOneListFallsBackToTheOtherListsFirstTab() {
        TabView a = tab(false), b = tab(false), i = tab(true);
        TabManager.selectTab(i);
        // Clearing the list that holds the current tab moves to the first tab of the other list,
        // a.
        TabManager.clearTabs(true);
        assertSame(a, TabManager.getCurrentTab());
        assertEquals(2, TabManager.getTabCount());
        TabManager.clearTabs(false);
        assertNull(TabManager.getCurrentTab());
        assertEquals(0, TabManager.getTabCount());
    }

    private static String url(int index) {
        // The URL last loaded by the normal tab at index.
        return shadowOf((android.webkit.WebView) TabManager.getTabs(false).get(index)).getLastLoadedUrl();
    }

    @Test
    public void tabsSurviveTheSwitchToTheBubbleAndBackAndANewProcess() {
        ActivityController<BrowserActivity> c = Robolectric.buildActivity(BrowserActivity.class,
                new Intent("OPEN_URL").putExtra("URL", "http://a.test/")).setup();
        // The second tab, on b.test, is opened and made current.
        c.get().openUrlInNewTab("http://b.test/", true);
        AlbumListener b = TabManager.getCurrentTab();
        // Overlay permission is granted so the bubble menu item goes on to start the service.
        ShadowSettings.setCanDrawOverlays(true);
        shadowOf(c.get()).clickMenuItem(com.sibimobilelab.amazebrowses.R.id.item_bubble);
        Intent toBubble = shadowOf(c.get()).getNextStartedService();
        // The service is started by hand from the intent the activity sent.
        BubbleService bubble = Robolectric.buildService(BubbleService.class, toBubble).create().startCommand(0, 1).get();
        assertTrue(c.get().isFinishing());
        // Destroying the activity leaves both tabs in TabManager, owned now by the bubble.
        c.pause().stop().destroy();
        assertSame(bubble, TabManager.getCurrentCallback());
        assertEquals(2, TabManager.getTabCount());
        assertSame(b, TabManager.getCurrentTab());

        bubble.openFullBrowser();
        // openFullBrowser starts BrowserActivity after a delay, so 300 ms of looper time pass
        // first.
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(300));
        BrowserActivity back = Robolectric.buildActivity(BrowserActivity.class,
                shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()).setup().get();
        assertSame(back, TabManager.getCurrentCallback());
        assertSame(b, TabManager.getCurrentTab());
        assertEquals(2, TabManager.getTabCount());

        // A new process: the static lists start empty.
        ReflectionHelpers.setStaticField(TabManager.class, "tabs", new LinkedList<AlbumListener>());
        // Clearing currentTab and the callback too leaves no state from the earlier activities.
        ReflectionHelpers.setStaticField(TabManager.class, "currentTab", null);
        TabManager.setCurrentCallback(null);
        // A fresh activity with no intent is expected to restore both tabs, with their URLs and
        // b.test current.
        Robolectric.buildActivity(BrowserActivity.class).setup();
        assertEquals(2, TabManager.getTabCount());
        assertEquals("http://a.test/", url(0));
        assertEquals("http://b.test/", url(1));
        assertSame(TabManager.getTabs(false).get(1), TabManager.getCurrentTab());
    }
}
