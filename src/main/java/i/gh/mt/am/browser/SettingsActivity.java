/*
 * Hosts the settings fragment and carries out the import, export and download-folder actions it
 * requests. Each request goes through runWithPermission, which on Android 6.0 and later asks for
 * storage permission first and parks the action code in pendingAction until
 * onRequestPermissionsResult runs it. Imports open a system file picker, and exports start a task
 * at once. Picker results come back in onActivityResult, keyed by the REQUEST_CODE constants,
 * which start the matching import task or show a failure toast. Leaving by the up button or the
 * back key passes the fragment's pendingRestart flag to ExternalIntents before finishing.
 */
package i.gh.mt.am.browser;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.annotation.NonNull;
import android.support.v7.app.AppCompatActivity;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;

import com.sibimobilelab.amazebrowses.R;

import app.browser2.TabManager;
import i.gh.mt.am.dc.FolderPickerActivity;
import i.gh.mt.am.dc.FolderPickerIntent;
import app.download.ui.SettingsFragment;
import app.prefs.AppSettings;
import i.gh.mt.am.task.ExportBookmarksTask;
import i.gh.mt.am.task.ExportRedirectListTask;
import i.gh.mt.am.task.ExportWhitelistTask;
import i.gh.mt.am.task.ImportBookmarksTask;
import i.gh.mt.am.task.ImportRedirectListTask;
import i.gh.mt.am.task.ImportWhitelistTask;
import app.browser.DownloadUtils;
import app.browser.ExternalIntents;
import app.browser.PermissionUtils;
import amaze.view.ToastHelper;

import java.io.File;

public class SettingsActivity extends AppCompatActivity implements SettingsFragment.SettingsActionListener {

    // Actions that may have to wait for the storage permission
    private static final int ACTION_EXPORT_BOOKMARKS = 0;
    private static final int ACTION_IMPORT_BOOKMARKS = 1;
    private static final int ACTION_IMPORT_WHITELIST = 2;
    private static final int ACTION_EXPORT_WHITELIST = 3;
    private static final int ACTION_CHOOSE_FOLDER = 4;
    private static final int ACTION_EXPORT_REDIRECTLIST = 5;
    private static final int ACTION_IMPORT_REDIRECTLIST = 6;

    /**
     * Request codes for startActivityForResult; each value is distinct so onActivityResult can
     * tell which picker or screen returned. Only the clear-control code is public, and its result
     * is handled here too.
     */
    private static final int REQUEST_CODE_IMPORT_BOOKMARK = 256;
    private static final int REQUEST_CODE_IMPORT_WHITELIST = 259;
    public static final int REQUEST_CODE_CLEAR_CONTROL = 260;
    private static final int REQUEST_CODE_CHOOSE_DOWNLOAD_FOLDER = 273;
    private static final int REQUEST_CODE_IMPORT_REDIRECTLIST = 274;

    /**
     * Extra key read from the clear-control result; its boolean value becomes the fragment's
     * pendingRestart.
     */
    private static final String DB_CHANGE = "DB_CHANGE";

