/*
 * Runs downloads through a shared DownloadManager and keeps the process in the foreground while
 * tasks are active. During that time it holds a partial wake lock and keeps the app activity count
 * raised. onStartCommand accepts four actions: enter the foreground, download a URL, download a
 * media row from the browser database, or resume a stored task by id. The three download actions
 * initialise the manager on first use. The manager reports back through DownloadListener2, which
 * posts notifications keyed by task id plus 100 and, once no tasks remain in state 2, leaves the
 * foreground and releases the lock.
 */
package amaze.services;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.PowerManager;
import android.support.v4.app.NotificationCompat;
import android.text.TextUtils;
import android.widget.Toast;

import com.sibimobilelab.amazebrowses.R;

import com.downloader.core.DownloadManager;
import com.downloader.core.DownloadRepository;
import com.downloader.core.model.DownloadTask;
import com.downloader.core.model.DownloadItem;
import com.downloader.core.model.listener.DownloadCallback;

import app.prefs.AppSettings;
import app.prefs.BrowserApp;
import app.browser.DownloadNotifications;
import app.browser.DownloadUtils;
import i.gh.mt.am.db.BrowserDao;
import i.gh.mt.am.extractor.DownloadInfo;

import java.io.IOException;

public class DownloadService extends Service {
    private static final String TAG = DownloadService.class.getSimpleName();

    /**
     * Static so ClearDataService can read it; set by startForegroundDownload and cleared by the
     * listener callbacks when no tasks remain in state 2, not in onDestroy.
     */
    private static boolean foregroundActive = false;

    private NotificationManager notificationManager;
    private DownloadManager downloadManager;
    /**
     * One listener instance for the service's life, so removeListener in onDestroy matches the one
     * added in onCreate.
     */
    private DownloadCallback listener = new DownloadListener2();
    /**
     * Held only while in the foreground; null when no lock is held, which every release path
     * checks together with isHeld.
     */
    PowerManager.WakeLock wakeLock;

    public static synchronized boolean isForeground() {
        return foregroundActive;
    }

    /**
     * Every caller checks foregroundActive first, so the lock is taken and the activity count
     * raised once per foreground period.
     */
    private void startForegroundDownload() {
        NotificationCompat.Builder builder = new NotificationCompat.Builder(this)
                .setSmallIcon(R.drawable.ic_amaze_notification)
                .setContentTitle(getString(R.string.notification_amaze_download_running))
                .setContentText(getString(R.string.notification_tap_for_more_details))
                .setContentIntent(DownloadNotifications.createDownloadsPendingIntent(this));
        // Minimum priority keeps the ongoing notification unobtrusive, and the fixed id 100 means
        // a later call replaces the same notification.
        builder.setPriority(NotificationCompat.PRIORITY_MIN);
        startForeground(100, builder.build());
        PowerManager powerManager = (PowerManager) getSystemService(Context.POWER_SERVICE);
        wakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "MyWakelockTag");
        wakeLock.acquire();
        BrowserApp.getInstance().incrementActivityCount();

