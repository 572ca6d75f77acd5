/*
 * Tests BookmarkHistoryActivity: the request code picks the starting tab and title, each list
 * shows its newest entry first, and picking a history row sends its URL to BrowserActivity, which
 * loads it. Rows go straight into the database through BrowserDao before the activity starts.
 * tearDown clears the static TabManager state left by the BrowserActivity started at the end.
 */
package i.gh.mt.am.browser;

import android.app.Application;
import android.content.ContentValues;
import android.content.Intent;
import android.support.design.widget.TabLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.sibimobilelab.amazebrowses.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import app.browser2.TabManager;
import i.gh.mt.am.db.BookmarkItem;
import i.gh.mt.am.db.BrowserDao;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class BookmarkHistoryActivityTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @After
    public void tearDown() {
        TabManager.clearAllTabs();
        TabManager.setCurrentCallback(null);
    }

    /**
     * The request code travels as the extra_request_code extra; idling lets the lists load.
     */
    private static BookmarkHistoryActivity open(int requestCode) {
        BookmarkHistoryActivity a = Robolectric.buildActivity(BookmarkHistoryActivity.class,
                new Intent().putExtra("extra_request_code", requestCode)).setup().get();
        shadowOf(getMainLooper()).idle();
        return a;
    }

    private static ListView page(BookmarkHistoryActivity a, int position) {
        // "android:switcher:<container id>:<position>" is the tag FragmentPagerAdapter gives its
        // page fragments; each page's view is the list.
        return (ListView) a.getSupportFragmentManager().findFragmentByTag("android:switcher:" + R.id.container + ":" + position).getView();
    }

    private static String url(ListView list, int row) {
        // Builds the row view from the adapter and reads its URL text, so no layout pass is
        // needed.
        return ((TextView) list.getAdapter().getView(row, null, list).findViewById(R.id.complete_item_url)).getText().toString();
    }

    @Test
    public void startsOnRequestedTabListsNewestFirstAndPickOpensInBrowser() {
        BrowserDao dao = new BrowserDao(app);
        dao.openDatabase(true);
        // Two passes write bookmark t and visit t, with TIME t on the visit; the t = 2 rows are
        // expected first.
        for (int t = 1; t <= 2; t++) {
            dao.insertBookmark(new BookmarkItem("Mark" + t, "http://mark" + t + ".test/", t));
            ContentValues visit = new ContentValues();
            visit.put("TITLE", "Visit" + t);
            visit.put("URL", "http://visit" + t + ".test/");
            visit.put("TIME", t);
            dao.database.insert("HISTORY", null, visit);
        }
        // The helper is closed so the activity reads the committed rows.
        dao.dbHelper.close();

        // 264 opens on tab 0, the bookmarks; 265 below opens on tab 1, the history.
        BookmarkHistoryActivity bookmarks = open(264);
        assertEquals(0, ((TabLayout) bookmarks.findViewById(R.id.tabs)).getSelectedTabPosition());
        assertEquals(bookmarks.getString(R.string.bookmark_tab_title), bookmarks.getSupportActionBar().getTitle());
        assertEquals("http://mark2.test/", url(page(bookmarks, 0), 0));
        assertEquals("http://mark1.test/", url(page(bookmarks, 0), 1));

        BookmarkHistoryActivity history = open(265);
        assertEquals(1, ((TabLayout) history.findViewById(R.id.tabs)).getSelectedTabPosition());
        assertEquals(history.getString(R.string.history_tab_title), history.getSupportActionBar().getTitle());
        ListView visits = page(history, 1);
        assertEquals("http://visit2.test/", url(visits, 0));
        assertEquals("http://visit1.test/", url(visits, 1));
        // Row 1 is the older visit, visit1.
        visits.performItemClick(null, 1, 1);
        Intent sent = shadowOf(history).getNextStartedActivity();
        // Picking a row finishes this screen and starts BrowserActivity, which loads that URL when
        // started with the sent intent.
        assertTrue(history.isFinishing());
        assertEquals(BrowserActivity.class.getName(), sent.getComponent().getClassName());
        Robolectric.buildActivity(BrowserActivity.class, sent).setup();
        assertEquals("http://visit1.test/", shadowOf((android.webkit.WebView) TabManager.getCurrentTab()).getLastLoadedUrl());
    }
}
