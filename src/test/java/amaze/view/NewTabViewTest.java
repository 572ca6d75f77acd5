/*
 * Robolectric tests check NewTabView's three start-page modes against a database seeded with two
 * bookmarks and one history row. Mode "0" shows a grid of bookmark cells, newest first. Clicking a
 * cell replaces the page with an AmazeWebView that is the only tab and the container's current
 * child. Modes "1" and "2" show lists of bookmarks and of history. startPage stores the mode and
 * rebuilds AppSettings; tearDown sets mode "0" again and clears TabManager.
 */
package amaze.view;

import android.app.Application;
import android.content.ContentValues;
import android.preference.PreferenceManager;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import com.sibimobilelab.amazebrowses.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import app.browser2.TabManager;
import app.prefs.AppSettings;
import i.gh.mt.am.browser.BrowserActivity;
import i.gh.mt.am.db.BookmarkItem;
import i.gh.mt.am.db.BrowserDao;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class NewTabViewTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @After
    public void tearDown() {
        startPage("0");
        TabManager.clearAllTabs();
        TabManager.setCurrentCallback(null);
    }

    /** The start page setting as a new process reads it. */
    private void startPage(String value) {
        // commit writes synchronously, so the value is stored before AppSettings is rebuilt on the
        // next line.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString(app.getString(R.string.sp_startpage_default_view), value).commit();
        // Running the constructor again makes AppSettings take up the new mode; without it the
        // earlier mode would still apply.
        ReflectionHelpers.callConstructor(AppSettings.class);
    }

    private static String url(ListView list, int row) {
        // The row is built through the adapter with no recycled view, and its URL text is read
        // from complete_item_url.
        return ((TextView) list.getAdapter().getView(row, null, list).findViewById(R.id.complete_item_url)).getText().toString();
    }

    @Test
    public void startPageShowsTheChosenViewAndAPickOpensAWebViewInItsPlace() {
        BrowserDao dao = new BrowserDao(app);
        dao.openDatabase(true);
        // Times 1 and 2 set the order: "New", with the higher time, comes first in the grid and in
        // the bookmark list.
        dao.insertBookmark(new BookmarkItem("Old", "http://old.test/", 1));
        dao.insertBookmark(new BookmarkItem("New", "http://new.test/", 2));
        ContentValues visit = new ContentValues();
        visit.put("TITLE", "Seen");
        visit.put("URL", "http://seen.test/");
        visit.put("TIME", 3);
        // The visit goes straight into the HISTORY table through the dao's database, using the
        // TITLE, URL and TIME columns.
        dao.database.insert("HISTORY", null, visit);
        // The helper is closed before the activity starts.
        dao.dbHelper.close();

        startPage("0");
        BrowserActivity browser = Robolectric.buildActivity(BrowserActivity.class).setup().get();
        NewTabView page = (NewTabView) TabManager.getCurrentTab();
        GridView grid = (GridView) page.getChildAt(0);
        assertTrue(grid.getAdapter() instanceof GridItemAdapter);
        // Two cells, one per bookmark, and cell 0 is titled "New".
        assertEquals(2, grid.getAdapter().getCount());
        android.view.View cell = grid.getAdapter().getView(0, null, grid);
        assertEquals("New", ((TextView) cell.findViewById(R.id.grid_item_title)).getText().toString());
        // Clicking the cell loads its URL into an AmazeWebView that replaces the page: still one
        // tab, and the same object in TabManager and in TabContainer.
        grid.performItemClick(cell, 0, 0);
        AmazeWebView web = (AmazeWebView) TabManager.getCurrentTab();
        assertEquals("http://new.test/", shadowOf(web).getLastLoadedUrl());
        assertEquals(1, TabManager.getTabCount());
        assertSame(web, TabManager.getTabs(false).get(0));
        assertSame(web, ((TabContainer) browser.findViewById(R.id.main_content)).getCurrentChild());

        startPage("1");
        // A NewTabView built directly after the mode change shows a ListView as its first child.
        ListView bookmarks = (ListView) new NewTabView(browser, false).getChildAt(0);
        assertEquals(2, bookmarks.getAdapter().getCount());
        assertEquals("http://new.test/", url(bookmarks, 0));
        startPage("2");
        ListView history = (ListView) new NewTabView(browser, false).getChildAt(0);
        // The history list holds the single seeded visit.
        assertEquals(1, history.getAdapter().getCount());
        assertEquals("http://seen.test/", url(history, 0));
    }
}
