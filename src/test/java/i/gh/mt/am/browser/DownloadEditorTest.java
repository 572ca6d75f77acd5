/*
 * Robolectric tests for the Download entry of the media list's item menu. Each test serves a
 * 16-byte clip from a LocalServer. reset clears the downloader singleton, rebinds the settings
 * store and grants storage. The download helper stores the download-manager setting, inserts a
 * media row, builds the main activity and picks menu position 2. The tests follow setting 1 to the
 * built-in editor and its folder picker, 2 to a chooser intent, 3 to a question whose answer can
 * become the default, and 0 to the system download manager. They also cover a rejected name and a
 * denied permission.
 */
package i.gh.mt.am.browser;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Environment;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;

import com.downloader.core.DownloadManager;
import com.sibimobilelab.amazebrowses.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDownloadManager;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;

import app.prefs.AppSettings;
import i.gh.mt.am.db.BrowserDao;
import i.gh.mt.am.dc.FolderPickerActivity;
import i.gh.mt.am.extractor.DownloadInfo;
import testutil.LocalServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The media list's "Download" entry: the download-manager setting, the editor and its folder picker. */
@RunWith(RobolectricTestRunner.class)
public class DownloadEditorTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private LocalServer server;

    @Before
    public void setUp() throws Exception {
        // Sixteen bytes, matching the size stored in the media row and the file length the first
        // test waits for.
        server = new LocalServer().serve("/clip.mp4", "video/mp4", "0123456789abcdef");
        reset();
    }

    /** Drops the download manager and the settings store the last test left, and grants storage. */
    public static void reset() throws Exception {
        // Both fields are static and outlive one test, so the downloader singleton is dropped and
        // the settings store is pointed at the current application's default preferences.
        Field instance = DownloadManager.class.getDeclaredField("instance"), prefs = AppSettings.class.getDeclaredField("prefs");
        instance.setAccessible(true);
        instance.set(null, null);
        prefs.setAccessible(true);
        prefs.set(null, PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()));
        DownloadManager.timeout = 20000;
        // Granted here so downloads reach the editor; the last test denies it again to take the
        // permission path.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
    }

    @After
    public void tearDown() {
        server.close();
    }

    /** Inserts one found media, opens the media list and picks "Download" in its menu. */
    public static MainActivity download(LocalServer server, int setting) {
        Application app = RuntimeEnvironment.getApplication();
        // The setting is stored before the activity is built, so the menu action reads it.
        AppSettings.setDownloadManager(setting);
        DownloadInfo info = new DownloadInfo();
        info.url = server.url("/clip.mp4");
        info.fileName = "clip.mp4";
        info.mimeType = "video/mp4";
        // Sixteen bytes is far below 0.005 Mb, so the editor rounds the size to 0.00 Mb.
        info.size = 16;
        info.time = System.currentTimeMillis();
        BrowserDao dao = new BrowserDao(app);
        dao.openDatabase(true);
        dao.insertMedia(info);
        dao.dbHelper.close();
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        ((RecyclerView) activity.findViewById(R.id.media_list_rv)).getChildAt(0).performClick();
        ListView menu = ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.dialog_list);
        // Position and id 2 pick Download, where CastTest uses 1 for Cast.
        menu.performItemClick(null, 2, 2);
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    private static AlertDialog dialog() {
        return (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
    }

    private static void click(AlertDialog dialog, int button) {
        dialog.getButton(button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void builtInEditorTakesFolderFromPickerAndDownloadsThere() throws Exception {
        MainActivity activity = download(server, 1);
        AlertDialog editor = dialog();
        assertEquals("clip.mp4", ((EditText) editor.findViewById(R.id.edt_save_name)).getText().toString());
        assertEquals(activity.getString(R.string.download_with_amaze),
                ((TextView) editor.findViewById(R.id.download_manager)).getText().toString());
        assertEquals("0.00 Mb", ((TextView) editor.findViewById(R.id.download_size)).getText().toString());

        editor.findViewById(R.id.iv_change_download_location).performClick();
        Intent pick = shadowOf(activity).getNextStartedActivity();
        assertEquals(FolderPickerActivity.class.getName(), pick.getComponent().getClassName());
        FolderPickerActivity picker = Robolectric.buildActivity(FolderPickerActivity.class, pick).setup().get();
        // The picker's views are found by child index under the content root, so a change in that
        // layout moves these clicks.
        ViewGroup root = (ViewGroup) ((ViewGroup) picker.findViewById(android.R.id.content)).getChildAt(0);
        root.getChildAt(2).performClick(); // "New Folder"
        root.getChildAt(3).performClick(); // select
        // Result code 1 equals Activity.RESULT_FIRST_USER.
        assertEquals(1, shadowOf(picker).getResultCode());
        // Passing the picker result back fills the location field and shows the set-as-default
        // box.
        shadowOf(activity).receiveResult(pick, 1, shadowOf(picker).getResultIntent());
        File folder = new File(Environment.getExternalStorageDirectory(), "AmazeDownloads/New Folder");
        assertEquals(folder.getPath(), ((EditText) editor.findViewById(R.id.edt_download_location)).getText().toString());
        CheckBox setAsDefault = editor.findViewById(R.id.cb_set_as_default);
        assertEquals(View.VISIBLE, setAsDefault.getVisibility());
        setAsDefault.setChecked(true);

        click(editor, AlertDialog.BUTTON_POSITIVE);
        File file = new File(folder, "clip.mp4");
        // The test polls up to 100 times, every 50 ms (five seconds in all), until the file holds
        // all 16 bytes, and does not idle the looper.
        for (int i = 0; i < 100 && !(file.exists() && file.length() == 16); i++) Thread.sleep(50);
        assertEquals("0123456789abcdef", new String(Files.readAllBytes(file.toPath())));
        // Checking set-as-default stored the chosen folder as the default download folder.
        assertEquals(folder.getPath(), PreferenceManager.getDefaultSharedPreferences(app)
                .getString(app.getString(R.string.sp_default_download_folder), null));
    }

    @Test
    public void otherSettingsHandLinkToChooserOrAskWhich() {
        MainActivity activity = download(server, 2);
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        // Setting 2 opens no editor; it starts a chooser wrapping an intent whose data is the clip
        // URL.
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        assertEquals(server.url("/clip.mp4"), ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getDataString());

        // A second call inserts another row and builds a new activity, and row 0 is clicked again.
        activity = download(server, 3);
        AlertDialog ask = dialog();
        ((RadioButton) ask.findViewById(R.id.radio_btn_amaze_built_in)).setChecked(true);
        ((CheckBox) ask.findViewById(R.id.cb_set_as_default)).setChecked(true);
        // Answering with the built-in manager and set-as-default opens the built-in editor and
        // stores setting 1.
        click(ask, AlertDialog.BUTTON_POSITIVE);
        assertEquals(activity.getString(R.string.download_with_amaze),
                ((TextView) dialog().findViewById(R.id.download_manager)).getText().toString());
        assertEquals(1, AppSettings.getDownloadManager());
    }

    @Test
    public void systemDownloaderEnqueuesRequest() {
        MainActivity activity = download(server, 0);
        AlertDialog editor = dialog();
        assertEquals(activity.getString(R.string.download_with_system_default),
                ((TextView) editor.findViewById(R.id.download_manager)).getText().toString());
        click(editor, AlertDialog.BUTTON_POSITIVE);
        // This is the platform DownloadManager, not the downloader class reset above.
        ShadowDownloadManager system = shadowOf((android.app.DownloadManager) app.getSystemService(Context.DOWNLOAD_SERVICE));
        assertEquals(1, system.getRequestCount());
        ShadowDownloadManager.ShadowRequest request = shadowOf(system.getRequest(0));
        assertEquals(server.url("/clip.mp4"), request.getUri().toString());
        // The system request saves into the AmazeDownloads folder under the clip's own name.
        assertTrue(request.getDestination().getPath().endsWith("/AmazeDownloads/clip.mp4"));
    }

    @Test
    public void invalidNameToastsAndDeniedPermissionStartsNothing() {
        MainActivity activity = download(server, 1);
        AlertDialog editor = dialog();
        ((EditText) editor.findViewById(R.id.edt_save_name)).setText("clip:1.mp4");
        click(editor, AlertDialog.BUTTON_POSITIVE);
        assertEquals(activity.getString(R.string.toast_invalid_save_name), ShadowToast.getTextOfLatestToast());
        assertFalse(DownloadManager.getInstance().initialized);

        shadowOf(app).denyPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        activity = download(server, 1);
        // With storage denied, the Download action asks for permission with request code 100
        // instead of opening the editor.
        assertEquals(100, shadowOf(activity).getLastRequestedPermission().requestCode);
        activity.onRequestPermissionsResult(100, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                new int[]{PackageManager.PERMISSION_DENIED});
        shadowOf(Looper.getMainLooper()).idle();
        // After the denial no editor dialog appears, and the built-in downloader stays
        // uninitialized.
        assertTrue(dialog().findViewById(R.id.edt_save_name) == null);
        assertFalse(DownloadManager.getInstance().initialized);
    }
}
