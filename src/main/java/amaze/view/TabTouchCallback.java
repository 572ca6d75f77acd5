package amaze.view;

import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.helper.ItemTouchHelper;

/**
 * Swiping a row left or right removes it through the adapter's Listener; rows are not moved.
 */
public final class TabTouchCallback extends ItemTouchHelper.SimpleCallback {

    public interface Listener {
        void removeAt(int position);
    }

    private final Listener listener;

    public TabTouchCallback(Listener listener) {
        super(0, ItemTouchHelper.LEFT | ItemTouchHelper.RIGHT);
        this.listener = listener;
    }

    @Override
    public boolean onMove(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder, RecyclerView.ViewHolder target) {
        return false;
    }

    @Override
    public void onSwiped(RecyclerView.ViewHolder viewHolder, int direction) {
        listener.removeAt(viewHolder.getAdapterPosition());
    }

    @Override
    public void clearView(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder) {
        super.clearView(recyclerView, viewHolder);
        // A row that was dragged but not removed gets its themed background back.
        if (viewHolder instanceof TabAdapter.Themed) {
            ((TabAdapter.Themed) viewHolder).applyBackground();
        }
    }
}
