/*
 * Finds downloadable MP4 videos on pages from two specific sites by fetching the page HTML and
 * scanning it for player setup calls. doInBackground matches the page URL against the two site
 * patterns, downloads the HTML with fetchPageHtml and takes the title from the title tag. It then
 * probes each URL that videoUrlPattern finds through fetchMediaInfo. Each accepted video is
 * remembered in MediaCache and inserted into the database as soon as it is found, and
 * onPostExecute hands a non-empty list to the ResultListener.
 */
package i.gh.mt.am.extractor;

import android.os.AsyncTask;
import android.text.TextUtils;
import android.webkit.URLUtil;

import app.prefs.BrowserApp;
import app.browser.AnalyticsTracker;
import app.browser.ShortcutUtils;
import i.gh.mt.am.db.BrowserDao;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class VideoSearchTask extends AsyncTask {

    private static final String tag = VideoSearchTask.class.getSimpleName();

    private ResultListener listener = null;

    public interface ResultListener {
        public void onVideosFound(List<DownloadInfo> videos);
    }

    public VideoSearchTask(ResultListener listener) {
        this.listener = listener;
    }

    /**
     * Page-URL patterns for the two supported sites; find() is used, so a match anywhere in the
     * URL counts.
     */
    private final Pattern xvideosPattern = Pattern.compile("https?://(?:www\\.)?xvideos\\.com/video([0-9]+)");
    private final Pattern xnxxPattern = Pattern.compile("https?://(?:video|www)\\.xnxx\\.com/video-?([0-9a-z]+)");
    /**
     * Group 1 captures the title text before the site suffix that follows a spaced hyphen.
     */
    private final Pattern titlePattern = Pattern.compile("<title>(.*?)\\s+-\\s+(XVID|XNXX.COM)");
    /**
     * Group 1 tells the low- or high-quality call apart, group 2 is the opening quote, and group 3
     * is the URL up to the matching closing quote through the back-reference, so a single-quoted
     * URL is not cut at a double quote.
     */
    private final Pattern videoUrlPattern = Pattern.compile("setVideo(UrlLow|UrlHigh)\\(([\"'])(http.+?)\\2\\)");


    /**
     * Follows the same acceptance path as StreamProbeTask.probeUrl, but more strictly: it follows
     * no redirects, requires a positive length and a type, skips sizes in MediaCache and keeps
     * only video/mp4.
     */
    private static DownloadInfo fetchMediaInfo(String strUrl, final String pageUrl, final String pageTitle) {

        DownloadInfo mediaInfo = null;

        URL url;
        try {
            url = new URL(strUrl);
        } catch (MalformedURLException ex){
            return mediaInfo;
        }

        HttpURLConnection conn = null;

        try {
            conn = (HttpURLConnection) url.openConnection();

            conn.setConnectTimeout(10000);
            conn.connect();

            final int responseCode = conn.getResponseCode();

            if (responseCode >= 200 && responseCode < 300) {

                final long fileSize = conn.getContentLength();

                String mimeType = TextUtils.isEmpty(conn.getContentType()) ? null:
                        conn.getContentType().toLowerCase();

                // Duplicates are judged by size against MediaCache, so a page's low- and
                // high-quality URLs are both kept only when their sizes differ.
                if (fileSize <= 0 || TextUtils.isEmpty(mimeType) || MediaCache.containsSize(fileSize)) {
                    conn.disconnect();
                    return null;
                }

                if (mimeType.startsWith("video/mp4")) {
                    mediaInfo = new DownloadInfo();
                    mediaInfo.url = strUrl;
                    mediaInfo.fileName = URLUtil.guessFileName(strUrl, conn.getHeaderField
                            ("Content-Disposition"), mimeType);
                    mediaInfo.size = fileSize;
                    mediaInfo.mimeType = mimeType;
                    mediaInfo.pageUrl = pageUrl;
                    mediaInfo.title = pageTitle;
                    mediaInfo.isYoutube = false;
                    mediaInfo.time = System.currentTimeMillis();
                    mediaInfo.domain = TextUtils.isEmpty(pageUrl) ? "" :
                            ShortcutUtils.getDomain(pageUrl);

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

            conn.disconnect();
        } catch (IOException ex) {

            if (null != conn){
                conn.disconnect();
            }
            mediaInfo = null;
        }

        return mediaInfo;

    }

    /**
     * Reads the whole response into one string with line breaks dropped, so the patterns run over
     * a single continuous text. Each line is also echoed to standard output, and any error returns
     * null.
     */
    private static String fetchPageHtml(final String strUrl){


        StringBuilder pageContent = new StringBuilder();
        String line;

        URL url;
        InputStream stream = null;
        try {
            url = new URL(strUrl);

            stream = url.openStream();

            // InputStreamReader uses the default charset, which is UTF-8 on Android.
            BufferedReader br = new BufferedReader(new InputStreamReader(stream));

            while ((line = br.readLine()) != null){
                System.out.println(line);
                pageContent.append(line);
            }

        } catch (MalformedURLException e) {
            e.printStackTrace();
            return null;
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        } finally {
            if (stream != null) {
                try {
                    stream.close();
                } catch (IOException e) {

                }
            }
        }
        return pageContent.toString();
    }

    @Override
    protected Object doInBackground(Object[] objects) {
        String[] params = (String[]) objects;

        final String pageUrl = params[0];

        // Pages on any other site return null without network access.
        if (xvideosPattern.matcher(pageUrl).find() || xnxxPattern.matcher(pageUrl).find()) {
            final String pageHtml = fetchPageHtml(pageUrl);
            Matcher matcher;
            if (!TextUtils.isEmpty(pageHtml)) {
                List<DownloadInfo> videos = new ArrayList<>();
                String title = null;
                matcher = titlePattern.matcher(pageHtml);
                if (matcher.find()) {
                    title = matcher.group(1);
                }
                matcher = videoUrlPattern.matcher(pageHtml);
                while (matcher.find()) {
                    // Matches are probed one after another on this thread, each with its own
                    // ten-second connect timeout, so run time grows with the number of URLs found.
                    final DownloadInfo mediaInfo = fetchMediaInfo(matcher.group(3), pageUrl, title);
                    if (mediaInfo != null) {
                        videos.add(mediaInfo);
                    }
                }

                // An empty result becomes null so that onPostExecute skips the listener.
                return videos.isEmpty() ? null : videos;
            }
        }

        return null;
    }


    @Override
    protected void onPostExecute(Object result) {

        if (null != result && null != listener) {

            listener.onVideosFound((List<DownloadInfo>) result);

        }


    }
}
