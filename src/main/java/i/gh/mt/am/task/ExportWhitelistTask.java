/*
 * Exports whitelist domains, newest first, into whitelist.txt in the download folder, one per
 * line, through FileTask.
 */
package i.gh.mt.am.task;

import android.content.Context;

import i.gh.mt.am.db.BrowserDao;

/** Writes the whitelist, one domain a line. */
public class ExportWhitelistTask extends FileTask {
    public ExportWhitelistTask(Context context) {
        super(context, "whitelist.txt");
    }

    @Override
    void run(BrowserDao dao) throws java.io.IOException {
        write(lines(dao.getWhitelist()));
    }
}
