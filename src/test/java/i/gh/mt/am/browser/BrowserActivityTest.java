/*
 * Robolectric tests drive BrowserActivity through the address bar and search, navigation buttons,
 * history and suggestions, bookmarks, find in page, the long press link menu, new windows,
 * external links, the screens its menu reaches, downloads and the update dialog. setUp serves a
 * page from a local server, and tearDown closes it and empties the static TabManager state.
 * startProcess writes the search engine preference and rebuilds AppSettings, as a new process
 * would. host swaps a tab's WebView engine for a proxy that records each call in calls and answers
 * link lookups. The remaining helpers wrap clicks and address bar input with a looper idle.
 */
package i.gh.mt.am.browser;

import android.app.Application;
import android.app.Dialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.database.DatabaseUtils;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.TextView;

import com.sibimobilelab.amazebrowses.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;
import org.robolectric.util.ReflectionHelpers;

import amaze.services.BubbleService;
import amaze.view.AmazeWebView;
import amaze.view.NewTabView;
import app.browser.ExternalIntents;
import app.browser2.BrowserChromeClient;
import app.browser2.TabManager;
import app.prefs.AppSettings;
import i.gh.mt.am.db.BookmarkItem;
import i.gh.mt.am.db.BrowserDao;
import i.gh.mt.am.extractor.DownloadInfo;
import testutil.LocalServer;

