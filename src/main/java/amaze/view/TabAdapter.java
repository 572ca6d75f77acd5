/*
 * Shows one of TabManager's tab lists, normal or incognito, as RecyclerView rows and turns row
 * gestures into TabManager calls. Each bind stores the tab in its holder and sets the title, the
 * cover and a theme background that marks the current tab. The dark or light drawables are fixed
 * once, in the constructor, from the theme preference. The close button and a swipe through
 * TabTouchCallback both end in removeAt, which removes the tab from TabManager, updates the rows
 * and then reports to the listener.
 */
package amaze.view;

import android.content.Context;
import android.preference.PreferenceManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.sibimobilelab.amazebrowses.R;

import app.browser2.AlbumListener;
import app.browser2.TabManager;

import java.util.List;

/**
 * Rows of one TabManager list, normal or incognito: cover and title, the current tab marked. A tap
 * selects the tab; the close button or a swipe closes it.
 */
public final class TabAdapter extends RecyclerView.Adapter<TabAdapter.TabViewHolder> implements TabTouchCallback.Listener {

    public interface TabAdapterListener {
        void onTabsEmpty();

        void onTabClosed();

        void onTabSelected(AlbumListener tab);

        void onSwitchGroup(int tabPosition);
    }

    /**
     * A row that sets its own background from the theme.
     */
    public interface Themed {
        void applyBackground();
    }

    /**
     * Assigned by the owner after construction. While it is null, taps do nothing, and closes
     * still remove the tab but report nothing.
     */
    public TabAdapterListener listener;
    private Context context;
    private List<AlbumListener> tabs;
    private int selectorRes, focusedRes;

    public TabAdapter(Context context, boolean incognito) {
        this.context = context;
        // The live list, so closing a tab here changes TabManager's state.
        tabs = TabManager.getTabs(incognito);
        // Only the preference value "1" picks the dark drawables; "0", the default when unset, or
        // any other value picks the light ones.
        if ("1".equals(PreferenceManager.getDefaultSharedPreferences(context).getString(context.getString(R.string.sp_theme), "0"))) {
            selectorRes = R.drawable.dark_background_selector;
            focusedRes = R.drawable.dark_background_focused;
        } else {
            selectorRes = R.drawable.light_background_selector;
            focusedRes = R.drawable.light_background_focused;
        }
    }

    /**
     * When the list runs empty, the group of the tab TabManager reselected is shown, or, with no
     * tab left at all, a new tab is asked for.
     */
    @Override
    public void removeAt(int position) {
        // position must index tabs. It comes from getAdapterPosition in the close button handler
        // and in TabTouchCallback.onSwiped.
        TabManager.removeTab(tabs.get(position));
        notifyItemRemoved(position);
        if (listener != null) {
            listener.onTabClosed();
            if (tabs.isEmpty()) {
                if (TabManager.getCurrentTab() == null) {
                    listener.onTabsEmpty();
                } else {
                    // The argument is the group to show: 1 when the tab TabManager now holds as
                    // current is incognito, else 0.
                    listener.onSwitchGroup(TabManager.isCurrentIncognito() ? 1 : 0);
                }
            }
        }
    }

    @Override
    public int getItemCount() {
        return tabs.size();
    }

    @Override
    public TabViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new TabViewHolder(LayoutInflater.from(context).inflate(R.layout.tab_item, parent, false));
    }

    @Override
    public void onBindViewHolder(final TabViewHolder holder, int position) {
        // The tap handler keeps this tab, while the close handler reads the holder's position at
        // click time, since earlier removals shift rows without rebinding them.
        final AlbumListener tab = tabs.get(position);
        holder.tab = tab;
        holder.titleView.setText(tab.getAlbumBundle().title);
        holder.coverView.setImageBitmap(tab.getAlbumBundle().cover);
        // Must follow the holder.tab assignment, because applyBackground compares that field.
        holder.applyBackground();
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (listener != null) {
                    listener.onTabSelected(tab);
                }
            }
        });
        holder.closeView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                removeAt(holder.getAdapterPosition());
            }
        });
    }

    public final class TabViewHolder extends RecyclerView.ViewHolder implements Themed {
        AlbumListener tab;
        TextView titleView;
        ImageView coverView;
        View closeView;

        TabViewHolder(View v) {
            super(v);
            titleView = v.findViewById(R.id.tab_item_title);
            coverView = v.findViewById(R.id.tab_item_cover);
            closeView = v.findViewById(R.id.tab_item_close);
        }

        @Override
        public void applyBackground() {
            // Compared by reference: only the holder whose tab is the very object TabManager
            // returns gets the focused drawable.
            itemView.setBackgroundResource(tab == TabManager.getCurrentTab() ? focusedRes : selectorRes);
        }
    }
}
