/*
 * Lists the download queue from the shared DownloadManager in a RecyclerView and keeps rows
 * current from manager events. onCreate initialises the singleton manager if needed and builds a
 * DownloadQueueAdapter. onCreateView attaches it, registers a DownloadEventHandler and sets this
 * fragment as click listener, and onDetach removes both. The handler finds items by id with
 * findPosition, changes them in adapter.items and pushes view updates on the UI thread; added and
 * completed events reload the whole adapter instead. Tapping a row gives either a pause
 * confirmation or a menu trimmed to the item's status.
 */
package app.download.ui;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.DividerItemDecoration;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.MimeTypeMap;
import android.widget.AdapterView;
import android.widget.ListView;

import com.downloader.core.DownloadManager;
import com.downloader.core.model.DownloadItem;
import com.downloader.core.model.listener.DownloadObserver;
import com.sibimobilelab.amazebrowses.R;

import amaze.view.DownloadQueueAdapter;
import amaze.view.TextItemAdapter;
import i.gh.mt.am.browser.DownloadRefreshable;
import app.browser.DownloadUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class DownloadManagerFragment extends Fragment implements DownloadQueueAdapter.ItemClickListener {
    private static final String TAG = DownloadManagerFragment.class.getSimpleName();

    DownloadQueueAdapter adapter;
    Activity activity;

    private View emptyView;
    private Callback host;
    private RecyclerView recyclerView;

    DownloadManager downloadManager;
    private DownloadObserver listener = new DownloadEventHandler();

    /**
     * Full refresh on the UI thread: the adapter reloads its own items, then the empty view is
     * shown only when it has none. Called on resume and on completion, and it reads emptyView, so
     * onCreateView must have run first.
     */
    public final void reloadData() {
        activity.runOnUiThread(new Runnable() {
            @Override
            public final void run() {
                adapter.reload();
                adapter.notifyDataSetChanged();
                emptyView.setVisibility(adapter.getItemCount() == 0 ? View.VISIBLE : View.GONE);
            }
        });
    }

    @Override
    public final void onItemClick(final DownloadItem item) {
        // Status 2 is what onProgress stores, so any item that has reported progress gets only the
        // pause confirmation, titled with its description.
        if (item.status == 2) {
            AlertDialog.Builder builder = new AlertDialog.Builder(activity)
                    .setTitle(getString(R.string.dialog_confirm_pause_title))
                    .setMessage(item.description)
                    .setNeutralButton(R.string.dialog_button_cancel, null)
                    .setPositiveButton(R.string.dialog_button_pause_download, new DialogInterface.OnClickListener() {
                        @Override
                        public final void onClick(DialogInterface dialog, int which) {
                            downloadManager.pause(item.id);
                        }
                    });
            builder.setCancelable(true);
            builder.create().show();
        }
        else {
            AlertDialog.Builder builder = new AlertDialog.Builder(activity);
            builder.setCancelable(true);

            View dialogLayout = LayoutInflater.from(activity).inflate(R.layout.dialog_list, null, false);
            builder.setView(dialogLayout);

            final String[] menuLabels = getResources().getStringArray(R.array.download_list_menu);
            final List<String> items = new ArrayList<>();
            items.addAll(Arrays.asList(menuLabels));

            // With labels L0 to L4, status 5 keeps L2, L3 and L4; status 0 or 1 keeps L0, L3 and
            // L4; any other status keeps L1, L3 and L4. Removal is by string value, so the labels
            // must be distinct.
            if (item.status == 5) {
                items.remove(menuLabels[0]);
                items.remove(menuLabels[1]);
            }
            else {
                items.remove(menuLabels[2]);
                if (item.status == 0 || item.status == 1)
                    items.remove(menuLabels[1]);
                else
                    items.remove(menuLabels[0]);
            }

            ListView list = dialogLayout.findViewById(R.id.dialog_list);
            final TextItemAdapter menuAdapter = new TextItemAdapter(activity, items);
            list.setAdapter(menuAdapter);
            menuAdapter.notifyDataSetChanged();

            final AlertDialog dialog = builder.create();
            dialog.show();

            list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public final void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    String label = items.get(position);

                    // L0 and L1 both start the download task for the item's id. They differ only
                    // in which statuses show them.
                    if (label.equals(menuLabels[0])) {
                        DownloadUtils.startDownloadTask(activity, item.id);
                    }
                    else if (label.equals(menuLabels[1])) {
                        DownloadUtils.startDownloadTask(activity, item.id);
                    }
                    else if (label.equals(menuLabels[2])) {
                        // For an unknown extension the MIME lookup is empty, and the file is not
                        // opened.
                        String mime = MimeTypeMap.getSingleton().getMimeTypeFromExtension(item.extension);
                        if (!TextUtils.isEmpty(mime)) {
                            DownloadUtils.openFile(activity, item.filePath, mime);
                        }
                    }
                    else if (label.equals(menuLabels[3])) {
                        // Remove and delete both drop the row at the position removeItem returns.
                        // Delete also asks the activity, which must implement DownloadRefreshable,
                        // to refresh.
                        DownloadManagerFragment.this.downloadManager.remove(item.id);
                        int removedPosition = DownloadManagerFragment.this.adapter.removeItem(item);
                        DownloadManagerFragment.this.adapter.notifyItemRemoved(removedPosition);
                    }
                    else if (label.equals(menuLabels[4])) {
                        DownloadManagerFragment.this.downloadManager.delete(item.id);
                        int removedPosition = DownloadManagerFragment.this.adapter.removeItem(item);
                        DownloadManagerFragment.this.adapter.notifyItemRemoved(removedPosition);
                        ((DownloadRefreshable) activity).refresh();
                    }

                    // Every choice, including one that does nothing, ends by closing the dialog.
                    dialog.hide();
                    dialog.dismiss();
                }
            });
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        activity = getActivity();
        downloadManager = DownloadManager.getInstance();
        if ( !downloadManager.initialized ) {
            downloadManager.init(activity.getApplicationContext(), "AmazeDownloads");
        }
        adapter = new DownloadQueueAdapter(activity);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstance) {
        View rootView = inflater.inflate(R.layout.fragment_download, container, false);

        recyclerView = rootView.findViewById(R.id.download_rv);
        emptyView = rootView.findViewById(R.id.download_empty_view);

        // Set here from whatever the new adapter already holds. onResume then reloads and sets it
        // again.
        emptyView.setVisibility(adapter.getItemCount() == 0 ? View.VISIBLE : View.GONE);

        recyclerView.setAdapter(adapter);
        recyclerView.setLayoutManager(new LinearLayoutManager(activity));
        recyclerView.addItemDecoration(new DividerItemDecoration(activity, DividerItemDecoration.VERTICAL));

        DownloadManager.getInstance().addObserver(listener);
        adapter.listener = this;
        return rootView;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        host = null;
        DownloadManager.getInstance().removeObserver(listener);
        adapter.listener = null;
    }

    @Override
    public void onResume() {
        super.onResume();
        reloadData();
    }

    public interface Callback {
    }

    final class DownloadEventHandler implements DownloadObserver {
        /**
         * Posts a single-row notifyItemChanged to the UI thread; callers have already changed the
         * item itself.
         */
        private void notifyItemAt(final int position) {
            activity.runOnUiThread(new Runnable() {
                @Override public final void run() {
                    adapter.notifyItemChanged(position);
                }
            });
        }

        @Override
        public final void onStart() {}

        @Override
        public final void onAdded(long id, String name) {
            // A new download is picked up by reloading the whole adapter rather than inserting a
            // row. The empty view is left as it is here.
            activity.runOnUiThread(new Runnable() {
                @Override
                public final void run() {
                    adapter.reload();
                    adapter.notifyDataSetChanged();
                }
            });
        }

        @Override
        public final void onProgress(final long id, final String totalSizeReadable, final double progress, final long downloadedSizeMb, final double speed, final long remainingSeconds) {
            // The items and the list are touched on the UI thread only, whatever thread the event
            // arrives on.
            activity.runOnUiThread(new Runnable() {
                @Override
                public final void run() {
                    int position = adapter.findPosition(id);
                    // findPosition gives -1 for an id not in the adapter, and such an event
                    // changes nothing.
                    if ( position != -1 ) {
                        DownloadItem item = adapter.items.get(position);
                        item.status = 2;
                        item.progress = progress;
                        item.downloadedMb = downloadedSizeMb;
                    }

                    if ( position != -1 ) {
                        // The item fields are updated for every known row. Views are written only
                        // when the row currently has a ViewHolder, since
                        // findViewHolderForAdapterPosition returns null otherwise.
                        final DownloadQueueAdapter.ViewHolder viewHolder = (DownloadQueueAdapter.ViewHolder) recyclerView.findViewHolderForAdapterPosition(position);
                        if ( viewHolder != null ) {
                            viewHolder.progressBar.setVisibility(View.VISIBLE);
                            viewHolder.progressBar.setIndeterminate(false);
                            // The cast truncates, so a progress of 42.9 shows as 42.
                            viewHolder.progressBar.setProgress((int) progress);

                            String speedString;
                            // The speed is scaled by 1024 or 1024 squared: 2621440 gives "2.50
                            // Mbs", and 512000 gives "500.00 Kbs".
                            if ( speed >= 1024 * 1024 ) {
                                speedString = String.format("%.2f", (speed / (1024 * 1024))) + " Mbs";
                            }
                            else {
                                speedString = String.format("%.2f", (speed / 1024)) + " Kbs";
                            }
                            viewHolder.speedView.setText(speedString);

                            // remainingSeconds is split into hours, minutes and seconds. Zero hours or
                            // minutes are left out, but seconds always appear: 3725 gives "1h 2m
                            // 5s left", 3605 gives "1h 5s left", 59 gives "59s left".
                            long hours = remainingSeconds / 3600;
                            long minutes = (remainingSeconds - (hours * 3600)) / 60;
                            long seconds = remainingSeconds - (hours * 3600) - (minutes * 60);

                            String etaString = "";
                            if ( hours > 0 ) {
                                etaString += hours + "h ";
                            }
                            if ( minutes > 0 ) {
                                etaString += minutes + "m ";
                            }
                            etaString += seconds + "s left";

                            viewHolder.etaView.setText(etaString);
                            ((DownloadRefreshable) activity).refresh();
                        }
                    }
                }
            });
        }

        @Override
        public final void onStop() {

        }

        @Override
        public final void onPaused(long id, String name) {
            // Status changes here happen on the thread that delivers the event, and only the row
            // notification is posted to the UI thread. Paused stores 3, and an unknown id is
            // ignored.
            int position = adapter.findPosition(id);
            if ( position != -1 ) {
                DownloadItem item = adapter.items.get(position);
                item.status = 3;
            }

            if ( position != -1 ) {
                notifyItemAt(position);
            }
        }

        @Override
        public final void onFailed(long id, String name) {
            int position = adapter.findPosition(id);
            if ( position != -1 ) {
                DownloadItem item = adapter.items.get(position);
                // Failed stores 4, handled the same way as a pause.
                item.status = 4;
            }

            if ( position != -1 ) {
                notifyItemAt(position);
            }
        }

        @Override
        public final void onCompleted(long id, String name) {
            // reloadData posts its own runnable first. The refresh is posted after it, so on the
            // UI thread the list reloads before the activity refreshes.
            reloadData();
            activity.runOnUiThread(new Runnable() {
                @Override
                public final void run() {
                    ((DownloadRefreshable) activity).refresh();
                }
            });
        }

        @Override
        public final void onCancelled(long id, String name) {

        }
    }
}
