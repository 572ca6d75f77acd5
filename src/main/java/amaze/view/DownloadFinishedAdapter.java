/*
 * Shows finished downloads in a RecyclerView. The owner sets the public items list and the
 * optional listener. onCreateViewHolder inflates a row, and the ViewHolder looks up its child
 * views once. onBindViewHolder then fills the icon, title, size and completion time from the
 * DownloadItem at that position. A tap on a row passes the bound item to the listener, and
 * removeItem drops an entry and returns the index it held.
 */
package amaze.view;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.downloader.core.DownloadManager;
import com.downloader.core.model.DownloadItem;
import com.github.curioustechizen.ago.RelativeTimeTextView;
import com.sibimobilelab.amazebrowses.R;

import java.util.List;

public final class DownloadFinishedAdapter extends RecyclerView.Adapter {
	private Context context;
    public DownloadManager downloadManager;
	/**
	 * Set from outside the adapter; while it is null or empty, getItemCount reports zero rows.
	 */
	public List<DownloadItem> items;
	public ItemClickListener listener;

	public DownloadFinishedAdapter(Context context) {
		this.context = context;
        downloadManager = DownloadManager.getInstance();
	}

	/**
	 * The item must be in items; the returned index lets the caller tell the RecyclerView which
	 * position went away.
	 */
	public final int removeItem(DownloadItem item) {
		int position = items.indexOf(item);
		items.remove(position);
		return position;
	}

	@Override
	public final int getItemCount() {
		return items != null && !items.isEmpty() ? items.size() : 0;
	}

	@Override
	public final void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int position) {
		ViewHolder holder = (ViewHolder) viewHolder;
		final DownloadItem item = this.items.get(position);
		// The generic file icon stays unless the lower-cased MIME type starts with "video" or
		// "audio", e.g. "Video/MP4" becomes "video/mp4" and picks ic_video.
		int iconResId = R.drawable.ic_file;
		if (!TextUtils.isEmpty(item.mimeType)) {
			String mimeType = item.mimeType.toLowerCase();
			if (mimeType.startsWith("video")) {
				iconResId = R.drawable.ic_video;
			} else {
				if (mimeType.startsWith("audio")) {
					iconResId = R.drawable.ic_music;
				}
			}
		}
		holder.icon.setImageResource(iconResId);
		holder.titleView.setText(item.title);
		// The size is divided by 1024 twice and shown with two decimals, e.g. 5242880 gives "5.00
		// Mb"; the decimal separator follows the default locale.
		holder.sizeView.setText(String.format("%.2f", item.size / 1024.0d / 1024.0d) + " Mb");
		holder.timeView.setReferenceTime(item.completedTime);
		// A new listener on each bind captures this row's item, so a recycled view reports the
		// item it now shows; the listener field is read at click time, so it may be set after
		// binding.
		holder.rootView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (listener != null) {
					listener.onItemClick(item);
				}
			}
		});
	}

	@Override
	public final RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		return new ViewHolder(LayoutInflater.from(this.context).inflate(R.layout.download_finished_item, parent, false));
	}

	public final class ViewHolder extends RecyclerView.ViewHolder {
        View rootView;
		ImageView icon;
		TextView titleView;
		TextView sizeView;
		RelativeTimeTextView timeView;

		public ViewHolder(View itemView) {
            super(itemView);
			this.rootView = itemView;
			icon = itemView.findViewById(R.id.download_icon);
			titleView = itemView.findViewById(R.id.download_title);
			sizeView = itemView.findViewById(R.id.download_size);
			timeView = itemView.findViewById(R.id.completed_time_tv);
		}
	 }

    public interface ItemClickListener {
        void onItemClick(DownloadItem item);
    }
}
