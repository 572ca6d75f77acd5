/*
 * Wipes the browser data chosen in shared preferences each time it is started, then stops itself
 * and may end the whole process. The six flags are read, the matching ShortcutUtils calls run in a
 * fixed order, and stopSelf then leads to onDestroy, where the exit decision is made.
 */
package amaze.services;

import android.app.Service;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.IBinder;
import android.preference.PreferenceManager;

import com.sibimobilelab.amazebrowses.R;

import app.browser.ShortcutUtils;

public class ClearDataService extends Service {
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onDestroy() {
        // The process is ended with System.exit only when no download holds the foreground and the
        // Cast wake service is not running; otherwise it keeps running.
        if (!DownloadService.isForeground() && !CastWakeService.isRunning())
            System.exit(0);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(this);

        boolean bookmarks = sp.getBoolean(getString(R.string.sp_clear_bookmarks), false);
        // Cache and history default to true, so with no saved choice those two are cleared and the
        // other four are kept.
        boolean cache = sp.getBoolean(getString(R.string.sp_clear_cache), true);
        boolean cookies = sp.getBoolean(getString(R.string.sp_clear_cookie), false);
        boolean formData = sp.getBoolean(getString(R.string.sp_clear_form_data), false);
        boolean history = sp.getBoolean(getString(R.string.sp_clear_history), true);
        boolean passwords = sp.getBoolean(getString(R.string.sp_clear_passwords), false);

        if (bookmarks) ShortcutUtils.clearBookmarks(this);
        if (cache) ShortcutUtils.clearCache(this);
        if (cookies) ShortcutUtils.clearCookies(this);
        if (formData) ShortcutUtils.clearFormData(this);
        if (history) ShortcutUtils.clearHistory(this);
        if (passwords) ShortcutUtils.clearPasswords(this);

        // Stopping right after the clears triggers onDestroy and its possible process exit.
        stopSelf();
        return Service.START_STICKY;
    }
}
