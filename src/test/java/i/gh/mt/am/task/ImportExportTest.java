/*
 * Robolectric tests for the settings screen's import and export rows, driven by clicking rows in a
 * real SettingsActivity. Exports are checked as files in the app's download folder. Imports go
 * through a file picker that the test answers itself, with documents registered on the shadow
 * content resolver; the results are then read back through BrowserDao, the static HostWhitelist
 * and AppSettings lists, and the latest toast. setUp resets shared state through
 * SettingsActivityTest.reset, runs AsyncTask work inline and grants storage permission, all before
 * the activity is built. The last test covers the permission request path.
 */
package i.gh.mt.am.task;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;

import com.sibimobilelab.amazebrowses.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

import app.browser.DownloadUtils;
import app.browser.ShortcutUtils;
import app.browser2.HostWhitelist;
import app.prefs.AppSettings;
import i.gh.mt.am.browser.SettingsActivity;
import i.gh.mt.am.db.BookmarkItem;
import i.gh.mt.am.db.BrowserDao;

import static android.os.Looper.getMainLooper;
import static i.gh.mt.am.browser.SettingsActivityTest.click;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ImportExportTest {
    /**
     * This one array serves for granting and denying, and as the permissions argument of
     * onRequestPermissionsResult.
     */
    private static final String[] STORAGE = {Manifest.permission.WRITE_EXTERNAL_STORAGE};
    private Application app;
    private SettingsActivity activity;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        i.gh.mt.am.browser.SettingsActivityTest.reset();
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        shadowOf(app).grantPermissions(STORAGE);
        activity = Robolectric.buildActivity(SettingsActivity.class).setup().get();
    }

    /**
     * The caller owns the returned DAO and must close its dbHelper; each test closes it before the
     * activity does more database work.
     */
    private BrowserDao dao() {
        BrowserDao dao = new BrowserDao(app);
        dao.openDatabase(true);
        return dao;
    }

    /**
     * Exports are expected under fixed file names in the download folder.
     */
    private File exported(String name) {
        return new File(DownloadUtils.getDownloadFolder(app), name);
    }

    /**
     * Decoded with the platform default charset, like the bodies written by content().
     */
    private static String read(File file) throws Exception {
        return new String(Files.readAllBytes(file.toPath()));
    }

    /** Clicks the import row, then answers the file picker with uri (null: the pick failed). */
    private void importFile(int title, String type, Uri uri) {
        click(activity, title);
        // This takes the picker the click started; if the click started none, reading pick.intent
        // throws NullPointerException.
        ShadowActivity.IntentForResult pick = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(type, pick.intent.getType());
        // A null uri is answered as RESULT_CANCELED with no data; otherwise the answer is
        // RESULT_OK with the uri as the intent's data.
        shadowOf(activity).receiveResult(pick.intent, uri == null ? Activity.RESULT_CANCELED : Activity.RESULT_OK,
                uri == null ? null : new Intent().setData(uri));
        // Import results and toasts are posted to the main looper, so it is drained before callers
        // assert.
        shadowOf(getMainLooper()).idle();
    }

    /** A picked document, as a content URI the way pickers give it. */
    private Uri content(String text) {
        // The path comes from the text's hash, so each different document gets its own URI.
        Uri uri = Uri.parse("content://documents/document/" + text.hashCode());
        shadowOf(app.getContentResolver()).registerInputStream(uri, new ByteArrayInputStream(text.getBytes()));
        return uri;
    }

    @Test
    public void whitelistAndRedirectListExportAndImport() throws Exception {
        new HostWhitelist(app).addDomain("a.com");
        BrowserDao dao = dao();
        dao.insertRedirect("r.net");
        dao.dbHelper.close();

        click(activity, R.string.setting_title_export_whilelist);
        // The export is expected to write one domain per line, each ending in a newline.
        assertEquals("a.com\n", read(exported("whitelist.txt")));
        click(activity, R.string.setting_title_export_redirectlist);
        assertEquals("r.net\n", read(exported("redirectlist.txt")));

        // The file mixes a new domain, an invalid line, a blank line and the existing domain
        // padded with spaces. The expected list below holds only b.org and a.com, so the two bad
        // lines add nothing and a.com appears once.
        importFile(R.string.setting_title_import_whilelist, "text/plain", content("b.org\nnot a domain\n\n a.com \n"));
        assertEquals(app.getString(R.string.toast_import_successful), ShadowToast.getTextOfLatestToast());
        importFile(R.string.setting_title_import_redirectlist, "text/plain", content("s.org\nr.net\n"));
        dao = dao();
        assertEquals(Arrays.asList("b.org", "a.com"), dao.getWhitelist());
        assertEquals(Arrays.asList("s.org", "r.net"), dao.getRedirects());
        dao.dbHelper.close();
        // The in-memory lists are checked as well as the database, so an import has to update
        // both.
        assertTrue(HostWhitelist.matchesWhitelist("http://b.org/page"));
        assertTrue(AppSettings.getRedirectList().contains("s.org"));
    }

    @Test
    public void bookmarksExportAndImportAsHtml() throws Exception {
        BrowserDao dao = dao();
        // The '&' in the title and in the query, plus a millisecond timestamp, test escaping and
        // timestamp parsing on the round trip.
        dao.insertBookmark(new BookmarkItem("Q & A", "http://x.com/?a=1&b=2", 1500000000000L));
        dao.dbHelper.close();
        click(activity, R.string.setting_title_export_bookmarks);
        File html = exported("bookmarks.html");
        // The export must escape '&' in the link attribute as "&amp;".
        assertTrue(read(html).contains("HREF=\"http://x.com/?a=1&amp;b=2\""));

        // Clearing first makes the imported bookmark the only row, which the size check relies on.
        ShortcutUtils.clearBookmarks(app);
        importFile(R.string.setting_title_import_bookmarks, "text/html", content(read(html)));
        dao = dao();
        BookmarkItem item = dao.getBookmarks().get(0);
        assertEquals(1, dao.getBookmarks().size());
        dao.dbHelper.close();
        assertEquals("Q & A", item.title);
        assertEquals("http://x.com/?a=1&b=2", item.url);
        assertEquals(1500000000000L, item.timestamp);
    }

    @Test
    public void failedPickAndUnreadableFileToastFailure() {
        importFile(R.string.setting_title_import_bookmarks, "text/html", null);
        assertEquals(app.getString(R.string.toast_import_bookmarks_failed), ShadowToast.getTextOfLatestToast());
        importFile(R.string.setting_title_import_whilelist, "text/plain", Uri.fromFile(new File(app.getCacheDir(), "missing.txt")));
        assertEquals(app.getString(R.string.toast_import_whitelist_failed), ShadowToast.getTextOfLatestToast());
        BrowserDao dao = dao();
        // A failed import must leave the whitelist empty.
        assertTrue(dao.getWhitelist().isEmpty());
        dao.dbHelper.close();
    }

    @Test
    public void storageActionsWaitForTheGrantAndDenialDropsThem() {
        // With permission denied, the click only requests it, with request code 100, and nothing
        // is written yet.
        shadowOf(app).denyPermissions(STORAGE);
        click(activity, R.string.setting_title_export_whilelist);
        assertEquals(100, shadowOf(activity).getLastRequestedPermission().requestCode);
        assertFalse(exported("whitelist.txt").exists());
        // The shadow grant comes before the result callback, and the expected export then runs
        // once the looper is idle.
        shadowOf(app).grantPermissions(STORAGE);
        activity.onRequestPermissionsResult(100, STORAGE, new int[]{PackageManager.PERMISSION_GRANTED});
        shadowOf(getMainLooper()).idle();
        assertTrue(exported("whitelist.txt").exists());

        shadowOf(app).denyPermissions(STORAGE);
        click(activity, R.string.setting_title_export_redirectlist);
        // After a denial, a later granted result with no new request must not run the dropped
        // export.
        activity.onRequestPermissionsResult(100, STORAGE, new int[]{PackageManager.PERMISSION_DENIED});
        activity.onRequestPermissionsResult(100, STORAGE, new int[]{PackageManager.PERMISSION_GRANTED});
        shadowOf(getMainLooper()).idle();
        assertFalse(exported("redirectlist.txt").exists());
    }
}
