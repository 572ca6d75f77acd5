package amaze.view;

import android.content.Context;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;

import com.sibimobilelab.amazebrowses.R;

import app.browser.BrowserUtils;
import app.browser2.BrowseView;
import app.browser2.TabManager;
import app.prefs.AppSettings;

import java.util.List;

/**
 * The new-tab page, a tab without a web view. It shows the start page chosen in settings: 0 the
 * bookmarks as a grid, 1 the bookmark list, 2 the history list. A pick, like a URL typed in the
 * address bar, replaces this tab with a web view.
 */
public final class NewTabView extends TabView implements BrowseView.Callback {

    public NewTabView(Context context, boolean incognito) {
        super(context);
        setIncognito(incognito);
        setFlag(258);
        setAlbumTitle(context.getString(R.string.album_untitled));
        if (AppSettings.getStartPageView() == 0) {
            final List<GridEntry> entries = BrowseView.load(context, 256);
            GridView grid = new GridView(context);
            grid.setNumColumns(3);
            grid.setAdapter(new GridItemAdapter(context, entries, 3));
            grid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    openUrl(entries.get(position).url);
                }
            });
            addView(grid, LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
        } else {
            addView(new BrowseView(context, AppSettings.getStartPageView() == 1 ? 256 : 257, this).rootView,
                    LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
        }
    }

    @Override
    public void openUrl(String url) {
        if (BrowserUtils.loadUrlInCurrentTab(getContext(), url)) {
            TabManager.getCurrentCallback().selectTab(TabManager.getCurrentTab());
        }
    }
}
