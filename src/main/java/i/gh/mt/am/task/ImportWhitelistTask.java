/*
 * Reads one domain per line and passes each valid domain the dao does not report as whitelisted to
 * one HostWhitelist built on the task's context. Here the dao is only read. Storing the domain is
 * left to HostWhitelist.addDomain.
 */
package i.gh.mt.am.task;

import android.net.Uri;
import android.support.v4.app.Fragment;

import com.sibimobilelab.amazebrowses.R;

import app.browser.ShortcutUtils;
import app.browser2.HostWhitelist;
import i.gh.mt.am.db.BrowserDao;

import java.io.IOException;

/** Adds the file's valid domains that are not whitelisted yet. */
public class ImportWhitelistTask extends FileTask {
    public ImportWhitelistTask(Fragment fragment, Uri source) {
        super(fragment.getActivity(), source, R.string.toast_import_whitelist_failed);
    }

    @Override
    void run(BrowserDao dao) throws IOException {
        // A single HostWhitelist serves every line of this run.
        HostWhitelist whitelist = new HostWhitelist(context);
        for (String domain : readLines()) {
            if (ShortcutUtils.isValidDomain(domain) && !dao.isWhitelisted(domain)) whitelist.addDomain(domain);
        }
    }
}
