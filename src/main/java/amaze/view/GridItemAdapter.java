/*
 * Adapter for a BaseDynamicGridAdapter grid of shortcut tiles. getView inflates grid_item only
 * when no view is recycled and keeps the title and cover views in a ViewHolder stored as the
 * view's tag. It then fills them from the GridEntry at that position.
 */
package amaze.view;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import app.browser.ShortcutUtils;
import app.browser.ViewUtils;

import com.sibimobilelab.amazebrowses.R;

import org.askerov.dynamicgrid.BaseDynamicGridAdapter;

import java.util.List;

public final class GridItemAdapter extends BaseDynamicGridAdapter {

	private Context context;
    private List<GridEntry> items;

	public GridItemAdapter(Context context, List<GridEntry> items, int columnCount) {
		super(context, items, columnCount);
		this.context = context;
        // Kept so getView can look up the entry by position.
        this.items = items;
	}

	@Override
	public final View getView(int position, View view, ViewGroup parent) {
		ViewHolder holder;
		if (view == null) {
			view = LayoutInflater.from(context).inflate(R.layout.grid_item, parent, false);
			holder = new ViewHolder();
			holder.titleView = view.findViewById(R.id.grid_item_title);
			holder.coverView = view.findViewById(R.id.grid_item_cover);
			view.setTag(holder);
		} else {
			holder = (ViewHolder) view.getTag();
		}
		GridEntry item = items.get(position);
		holder.titleView.setText(item.title);
		// The cover bitmap is rebuilt from item.cover on every bind; it is not cached in the
		// holder.
		holder.coverView.setImageBitmap(ShortcutUtils.createIcon(context, item.cover));
		// The elevation is reapplied on each bind, using the 1dp dimension converted to pixels by
		// getDimensionPixelSize.
		ViewUtils.applyElevation(view, context.getResources().getDimensionPixelSize(R.dimen.elevation_1dp));
		return view;
	}

	private static final class ViewHolder {
		TextView titleView;
        ImageView coverView;
	}
}