        foregroundActive = true;
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Binding throws; the service works only through started intents.
        throw new UnsupportedOperationException("Not yet implemented");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        downloadManager = DownloadManager.getInstance();
        // Callbacks can arrive only between this registration and the removal in onDestroy.
        downloadManager.addListener(listener);
    }

    @Override
    public void onDestroy() {
        downloadManager.removeListener(listener);
        // Releases a lock still held at destruction and lowers the activity count for it;
        // foregroundActive is left unchanged.
        if (wakeLock != null && wakeLock.isHeld()) {
            wakeLock.release();
            wakeLock = null;
            BrowserApp.getInstance().decrementActivityCount();
        }
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent or an empty action falls through to the return with no work done.
        if (intent != null) {
            String action = intent.getAction();
            if (!TextUtils.isEmpty(action)) {
                // This action only enters the foreground; it adds no download.
                if ("action_request_foreground".equals(action)) {
                    if (!foregroundActive) startForegroundDownload();
                } else if ("action_start_download".equals(action)) {
                    String url = intent.getStringExtra("extra_url");
                    String name = intent.getStringExtra("extra_name");

                    // The manager is a shared instance, so init runs on the first download request
                    // and later requests see initialized set and skip it.
                    if (!downloadManager.initialized)
                        downloadManager.init(getApplicationContext(), "AmazeDownloads");

                    // A result of -1 means nothing was added, and the foreground is not entered.
                    int result = downloadManager.addDownload(url, name);
                    if (result != -1)
                        if (!foregroundActive) startForegroundDownload();
                } else if ("action_start_download_media".equals(action)) {
                    long id = intent.getLongExtra("extra_media_id", -1);
                    // -1 marks a missing extra; other negative ids pass this check but produce no
                    // media below, so with id -5 nothing is enqueued.
                    if (id != -1) {
                        if (!downloadManager.initialized)
                            downloadManager.init(getApplicationContext(), "AmazeDownloads");

                        BrowserDao dao = new BrowserDao(this);
                        dao.openDatabase(false);
                        DownloadInfo mediaToDownload;
                        if (id < 0) {
                            mediaToDownload = null;
                        } else {
                            // The media id is matched against the TIME column, and only the first
                            // matching row is read.
                            Cursor cursor = dao.database.query("MEDIA",
                                    new String[]{"TITLE", "ARTIST", "URL", "FILENAME", "MIMETYPE", "SIZE", "PAGEURL",
                                    "TIME", "DOMAIN"}, "TIME=?", new String[]{String.valueOf(id)}, null, null,
                                    null);
                            mediaToDownload = null;
                            if (cursor != null) {
                                if (cursor.moveToFirst())
                                    mediaToDownload = BrowserDao.mediaFromCursor(cursor);
                                cursor.close();
                            }
                        }
                        // The database helper is closed before enqueueing, once the row has been
                        // copied into a DownloadInfo.
                        dao.dbHelper.close();

                        if (mediaToDownload != null) {
                            int result = downloadManager.enqueue(mediaToDownload, null);
                            // Both -1 and -2 from enqueue are treated as nothing queued, so the
                            // foreground is not entered.
                            if (result != -1 && result != -2)
                                if (!foregroundActive) startForegroundDownload();
                        }
                    }
                }
                else if ("action_start_download_id".equals(action)) {
                    // The task id is read as an int here, while the media id above is a long.
                    int id = intent.getIntExtra("extra_task_id", -1);
                    if (id != -1) {
                        if (!downloadManager.initialized)
                            downloadManager.init(getApplicationContext(), "AmazeDownloads");

                        if (id != -1) {
                            if (downloadManager.repository != null) {
                                try {
                                    // A missing repository or an IOException from resumeDownload
                                    // leaves the service's state unchanged.
                                    downloadManager.repository.resumeDownload(id);
                                    // The foreground is entered only when the task was resumed.
                                    if (!foregroundActive) startForegroundDownload();
                                } catch (IOException e) {
                                }
                            }
                        }
                    }
                }
            }
        }
        // Not sticky: if the process is killed, the system does not restart the service with a
        // null intent.
        return Service.START_NOT_STICKY;
    }

    final class DownloadListener2 implements DownloadCallback {

        @Override
        public final void onDownloadQueued() {
        }

        @Override
        public final void onDownloadStarted(long taskId, String title) {
            // Posting to the main looper shows the Toast from the main thread, whichever thread
            // delivers the callback.
            Handler handler = new Handler(Looper.getMainLooper());
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    Toast.makeText(DownloadService.this, "Download started", Toast.LENGTH_SHORT).show();
                }
            });
        }

        @Override
        public final void onDownloadProgress(long taskId, String totalSizeReadable, double progress,
                     long downloadedSizeMb, double currentSpeed, long remainingSeconds) {
            // Speed is divided by 1048576 or 1024 for the label, so 2097152 gives "2.00 Mbs" and
            // 512000 gives "500.00 Kbs".
            String speedText = (currentSpeed >= 1048576.0) ? String.format("%.2f", currentSpeed / 1048576.0) + " Mbs"
                    : String.format("%.2f", currentSpeed / 1024) + " Kbs";
            String timeText = "";
            // For 3725 seconds this gives 1 hour, (3725 - 3600) / 60 = 2 minutes and 3725 - 3600 -
            // 120 = 5 seconds, shown as "1h 2m 5s left"; zero hours or minutes are left out, but
            // seconds always appear, as in "0s left".
            long hours = remainingSeconds / 3600;
            long minutes = (remainingSeconds - (hours * 3600)) / 60;
            long seconds = remainingSeconds - (hours * 3600) - minutes * 60;
            if (hours > 0)
                timeText += hours + "h ";
            if (minutes > 0)
                timeText += minutes + "m ";
            timeText += seconds + "s left";

            String finalText = speedText + " | " + timeText;

            NotificationCompat.Builder builder = new NotificationCompat.Builder(DownloadService.this)
                    .setContentTitle(totalSizeReadable)
                    .setContentText(finalText)
                    .setPriority(NotificationCompat.PRIORITY_DEFAULT)
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setContentIntent(DownloadNotifications.createDownloadsPendingIntent(DownloadService.this))
                    .setProgress(100, (int)progress, false);

            // Each task posts under its own id, taskId + 100, so each progress update replaces
            // that task's earlier notification.
            DownloadNotifications.postNotification(DownloadService.this, builder.build(), (int)taskId + 100);
        }

        @Override
        public final void onDownloadReady() {
        }

        @Override
        public final void onDownloadPaused(long taskId, String title) {
            DownloadNotifications.showDownloadNotification(DownloadService.this, taskId, title, 3);

            // The count is -1 when the repository is missing or the manager is uninitialised; like
            // zero, that takes the branch that leaves the foreground.
            int downloadsInProgress = downloadManager.repository != null && downloadManager.initialized
                    ? downloadManager.repository.getTasksByState(2).size() : -1;
            if (downloadsInProgress <= 0) {
                // stopForeground(true) also removes the ongoing foreground notification posted
                // under id 100.
                stopForeground(true);
                foregroundActive = false;
                if (wakeLock != null && wakeLock.isHeld()) {
                    try {
                        wakeLock.release();
                        wakeLock = null;
                        BrowserApp.getInstance().decrementActivityCount();
                    } catch (Exception e) {
                    }
                }
            }
        }

        @Override
        public final void onDownloadError(long taskId, String title) {
            // Error handling matches onDownloadPaused apart from the status value passed to the
            // notification.
            DownloadNotifications.showDownloadNotification(DownloadService.this, taskId, title, 4);

            int downloadsInProgress = downloadManager.repository != null && downloadManager.initialized
                    ? downloadManager.repository.getTasksByState(2).size() : -1;
            if (downloadsInProgress <= 0) {
                stopForeground(true);
                foregroundActive = false;
                if (wakeLock != null && wakeLock.isHeld()) {
                    try {
                        wakeLock.release();
                        wakeLock = null;
                        BrowserApp.getInstance().decrementActivityCount();
                    } catch (Exception e) {
                    }
                }
            }
        }

        @Override
        public final void onDownloadCompleted(long taskId, String title) {
            DownloadItem download;
            // The item is rebuilt from the task store and its chunks; with no repository, the
            // completion notification is skipped, but the foreground check below still runs.
            if (downloadManager.repository == null) {
                download = null;
            } else {
                DownloadRepository repository = downloadManager.repository;
                download = new DownloadItem();
                DownloadTask task = repository.taskStore.findTask((int) taskId);
                download.loadFrom(task, repository.chunkStore.findChunks(task.id));
            }
            if (download != null) {
                NotificationCompat.Builder builder = new NotificationCompat.Builder(DownloadService.this)
                        .setContentTitle(download.title)
                        .setContentText(DownloadUtils.getStatusText(5))
                        .setSmallIcon(android.R.drawable.stat_sys_download_done);
                Intent intent = new Intent();
                intent.setAction(Intent.ACTION_VIEW);
                intent.setDataAndType(Uri.parse("file://" + download.filePath), download.mimeType);
                builder.setContentIntent(PendingIntent.getActivity(DownloadService.this, 2, intent,
                        PendingIntent.FLAG_UPDATE_CURRENT));
                // Maps the priority setting: 0 to default, 1 to high, 2 to low, and any other
                // value to default.
                switch (AppSettings.getNotificationPriority()) {
                    case 0:
                        builder.setPriority(NotificationCompat.PRIORITY_DEFAULT);
                        break;
                    case 1:
                        builder.setPriority(NotificationCompat.PRIORITY_HIGH);
                        break;
                    case 2:
                        builder.setPriority(NotificationCompat.PRIORITY_LOW);
                        break;
                    default:
                        builder.setPriority(NotificationCompat.PRIORITY_DEFAULT);
                        break;
                }
                DownloadNotifications.postNotification(DownloadService.this, builder.build(), download.id + 100);
            }

            // Checked after the completion notification is posted, so the last task to finish ends
            // the foreground and releases the lock.
            int downloadsInProgress = downloadManager.repository != null && downloadManager.initialized
                    ? downloadManager.repository.getTasksByState(2).size() : -1;
            if (downloadsInProgress <= 0) {
                stopForeground(true);
                foregroundActive = false;
                if (wakeLock != null && wakeLock.isHeld()) {
                    try {
                        wakeLock.release();
                        wakeLock = null;
                        BrowserApp.getInstance().decrementActivityCount();
                    } catch (Exception e) {
                    }
                }
            }

            Handler handler = new Handler(Looper.getMainLooper());
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    Toast.makeText(DownloadService.this, "Download completed", Toast.LENGTH_SHORT).show();
                }
            });
        }

        @Override
        public final void onConnectionLost(long taskId, String title) {
            // A lost connection posts its own notification under the task's id, then runs the same
            // foreground check as the other end states.
            NotificationCompat.Builder builder = new NotificationCompat.Builder(DownloadService.this)
                    .setContentTitle(title)
                    .setContentText(getString(R.string.connection_lost))
                    .setPriority(NotificationCompat.PRIORITY_DEFAULT)
                    .setSmallIcon(android.R.drawable.stat_sys_download_done)
                    .setContentIntent(DownloadNotifications.createDownloadsPendingIntent(DownloadService.this));
            DownloadNotifications.postNotification(DownloadService.this, builder.build(), (int) taskId + 100);

            int downloadsInProgress = downloadManager.repository != null && downloadManager.initialized
                    ? downloadManager.repository.getTasksByState(2).size() : -1;
            if (downloadsInProgress <= 0) {
                stopForeground(true);
                foregroundActive = false;
                if (wakeLock != null && wakeLock.isHeld()) {
                    try {
                        wakeLock.release();
                        wakeLock = null;
                        BrowserApp.getInstance().decrementActivityCount();
                    } catch (Exception e) {
                    }
                }
            }
        }
    }
}
