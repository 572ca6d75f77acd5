/*
 * Robolectric tests that stand in for the WebView engine: each test calls the tab's own
 * WebViewClient and WebChromeClient callbacks by hand, with pages and media served by a
 * LocalServer. Results are read back in two ways: media() opens its own BrowserDao on the MEDIA
 * table, and badge() reads the media badge after draining the main looper. setUp runs AsyncTask
 * background work inline and enables detection before the activity is built. tearDown undoes the
 * process-wide changes the tests make (proxy properties, HttpClient.baseUrl, the detection
 * setting, TabManager's static tabs and callback) so none leaks into the next test.
 */
package i.gh.mt.am.extractor;

import android.content.Intent;
import android.database.Cursor;
import android.media.MediaMetadataRetriever;
import android.os.Looper;
import android.webkit.WebChromeClient;
import android.webkit.WebViewClient;
import android.widget.TextSwitcher;
import android.widget.TextView;

import com.sibimobilelab.amazebrowses.R;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import amaze.view.AmazeWebView;
import app.browser2.TabManager;
import app.prefs.AppSettings;
import i.gh.mt.am.browser.BrowserActivity;
import i.gh.mt.am.db.BrowserDao;
import testutil.LocalServer;
import vimeo.HttpClient;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/** Plays the WebView's part for a tab of the full browser and checks what lands in MEDIA and on the badge. */
@RunWith(RobolectricTestRunner.class)
public class MediaDetectionTest {
    /**
     * A new server per test gets a new port, which is why media() strips the server prefix before
     * comparing rows.
     */
    private LocalServer server;
    private BrowserActivity activity;
    private AmazeWebView tab;
    private WebViewClient client;
    private WebChromeClient chrome;

    @Before
    public void setUp() throws Exception {
        server = new LocalServer();
        // With an inline executor, AsyncTask background work finishes inside the callback that
        // started it; what it posts back still waits for the main looper to be idled, as badge()
        // does.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        AppSettings.setMediaDetectionEnabled(true);
        // setup() takes the activity through create, start, resume and visible, so the tab exists
        // before the clients are read from it.
        activity = Robolectric.buildActivity(BrowserActivity.class, new Intent("OPEN_URL")
                .putExtra("URL", server.url("/zing.vn/page.html"))).setup().get();
        tab = (AmazeWebView) TabManager.getCurrentTab();
        // Robolectric's shadow keeps the client the activity installed, which lets the tests fire
        // page events without a real engine.
        client = shadowOf(tab).getWebViewClient();
        chrome = shadowOf(tab).getWebChromeClient();
    }

    @After
    public void tearDown() {
        server.close();
        // System properties are JVM-wide, and the video-site test sets them; left set, later
        // requests would go to a proxy whose server is already closed.
        System.clearProperty("http.proxyHost");
        System.clearProperty("http.proxyPort");
        HttpClient.baseUrl = "https://player.vimeo.com/video/";
        AppSettings.setMediaDetectionEnabled(true);
        // TabManager keeps tabs and the callback in static state, which outlives the activity of
        // one test.
        TabManager.clearAllTabs();
        TabManager.setCurrentCallback(null);
    }

    /**
     * A new char array is all '\0', so replacing that char gives n 'x' characters: bytes(3) is
     * "xxx". The tests use odd sizes such as 2001 and 2002 so that each served body has its own
     * length.
     */
    private static String bytes(int n) {
        return new String(new char[n]).replace('\0', 'x');
    }

    /** "URL TITLE ARTIST" of each MEDIA row, by URL. */
    private List<String> media() {
        // A separate DAO is opened and closed on each call, so reads never share a connection with
        // the app's own.
        BrowserDao dao = new BrowserDao(RuntimeEnvironment.getApplication());
        dao.openDatabase(false);
        List<String> rows = new ArrayList<>();
        try (Cursor c = dao.database.query("MEDIA", new String[]{"URL", "TITLE", "ARTIST"}, null, null, null, null, "URL")) {
            while (c.moveToNext()) rows.add(c.getString(0).replace(server.url("/"), "") + " " + c.getString(1) + " " + c.getString(2));
        }
        dao.dbHelper.close();
        return rows;
    }

    private String badge() {
        // Badge updates posted to the main looper only show once it has run them.
        shadowOf(Looper.getMainLooper()).idle();
        TextSwitcher ts = activity.findViewById(R.id.ts_media);
        // Robolectric's ViewAnimator keeps its own displayed index, so the text is looked for in both views.
        return "" + ((TextView) ts.getChildAt(0)).getText() + ((TextView) ts.getChildAt(1)).getText();
    }

