/*
 * Posts one notification per download with the status text from DownloadUtils.getStatusText. The
 * status code chooses the icon, whether an indeterminate bar shows and whether tapping opens the
 * downloads screen. The notification id is the download id plus 100, so repeated calls for the
 * same download replace one notification; download 7 posts as id 107.
 */
package app.browser;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;

import i.gh.mt.am.browser.DownloadRefreshable;

public final class DownloadNotifications {

    public static PendingIntent createDownloadsPendingIntent(Context context) {
        Intent intent = new Intent(context, DownloadRefreshable.class);
        // A fixed request code with FLAG_UPDATE_CURRENT makes each call reuse the same
        // PendingIntent instead of creating another.
        return PendingIntent.getActivity(context, 2, intent, PendingIntent.FLAG_UPDATE_CURRENT);
    }

    public static void showDownloadNotification(Context context, long id, String fileName, int downloadStatus) {
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context)
                .setContentTitle(fileName)
                .setContentText(DownloadUtils.getStatusText(downloadStatus))
                .setPriority(NotificationCompat.PRIORITY_DEFAULT);

        // The "done" icon is the default; only statuses 2 and 4 switch to the download icon.
        int iconId = android.R.drawable.stat_sys_download_done;

        // 2 = downloading, 4 = merging chunks
        if (downloadStatus == 2 || downloadStatus == 4) {
            iconId = android.R.drawable.stat_sys_download;
        }

        builder.setSmallIcon(iconId);
        if (downloadStatus == 4) {
            // The bar is indeterminate, so the max and progress values do not show.
            builder.setProgress(100, 100, true);
        }

        //Add Content Intent here, but not for finished notifications
        if (downloadStatus != 5) {
            builder.setContentIntent(createDownloadsPendingIntent(context));
        }
        // The long id is cast to int before the offset is added, so only its low 32 bits take
        // part.
        postNotification(context, builder.build(), ((int) id) + 100);
    }

    public static void postNotification(Context context, Notification notification, int id) {
        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        notificationManager.notify(id, notification);
    }

}