    private SettingsFragment settingsFragment;
    /**
     * Action code waiting on the permission dialog; -1 means none, and performAction(-1) matches
     * no case and does nothing.
     */
    private int pendingAction = -1;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The theme is set before super.onCreate so the views built during creation use it.
        setTheme(AppSettings.getSettingActivityTheme());
        super.onCreate(savedInstanceState);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }
        settingsFragment = new SettingsFragment();
        // No layout is inflated; the fragment fills the window's content view, and the same
        // instance is kept so results and the restart flag can be routed through it.
        getSupportFragmentManager().beginTransaction().replace(android.R.id.content, settingsFragment).commit();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.setting_menu, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                // Up navigation hands over the restart flag, which a clear-control result may have
                // set, before closing; onKeyDown does the same for the back key.
                ExternalIntents.setEnabled(settingsFragment.pendingRestart);
                finish();
                break;
        }
        // Returns true for every item, including ones not matched above, so none reach the default
        // handling.
        return true;
    }

    /**
     * Each listener callback only forwards its action code; the work happens in performAction once
     * storage access is settled.
     */
    @Override
    public final void exportBookmarks() {
        runWithPermission(ACTION_EXPORT_BOOKMARKS);
    }

    @Override
    public final void importBookmarks() {
        runWithPermission(ACTION_IMPORT_BOOKMARKS);
    }

    @Override
    public final void importWhitelist() {
        runWithPermission(ACTION_IMPORT_WHITELIST);
    }

    @Override
    public final void exportWhitelist() {
        runWithPermission(ACTION_EXPORT_WHITELIST);
    }

    @Override
    public final void chooseDownloadFolder() {
        runWithPermission(ACTION_CHOOSE_FOLDER);
    }

    @Override
    public final void exportRedirectList() {
        runWithPermission(ACTION_EXPORT_REDIRECTLIST);
    }

    @Override
    public final void importRedirectList() {
        runWithPermission(ACTION_IMPORT_REDIRECTLIST);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        // Import results need RESULT_OK and a data URI; a cancelled picker gives neither and ends
        // in the failure toast.
        if (requestCode == REQUEST_CODE_IMPORT_BOOKMARK) {
            if (resultCode == RESULT_OK && intent != null && intent.getData() != null) {
                // The task reads through the returned URI, so a content URI works as well as a file.
                new ImportBookmarksTask(settingsFragment, intent.getData()).execute();
            } else {
                ToastHelper.showToast(this, R.string.toast_import_bookmarks_failed);
            }
        } else if (requestCode == REQUEST_CODE_IMPORT_WHITELIST) {
            if (resultCode == RESULT_OK && intent != null && intent.getData() != null) {
                new ImportWhitelistTask(settingsFragment, intent.getData()).execute();
            } else {
                ToastHelper.showToast(this, R.string.toast_import_whitelist_failed);
            }
        } else if (requestCode == REQUEST_CODE_CLEAR_CONTROL) {
            if (resultCode == RESULT_OK) {
                // Only overwrites pendingRestart when the extra is present; a result without it
                // keeps the earlier value.
                if (intent != null && intent.hasExtra(DB_CHANGE)) {
                    settingsFragment.pendingRestart = intent.getBooleanExtra(DB_CHANGE, false);
                }
            }
        } else if (requestCode == REQUEST_CODE_CHOOSE_DOWNLOAD_FOLDER) {
            // The folder picker reports success with result code 1 rather than RESULT_OK and puts
            // the chosen path in the selected_dir extra, which becomes the default download folder
            // preference.
            if (resultCode == 1) {
                PreferenceManager.getDefaultSharedPreferences(this).edit().putString(getString(R.string.sp_default_download_folder), intent.getStringExtra("selected_dir")).apply();
            }
        } else if (requestCode == REQUEST_CODE_IMPORT_REDIRECTLIST) {
            if (resultCode == RESULT_OK && intent != null && intent.getData() != null) {
                new ImportRedirectListTask(settingsFragment, intent.getData()).execute();
            } else {
                ToastHelper.showToast(this, R.string.toast_import_redirectlist_failed);
            }
        }
    }

    private void runWithPermission(int actionCode) {
        boolean hasPermission = true;
        // Below Android 6.0 storage permission is granted at install, so the action runs at once;
        // on later versions it runs here only if already granted.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && !PermissionUtils.hasStoragePermission(this)) {
            hasPermission = false;
            // Bubble views are hidden while the permission dialog is up and shown again in
            // onRequestPermissionsResult.
            TabManager.hideBubbleViews();
            PermissionUtils.requestStoragePermission(this);
            // Remembered so the dialog's callback can resume it; a newer request before that
            // callback replaces it.
            pendingAction = actionCode;
        }
        if (hasPermission) {
            performAction(actionCode);
        }
    }

    /**
     * Exports run as tasks at once. Imports open a picker for an openable file of the given type,
     * HTML for bookmarks and plain text for the whitelist and redirect list, and continue in
     * onActivityResult.
     */
    private void performAction(int actionCode) {
        switch (actionCode) {
            case ACTION_EXPORT_BOOKMARKS:
                new ExportBookmarksTask(this).execute();
                break;
            case ACTION_IMPORT_BOOKMARKS:
                Intent bookmarksIntent = new Intent(Intent.ACTION_GET_CONTENT);
                bookmarksIntent.setType("text/html");
                bookmarksIntent.addCategory(Intent.CATEGORY_OPENABLE);
                startActivityForResult(bookmarksIntent, REQUEST_CODE_IMPORT_BOOKMARK);
                break;
            case ACTION_IMPORT_WHITELIST:
                Intent whitelistIntent = new Intent(Intent.ACTION_GET_CONTENT);
                whitelistIntent.setType("text/plain");
                whitelistIntent.addCategory(Intent.CATEGORY_OPENABLE);
                startActivityForResult(whitelistIntent, REQUEST_CODE_IMPORT_WHITELIST);
                break;
            case ACTION_EXPORT_WHITELIST:
                new ExportWhitelistTask(this).execute();
                break;
            case ACTION_CHOOSE_FOLDER:
                Intent pickFolder = new Intent(this, FolderPickerActivity.class);
                // The picker is set to select folders and to allow creating one, named New Folder
                // by default.
                pickFolder.putExtra("config", FolderPickerIntent.builder().setNewFolderName("New Folder").setAllowCreate(true).setSelectFolders(true).build());
                pickFolder.putExtra("from_browser", false);
                startActivityForResult(pickFolder, REQUEST_CODE_CHOOSE_DOWNLOAD_FOLDER);
                break;
            case ACTION_EXPORT_REDIRECTLIST:
                new ExportRedirectListTask(this).execute();
                break;
            case ACTION_IMPORT_REDIRECTLIST:
                Intent redirectIntent = new Intent(Intent.ACTION_GET_CONTENT);
                redirectIntent.setType("text/plain");
                redirectIntent.addCategory(Intent.CATEGORY_OPENABLE);
                startActivityForResult(redirectIntent, REQUEST_CODE_IMPORT_REDIRECTLIST);
                break;
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String permissions[], @NonNull int[] grantResults) {
        switch (requestCode) {
            // Only request code 100 is handled. On grant the pending action runs; on denial it is
            // dropped by resetting it to -1.
            case 100:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    DownloadUtils.getDownloadDirectory();
                    performAction(pendingAction);
                } else {
                    pendingAction = -1;
                }
                // Runs on grant and denial alike, undoing the hideBubbleViews call made before the
                // request.
                TabManager.showBubbleHeadOnly();
                break;
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean handled = false;
        switch (keyCode) {
            // Only back is consumed; any other key returns false without calling super, so it is
            // reported as unhandled.
            case KeyEvent.KEYCODE_BACK:
                ExternalIntents.setEnabled(settingsFragment.pendingRestart);
                finish();
                handled = true;
                break;
        }
        return handled;
    }
}
