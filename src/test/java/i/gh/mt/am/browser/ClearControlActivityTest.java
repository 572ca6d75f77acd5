/*
 * Robolectric tests of the screen that wipes browsing data, reached from settings. setUp stores
 * one bookmark, one history row, a cache file and a cookie. Each test switches preferences on the
 * clear screen and then checks which of these survive. The first test runs the clear through the
 * done menu item and returns to settings, which then marks a pending restart. The second shows
 * that, with the clear-on-quit switch on, a destroyed bubble service starts ClearDataService,
 * which removes history and cache but keeps bookmarks.
 */
package i.gh.mt.am.browser;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.database.DatabaseUtils;
import android.preference.PreferenceFragment;
import android.preference.SwitchPreference;
import android.view.KeyEvent;
import android.webkit.CookieManager;
import android.webkit.WebViewDatabase;

import com.sibimobilelab.amazebrowses.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

import amaze.services.BubbleService;
import amaze.services.ClearDataService;
import app.browser2.TabManager;
import i.gh.mt.am.db.BookmarkItem;
import i.gh.mt.am.db.BrowserDao;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ClearControlActivityTest {
    private Application app;
    private File cached;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // Shared settings state is reset first so the clear switches start from the same stored
        // values in each test.
        SettingsActivityTest.reset();
        BrowserDao dao = new BrowserDao(app);
        dao.openDatabase(true);
        dao.insertBookmark(new BookmarkItem("b", "http://b.org/", 1));
        // The history row goes in by raw SQL, with one value per column in table order.
        dao.database.execSQL("INSERT INTO HISTORY VALUES (?, ?, ?)", new Object[]{"h", "http://h.org/", 2});
        dao.dbHelper.close();
        cached = new File(app.getCacheDir(), "page");
        // An empty file in the cache directory, whose absence later shows the cache was cleared.
        cached.createNewFile();
        CookieManager.getInstance().setCookie("http://b.org/", "k=v");
    }

    @After
    public void tearDown() {
        // TabManager keeps its tabs and callback in static state, which would otherwise reach the
        // next test.
        TabManager.clearAllTabs();
        TabManager.setCurrentCallback(null);
    }

    private long rows(String table) {
        BrowserDao dao = new BrowserDao(app);
        dao.openDatabase(false);
        long n = DatabaseUtils.queryNumEntries(dao.database, table);
        dao.dbHelper.close();
        return n;
    }

    private static void check(Activity clear, String key) {
        // The fragment sits in the content view; setChecked stores the switch value as a tap
        // would.
        PreferenceFragment fragment = (PreferenceFragment) clear.getFragmentManager().findFragmentById(android.R.id.content);
        ((SwitchPreference) fragment.findPreference(key)).setChecked(true);
    }

    @Test
    public void clearsChosenKindsAndTellsSettings() {
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        SettingsActivityTest.click(settings, R.string.setting_title_clear_control);
        ShadowActivity.IntentForResult started = shadowOf(settings).getNextStartedActivityForResult();
        // The clear screen must be started for a result with request code 260.
        assertEquals(260, started.requestCode);
        Activity clear = Robolectric.buildActivity(ClearControlActivity.class, started.intent).setup().get();
        check(clear, "SP_CLEAR_BOOKMARKS");
        check(clear, "SP_CLEAR_COOKIE");
        check(clear, "SP_CLEAR_FORM_DATA");

        shadowOf(clear).clickMenuItem(R.id.clear_menu_done_all);
        // Clearing completes within the menu click. History and cache go too, although the test
        // switches on only bookmarks, cookies and form data.
        assertEquals(0, rows("BOOKMARKS"));
        assertEquals(0, rows("HISTORY"));
        assertFalse(cached.exists());
        assertNull(CookieManager.getInstance().getCookie("http://b.org/"));
        assertTrue(shadowOf(WebViewDatabase.getInstance(app)).wasClearFormDataCalled());
        assertEquals(app.getString(R.string.toast_clear_successful), ShadowToast.getTextOfLatestToast());

        clear.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        // The back key sets the result, and passing it back to settings flags a restart.
        shadowOf(settings).receiveResult(started.intent, shadowOf(clear).getResultCode(), shadowOf(clear).getResultIntent());
        assertTrue(SettingsActivityTest.fragment(settings).pendingRestart);
    }

    @Test
    public void clearOnQuitRunsWhenTheBubbleShutsDown() {
        Activity clear = Robolectric.buildActivity(ClearControlActivity.class).setup().get();
        check(clear, "SP_CLEAR_QUIT");
        ShadowSettings.setCanDrawOverlays(true);
        // With overlays allowed, creating and destroying the bubble service is expected to start
        // ClearDataService.
        Robolectric.buildService(BubbleService.class).create().destroy();
        Intent service = shadowOf(app).getNextStartedService();
        assertEquals(ClearDataService.class.getName(), service.getComponent().getClassName());
        Robolectric.buildService(ClearDataService.class, service).create().startCommand(0, 1);
        shadowOf(getMainLooper()).idle();
        assertEquals(0, rows("HISTORY"));
        // The quit clear removes history and cache but leaves the one bookmark.
        assertEquals(1, rows("BOOKMARKS"));
        assertFalse(cached.exists());
    }
}
