/*
 * Robolectric tests drive the web view client of a browser tab through request blocking with a
 * per-page whitelist, parser flag and media detection on page start and load, links handed to
 * installed apps, and settings changes reaching the open tab. setUp serves a page from a local
 * server, rebuilds AppSettings, and opens that page in BrowserActivity. It then takes the current
 * tab and the client set on it, and waits for the ad host to appear in HostWhitelist.hosts.
 * tearDown clears the tab's whitelist and the static TabManager state, so the next test starts
 * with no tabs and no callback.
 */
package app.browser2;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.DatabaseUtils;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Paint;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.support.v7.preference.ListPreference;
import android.support.v7.preference.Preference;
import android.support.v7.preference.PreferenceFragmentCompat;
import android.support.v7.preference.SwitchPreferenceCompat;
import android.widget.SeekBar;

import com.sibimobilelab.amazebrowses.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import amaze.view.AmazeWebView;
import app.prefs.AppSettings;
import i.gh.mt.am.browser.BrowserActivity;
import i.gh.mt.am.browser.SettingsActivity;
import i.gh.mt.am.db.BrowserDao;
import testutil.LocalServer;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class AdBlockWebViewClientTest {
    /**
     * A URL whose host setUp waits for in the block list, so requests to it are expected to be
     * intercepted.
     */
    private static final String AD = "http://ad.doubleclick.net/ad.js";
    private final Application app = RuntimeEnvironment.getApplication();
    private LocalServer server;
    private AmazeWebView tab;
    private AdBlockWebViewClient client;

    @Before
    public void setUp() throws Exception {
        // serve returns the server itself, so the page is registered and the server kept in one
        // step; the page's title is A.
        server = new LocalServer().serve("/a", "text/html", "<title>A</title>");
        // Constructs AppSettings by reflection, as a new process would, so it is built fresh for
        // this test.
        ReflectionHelpers.callConstructor(AppSettings.class);
        // An OPEN_URL intent with a URL extra makes the activity open the served page; setup runs
        // the activity up to resumed.
        Robolectric.buildActivity(BrowserActivity.class, new Intent("OPEN_URL").putExtra("URL", server.url("/a"))).setup();
        tab = (AmazeWebView) TabManager.getCurrentTab();
        // The shadow returns the client the tab set on itself, which is the object under test.
        client = (AdBlockWebViewClient) shadowOf(tab).getWebViewClient();
        // The host set fills outside this thread, so this polls at most 500 times with 10 ms
        // sleeps, about 5 s; it does not fail on timeout, and a missing host would surface later
        // as a failed blocking assertion.
        for (int i = 0; i < 500 && !HostWhitelist.hosts.contains("ad.doubleclick.net"); i++) {
            Thread.sleep(10);
        }
    }

    @After
    public void tearDown() {
        // TabManager state is static and outlives each test in the same JVM, so it is emptied here
        // along with the whitelist.
        server.close();
        tab.getAdBlock().clearWhitelist();
        TabManager.clearAllTabs();
        TabManager.setCurrentCallback(null);
    }

    /** An app whose viewer takes browsable links of scheme, and of host when one is given. */
    private void installViewer(String pkg, String scheme, String host) {
        // The viewer's class name is the package plus ".Viewer", e.g. "com.maps.Viewer".
        ComponentName viewer = new ComponentName(pkg, pkg + ".Viewer");
        ShadowPackageManager pm = shadowOf(app.getPackageManager());
        // The activity must be known to the package manager before an intent filter can be
        // attached to it.
        pm.addActivityIfNotPresent(viewer);
        IntentFilter filter = new IntentFilter(Intent.ACTION_VIEW);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        filter.addCategory(Intent.CATEGORY_BROWSABLE);
        filter.addDataScheme(scheme);
        // A null port matches any port; with no host the filter claims every link of the scheme.
        if (host != null) filter.addDataAuthority(host, null);
        pm.addIntentFilterForActivity(viewer, filter);
    }

    private static void idle() {
        // Runs every task already posted to the main looper without moving the clock.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void blocksListedHostsUnlessThePageIsWhitelisted() throws Exception {
        client.onPageStarted(tab, server.url("/a"), null);
        // A blocked request gets a response with an empty body, so the first read returns -1.
        assertEquals(-1, client.shouldInterceptRequest(tab, AD).getData().read());
        // A null result lets the WebView fetch the request itself; the server's own script is not
        // blocked.
        assertNull(client.shouldInterceptRequest(tab, server.url("/app.js")));
        // Whitelisting the page's host turns blocking off for that page, so the same ad URL now
        // passes.
        tab.getAdBlock().addDomain("127.0.0.1");
        assertNull(client.shouldInterceptRequest(tab, AD));
    }

    @Test
    public void setsParserFlagFeedsMediaAndHandsClaimedUrlsToApps() throws Exception {
        // A mobile YouTube page is expected to set parserFlag to 257, and the plain page started
        // next sets it back to 256.
        client.onPageStarted(tab, "https://m.youtube.com/watch?v=1", null);
        assertEquals(257, tab.parserFlag);
        client.onPageStarted(tab, server.url("/a"), null);
        assertEquals(256, tab.parserFlag);

        server.serve("/song.mp3", "audio/mpeg", "ID3 some audio");
        // Title and partial progress go through the chrome client first, as in a real load before
        // the page's resources arrive.
        shadowOf(tab).getWebChromeClient().onReceivedTitle(tab, "A");
        shadowOf(tab).getWebChromeClient().onProgressChanged(tab, 60);
        client.onLoadResource(tab, server.url("/song.mp3"));
        // Media detection ends with a toast posted to the main thread, so this polls up to 100
        // times with 50 ms sleeps and idles the looper on each pass.
        for (int i = 0; i < 100 && ShadowToast.getTextOfLatestToast() == null; i++) {
            Thread.sleep(50);
            idle();
        }
        assertEquals(app.getString(R.string.toast_new_media_found), ShadowToast.getTextOfLatestToast());
        BrowserDao dao = new BrowserDao(app);
        dao.openDatabase(false);
        // The row must pair the media URL with the page started last (/a); exactly one match is
        // expected.
        assertEquals(1, DatabaseUtils.queryNumEntries(dao.database, "MEDIA", "URL=? AND PAGEURL=?", new String[]{server.url("/song.mp3"), server.url("/a")}));
        dao.dbHelper.close();

        // A plain http link returns false, so the WebView loads it in the tab.
        assertFalse(client.shouldOverrideUrlLoading(tab, server.url("/b")));
        installViewer("com.other", "other", null);
        // A link whose scheme an installed app claims returns true and starts that app with the
        // link as its data.
        assertTrue(client.shouldOverrideUrlLoading(tab, "other://open/1"));
        assertEquals("other://open/1", shadowOf(app).getNextStartedActivity().getDataString());
        // A web url goes to an app whose filter names its host.
        installViewer("com.maps", "https", "maps.test");
        assertTrue(client.shouldOverrideUrlLoading(tab, "https://maps.test/place"));
        assertEquals("https://maps.test/place", shadowOf(app).getNextStartedActivity().getDataString());
    }

    @Test
    public void settingsScreenChangesReachOpenTabs() {
        // The settings screen changes are checked against this already open tab.
        client.onPageStarted(tab, server.url("/a"), null);
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        // The preference fragment sits in android.R.id.content of SettingsActivity.
        PreferenceFragmentCompat screen = (PreferenceFragmentCompat) settings.getSupportFragmentManager().findFragmentById(android.R.id.content);
        ((SwitchPreferenceCompat) screen.findPreference(app.getString(R.string.sp_javascript))).setChecked(false);
        ((SwitchPreferenceCompat) screen.findPreference(app.getString(R.string.sp_images))).setChecked(false);
        ((SwitchPreferenceCompat) screen.findPreference(app.getString(R.string.sp_ad_block))).setChecked(false);
        ((ListPreference) screen.findPreference(app.getString(R.string.sp_user_agent))).setValue("1");
        ((ListPreference) screen.findPreference(app.getString(R.string.sp_rendering))).setValue("2");
        // The text size entry is taken by position 3; the title check below catches a reordered
        // screen.
        Preference textSize = screen.getPreferenceScreen().getPreference(3);
        assertEquals(app.getString(R.string.setting_title_text_size), textSize.getTitle());
        // Clicking the entry opens an AlertDialog holding the text size seek bar.
        screen.onPreferenceTreeClick(textSize);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ((SeekBar) dialog.findViewById(R.id.text_size_seekbar)).setProgress(5);
        // Only the positive button applies the seek bar value.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Idle so the applied changes reach the tab before they are read.
        idle();

        // Each setting maps to one check: JavaScript off, images blocked, user agent "1" gives the
        // desktop agent, rendering "2" puts a color matrix filter on the layer paint, seek
        // progress 5 gives text zoom 200, and ad blocking off leaves the ad URL unblocked.
        assertFalse(tab.settings.getJavaScriptEnabled());
        assertTrue(tab.settings.getBlockNetworkImage());
        assertTrue(tab.isDesktopUserAgent());
        assertTrue(((Paint) ReflectionHelpers.getField(tab, "mLayerPaint")).getColorFilter() instanceof ColorMatrixColorFilter);
        assertEquals(200, tab.settings.getTextZoom());
        assertNull(client.shouldInterceptRequest(tab, AD));
    }
}
