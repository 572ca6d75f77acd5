/*
 * Robolectric tests cover WhitelistActivity and RedirectListActivity, each opened from its
 * Settings row or built directly. Before each test, AppSettings is reloaded, "a.com" is added
 * through HostWhitelist, and "r.net" is stored as a redirect through BrowserDao. stored() reads
 * both database lists joined by a "|" marker, shown() reads the screen's ListView, and add() types
 * a domain, presses add and checks the toast. The tests check how adding and clearing affect URL
 * matching, AppSettings' redirect list and the database, and that blank, malformed or repeated
 * input adds nothing.
 */
package i.gh.mt.am.browser;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.widget.EditText;
import android.widget.ListView;

import com.sibimobilelab.amazebrowses.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;
import java.util.List;

import app.browser2.HostWhitelist;
import app.prefs.AppSettings;
import i.gh.mt.am.db.BrowserDao;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class WhitelistActivityTest {
    private Application app;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // AppSettings is reloaded before seeding, so its redirect list does not carry entries from
        // an earlier test.
        SettingsActivityTest.reset();
        new HostWhitelist(app).addDomain("a.com");
        BrowserDao dao = new BrowserDao(app);
        dao.openDatabase(true);
        dao.insertRedirect("r.net");
        dao.dbHelper.close();
    }

    /** The stored whitelist, then the stored redirect list. */
    private List<String> stored() {
        BrowserDao dao = new BrowserDao(app);
        dao.openDatabase(false);
        List<String> both = dao.getWhitelist();
        // The "|" marker splits the two lists. For example, [b.org, a.com, |, r.net] means
        // whitelist b.org and a.com, and redirect r.net.
        both.add("|");
        both.addAll(dao.getRedirects());
        dao.dbHelper.close();
        return both;
    }

    private static List<String> shown(Activity activity) {
        ListView list = activity.findViewById(R.id.whitelist);
        String[] rows = new String[list.getAdapter().getCount()];
        for (int i = 0; i < rows.length; i++) rows[i] = (String) list.getAdapter().getItem(i);
        return Arrays.asList(rows);
    }

    /** Opens the screen as a tap on its Settings row does. */
    private static Activity open(int title) throws Exception {
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        SettingsActivityTest.click(settings, title);
        Intent intent = shadowOf(settings).getNextStartedActivity();
        // Builds whichever activity class the Settings click started, with that same intent, so
        // the tests can check which screen the row opens.
        return Robolectric.buildActivity(Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent).setup().get();
    }

    private static void add(Activity activity, String input, int toast) {
        ((EditText) activity.findViewById(R.id.whilelist_edit)).setText(input);
        activity.findViewById(R.id.whilelist_add).performClick();
        assertEquals(activity.getString(toast), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void whitelistAddsAndClearsForAdBlocking() throws Exception {
        Activity activity = open(R.string.setting_title_whitelist);
        assertTrue(activity instanceof WhitelistActivity);
        assertEquals(Arrays.asList("a.com"), shown(activity));
        // Padding around the input is trimmed, and the new domain is listed and stored before the
        // older one. A URL on that host then matches the whitelist.
        add(activity, " b.org ", R.string.toast_add_whitelist_successful);
        assertEquals(Arrays.asList("b.org", "a.com"), shown(activity));
        assertTrue(HostWhitelist.matchesWhitelist("http://b.org/ad.js"));
        assertEquals(Arrays.asList("b.org", "a.com", "|", "r.net"), stored());

        // Clearing empties the screen, stops matching, and removes the whitelist rows while
        // leaving the redirect row stored.
        shadowOf(activity).clickMenuItem(R.id.whitelist_menu_clear);
        assertTrue(shown(activity).isEmpty());
        assertFalse(HostWhitelist.matchesWhitelist("http://b.org/ad.js"));
        assertEquals(Arrays.asList("|", "r.net"), stored());
    }

    @Test
    public void redirectListAddsAndClearsInAppSettings() throws Exception {
        Activity activity = open(R.string.setting_title_redirectlist);
        assertTrue(activity instanceof RedirectListActivity);
        assertEquals(Arrays.asList("r.net"), shown(activity));
        add(activity, "s.org", R.string.toast_add_whitelist_successful);
        assertEquals(Arrays.asList("s.org", "r.net"), shown(activity));
        // The redirect screen also updates AppSettings' redirect list, which then holds both
        // domains.
        assertTrue(AppSettings.getRedirectList().containsAll(Arrays.asList("s.org", "r.net")));
        assertEquals(Arrays.asList("a.com", "|", "s.org", "r.net"), stored());

        // Clearing the redirect list empties AppSettings' list as well and leaves the whitelist
        // row stored.
        shadowOf(activity).clickMenuItem(R.id.whitelist_menu_clear);
        assertTrue(shown(activity).isEmpty());
        assertTrue(AppSettings.getRedirectList().isEmpty());
        assertEquals(Arrays.asList("a.com", "|"), stored());
    }

    @Test
    public void emptyInvalidAndDuplicateDomainsAddNothing() {
        for (Class<? extends Activity> screen : Arrays.asList(WhitelistActivity.class, RedirectListActivity.class)) {
            // Each screen is built directly here, without going through Settings.
            Activity activity = Robolectric.buildActivity(screen).setup().get();
            List<String> before = shown(activity);
            add(activity, "   ", R.string.toast_input_empty);
            add(activity, "not a domain", R.string.toast_invalid_domain);
            // The first shown row is re-entered to trigger the duplicate case. Each rejected input
            // gets its own toast and leaves the list unchanged.
            add(activity, before.get(0), R.string.toast_domain_already_exists);
            assertEquals(before, shown(activity));
        }
        HostWhitelist whitelist = new HostWhitelist(app);
        // Adding an empty or null domain through HostWhitelist stores nothing and adds no match.
        whitelist.addDomain("");
        whitelist.addDomain(null);
        assertFalse(HostWhitelist.matchesWhitelist("http://b.org/ad.js"));
        assertEquals(Arrays.asList("a.com", "|", "r.net"), stored());
    }
}
