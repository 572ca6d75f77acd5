/*
 * Lets the user view, add and clear whitelisted domains. The list is read from BrowserDao once in
 * onCreate and kept in domains, the list handed to the adapter. Each add or clear changes both the
 * stored whitelist through HostWhitelist and that list, then notifies the adapter. Input is
 * trimmed and checked for emptiness, domain form and duplicates before it is stored.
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

import app.browser2.HostWhitelist;
import i.gh.mt.am.db.BrowserDao;
import app.prefs.AppSettings;
import app.browser.ShortcutUtils;
import amaze.view.ToastHelper;
import amaze.view.WhitelistAdapter;

import java.util.List;

public class WhitelistActivity extends AppCompatActivity {

    private WhitelistAdapter adapter;
    private List<String> domains;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        setTheme(AppSettings.getWhiteListActivityTheme());
        super.onCreate(savedInstanceState);
        setContentView(R.layout.whitelist);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }
        // The database is opened only for this read and closed right after; the add handler opens
        // its own connection.
        final BrowserDao dao = new BrowserDao(this);
        dao.openDatabase(false);
        domains = dao.getWhitelist();
        dao.database.close();
        ListView whitelist = findViewById(R.id.whitelist);
        whitelist.setEmptyView(findViewById(R.id.whitelist_empty));
        adapter = new WhitelistAdapter(this, domains);
        whitelist.setAdapter(adapter);
        adapter.notifyDataSetChanged();
        final EditText editText = findViewById(R.id.whilelist_edit);
        editText.requestFocus();
        final InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
        // The keyboard is forced up for the focused input; onPause hides it.
        imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);
        Button button = findViewById(R.id.whilelist_add);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                final String domain = editText.getText().toString().trim();
                // Checks run in order: empty input, then domain form, then an existing entry, each
                // with its own toast; only a domain passing all three is stored.
                if (domain.isEmpty()) {
                    ToastHelper.showToast(WhitelistActivity.this, R.string.toast_input_empty);
                } else if (!ShortcutUtils.isValidDomain(domain)) {
                    ToastHelper.showToast(WhitelistActivity.this, R.string.toast_invalid_domain);
                } else {
                    final BrowserDao dao = new BrowserDao(WhitelistActivity.this);
                    dao.openDatabase(true);
                    // Duplicates are checked against the database, so adding the same domain twice
                    // shows the already-exists toast the second time.
                    if (dao.isWhitelisted(domain)) {
                        ToastHelper.showToast(WhitelistActivity.this, R.string.toast_domain_already_exists);
                    } else {
                        new HostWhitelist(WhitelistActivity.this).addDomain(domain.trim());
                        // New domains go to the top of the shown list.
                        domains.add(0, domain.trim());
                        adapter.notifyDataSetChanged();
                        ToastHelper.showToast(WhitelistActivity.this, R.string.toast_add_whitelist_successful);
                    }
                    // Closed on both the duplicate path and the added path.
                    dao.database.close();
                }
            }
        });
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.whilelist_menu, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                break;
            case R.id.whitelist_menu_clear:
                // Clears the stored whitelist and the shown list together, so the empty view
                // appears.
                new HostWhitelist(this).clearWhitelist();
                domains.clear();
                adapter.notifyDataSetChanged();
                break;
        }
        return true;
    }

    @Override
    public void onPause() {
        // Clearing focus and hiding the keyboard before pausing keeps it from staying open after
        // the screen is left.
        final View view = findViewById(R.id.whilelist_edit);
        view.clearFocus();
        final InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
        super.onPause();
    }

}
