/*
 * Robolectric tests cover the settings screen. Before each test, the search engine is stored as
 * "2" and rendering as "1", AppSettings' static state is reloaded, and storage permission is
 * granted. The static reset, fragment and click helpers are also used by WhitelistActivityTest.
 * The tests check that list summaries follow stored values, including values outside the entries,
 * that a theme change restarts the browser, and that the cookie setting, folder picker result,
 * text size dialog and bubble shortcut work.
 */
package i.gh.mt.am.browser;

import android.Manifest;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.support.v7.app.AlertDialog;
import android.support.v7.preference.ListPreference;
import android.support.v7.preference.Preference;
import android.support.v7.preference.PreferenceScreen;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.widget.SeekBar;

import com.sibimobilelab.amazebrowses.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.util.List;

import app.download.ui.SettingsFragment;
import app.prefs.AppSettings;
import i.gh.mt.am.dc.FolderPickerActivity;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class SettingsActivityTest {
    private Application app;
    private SharedPreferences prefs;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        prefs = PreferenceManager.getDefaultSharedPreferences(app);
        // commit() writes synchronously, so the values are in place before reset() reloads
        // AppSettings from them.
        prefs.edit().putString("SP_SEARCH_ENGINE", "2").putString("SP_RENDERING", "1").commit();
        reset();
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
    }

    /** AppSettings keeps the first test's preferences in statics: load this test's. */
    public static void reset() {
        // Runs AppSettings' constructor through reflection, whether or not it is private.
        ReflectionHelpers.callConstructor(AppSettings.class);
        // Clears the static list so that a redirect list kept from an earlier test is not reused.
        ReflectionHelpers.setStaticField(AppSettings.class, "redirectList", null);
    }

    public static SettingsFragment fragment(SettingsActivity activity) {
        // SettingsActivity places its fragment in the content view, so it is found by
        // android.R.id.content.
        return (SettingsFragment) activity.getSupportFragmentManager().findFragmentById(android.R.id.content);
    }

    /** Clicks the preference titled title, as a tap on its row does. */
    public static void click(SettingsActivity activity, int title) {
        PreferenceScreen screen = fragment(activity).getPreferenceScreen();
        // Compares each top-level preference's title with the resource string and clicks every
        // match. The looper is then idled so that posted work runs.
        for (int i = 0; i < screen.getPreferenceCount(); i++) {
            Preference p = screen.getPreference(i);
            if (activity.getString(title).equals(p.getTitle().toString())) p.performClick();
        }
        shadowOf(getMainLooper()).idle();
    }

    @Test
    public void listSummariesFollowStoredValuesAndThemeRestarts() {
        SettingsActivity activity = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        SettingsFragment fragment = fragment(activity);
        ListPreference engine = (ListPreference) fragment.findPreference("SP_SEARCH_ENGINE");
        // The stored "2" gives the summary "Yahoo", and rendering "1" gives "Grayscale".
        assertEquals("Yahoo", engine.getSummary());
        assertEquals("Grayscale", fragment.findPreference("SP_RENDERING").getSummary());

        // "9" is not one of the search engine entries. The preference reads it back as "5", with
        // the custom-engine summary.
        prefs.edit().putString("SP_SEARCH_ENGINE", "9").commit();
        assertEquals("5", engine.getValue());
        assertEquals(activity.getString(R.string.setting_summary_search_engine_custom), engine.getSummary());
        // Likewise, user agent "7" reads back as "2", with the summary "Custom".
        prefs.edit().putString("SP_USER_AGENT", "7").commit();
        assertEquals("2", ((ListPreference) fragment.findPreference("SP_USER_AGENT")).getValue());
        assertEquals("Custom", fragment.findPreference("SP_USER_AGENT").getSummary());

        ((ListPreference) fragment.findPreference("SP_THEME_9")).setValue("1");
        assertEquals("Dark", fragment.findPreference("SP_THEME_9").getSummary());
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(getMainLooper()).idle();
        Intent restart = shadowOf(app).getNextStartedActivity();
        assertEquals(BrowserActivity.class.getName(), restart.getComponent().getClassName());
        assertTrue(activity.isFinishing());
        BrowserActivity browser = Robolectric.buildActivity(BrowserActivity.class, restart).setup().get();
        assertEquals(R.style.DarkTheme_BrowserActivity, (int) shadowOf(browser).callGetThemeResId());
    }

    @Test
    public void cookiesFolderTextSizeAndShortcut() {
        SettingsActivity activity = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        ShadowActivity shadow = shadowOf(activity);
        // Storing SP_COOKIES as false is enough to turn cookie acceptance off in CookieManager.
        prefs.edit().putBoolean("SP_COOKIES", false).commit();
        assertFalse(CookieManager.getInstance().acceptCookie());

        click(activity, R.string.setting_download_folder);
        // The folder row starts FolderPickerActivity for a result instead of opening a dialog.
        ShadowActivity.IntentForResult pick = shadow.getNextStartedActivityForResult();
        assertEquals(FolderPickerActivity.class.getName(), pick.intent.getComponent().getClassName());
        FolderPickerActivity picker = Robolectric.buildActivity(FolderPickerActivity.class, pick.intent).setup().get();
        ViewGroup root = (ViewGroup) ((ViewGroup) picker.findViewById(android.R.id.content)).getChildAt(0);
        // Child 2 of the picker's root creates "New Folder" and child 3 selects it. The picker's
        // result is then fed back, so the summary shows the new path.
        root.getChildAt(2).performClick(); // "New Folder", then select it
        root.getChildAt(3).performClick();
        shadow.receiveResult(pick.intent, shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());
        String dir = new File(Environment.getExternalStorageDirectory(), "New Folder").getPath();
        assertEquals(dir, fragment(activity).findPreference("SP_DEFAULT_DOWNLOAD_FOLDER").getSummary());

        click(activity, R.string.setting_title_text_size);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        SeekBar bar = dialog.findViewById(R.id.text_size_seekbar);
        // The seekbar is inverted: progress equals 5 minus the text size. Setting progress 1
        // therefore stores 5 − 1 = 4, both in AppSettings and in SP_TEXT_SIZE.
        assertEquals(5 - AppSettings.getTextSize(), bar.getProgress());
        bar.setProgress(1);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(getMainLooper()).idle();
        assertEquals(4, AppSettings.getTextSize());
        assertEquals(4, prefs.getInt("SP_TEXT_SIZE", 0));

        click(activity, R.string.setting_title_add_bubble_shortcut);
        // The shortcut is added by a broadcast. The latest broadcast carries an
        // EXTRA_SHORTCUT_INTENT whose action is "launch_bubble", and a toast confirms it.
        List<Intent> sent = shadowOf(app).getBroadcastIntents();
        Intent broadcast = sent.get(sent.size() - 1);
        assertEquals("launch_bubble", ((Intent) broadcast.getParcelableExtra(Intent.EXTRA_SHORTCUT_INTENT)).getAction());
        assertEquals(activity.getString(R.string.message_bubble_shortcut_added_to_homescreen), ShadowToast.getTextOfLatestToast());
    }
}
