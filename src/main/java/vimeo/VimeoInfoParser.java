/*
 * Reads a Vimeo player config JSON, takes the video title, and starts a thread that probes each
 * progressive file URL with an HTTP request. A URL that answers 2xx with a usable MP4 or HLS type
 * is stored in the browser database as a DownloadInfo and then passed to the listener's onSuccess
 * on that probe thread. Parsing starts from the constructor, so title, pageUrl and listener are
 * set before any thread reads them.
 */
package vimeo;

import android.support.annotation.NonNull;
import android.text.TextUtils;
import android.webkit.URLUtil;

import app.prefs.BrowserApp;
import app.browser.ShortcutUtils;
import i.gh.mt.am.db.BrowserDao;
import i.gh.mt.am.extractor.DownloadInfo;
import i.gh.mt.am.extractor.MediaCache;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class VimeoInfoParser {


    private static final String TAG = VimeoInfoParser.class.getSimpleName();

    private String title;
    private VideoListener listener;
    private String pageUrl = "unknown";


    protected VimeoInfoParser(String pageUrl, @NonNull String contents, VideoListener listener) {
        this.pageUrl = pageUrl;
        this.listener = listener;
        parseConfig(contents);
    }


    /**
     * A missing key throws JSONException, which is only printed, and the listener hears nothing.
     * Because quality is also required, a later entry without it stops the loop, while threads
     * already started for earlier entries keep running.
     */
    private void parseConfig(String contents) {
        try {
            JSONObject config = new JSONObject(contents);

            JSONObject videoInfo = config.getJSONObject("video");
            this.title = videoInfo.getString("title");

            JSONObject request = config.getJSONObject("request");
            JSONObject files = request.getJSONObject("files");
            JSONArray progressive = files.getJSONArray("progressive");

            int progressiveLength = progressive.length();

            JSONObject entry;
            for (int i = 0; i < progressiveLength; ++i) {

                entry = progressive.getJSONObject(i);
                String videoUrl = entry.getString("url");
                entry.getString("quality");

                new ProbeThread(videoUrl).start();
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    private final class ProbeThread extends Thread {

        String url;

        public ProbeThread(String url) {
            this.url = url;
        }

        @Override
        public void run() {
            // Runs on the probe thread, so onSuccess is called off the caller's thread, once for
            // each file that passes the probe.
            DownloadInfo downloadInfo = probeFile(url, pageUrl, title);
            if (downloadInfo != null && listener != null)
                listener.onSuccess(downloadInfo);
        }
    }

    private static DownloadInfo probeFile(String url, final String pageUrl, String title) {

        HttpURLConnection con = null;
        DownloadInfo mediaInfo = null;
        try {
            con = (HttpURLConnection) new URL(url).openConnection();
            con.setConnectTimeout(10000);
            con.connect();

            final int responseCode = con.getResponseCode();
            if (responseCode < 200 || responseCode >= 300) {
                con.disconnect();
                return null;
            }
            // getContentLength returns -1 when the length is unknown. That skips the cache check
            // here, and a file that is not HLS is then rejected below.
            long size = con.getContentLength();
            if (size > 0 && MediaCache.containsSize(size)) {
                con.disconnect();
                return null;
            }

            String mime = TextUtils.isEmpty(con.getContentType()) ? null : con.getContentType().toLowerCase();
            // HLS URLs are accepted whatever type or length the server reports. Other URLs need a
            // type and a positive length, and a .mp4 path overrides the type. Example: a .mp4?x=1
            // URL served as application/octet-stream with length 5000 becomes video/mp4, while the
            // same response from a URL without .mp4 fails the prefix check below.
            if (url.endsWith(".m3u8") || url.contains(".m3u8?")) {
                mime = "application/vnd.apple.mpegurl";
            } else if (!TextUtils.isEmpty(mime) && size > 0) {
                if (url.endsWith(".mp4") || url.contains(".mp4?")) {
                    mime = "video/mp4";
                }
            } else {
                con.disconnect();
                return null;
            }

            if (mime.startsWith("video/mp4") || mime.startsWith("application/vnd.apple.mpegurl")) {
                mediaInfo = new DownloadInfo();
                mediaInfo.url = url;
                mediaInfo.fileName = URLUtil.guessFileName(url, con.getHeaderField("Content-Disposition"), mime);
                mediaInfo.size = size;
                mediaInfo.mimeType = mime;
                mediaInfo.pageUrl = pageUrl;
                mediaInfo.title = title;
                mediaInfo.isYoutube = !TextUtils.isEmpty(pageUrl) && pageUrl.contains("youtube.com");
                mediaInfo.time = System.currentTimeMillis();
                mediaInfo.domain = TextUtils.isEmpty(pageUrl) ? "" : ShortcutUtils.getDomain(pageUrl);
                // The record is written to the database before onSuccess is called, with a new DAO
                // opened and closed for each file.
                BrowserDao dao = new BrowserDao(BrowserApp.getInstance());
                dao.openDatabase(true);
                dao.insertMedia(mediaInfo);
                dao.database.close();
            }
        } catch (MalformedURLException e) {
            return null;
        } catch (IOException e) {
            if (con != null) con.disconnect();
            return null;
        }
        con.disconnect();
        return mediaInfo;
    }
}
