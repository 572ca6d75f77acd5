/*
 * Shows media found while browsing in a RecyclerView list read from the MEDIA table, and manages a
 * multi-select mode with check boxes. reloadItems replaces the items list with rows from the last
 * day, newest first. onBindViewHolder fills each row and wires its clicks: a long press enters
 * selection mode, and later taps toggle the check box. Each DownloadInfo's selected flag and the
 * selectedCount field form the selection state shared by the click handlers, setSelectionMode and
 * clearSelection.
 */
package i.gh.mt.am.extractor;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.preference.PreferenceManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;

import com.github.curioustechizen.ago.RelativeTimeTextView;
import com.sibimobilelab.amazebrowses.R;

import i.gh.mt.am.db.BrowserDao;
import amaze.view.TabAdapter;
import amaze.view.TabTouchCallback;

import java.util.ArrayList;
import java.util.List;

public final class MediaAdapter extends RecyclerView.Adapter implements TabTouchCallback.Listener {

    /**
     * Background drawables are chosen once in the constructor from the theme preference;
     * selectorRes is applied by MediaViewHolder.applyBackground.
     */
    private int selectorRes, focusedRes;
    public Context context;
    public boolean selectionMode;
    public int selectedCount;
    public Listener listener;
    public List<DownloadInfo> items;

    public interface Listener {
        void onItemClick(DownloadInfo mediaInfo);
        void onItemRemoved(DownloadInfo mediaInfo);
        void onSelectionStarted();
    }

    public MediaAdapter(Context context) {
        selectedCount = 0;
        this.context = context;
        selectionMode = false;
        reloadItems();

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        // The theme is stored as a string: "1" picks the dark drawables and any other number the
        // light ones, while a non-numeric value makes Integer.valueOf throw NumberFormatException.
        int themeId = Integer.valueOf(prefs.getString(context.getString(R.string.sp_theme), "0"));
        if (themeId == 1) {
            selectorRes = R.drawable.dark_background_selector;
            focusedRes = R.drawable.dark_background_focused;
        } else {
            selectorRes = R.drawable.light_background_selector;
            focusedRes = R.drawable.light_background_focused;
        }
    }

    /**
     * Opens a fresh BrowserDao and keeps rows whose TIME is later than one day ago, newest first,
     * converting each row with BrowserDao.mediaFromCursor. It then swaps in a new list without
     * notifying observers, so callers after construction must notify the adapter themselves.
     */
    public void reloadItems() {
        List<DownloadInfo> media;
        BrowserDao dao = new BrowserDao(context);
        dao.openDatabase(false);
        media = new ArrayList<>();
        long now = System.currentTimeMillis();
        // Example: at now = 100000000 ms, subtracting DAY_IN_MILLIS (86400000) keeps only rows
        // with TIME above 13600000.
        now -= DateUtils.DAY_IN_MILLIS;

        Cursor c = dao.database.query("MEDIA",
                new String[]{"TITLE", "ARTIST", "URL", "FILENAME", "MIMETYPE", "SIZE", "PAGEURL", "TIME", "DOMAIN"},
                "TIME>?",
                new String[]{String.valueOf(now)}, null, null, "TIME desc");
        if (null != c) {
            c.moveToFirst();
            while (!c.isAfterLast()) {
                media.add(BrowserDao.mediaFromCursor(c));
                c.moveToNext();
            }
            c.close();
        }
        items = media;
        dao.dbHelper.close();
    }

    @Override
    public void removeAt(int position) {
        removeItem(items.get(position));
    }

    /**
     * Removes the item by list equality, then refreshes every row rather than only the removed
     * one.
     */
    public void removeItem(DownloadInfo item) {
        item.selected = true;
        this.items.remove(item);
        // Observers are notified before the listener, so the list no longer holds item when
        // onItemRemoved runs.
        notifyDataSetChanged();
        if (listener != null) {
            listener.onItemRemoved(item);
        }
    }