    @Test
    public void resourcesAndMediaElementsAreStoredOnceWithMetadata() {
        // 3 * 1024 * 1024 + 11 gives 3145739 characters. The same body is served under two paths
        // with different content types.
        String clip = bytes(3 * 1024 * 1024 + 11);
        server.serve("/clip.mp4", "application/octet-stream", clip).serve("/same.mp4", "video/mp4", clip)
                .serve("/song.mp3", "audio/mpeg", bytes(2001)).serve("/small.mp4", "video/mp4", bytes(2002));
        ShadowMediaMetadataRetriever.addMetadata(server.url("/song.mp3"), MediaMetadataRetriever.METADATA_KEY_TITLE, "Song");
        ShadowMediaMetadataRetriever.addMetadata(server.url("/song.mp3"), MediaMetadataRetriever.METADATA_KEY_ARTIST, "Singer");
        client.onPageStarted(tab, server.url("/zing.vn/page.html"), null);
        chrome.onReceivedTitle(tab, "Page");
        chrome.onProgressChanged(tab, 60);
        // clip.mp4 is loaded twice, same.mp4 has the same bytes, and small.mp4 is only 2002 bytes;
        // the final assertion expects one row, clip.mp4, from these four loads, titled with the
        // page title "Page".
        for (String path : new String[]{"/clip.mp4", "/clip.mp4", "/same.mp4", "/small.mp4"}) {
            client.onLoadResource(tab, server.url(path));
        }
        // The script result comes back the way evaluateJavascript returns a string, JSON-quoted,
        // and names a media element's URL. The metadata registered above should then fill in its
        // title and artist.
        shadowOf(tab).getLastEvaluatedJavascriptCallback().onReceiveValue("\"" + server.url("/song.mp3") + "\"");
        assertEquals("2", badge());

        // Once detection is off, a new audio resource must change neither the badge nor the table.
        AppSettings.setMediaDetectionEnabled(false);
        server.serve("/other.mp3", "audio/mpeg", bytes(2003));
        client.onLoadResource(tab, server.url("/other.mp3"));
        assertEquals("2", badge());

        assertEquals(Arrays.asList("clip.mp4 Page null", "song.mp3 Song Singer"), media());
    }

    @Test
    public void videoSiteAndVimeoPagesStoreTheirVideos() throws Exception {
        server.serve("/video123/clip", "text/html", "<title>Clip - XVIDEOS.COM</title><script>p.setVideoUrlLow('"
                + server.url("/low.mp4") + "');p.setVideoUrlHigh(\"" + server.url("/high.mp4") + "\");</script>")
                .serve("/low.mp4", "video/mp4", bytes(3001)).serve("/high.mp4", "video/mp4", bytes(3002));
        // xvideos.com (site type 258) is reached through this machine as its proxy.
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", server.url("").replaceAll(".*:", ""));
        client.onPageStarted(tab, "http://www.xvideos.com/video123/clip", null);
        System.clearProperty("http.proxyHost");
        assertEquals("2", badge());

        // The served config path /video/42/config is built from this base and the id 42 in the
        // page URL; its JSON supplies the title "Vim" and two progressive files.
        HttpClient.baseUrl = server.url("/video/");
        server.serve("/video/42/config", "application/json", "{\"video\":{\"title\":\"Vim\"},\"request\":{\"files\":{\"progressive\":["
                + "{\"url\":\"" + server.url("/v1.mp4") + "\",\"quality\":\"360p\"},{\"url\":\"" + server.url("/v2.mp4") + "\",\"quality\":\"720p\"}]}}}")
                .serve("/v1.mp4", "video/mp4", bytes(3003)).serve("/v2.mp4", "video/mp4", bytes(3004));
        tab.loadUrl("https://vimeo.com/42");
        client.onPageStarted(tab, "https://vimeo.com/42", null);
        chrome.onReceivedTitle(tab, "Vimeo");
        // The same title arrives twice, but the expected table still has one row per video file.
        chrome.onReceivedTitle(tab, "Vimeo");
        // This path is not completed inline, so the loop polls up to 100 × 50 ms (5 s) for the
        // four rows. The extra 200 ms then lets any late update reach the badge and the table
        // before the asserts.
        for (int i = 0; i < 100 && media().size() < 4; i++) Thread.sleep(50);
        Thread.sleep(200);
        assertEquals("4", badge());
        // URL order puts high before low and v1 before v2.
        assertEquals(Arrays.asList("high.mp4 Clip null", "low.mp4 Clip null", "v1.mp4 Vim null", "v2.mp4 Vim null"), media());
    }

    @Test
    public void rowsWithOneTimeAreUpdatedAndDeletedByTheirOwnUrl() {
        BrowserDao dao = new BrowserDao(RuntimeEnvironment.getApplication());
        dao.openDatabase(true);
        DownloadInfo clip = new DownloadInfo(), song = new DownloadInfo();
        clip.url = server.url("/clip.mp4");
        song.url = server.url("/song.mp3");
        // Both rows get the same time value, so the update and delete below only pass if each
        // targets its own row by URL.
        clip.time = song.time = 5;
        dao.insertMedia(clip);
        dao.insertMedia(song);
        song.title = "Song";
        dao.updateMedia(song);
        assertEquals(Arrays.asList("clip.mp4 null null", "song.mp3 Song null"), media());
        dao.deleteMedia(clip);
        // This DAO is closed before media() opens its own.
        dao.dbHelper.close();
        assertEquals(Arrays.asList("song.mp3 Song null"), media());
    }
}
