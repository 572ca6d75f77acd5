// Stands in for the dynamic grid library: its base adapter over the list it is given.
package org.askerov.dynamicgrid;

import android.content.Context;
import android.widget.BaseAdapter;

import java.util.List;

public abstract class BaseDynamicGridAdapter extends BaseAdapter {
    private final List<?> items;

    protected BaseDynamicGridAdapter(Context context, List<?> items, int columnCount) {
        this.items = items;
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public Object getItem(int position) {
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }
}
