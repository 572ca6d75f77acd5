/*
 * Wraps one SQLite file with five tables: history and bookmarks share a title, url and time shape,
 * media rows mirror DownloadInfo, and two single-column tables hold domains. Every non-static
 * method goes through the database field, which stays null until openDatabase runs, so that call
 * must come first. List reads funnel through items and domains, existence checks through has, and
 * media insert and update share mediaValues so both store the same columns.
 */
package i.gh.mt.am.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import i.gh.mt.am.extractor.DownloadInfo;

import java.util.ArrayList;
import java.util.List;

/**
 * The browser's tables. Callers open it, read or write through the methods or `database`, and
 * close `dbHelper`. A MEDIA row is keyed by its TIME and URL.
 */
public class BrowserDao {
    public final SQLiteOpenHelper dbHelper;
    public SQLiteDatabase database;

    public BrowserDao(Context context) {
        // Version 1 with an empty onUpgrade: onCreate runs only when the file does not exist yet,
        // so tables added here never appear in an existing file.
        dbHelper = new SQLiteOpenHelper(context, "browser.db", null, 1) {
            @Override
            public void onCreate(SQLiteDatabase db) {
                db.execSQL("CREATE TABLE HISTORY (TITLE TEXT, URL TEXT, TIME INTEGER)");
                db.execSQL("CREATE TABLE BOOKMARKS (TITLE TEXT, URL TEXT, TIME INTEGER)");
                db.execSQL("CREATE TABLE MEDIA (TITLE TEXT, ARTIST TEXT, URL TEXT, FILENAME TEXT, MIMETYPE TEXT,"
                        + " SIZE INTEGER, PAGEURL TEXT, TIME INTEGER, DOMAIN TEXT)");
                db.execSQL("CREATE TABLE WHITELIST (DOMAIN TEXT)");
                db.execSQL("CREATE TABLE REDIRECTLIST (DOMAIN TEXT)");
            }

            @Override
            public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            }
        };
    }

    public void openDatabase(boolean writable) {
        // Each call replaces the previous handle; it stays usable until dbHelper is closed.
        database = writable ? dbHelper.getWritableDatabase() : dbHelper.getReadableDatabase();
    }

    public List<BookmarkItem> getBookmarks() {
        return items("BOOKMARKS");
    }

    public List<BookmarkItem> getHistory() {
        return items("HISTORY");
    }

    public boolean hasBookmark(String url) {
        // A null url returns false without a query, as the bind arguments given to queryNumEntries
        // may not be null.
        return url != null && has("BOOKMARKS", "URL", url);
    }

    public void insertBookmark(BookmarkItem item) {
        ContentValues values = new ContentValues();
        values.put("TITLE", item.title);
        values.put("URL", item.url);
        values.put("TIME", item.timestamp);
        // No uniqueness is enforced, so inserting the same URL twice makes two rows; hasBookmark
        // stays true until deleteBookmarkByUrl removes them all.
        database.insert("BOOKMARKS", null, values);
    }

    public void deleteBookmarkByUrl(String url) {
        // Removes every row with this URL, duplicates included.
        database.delete("BOOKMARKS", "URL=?", new String[]{url});
    }

    public List<String> getWhitelist() {
        return domains("WHITELIST");
    }

    public boolean isWhitelisted(String domain) {
        return has("WHITELIST", "DOMAIN", domain);
    }

    public List<String> getRedirects() {
        return domains("REDIRECTLIST");
    }

    public boolean isRedirect(String domain) {
        return has("REDIRECTLIST", "DOMAIN", domain);
    }

    public void insertRedirect(String domain) {
        ContentValues values = new ContentValues();
        values.put("DOMAIN", domain);
        database.insert("REDIRECTLIST", null, values);
    }

    public void insertMedia(DownloadInfo info) {
        database.insert("MEDIA", null, mediaValues(info));
    }

    public void updateMedia(DownloadInfo info) {
        // The key comes from info itself, so if info.time or info.url changed since the row was
        // written, nothing matches and nothing is updated. The time is bound as text, for example
        // 1234 as "1234", and compared against the INTEGER column.
        database.update("MEDIA", mediaValues(info), "TIME=? AND URL=?", new String[]{String.valueOf(info.time), info.url});
    }

    public void deleteMedia(DownloadInfo info) {
        database.delete("MEDIA", "TIME=? AND URL=?", new String[]{String.valueOf(info.time), info.url});
    }

    /** Reads the row at the cursor, queried with the columns in mediaValues' order. */
    public static DownloadInfo mediaFromCursor(Cursor c) {
        DownloadInfo info = new DownloadInfo();
        info.title = c.getString(0);
        info.artist = c.getString(1);
        info.url = c.getString(2);
        info.fileName = c.getString(3);
        info.mimeType = c.getString(4);
        info.size = c.getLong(5);
        info.pageUrl = c.getString(6);
        info.time = c.getLong(7);
        info.domain = c.getString(8);
        // Derived on each read rather than stored.
        info.isYoutube = info.pageUrl != null && info.pageUrl.contains("youtube.com");
        return info;
    }

    /**
     * subtitle, source, isYoutube and selected are not stored, so rows read back leave them at
     * their defaults apart from isYoutube.
     */
    private static ContentValues mediaValues(DownloadInfo info) {
        ContentValues values = new ContentValues();
        values.put("TITLE", info.title);
        values.put("ARTIST", info.artist);
        values.put("URL", info.url);
        values.put("FILENAME", info.fileName);
        values.put("MIMETYPE", info.mimeType);
        values.put("SIZE", info.size);
        values.put("PAGEURL", info.pageUrl);
        values.put("TIME", info.time);
        values.put("DOMAIN", info.domain);
        return values;
    }

    private boolean has(String table, String column, String value) {
        // Counts matching rows, so duplicates still give true.
        return DatabaseUtils.queryNumEntries(database, table, column + "=?", new String[]{value}) > 0;
    }

    /** Newest first. */
    private List<BookmarkItem> items(String table) {
        List<BookmarkItem> list = new ArrayList<>();
        Cursor c = database.query(table, new String[]{"TITLE", "URL", "TIME"}, null, null, null, null, "TIME DESC");
        while (c.moveToNext()) {
            list.add(new BookmarkItem(c.getString(0), c.getString(1), c.getLong(2)));
        }
        c.close();
        return list;
    }

    /** Newest first, as the list screens add new domains at the top. */
    private List<String> domains(String table) {
        List<String> list = new ArrayList<>();
        // These tables have no time column, so rowid order stands in for insertion order.
        Cursor c = database.query(table, new String[]{"DOMAIN"}, null, null, null, null, "rowid DESC");
        while (c.moveToNext()) {
            list.add(c.getString(0));
        }
        c.close();
        return list;
    }
}
