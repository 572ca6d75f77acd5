/*
 * Exports bookmarks, newest first, into bookmarks.html in the download folder, using FileTask for
 * threading, the file and the toast.
 */
package i.gh.mt.am.task;

import android.content.Context;
import android.text.TextUtils;

import i.gh.mt.am.db.BookmarkItem;
import i.gh.mt.am.db.BrowserDao;

import java.io.IOException;

/** Writes the bookmarks as a Netscape bookmark file. */
public class ExportBookmarksTask extends FileTask {
    public ExportBookmarksTask(Context context) {
        super(context, "bookmarks.html");
    }

    @Override
    void run(BrowserDao dao) throws IOException {
        StringBuilder html = new StringBuilder("<!DOCTYPE NETSCAPE-Bookmark-file-1>\n<TITLE>Bookmarks</TITLE>\n<DL><p>\n");
        for (BookmarkItem item : dao.getBookmarks()) {
            // Both url and title are HTML-escaped so quotes or ampersands cannot break the markup;
            // ADD_DATE is in seconds, for example 1500 ms gives 1.
            html.append("<DT><A HREF=\"").append(TextUtils.htmlEncode(item.url)).append("\" ADD_DATE=\"")
                    .append(item.timestamp / 1000).append("\">").append(TextUtils.htmlEncode(item.title)).append("</A>\n");
        }
        write(html.append("</DL><p>\n").toString());
    }
}
