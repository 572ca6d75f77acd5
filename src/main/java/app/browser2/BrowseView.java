/*
 * Loads bookmark or history rows from BrowserDao into GridEntry items and shows them in a
 * ListView, each row with its title and URL. NewTabView's grid also calls load on its own. A row
 * click passes that entry's URL to the Callback given at construction.
 */
package app.browser2;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.sibimobilelab.amazebrowses.R;

import amaze.view.GridEntry;
import i.gh.mt.am.db.BookmarkItem;
import i.gh.mt.am.db.BrowserDao;

import java.util.ArrayList;
import java.util.List;

/**
 * The bookmarks (flag 256) or history (257) list, newest first. A pick hands the URL to the
 * Callback.
 */
public final class BrowseView {

    public interface Callback {
        void openUrl(String url);
    }

    /**
     * The ListView built in the constructor, for the caller to add to its layout.
     */
    public View rootView;

    public BrowseView(Context context, int flag, final Callback callback) {
        final List<GridEntry> entries = load(context, flag);
        ListView listView = new ListView(context);
        // The base ArrayAdapter fills complete_item_title from GridEntry.toString, which is the
        // title; getView then adds the URL.
        listView.setAdapter(new ArrayAdapter<GridEntry>(context, R.layout.complete_item, R.id.complete_item_title, entries) {
            @Override
            public View getView(int position, View view, ViewGroup parent) {
                view = super.getView(position, view, parent);
                ((TextView) view.findViewById(R.id.complete_item_url)).setText(getItem(position).url);
                return view;
            }
        });
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                callback.openUrl(entries.get(position).url);
            }
        });
        rootView = listView;
    }

    public static List<GridEntry> load(Context context, int flag) {
        List<GridEntry> entries = new ArrayList<>();
        BrowserDao dao = new BrowserDao(context);
        dao.openDatabase(false);
        // Any flag other than 256 loads history.
        for (BookmarkItem item : flag == 256 ? dao.getBookmarks() : dao.getHistory()) {
            entries.add(new GridEntry(item.title, item.url));
        }
        // The helper is closed once the rows are copied; the returned list is a new ArrayList
        // owned by the caller.
        dao.dbHelper.close();
        return entries;
    }
}
