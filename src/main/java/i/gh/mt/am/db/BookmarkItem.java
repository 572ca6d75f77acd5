/*
 * Plain holder for one entry, filled by BrowserDao from the TITLE, URL and TIME columns of either
 * table.
 */
package i.gh.mt.am.db;

/**
 * A row of BOOKMARKS or HISTORY.
 */
public class BookmarkItem {
    public String title;
    public String url;
    public long timestamp;

    public BookmarkItem() {
    }

    public BookmarkItem(String title, String url, long timestamp) {
        this.title = title;
        this.url = url;
        this.timestamp = timestamp;
    }
}
