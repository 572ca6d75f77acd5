/*
 * Lists the download queue in a RecyclerView, with status and progress on each row. reload
 * replaces items with every task from the DownloadManager's database in reversed order, but only
 * while the manager is bound; otherwise the old list stays. onBindViewHolder picks an icon from
 * the MIME type, sets the progress bar from the status code, and shows the status text and size.
 * Taps pass the row's item to listener. findPosition and removeItem turn a download id or an item
 * into a row index, so the caller can update a single row.
 */
package amaze.view;

import android.content.Context;
import android.graphics.drawable.AnimationDrawable;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import app.browser.DownloadUtils;

import com.downloader.core.DownloadManager;
import com.downloader.core.db.DownloadDatabase;
import com.downloader.core.model.DownloadItem;
import com.sibimobilelab.amazebrowses.R;

import java.util.Collections;
import java.util.List;

public final class DownloadQueueAdapter extends RecyclerView.Adapter {
	private Context context;
	private AnimationDrawable downloadIcon;
    private DownloadManager downloadManager;
	public List<DownloadItem> items;
	public ItemClickListener listener;

	public DownloadQueueAdapter(Context context) {
		this.context = context;
        downloadManager = DownloadManager.getInstance();
		downloadIcon = (AnimationDrawable) ContextCompat.getDrawable(context, android.R.drawable.stat_sys_download);
	}

	/**
	 * Linear scan that compares each item's id with downloadId cut to int, e.g. ids [7, 3] and
	 * downloadId 3 give 1; it returns -1 when nothing matches.
	 */
	public final int findPosition(long downloadId) {
		int i = 0;
		while (i < this.items.size()) {
			if (this.items.get(i).id == ((int) downloadId)) {
				return i;
			}
			i++;
		}
		return -1;
	}

	/**
	 * The item must be present in items; the returned value is the index it occupied before
	 * removal.
	 */
	public final int removeItem(DownloadItem item) {
		int position = items.indexOf(item);
		items.remove(position);
		return position;
	}

	/**
	 * Does nothing while the manager is unbound, so items keeps its old contents; the adapter is
	 * not notified here, so the caller must refresh the view after a reload.
	 */
	public final void reload() {
		if (this.downloadManager.bound) {
			List<DownloadItem> list;
			if (downloadManager.bound) {
				DownloadDatabase database = downloadManager.database;
				list = database.toList(database.taskStore.query());
			} else {
				list = null;
			}
			items = list;
			// Reverses in place, so the first row shows the last record the query returned.
			Collections.reverse(items);
		}
	}

	@Override
	public final int getItemCount() {
		return items != null && !items.isEmpty() ? items.size() : 0;
	}

	@Override
	public final void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int position) {
		ViewHolder holder = (ViewHolder) viewHolder;
		final DownloadItem item = this.items.get(position);
		// The icon choice matches the finished list: lower-cased MIME type prefix "video" or
		// "audio", else the generic file icon.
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
		// Status 5 or 0 hides the bar, status 4 shows an indeterminate bar, and any other status
		// shows the progress value cut to int.
		if (item.status == 5 || item.status == 0) {
			holder.progressBar.setVisibility(View.GONE);
		} else {
			holder.progressBar.setVisibility(View.VISIBLE);
			if (item.status == 4) {
				holder.progressBar.setIndeterminate(true);
			} else {
				holder.progressBar.setIndeterminate(false);
				// The progress value is cast to int, which drops any fraction, e.g. 42.9 shows as
				// 42.
				holder.progressBar.setProgress((int) item.progress);
			}
		}
		holder.titleView.setText(item.title);
        // The speed field shows the status label from DownloadUtils, and the eta field shows a
        // fixed placeholder.
        holder.speedView.setText(DownloadUtils.getStatusText(item.status));
        holder.etaView.setText("---");
		// The size shows in megabytes with two decimals, e.g. 1048576 gives "1.00 Mb".
		holder.sizeView.setText(String.format("%.2f", item.size / 1024.0d / 1024.0d) + " Mb");
		// Each bind installs a listener that captures this row's item, so recycled rows never
		// report an earlier item.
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
		return new ViewHolder(LayoutInflater.from(this.context).inflate(R.layout.download_queue_item, parent, false));
	}

	public final class ViewHolder extends RecyclerView.ViewHolder {
        View rootView;
		ImageView icon;
		public ProgressBar progressBar;
		TextView titleView;
		public TextView speedView;
		public TextView etaView;
		TextView sizeView;

		public ViewHolder(View itemView) {
            super(itemView);
			this.rootView = itemView;
			icon = itemView.findViewById(R.id.download_icon);
			progressBar = itemView.findViewById(R.id.download_pb);
			titleView = itemView.findViewById(R.id.download_title);
			speedView = itemView.findViewById(R.id.speed_tv);
			etaView = itemView.findViewById(R.id.eta_tv);
			sizeView = itemView.findViewById(R.id.size_tv);
		}
	 }

    public interface ItemClickListener {
        void onItemClick(DownloadItem item);
    }
}