    public void setSelectionMode(boolean enable) {
        selectionMode = enable;
        if (!enable) {
            clearSelection();
        }
    }

    /**
     * Resets every flag and the counter but does not redraw, so setSelectionMode(false) leaves the
     * refresh to its caller.
     */
    public void clearSelection() {
        for (DownloadInfo item: items) {
            item.selected = false;
        }
        selectedCount = 0;
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int position) {
        final MediaViewHolder holder = (MediaViewHolder) viewHolder;
        final DownloadInfo item = items.get(position);

        String title = item.title;
        if (!TextUtils.isEmpty(item.artist)) {
            title += " | " + item.artist;
        }

        holder.titleView.setText(title);
        holder.timeView.setReferenceTime(item.time);

        String itemUrl = item.url;
        if (itemUrl.length() > 85) {
            int slashIx = itemUrl.indexOf('/', 8);
            if (slashIx == -1) {
                slashIx = 30;
            }
            itemUrl = itemUrl.substring(0, slashIx + 1) + "..." + itemUrl.substring(itemUrl
                    .length() - 50, itemUrl.length());
        }
        holder.urlView.setText(itemUrl);

        // Bytes are shown in mebibytes with two decimals, so 3145728 bytes prints as 3.00.
        double size = item.size / 1024.0 / 1024.0;
        holder.sizeView.setText(item.mimeType + ", " + String.format("%.2f", size) + " Mb");

        // The old listener is detached before setChecked so that restoring a recycled row does not
        // fire the previous item's handler and change selectedCount.
        holder.checkBox.setOnCheckedChangeListener(null);
        holder.timeView.setVisibility(selectionMode ? View.INVISIBLE : View.VISIBLE);
        holder.checkBox.setVisibility(selectionMode ? View.VISIBLE : View.INVISIBLE);
        holder.checkBox.setChecked(item.selected);
        holder.checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                item.selected = isChecked;
                // The counter matches the flags only because each check-box change passes through
                // here; the long press below sets its first item directly instead.
                selectedCount = isChecked ? selectedCount + 1 : selectedCount - 1;
            }
        });

        holder.container.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (!selectionMode) {
                    if (listener != null) {
                        listener.onItemClick(item);
                    }
                } else {
                    // In selection mode a tap toggles the box, which runs the checked-change
                    // listener above and updates both the item and the count.
                    holder.checkBox.toggle();
                }
            }
        });

        holder.container.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View view) {
                // Only the first long press acts: it turns on selection mode, marks the pressed
                // item as selected, counts it and redraws all rows so their check boxes appear. In
                // selection mode it returns false and leaves the press unconsumed.
                if (!selectionMode) {
                    setSelectionMode(true);
                    item.selected = true;
                    ++selectedCount;
                    notifyDataSetChanged();
                    if (listener != null) {
                        listener.onSelectionStarted();
                    }
                    return true;
                }
                return false;
            }
        });
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(context);
        View itemView = inflater.inflate(R.layout.item_media, viewGroup, false);
        return new MediaViewHolder(itemView);
    }

    /**
     * Holds the row views, looked up once per inflated item_media layout; applyBackground lets the
     * theming code reset the row to the adapter's selector drawable.
     */
    public final class MediaViewHolder extends RecyclerView.ViewHolder implements TabAdapter.Themed {

        public View container;
        TextView titleView;
        RelativeTimeTextView timeView;
        TextView urlView;
        TextView sizeView;
        CheckBox checkBox;

        public MediaViewHolder(View v) {
            super(v);
            container = v.findViewById(R.id.media_item);
            titleView = v.findViewById(R.id.media_title_tv);
            timeView = v.findViewById(R.id.media_item_time);
            urlView = v.findViewById(R.id.media_url_tv);
            sizeView = v.findViewById(R.id.media_mime_size);
            checkBox = v.findViewById(R.id.checkbox);
        }

        @Override
        public void applyBackground() {
            container.setBackgroundResource(selectorRes);
        }

    }

}