import java.lang.reflect.Proxy;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class BrowserActivityTest {
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Filled by the proxy from host; JUnit makes a new instance per test, so each test starts with
     * an empty list.
     */
    private final List<String> calls = new ArrayList<>();
    private LocalServer server;

    @Before
    public void setUp() throws Exception {
        server = new LocalServer().serve("/a", "text/html", "<title>A</title>");
    }

    @After
    public void tearDown() {
        server.close();
        TabManager.clearAllTabs();
        TabManager.setCurrentCallback(null);
    }

    /** A new process: AppSettings reads this run's preferences. */
    private void startProcess(String searchEngine) {
        // commit writes synchronously, so the AppSettings built next sees the value.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString(app.getString(R.string.sp_search_engine), searchEngine).commit();
        ReflectionHelpers.callConstructor(AppSettings.class);
    }

    private BrowserActivity start(Intent intent) {
        // Search engine "0" for tests that do not care about search.
        startProcess("0");
        return Robolectric.buildActivity(BrowserActivity.class, intent).setup().get();
    }

    private Intent open(String url) {
        return new Intent("OPEN_URL").putExtra("URL", url);
    }

    private static AmazeWebView tab() {
        return (AmazeWebView) TabManager.getCurrentTab();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void click(BrowserActivity a, int id) {
        a.findViewById(id).performClick();
        idle();
    }

    private static void go(BrowserActivity a, String text) {
        a.mAutoCompleteTv.setText(text);
        a.mAutoCompleteTv.onEditorAction(EditorInfo.IME_ACTION_GO);
        idle();
    }

    /** Plays the WebView engine: the page is fully loaded, calls are noted, a link lookup answers with link. */
    private AmazeWebView host(AmazeWebView w, String link) throws Exception {
        // mProvider is the WebView's engine object; the proxy keeps it and forwards most calls to
        // it.
        Object engine = ReflectionHelpers.getField(w, "mProvider");
        Class<?> type = Class.forName("android.webkit.WebViewProvider");
        // The engine interface is hidden, so it is loaded by name and the proxy is made against
        // its class loader.
        ReflectionHelpers.setField(w, "mProvider", Proxy.newProxyInstance(type.getClassLoader(), new Class[]{type}, (p, m, args) -> {
            // Each call is noted as its name plus its arguments, e.g. "findNext[true]".
            calls.add(m.getName() + (args == null ? "" : Arrays.toString(args)));
            // A link lookup is answered at once: the link goes under "url" in the message's data
            // and the message is sent to its target.
            if (m.getName().equals("requestFocusNodeHref")) {
                ((Message) args[0]).getData().putString("url", link);
                ((Message) args[0]).sendToTarget();
            }
            // Progress is always 100, so the page reads as fully loaded; every other call goes to
            // the real engine.
            return m.getName().equals("getProgress") ? 100 : m.invoke(engine, args);
        }));
        return w;
    }

    /**
     * Opens the database read-only by flag, counts the table's rows and closes it again.
     */
    private long rows(String table) {
        BrowserDao dao = new BrowserDao(app);
        dao.openDatabase(false);
        long n = DatabaseUtils.queryNumEntries(dao.database, table);
        dao.dbHelper.close();
        return n;
    }

    private static String toast() {
        return ShadowToast.getTextOfLatestToast();
    }

    @Test
    public void addressBarLoadsUrlsAndSearchesWordsByEngineSetting() {
        // Built with no intent, the activity shows a new tab page.
        startProcess("0");
        ActivityController<BrowserActivity> c = Robolectric.buildActivity(BrowserActivity.class).setup();
        BrowserActivity a = c.get();
        go(a, "  ");
        // Blank input gives the empty-input toast and keeps the new tab page.
        assertEquals(a.getString(R.string.toast_input_empty), toast());
        assertTrue(TabManager.getCurrentTab() instanceof NewTabView);
        // Rebuilding settings mid-test switches to engine "3", which searches DuckDuckGo with
        // spaces encoded as %20.
        startProcess("3");
        go(a, "red shoes");
        assertEquals("https://duckduckgo.com/?q=red%20shoes", shadowOf(tab()).getLastLoadedUrl());
        // The search replaces the new tab page with a web tab shown in the content frame.
        assertSame(tab(), a.mContentFrame.getCurrentChild());
        go(a, server.url("/a").substring(7));
        assertEquals(server.url("/a"), shadowOf(tab()).getLastLoadedUrl());
        // The bar follows the shown tab: after Back, on a new tab, on a tab picked in the switcher.
        AmazeWebView w = tab();
        shadowOf(w).pushEntryToHistory(server.url("/a"));
        shadowOf(w).pushEntryToHistory(server.url("/b"));
        // With two history entries Back goes back in the page, and the next title makes the bar
        // show the tab's URL.
        click(a, R.id.btn_back);
        ((BrowserChromeClient) shadowOf(w).getWebChromeClient()).onReceivedTitle(w, "A");
        assertEquals(server.url("/a"), a.mAutoCompleteTv.getText().toString());
        // An add_album intent opens a new tab, which empties the bar.
        c.pause().newIntent(new Intent("add_album")).resume();
        assertEquals("", a.mAutoCompleteTv.getText().toString());
        c.pause();
        // The tab is selected while paused, and resume is expected to refresh the bar to its URL.
        TabManager.selectTab(w);
        c.resume();
        assertEquals(server.url("/a"), a.mAutoCompleteTv.getText().toString());
    }

    @Test
    public void backForwardRefreshAndHome() {
        // Started on the served page through an OPEN_URL intent.
        BrowserActivity a = start(open(server.url("/a")));
        ShadowWebView page = shadowOf(tab());
        page.pushEntryToHistory(server.url("/a"));
        page.pushEntryToHistory(server.url("/b"));
        click(a, R.id.btn_back);
        click(a, R.id.btn_forward);
        click(a, R.id.btn_refresh);
        // System Back goes back in the page too, so two go-back calls are counted.
        a.onBackPressed();
        assertEquals(2, page.getGoBackInvocations());
        assertEquals(1, page.getGoForwardInvocations());
        assertEquals(1, page.getReloadInvocations());
        // Home replaces the web tab with a new tab page and destroys the old WebView.
        click(a, R.id.btn_home);
        assertTrue(TabManager.getCurrentTab() instanceof NewTabView);
        assertSame(TabManager.getCurrentTab(), a.mContentFrame.getCurrentChild());
        assertTrue(page.wasDestroyCalled());
    }

    @Test
    public void loadedPageWrittenToHistoryOnceNotInIncognitoAndSuggested() throws Exception {
        // A bookmark on the same host is stored first, so suggestions can come from both bookmarks
        // and history.
        BrowserDao dao = new BrowserDao(app);
        dao.openDatabase(true);
        dao.insertBookmark(new BookmarkItem("Saved", server.url("/saved"), 1));
        dao.dbHelper.close();
        ActivityController<BrowserActivity> c = Robolectric.buildActivity(BrowserActivity.class, open(server.url("/a")));
        // Settings are rebuilt after the controller is made but before setup runs onCreate.
        startProcess("0");
        BrowserActivity a = c.setup().get();
        AmazeWebView w = host(tab(), null);
        BrowserChromeClient chrome = (BrowserChromeClient) shadowOf(w).getWebChromeClient();
        chrome.onReceivedTitle(w, "Page A");
        // Progress 100 arrives twice, but only one history row is written.
        chrome.onProgressChanged(w, 100);
        chrome.onProgressChanged(w, 100);
        assertEquals(1, rows("HISTORY"));
        android.widget.Filter filter = ((android.widget.Filterable) a.mAutoCompleteTv.getAdapter()).getFilter();
        // The filter's own thread runs this step (here the host runs both steps at once): its rows
        // reach the list only when they are published on the UI thread.
        ReflectionHelpers.callInstanceMethod(filter, "performFiltering", ReflectionHelpers.ClassParameter.from(CharSequence.class, "127.0.0.1"));
        // performFiltering alone publishes nothing, so the list stays empty.
        assertEquals(0, a.mAutoCompleteTv.getAdapter().getCount());
        filter.filter("127.0.0.1");
        idle();
        // filter plus idle publishes on the UI thread: one history row and one bookmark match
        // 127.0.0.1.
        assertEquals(2, a.mAutoCompleteTv.getAdapter().getCount());

        // The incognito extra makes the new tab incognito, and the page typed into it inherits
        // that.
        c.pause().newIntent(new Intent("add_album").putExtra("incognito", true)).resume();
        go(a, server.url("/b"));
        w = host(tab(), null);
        assertTrue(w.isIncognito());
        ((BrowserChromeClient) shadowOf(w).getWebChromeClient()).onProgressChanged(w, 100);
        // A fully loaded incognito page adds no history row, so the count stays 1.
        assertEquals(1, rows("HISTORY"));
    }

    @Test
    public void bookmarkButtonAddsAndRemovesValidPagesOnly() {
        // With no intent the new tab page is shown, which cannot be bookmarked.
        BrowserActivity a = start(new Intent());
        click(a, R.id.btn_bookmark);
        assertEquals(a.getString(R.string.toast_add_bookmark_failed), toast());
        go(a, server.url("/a"));
        // The same button adds a loaded page, and a second click removes it.
        click(a, R.id.btn_bookmark);
        assertEquals(a.getString(R.string.toast_add_bookmark_successful), toast());
        assertEquals(1, rows("BOOKMARKS"));
        click(a, R.id.btn_bookmark);
        assertEquals(a.getString(R.string.toast_delete_bookmark_successful), toast());
        assertEquals(0, rows("BOOKMARKS"));
    }

    @Test
    public void findInPageOpensFindsBothWaysAndCloses() throws Exception {
        BrowserActivity a = start(open(server.url("/a")));
        // The proxy records the find calls made by the activity.
        host(tab(), null);
        shadowOf(a).clickMenuItem(R.id.item_find);
        assertEquals(View.VISIBLE, a.mSearchPanel.getVisibility());
        a.mSearchBox.setText("needle");
        a.mSearchBox.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        click(a, R.id.btn_search_down);
        click(a, R.id.btn_search_up);
        click(a, R.id.btn_search_cancel);
        // Only find and clearMatches calls are kept from the recorded list, and their order is
        // checked.
        calls.removeIf(s -> !s.startsWith("find") && !s.startsWith("clearMatches"));
        assertEquals(Arrays.asList("findAllAsync[needle]", "findNext[true]", "findNext[false]", "clearMatches"), calls);
        assertEquals(View.GONE, a.mSearchPanel.getVisibility());
    }

    /** Long press on an image link, then picks the menu entry at position. */
    private void longPressPick(AmazeWebView w, String link, int position) {
        // The hit test reports an image link, which the long press menu acts on.
        shadowOf(w).setHitTestResult(ShadowWebView.createHitTestResult(WebView.HitTestResult.IMAGE_TYPE, link));
        long t = SystemClock.uptimeMillis();
        w.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 5, 5, 0));
        // One second of looper time passes between down and up, so the long press fires.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        w.dispatchTouchEvent(MotionEvent.obtain(t, t + 1000, MotionEvent.ACTION_UP, 5, 5, 0));
        Dialog menu = ShadowDialog.getLatestDialog();
        assertTrue(menu.isShowing());
        ListView list = menu.findViewById(R.id.dialog_list);
        // The link menu has three entries: 0 opens a new tab, 1 copies, 2 shares.
        assertEquals(3, list.getAdapter().getCount());
        list.performItemClick(null, position, position);
        idle();
    }

    @Test
    public void linkMenuOpensTabCopiesSavesAndPageGetsNewWindow() throws Exception {
        BrowserActivity a = start(open(server.url("/a")));
        // The proxy answers the link lookup with the image URL.
        AmazeWebView w = host(tab(), server.url("/cat.png"));
        longPressPick(w, server.url("/cat.png"), 0);
        assertEquals(a.getString(R.string.toast_new_tab_successful), toast());
        // Entry 0 adds a second tab at index 1 loading the link.
        assertEquals(2, TabManager.getTabCount());
        assertEquals(server.url("/cat.png"), shadowOf((AmazeWebView) TabManager.getTabs(false).get(1)).getLastLoadedUrl());
        longPressPick(w, server.url("/cat.png"), 1);
        // Entry 1 puts the link on the clipboard.
        assertEquals(server.url("/cat.png"), ((ClipboardManager) a.getSystemService(Context.CLIPBOARD_SERVICE)).getPrimaryClip().getItemAt(0).getText().toString());
        longPressPick(w, server.url("/cat.png"), 2);
        Intent chooser = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // Entry 2 wraps a view intent for the link in a chooser.
        assertEquals(Uri.parse(server.url("/cat.png")), ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getData());

        // The transport is an inner class of WebView and must be made on an instance.
        WebView.WebViewTransport transport = w.new WebViewTransport();
        // Arguments are not a dialog, user gesture, and a result message sent to the main looper
        // carrying the transport.
        shadowOf(w).getWebChromeClient().onCreateWindow(w, false, true, Message.obtain(new Handler(Looper.getMainLooper()), 1, transport));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        // The new window becomes a third tab, made current and shown, and is set on the transport.
        assertSame(transport.getWebView(), TabManager.getCurrentTab());
        assertSame(TabManager.getCurrentTab(), a.mContentFrame.getCurrentChild());
        assertEquals(3, TabManager.getTabCount());
    }

    @Test
    public void linkFromAnotherAppOpensHereAndTwiceShowsHolderMenu() throws Exception {
        Intent view = new Intent(Intent.ACTION_VIEW, Uri.parse(server.url("/a")));
        startProcess("0");
        // ExternalLinkActivity receives a view intent from another app.
        Robolectric.buildActivity(ExternalLinkActivity.class, view).setup();
        // Its timer runs on a real thread, so real time must pass before idling.
        Thread.sleep(1000);
        idle(); // the timer hands its work to the main thread
        Intent sent = shadowOf(app).getNextStartedActivity();
        assertEquals(BrowserActivity.class.getName(), sent.getComponent().getClassName());
        Robolectric.buildActivity(BrowserActivity.class, sent).setup();
        assertEquals(server.url("/a"), shadowOf(tab()).getLastLoadedUrl());

        // A second delivery of the same link shows a three-entry menu.
        ActivityController<ExternalLinkActivity> twice = Robolectric.buildActivity(ExternalLinkActivity.class, view).setup().newIntent(view);
        ListView menu = ShadowDialog.getLatestDialog().findViewById(R.id.dialog_list);
        assertEquals(3, menu.getAdapter().getCount());
        // Entry 0 sends the URL onward as the URL extra.
        menu.performItemClick(null, 0, 0);
        assertEquals(server.url("/a"), shadowOf(app).getNextStartedActivity().getStringExtra("URL"));
        // After waiting out the timer, nothing more is started and the activity finishes.
        Thread.sleep(700);
        idle();
        assertNull(shadowOf(app).getNextStartedActivity());
        assertTrue(twice.get().isFinishing());
    }

    @Test
    public void buttonsAndMenuReachTheOtherScreens() {
        BrowserActivity a = start(new Intent());
        ShadowActivity s = shadowOf(a);
        s.clickMenuItem(R.id.item_bookmarks);
        Intent bookmarks = s.getNextStartedActivity();
        assertEquals(BookmarkHistoryActivity.class.getName(), bookmarks.getComponent().getClassName());
        // Request codes 264 and 265 select the bookmarks and history tabs.
        assertEquals(264, bookmarks.getIntExtra("extra_request_code", 0));
        s.clickMenuItem(R.id.item_history);
        assertEquals(265, s.getNextStartedActivity().getIntExtra("extra_request_code", 0));
        s.clickMenuItem(R.id.item_downloads);
        assertEquals(DownloadRefreshable.class.getName(), s.getNextStartedActivity().getComponent().getClassName());
        s.clickMenuItem(R.id.item_settings);
        assertEquals(SettingsActivity.class.getName(), s.getNextStartedActivity().getComponent().getClassName());

        go(a, server.url("/a"));
        DownloadInfo found = new DownloadInfo();
        found.pageUrl = server.url("/a");
        // The same media result is reported twice, and the badge is expected to count 2.
        tab().onResult(found);
        tab().onResult(found);
        idle();
        assertEquals(a.getString(R.string.toast_new_media_found), toast());
        // Robolectric's TextSwitcher.setText writes to the wrong child, so the badge is read off both.
        assertTrue((((TextView) a.mMediaTs.getChildAt(0)).getText() + "," + ((TextView) a.mMediaTs.getChildAt(1)).getText()).contains("2"));
        click(a, R.id.btn_media);
        assertEquals(MainActivity.class.getName(), s.getNextStartedActivity().getComponent().getClassName());
        // Toasts are reset so the next check sees a new toast, not the earlier one.
        ShadowToast.reset();
        // After the media screen is opened, a new result shows the toast again.
        tab().onResult(found);
        idle();
        assertEquals(a.getString(R.string.toast_new_media_found), toast());

        ShadowSettings.setCanDrawOverlays(true);
        s.clickMenuItem(R.id.item_bubble);
        Intent bubble = shadowOf(app).getNextStartedService();
        // The bubble menu item sends a SWITCH_TO_BUBBLE service intent; starting that service
        // finishes the activity.
        assertEquals("SWITCH_TO_BUBBLE", bubble.getAction());
        Robolectric.buildService(BubbleService.class, bubble).create().startCommand(0, 1);
        idle();
        assertTrue(a.isFinishing());
    }

    @Test
    public void pageDownloadGoesToChooserButYouTubeToasts() {
        BrowserActivity a = start(open(server.url("/a")));
        // The activity is ExternalIntents' app context while it runs.
        assertSame(a, ExternalIntents.getAppContext());
        // Arguments: URL, user agent, empty content disposition, MIME type and length 3.
        shadowOf(tab()).getDownloadListener().onDownloadStart(server.url("/f.mp3"), "UA", "", "audio/mpeg", 3);
        Intent chooser = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent viewer = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Uri.parse(server.url("/f.mp3")), viewer.getData());
        // The chooser wraps a view intent carrying both the file URL and its MIME type.
        assertEquals("audio/mpeg", viewer.getType());

        // The page URL contains "youtube.com/watch", here in the path, which is enough for the
        // YouTube case.
        go(a, server.url("/youtube.com/watch"));
        shadowOf(tab()).getDownloadListener().onDownloadStart(server.url("/v.mp4"), "UA", "", "video/mp4", 3);
        assertEquals(a.getString(R.string.toast_download_yt_not_supported), toast());
        // That download shows a toast and starts nothing.
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    @Test
    public void updateDialogShowsOnFirstStartOnly() {
        ActivityController<BrowserActivity> first = Robolectric.buildActivity(BrowserActivity.class, new Intent());
        // Settings are rebuilt before the first activity's setup.
        startProcess("0");
        first.setup().pause().stop().destroy();
        Dialog update = ShadowDialog.getLatestDialog();
        assertTrue(update.isShowing());
        Robolectric.buildActivity(BrowserActivity.class, new Intent()).setup();
        // The second start shows no new dialog, so the latest dialog is still the first one.
        assertSame(update, ShadowDialog.getLatestDialog());
    }
}
