/*
 * Reads title and artist tags from a media URL on a background thread and saves them to that
 * DownloadInfo's database row. The task is executed with one DownloadInfo. readMetadata starts a
 * watchdog that cancels the task if it is still running after four seconds, fills the object
 * through MediaMetadataRetriever, and then calls BrowserDao.updateMedia. onPostExecute does
 * nothing, so results appear only in the changed object and the database.
 */
package i.gh.mt.am.extractor;

import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;
import android.text.TextUtils;

import app.prefs.BrowserApp;
import i.gh.mt.am.db.BrowserDao;

import java.util.HashMap;

public final class MetadataTask extends AsyncTask {

    private Listener listener = null;
    private TimeoutWatchdog watchdog;
    private DownloadInfo media;

    public interface Listener { }

    // Cancels the task if it is still running after four seconds.
    private final class TimeoutWatchdog extends Thread {

        private AsyncTask task;
        private Listener listener;

        public TimeoutWatchdog(AsyncTask task) {
            this.task = task;
            this.listener = null;
        }

        @Override
        public final void run() {
            try {
                sleep(4000);
                if (task != null) {
                    if (task.getStatus() == AsyncTask.Status.RUNNING) {
                        task.cancel(true);
                    }
                }
            } catch (InterruptedException ignored) {

            }
        }
    }

    public MetadataTask() {

        this.listener = null;
        // Each task gets its own watchdog; a Thread can be started only once, which matches the
        // single run an AsyncTask allows.
        this.watchdog = new TimeoutWatchdog(this);

    }


    @Override
    protected final Object doInBackground(Object[] objects) {
        return readMetadata((DownloadInfo[]) objects);
    }

    @Override
    protected final void onPostExecute(Object result) {

    }

    private DownloadInfo readMetadata(final DownloadInfo... params) {

        media = params[0];

        MediaMetadataRetriever retriever = null;

        try {
            // The four-second countdown starts before setDataSource, which may block on the
            // network.
            watchdog.start();
            retriever = new MediaMetadataRetriever();
            // setDataSource may throw IllegalArgumentException; the catch below then skips the
            // database update, and the object is returned unchanged.
            retriever.setDataSource(media.url, new HashMap<String, String>());

            final String title = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE);
            final String artist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);

            // An artist is stored only when a title was found, so an artist tag alone is ignored;
            // each field keeps its earlier value when its tag is empty.
            if (!TextUtils.isEmpty(title)) {
                media.title = title;
                if (!TextUtils.isEmpty(artist)) {
                    media.artist = artist;
                }
            }
            BrowserDao dao = new BrowserDao(BrowserApp.getInstance());
            dao.openDatabase(true);
            dao.updateMedia(media);
            dao.dbHelper.close();
        } catch (IllegalArgumentException ignored) {

        } finally {
            if (retriever != null)
                try { retriever.release(); } catch (java.io.IOException ignored) { }
        }
        return media;

    }

}
