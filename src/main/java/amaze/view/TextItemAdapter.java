/*
 * ArrayAdapter of strings for a dialog list. getView inflates dialog_text_item only when no view
 * is recycled, keeps its TextView in a ViewHolder stored as the tag, and sets the string at that
 * position.
 */
package amaze.view;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.sibimobilelab.amazebrowses.R;

import java.util.List;

public final class TextItemAdapter extends ArrayAdapter<String> {
	private Context context;
	private int layoutResId;
    private List<String> items;

	public TextItemAdapter(Context context, List<String> items) {
		super(context, R.layout.dialog_text_item, items);
		this.context = context;
		layoutResId = R.layout.dialog_text_item;
        // Read directly by getView; the same list is also passed to ArrayAdapter.
        this.items = items;
	}

    @Override
    public final View getView(int position, View view, ViewGroup parent) {
        ViewHolder holder;
        if (view == null) {
            // With attachToRoot false, the parent supplies only the layout params, and the list
            // view adds the row itself.
            view = LayoutInflater.from(context).inflate(layoutResId, parent, false);
            holder = new ViewHolder();
            holder.textView = view.findViewById(R.id.dialog_text_item);
            view.setTag(holder);
        } else {
            holder = (ViewHolder) view.getTag();
        }
        holder.textView.setText(items.get(position));
        return view;
    }

	private static final class ViewHolder {
        TextView textView;
	}
}
