package i.gh.mt.am.task;

import android.content.Context;

import i.gh.mt.am.db.BrowserDao;

/** Writes the redirect list, one domain a line. */
public class ExportRedirectListTask extends FileTask {
    public ExportRedirectListTask(Context context) {
        super(context, "redirectlist.txt");
    }

    @Override
    void run(BrowserDao dao) throws java.io.IOException {
        write(lines(dao.getRedirects()));
    }
}
