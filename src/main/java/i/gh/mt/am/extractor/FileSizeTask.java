/*
 * Probes one DownloadInfo's URL on a background thread and fills in its size, MIME type and a
 * guessed file name from the HTTP response headers. The caller executes the task with the
 * DownloadInfo as the first parameter. doInBackground hands it to probeFile, and onPostExecute
 * passes the result to the Listener on the main thread. The object passed in is changed in place
 * and returned, so the caller's own reference also sees the new fields.
 */
package i.gh.mt.am.extractor;

import android.os.AsyncTask;
import android.text.TextUtils;
import android.webkit.URLUtil;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

public class FileSizeTask extends AsyncTask {

    private final String tag = FileSizeTask.class.getSimpleName();
    Listener listener = null;

    public interface Listener {
        public void onResult(DownloadInfo mediaInfo);
    }

    public FileSizeTask(Listener listener) {
        this.listener = listener;
    }

    /**
     * Returns null for a malformed URL, a non-2xx response, a missing or zero Content-Length, or
     * any IOException; otherwise returns the same object with size, fileName and, when sent,
     * mimeType set.
     */
    private static DownloadInfo probeFile(DownloadInfo mediaInfo){

        URL url;
        try {
            url = new URL(mediaInfo.url);
        } catch (MalformedURLException ex){
            return null;
        }

        HttpURLConnection conn = null;

        try {
            conn = (HttpURLConnection) url.openConnection();

            conn.setConnectTimeout(3000);
            conn.connect();

            final int responseCode = conn.getResponseCode();

            if (responseCode >= 200 && responseCode < 300){

                // getContentLength gives -1 when the header is absent, and the check below treats
                // that as a failure.
                final long fileSize = conn.getContentLength();

                if (fileSize <= 0) {

                    conn.disconnect();

                    return null;
                }

                mediaInfo.size = fileSize;

                final String mime = conn.getContentType();

                if (! TextUtils.isEmpty(mime)) {
                    mediaInfo.mimeType = mime;
                }

                final String disposition =conn.getHeaderField("Content-Disposition");
                // The name is guessed from the URL, the Content-Disposition header and the MIME
                // type; when the server sent no type, the object's earlier mimeType is used.
                mediaInfo.fileName = URLUtil.guessFileName(mediaInfo.url, disposition, mediaInfo.mimeType);

                conn.disconnect();

            } else {

                conn.disconnect();

                mediaInfo = null;

            }
        } catch (IOException ex) {

            if (null != conn){
                conn.disconnect();
            }
            mediaInfo = null;
        }

        return mediaInfo;

    }

    @Override
    protected Object doInBackground(Object[] objects) {

        DownloadInfo[] mediaInfoList = (DownloadInfo[]) objects;

        return probeFile(mediaInfoList[0]);
    }


    @Override
    protected void onPostExecute(Object result) {

        DownloadInfo mediaInfo;

        mediaInfo = (DownloadInfo) result;

        // The listener is also called with null, so it must handle a failed probe.
        if (null != listener) {

            listener.onResult(mediaInfo);


        }


    }
}
