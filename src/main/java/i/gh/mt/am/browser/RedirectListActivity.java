/*
 * Manages a list of redirect domains, kept both in a REDIRECTLIST database table and in
 * AppSettings. onCreate loads the stored domains into a list view with an empty-state view,
 * focuses the input and shows the keyboard. The add button checks the typed domain, stores a new
 * one in both places and puts it at the top of the list. The clear menu item deletes every row and
 * empties the AppSettings list and the shown list. onPause hides the keyboard again.
 */
package i.gh.mt.am.browser;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;

import com.sibimobilelab.amazebrowses.R;

import app.prefs.AppSettings;
import i.gh.mt.am.db.BrowserDao;
import app.browser.ShortcutUtils;
import amaze.view.ToastHelper;
import amaze.view.WhitelistAdapter;

import java.util.List;

public class RedirectListActivity extends AppCompatActivity {
    /**
     * Changed in place by add and clear, each change followed by notifyDataSetChanged on the
     * adapter built from it.
     */
    private List<String> domains;
    private WhitelistAdapter whitelistAdapter;

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        setTheme(AppSettings.getWhiteListActivityTheme());
        super.onCreate(savedInstanceState);
        setContentView(R.layout.whitelist);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }
        final BrowserDao browserDao = new BrowserDao(this);
        // Each database use opens a fresh BrowserDao and closes it through dbHelper as soon as its
        // work is done.
        browserDao.openDatabase(false);
        domains = browserDao.getRedirects();
        browserDao.dbHelper.close();
        final ListView listView = findViewById(R.id.whitelist);
        listView.setEmptyView(findViewById(R.id.whitelist_empty));
        whitelistAdapter = new WhitelistAdapter(this, domains);
        listView.setAdapter(whitelistAdapter);
        whitelistAdapter.notifyDataSetChanged();
        final EditText editText = findViewById(R.id.whilelist_edit);
        editText.requestFocus();
        ((InputMethodManager) getSystemService(INPUT_METHOD_SERVICE)).toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);
        ((Button) findViewById(R.id.whilelist_add)).setOnClickListener(new View.OnClickListener() {

            @Override
            public final void onClick(View view) {
                // The text is trimmed before checking, so "  example.com " is tested as
                // "example.com". Checks go empty, then invalid domain, then already stored, and
                // each failure only shows a toast.
                String domain = editText.getText().toString().trim();
                if (domain.isEmpty()) {
                    ToastHelper.showToast(RedirectListActivity.this, R.string.toast_input_empty);
                } else if (!ShortcutUtils.isValidDomain(domain)) {
                    ToastHelper.showToast(RedirectListActivity.this, R.string.toast_invalid_domain);
                } else {
                    BrowserDao browserDao = new BrowserDao(RedirectListActivity.this);
                    browserDao.openDatabase(true);
                    if (browserDao.isRedirect(domain)) {
                        ToastHelper.showToast(RedirectListActivity.this, R.string.toast_domain_already_exists);
                    } else {
                        browserDao.insertRedirect(domain);
                        AppSettings.addToRedirectList(domain);
                        // Inserting at index 0 puts the newest domain first, while the database
                        // and AppSettings get it through their own calls.
                        RedirectListActivity.this.domains.add(0, domain);
                        RedirectListActivity.this.whitelistAdapter.notifyDataSetChanged();
                        ToastHelper.showToast(RedirectListActivity.this, R.string.toast_add_whitelist_successful);
                    }
                    // Closed in both the duplicate and the insert branch.
                    browserDao.dbHelper.close();
                }
            }
        });
    }

    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {
        getMenuInflater().inflate(R.menu.whilelist_menu, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                break;
            case R.id.whitelist_menu_clear:
                BrowserDao browserDao = new BrowserDao(this);
                browserDao.openDatabase(true);
                // Removes every row, and the in-memory list and AppSettings list are emptied to
                // match.
                browserDao.database.execSQL("DELETE FROM REDIRECTLIST");
                browserDao.dbHelper.close();
                domains.clear();
                AppSettings.clearRedirectList();
                whitelistAdapter.notifyDataSetChanged();
                break;
        }
        // Returns true for every item, handled or not.
        return true;
    }

    @Override
    public void onPause() {
        // The field is looked up again here, and its window token is used to hide the keyboard
        // before the pause completes.
        final View editText = this.findViewById(R.id.whilelist_edit);
        editText.clearFocus();
        ((InputMethodManager) getSystemService(INPUT_METHOD_SERVICE)).
                hideSoftInputFromWindow(editText.getWindowToken(), 0);
        super.onPause();
    }
}
