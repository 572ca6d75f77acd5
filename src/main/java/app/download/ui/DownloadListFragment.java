/*
 * Lists downloads from the shared DownloadManager in a RecyclerView and lets the user act on each
 * row. onCreate obtains and, if needed, initialises the singleton manager and creates the
 * DownloadFinishedAdapter. onCreateView wires that adapter, registers an observer and makes this
 * fragment the adapter's click listener, and onDetach undoes both. reloadData, run on resume and
 * on each completed-download event, refills the adapter from the manager's database on the UI
 * thread and toggles the empty view.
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

import amaze.view.DownloadFinishedAdapter;
import amaze.view.TextItemAdapter;
import app.browser.DownloadUtils;
import i.gh.mt.am.browser.DownloadRefreshable;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public final class DownloadListFragment extends Fragment implements DownloadFinishedAdapter.ItemClickListener {

    DownloadFinishedAdapter adapter;
    Activity activity;

    private View emptyView;
    private Host host;
    private RecyclerView recyclerView;

    DownloadManager downloadManager;
    /**
     * One observer object per fragment, so the instance added in onCreateView is the one removed
     * in onDetach.
     */
    private DownloadObserver listener = new DownloadEventListener();

    /**
     * Work is posted with runOnUiThread because the observer also calls this. It touches
     * emptyView, so onCreateView must already have run.
     */
    public final void reloadData() {
        activity.runOnUiThread(new Runnable() {
            @Override
            public final void run() {
                // reload the finished downloads in reverse order
                if (adapter.downloadManager.initialized) {
                    DownloadManager manager = adapter.downloadManager;
                    adapter.items = manager.initialized ? manager.database.getItems(5) : null;
                    Collections.reverse(adapter.items);
                }
                // The adapter is notified even when the manager is not initialized, so the list
                // and the empty view still match whatever items it holds.
                adapter.notifyDataSetChanged();
                emptyView.setVisibility(adapter.getItemCount() == 0 ? View.VISIBLE : View.GONE);
            }
        });
    }

    @Override
    public final void onItemClick(final DownloadItem item) {

        // An item with status 2, the value the queue fragment's progress handler stores, only gets
        // a pause confirmation. The positive button pauses it by id, and the neutral button just
        // closes the dialog.
        if (item.status == 2) {
            AlertDialog.Builder builder = new AlertDialog.Builder(activity)
                    .setTitle(getString(R.string.dialog_confirm_pause_title))
                    .setMessage(item.title)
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

            // The click handler matches the chosen label against array entries 0 to 2, not against
            // the position. Any further entry only closes the dialog.
            final String[] menuLabels = getResources().getStringArray(R.array.download_finised_menu);
            final List<String> items = new ArrayList<>();
            items.addAll(Arrays.asList(menuLabels));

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

                    if (label.equals(menuLabels[0])) {
                        // For an extension the system MIME map does not know, nothing is opened,
                        // but the dialog still closes.
                        String mime = MimeTypeMap.getSingleton().getMimeTypeFromExtension(item.extension);
                        if (!TextUtils.isEmpty(mime))
                            DownloadUtils.openFile(activity, item.filePath, mime);
                    }
                    else if (label.equals(menuLabels[1])) {
                        DownloadListFragment.this.downloadManager.remove(item.id);
                        // Removal uses the position returned by removeItem, so only that row is
                        // animated out instead of the whole list reloading. Delete also needs the
                        // activity to implement DownloadRefreshable.
                        int removedPosition = DownloadListFragment.this.adapter.removeItem(item);
                        DownloadListFragment.this.adapter.notifyItemRemoved(removedPosition);
                    }
                    else if (label.equals(menuLabels[2])) {
                        DownloadListFragment.this.downloadManager.delete(item.id);
                        int removedPosition = DownloadListFragment.this.adapter.removeItem(item);
                        DownloadListFragment.this.adapter.notifyItemRemoved(removedPosition);
                        ((DownloadRefreshable) activity).refresh();
                    }

                    dialog.hide();
                    dialog.dismiss();
                }
            });
        }
    }

    @Override
    public final void onAttach(Context context) {
        super.onAttach(context);

    }

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        activity = getActivity();
        // Whichever fragment is created first initialises the shared manager with the application
        // context and "AmazeDownloads". Later fragments skip init.
        downloadManager = DownloadManager.getInstance();
        if ( !downloadManager.initialized ) {
            downloadManager.init(activity.getApplicationContext(), "AmazeDownloads");
        }
        adapter = new DownloadFinishedAdapter(activity);
    }

    @Override
    public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstance) {
        View rootView = inflater.inflate(R.layout.fragment_download, container, false);

        recyclerView = rootView.findViewById(R.id.download_rv);
        emptyView = rootView.findViewById(R.id.download_empty_view);

        recyclerView.setAdapter(adapter);
        recyclerView.setLayoutManager(new LinearLayoutManager(activity));
        recyclerView.addItemDecoration(new DividerItemDecoration(activity, DividerItemDecoration.VERTICAL));

        DownloadManager.getInstance().addObserver(listener);
        adapter.listener = this;
        return rootView;
    }

    @Override
    public final void onDetach() {
        super.onDetach();
        host = null;
        // Unregistering the observer and clearing the adapter's listener stops completion events
        // and row taps from reaching a detached fragment.
        DownloadManager.getInstance().removeObserver(listener);
        adapter.listener = null;
    }

    @Override
    public final void onResume() {
        super.onResume();
        reloadData();
    }

    public interface Host {
    }

    /**
     * Only completion matters here: onCompleted triggers a full reloadData, and every other event
     * is ignored.
     */
    final class DownloadEventListener implements DownloadObserver {
        @Override
        public final void onStart() {
            // noop
        }

        @Override
        public final void onAdded(long id, String name) {
            // noop
        }

        @Override
        public final void onProgress(long id, String totalSizeReadable, double progress, long downloadedSizeMb, double speed, long remainingSeconds) {
            // noop
        }

        @Override
        public final void onStop() {
            // noop
        }

        @Override
        public final void onPaused(long id, String name) {
            // noop
        }

        @Override
        public final void onFailed(long id, String name) {
            // noop
        }

        @Override
        public final void onCompleted(long id, String name) {
            reloadData();
        }

        @Override
        public final void onCancelled(long id, String name) {
            // noop
        }
    }
}
