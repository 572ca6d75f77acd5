/*
 * Reads a bookmark HTML export line by line through FileTask.readLines and scans each line for
 * anchors with LINK. Every anchor whose decoded URL the dao does not yet hold becomes a
 * BookmarkItem with the decoded anchor text as title. A failure is reported with the
 * import-bookmarks-failed string given to the superclass.
 */
package i.gh.mt.am.task;

import android.net.Uri;
import android.support.v4.app.Fragment;
import android.text.Html;

import com.sibimobilelab.amazebrowses.R;

import i.gh.mt.am.db.BookmarkItem;
import i.gh.mt.am.db.BrowserDao;

import java.io.IOException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** Adds the links of a bookmark HTML file that are not bookmarked yet. */
public class ImportBookmarksTask extends FileTask {
    private static final Pattern LINK = Pattern.compile(
            "<A\\s+HREF=\"([^\"]*)\"(?:\\s+ADD_DATE=\"(\\d+)\")?[^>]*>(.*?)</A>", Pattern.CASE_INSENSITIVE);

    public ImportBookmarksTask(Fragment fragment, Uri source) {
        super(fragment.getActivity(), source, R.string.toast_import_bookmarks_failed);
    }

    @Override
    void run(BrowserDao dao) throws IOException {
        for (String line : readLines()) {
            Matcher m = LINK.matcher(line);
            // find() in a loop handles every anchor on a line, not just the first.
            while (m.find()) {
                // fromHtml decodes entities such as &amp;, so both the duplicate check and the
                // stored URL use the decoded form.
                String url = Html.fromHtml(m.group(1)).toString();
                if (!dao.hasBookmark(url)) {
                    // ADD_DATE is in seconds and is turned into milliseconds: "5" becomes 5000.
                    // Without it the bookmark gets the current time. A digit run too long for a
                    // long makes parseLong throw NumberFormatException.
                    long time = m.group(2) == null ? System.currentTimeMillis() : Long.parseLong(m.group(2)) * 1000;
                    dao.insertBookmark(new BookmarkItem(Html.fromHtml(m.group(3)).toString(), url, time));
                }
            }
        }
    }
}
