/*
 * Lets the user choose which browser data to wipe, through a ClearDataFragment, and runs those
 * clears from the action bar. The done action reads six switches from the default shared
 * preferences and calls the matching ShortcutUtils clear for each switch that is on, while a
 * progress dialog is shown. It then sets dbChanged and shows a toast. Back and Home both finish
 * with RESULT_OK and a DB_CHANGE extra, so the caller can tell whether a clear ran.
 */
package i.gh.mt.am.browser;

import android.app.ProgressDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v7.app.AppCompatActivity;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;

import com.sibimobilelab.amazebrowses.R;

import app.prefs.AppSettings;
import app.download.ui.ClearDataFragment;
import app.browser.ShortcutUtils;
import amaze.view.ToastHelper;

public class ClearControlActivity extends AppCompatActivity {

  /**
   * Set to true by the done action, even when no switch was on, and never reset. Its value is
   * returned as DB_CHANGE.
   */
  private boolean dbChanged = false;

  @Override
  public void onCreate(final Bundle savedInstanceState) {
    // The theme goes in before super.onCreate so the window is built with it.
    setTheme(AppSettings.getClearActivityTheme());
    super.onCreate(savedInstanceState);
    if (getSupportActionBar() != null) {
      getSupportActionBar().setDisplayHomeAsUpEnabled(true);
    }
    // No layout is set here; the fragment replaces the activity's whole content view, using the
    // platform fragment manager.
    getFragmentManager()
        .beginTransaction()
        .replace(android.R.id.content, new ClearDataFragment())
        .commit();
  }

  @Override
  public boolean onCreateOptionsMenu(final Menu menu) {
    getMenuInflater().inflate(R.menu.clear_menu, menu);
    return super.onCreateOptionsMenu(menu);
  }

  @Override
  public boolean onKeyDown(final int keyCode, final KeyEvent event) {
    // Only Back returns the result; other keys, such as volume, keep their usual handling.
    if (keyCode != KeyEvent.KEYCODE_BACK) {
      return super.onKeyDown(keyCode, event);
    }
    // Builds the same result as the Home branch, so both ways out report dbChanged the same way.
    final Intent intent = new Intent();
    intent.putExtra("DB_CHANGE", dbChanged);
    setResult(RESULT_OK, intent);
    finish();
    return true;
  }

  @Override
  public boolean onOptionsItemSelected(final MenuItem item) {
    switch (item.getItemId()) {
      case android.R.id.home:
        final Intent intent = new Intent();
        intent.putExtra("DB_CHANGE", dbChanged);
        setResult(RESULT_OK, intent);
        finish();
        break;
      case R.id.clear_menu_done_all:
        final SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);
        // These defaults apply when a switch has never been stored. In that case cache and history
        // are cleared, and bookmarks, cookies, form data and passwords are kept.
        boolean clearBookmarks = sharedPreferences.getBoolean(getString(R.string.sp_clear_bookmarks), false);
        boolean clearCache = sharedPreferences.getBoolean(getString(R.string.sp_clear_cache), true);
        boolean clearCookies = sharedPreferences.getBoolean(getString(R.string.sp_clear_cookie), false);
        boolean clearFormData = sharedPreferences.getBoolean(getString(R.string.sp_clear_form_data), false);
        boolean clearHistory = sharedPreferences.getBoolean(getString(R.string.sp_clear_history), true);
        boolean clearPasswords = sharedPreferences.getBoolean(getString(R.string.sp_clear_passwords), false);
        // The dialog is not cancelable, so it cannot be dismissed while the clears run. They run
        // in a fixed order: bookmarks, cache, cookies, form data, history, passwords.
        final ProgressDialog progressDialog = new ProgressDialog(this);
        progressDialog.setCancelable(false);
        progressDialog.setMessage(getString(R.string.toast_wait_a_minute));
        progressDialog.show();
        if (clearBookmarks) {
          ShortcutUtils.clearBookmarks(this);
        }
        if (clearCache) {
          ShortcutUtils.clearCache(this);
        }
        if (clearCookies) {
          ShortcutUtils.clearCookies(this);
        }
        if (clearFormData) {
          ShortcutUtils.clearFormData(this);
        }
        if (clearHistory) {
          ShortcutUtils.clearHistory(this);
        }
        if (clearPasswords) {
          ShortcutUtils.clearPasswords(this);
        }
        progressDialog.hide();
        progressDialog.dismiss();
        dbChanged = true;
        ToastHelper.showToast(this, R.string.toast_clear_successful);
        break;
    }
    // Returns true for every item, so no item is passed on to super.
    return true;
  }
}
