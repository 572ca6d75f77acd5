/*
 * Checks a URL seen while browsing and, if it serves audio or video that passes the filters,
 * builds a DownloadInfo, remembers it in MediaCache, inserts it into the database and logs an
 * analytics event. The task is executed with the media URL, page URL and page title. probeUrl does
 * the network work on a background thread and follows one redirect. onPostExecute passes only a
 * non-null result to the Listener. Through MediaCache, a file whose size matches a recent find
 * from any probe task is dropped.
 */
package i.gh.mt.am.extractor;

import android.os.AsyncTask;
import android.text.TextUtils;
import android.webkit.URLUtil;

import app.prefs.BrowserApp;
import app.browser.AnalyticsTracker;
import app.browser.ShortcutUtils;
import i.gh.mt.am.db.BrowserDao;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

public class StreamProbeTask extends AsyncTask {

    private static final String tag = StreamProbeTask.class.getSimpleName();


    Listener listener = null;

    public interface Listener {
        public void onResult(DownloadInfo mediaInfo);
    }

    public StreamProbeTask(Listener listener) {
        this.listener = listener;
    }

    /**
     * Returns null for a malformed URL, an I/O error, a size already in MediaCache, or a response
     * that fails the type and size rules below.
     */
    private static DownloadInfo probeUrl(String strUrl, final String pageUrl, final String pageTitle){

        DownloadInfo mediaInfo = null;

        URL url;
        try {
            url = new URL(strUrl);
        } catch (MalformedURLException ex){
            return null;
        }

        HttpURLConnection conn = null;

        try {
            conn = (HttpURLConnection) url.openConnection();

            conn.setConnectTimeout(10000);
            conn.connect();

            int responseCode = conn.getResponseCode();

            // Only 301, 302 and 303 are followed, and only once; a second redirect leaves a 3xx
            // code that fails the 2xx check.
            boolean isRedirect = responseCode != HttpURLConnection.HTTP_OK &&
                    (responseCode == HttpURLConnection.HTTP_MOVED_TEMP
                            || responseCode == HttpURLConnection.HTTP_MOVED_PERM
                            || responseCode == HttpURLConnection.HTTP_SEE_OTHER);

            if (isRedirect) {

                // get redirect url from "location" header field
                strUrl = conn.getHeaderField("Location");

                // open the new connection again
                conn.disconnect();

                // strUrl now holds the Location target, so the extension checks and the stored url
                // below use the redirected address.
                conn = (HttpURLConnection) new URL(strUrl).openConnection();
                conn.setConnectTimeout(10000);
                conn.connect();

                responseCode = conn.getResponseCode();
           }

            if (responseCode >= 200 && responseCode < 300){

                final long fileSize = conn.getContentLength();

                // A positive size matching a recent find is treated as the same file reached by
                // another URL and skipped; an unknown size bypasses this check.
                if (fileSize > 0) {
                    if (MediaCache.containsSize(fileSize)) {
                        conn.disconnect();
                        return null;
                    }
                }

                String mimeType = TextUtils.isEmpty(conn.getContentType()) ? null:
                        conn.getContentType().toLowerCase();

                // Playlist URLs are recognized by extension, with or without a query string, and
                // are kept whatever type or length the server sent.
                boolean isM3u8 = strUrl.endsWith(".m3u8") || strUrl.contains(".m3u8?");

                if (isM3u8) {
                    mimeType = "application/vnd.apple.mpegurl";

                } else {
                    // Every other file needs both a content type and a positive length.
                    if (TextUtils.isEmpty(mimeType) || fileSize <= 0) {
                        conn.disconnect();
                        return null;
                    }
                    // A .mp4 extension overrides the server's type, so such files reach the filter
                    // below as video/mp4.
                    if (strUrl.endsWith(".mp4") || strUrl.contains(".mp4?")) {
                        mimeType = "video/mp4";
                    }
                    // Video smaller than 3 MiB (3145728 bytes) is dropped unless the page URL
                    // contains the exempt domain; for example, a 2000000-byte video on any other
                    // page returns null.
                    if (mimeType.startsWith("video") && !pageUrl.contains("facebook.com")
                            && fileSize < 3 * 1024 * 1024) {
                        conn.disconnect();
                        return null;
                    }
                }

                // accept only video and audio files
                if (mimeType.startsWith("audio") || mimeType.startsWith("video/mp4") ||
                        mimeType.startsWith("video/webm") ||
                        mimeType.startsWith("application/vnd.apple.mpegurl")) {
                    mediaInfo = new DownloadInfo();
                    mediaInfo.url = strUrl;
                    mediaInfo.fileName =URLUtil.guessFileName(strUrl, conn.getHeaderField
                            ("Content-Disposition"), mimeType);
                    mediaInfo.size = fileSize;
                    mediaInfo.mimeType = mimeType;
                    mediaInfo.pageUrl = pageUrl;
                    mediaInfo.title = pageTitle;
                    // isYoutube comes from the page URL, not from the media URL.
                    mediaInfo.isYoutube = !TextUtils.isEmpty(pageUrl) && pageUrl.contains
                            ("youtube.com");
                    mediaInfo.time = System.currentTimeMillis();
                    mediaInfo.domain = TextUtils.isEmpty(pageUrl) ? "" :
                            ShortcutUtils.getDomain(pageUrl);

                    // Remembering the item before the insert lets later probes in other tasks
                    // reject the same size at once.
                    MediaCache.remember(mediaInfo);
                    BrowserDao dao = new BrowserDao(BrowserApp.getInstance());
                    dao.openDatabase(true);
                    dao.insertMedia(mediaInfo);
                    dao.dbHelper.close();

                    if (!TextUtils.isEmpty(mediaInfo.domain)) {
                        AnalyticsTracker.trackEvent("Found on", mediaInfo.domain);
                    }

                }
            }

            // Every path that gets here closes the connection, whether or not media was kept.
            conn.disconnect();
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

        String[] params = (String[]) objects;

        return probeUrl(params[0], params[1], params[2]);
    }


    @Override
    protected void onPostExecute(Object result) {

        if (null != result && null != listener) {

            listener.onResult((DownloadInfo) result);

        }

    }


}
