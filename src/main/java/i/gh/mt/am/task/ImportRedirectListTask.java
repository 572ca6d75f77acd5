/*
 * Reads one domain per line and keeps those ShortcutUtils.isValidDomain accepts. For each kept
 * domain the dao does not already list as a redirect, it writes the domain to the database and
 * then to AppSettings' redirect list.
 */
package i.gh.mt.am.task;

import android.net.Uri;
import android.support.v4.app.Fragment;

import com.sibimobilelab.amazebrowses.R;

import app.browser.ShortcutUtils;
import app.prefs.AppSettings;
import i.gh.mt.am.db.BrowserDao;

import java.io.IOException;

/** Adds the file's valid domains that are not in the redirect list yet. */
public class ImportRedirectListTask extends FileTask {
    public ImportRedirectListTask(Fragment fragment, Uri source) {
        super(fragment.getActivity(), source, R.string.toast_import_redirectlist_failed);
    }

    @Override
    void run(BrowserDao dao) throws IOException {
        for (String domain : readLines()) {
            // Only the database is checked for duplicates, so a domain already there is added to
            // neither store.
            if (ShortcutUtils.isValidDomain(domain) && !dao.isRedirect(domain)) {
                dao.insertRedirect(domain);
                // The domain goes into two places, the database row and the AppSettings list, in
                // this order.
                AppSettings.addToRedirectList(domain);
            }
        }
    }
}
