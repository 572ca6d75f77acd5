/*
 * Turns each WebView download request into a DownloadInfo record and passes it to
 * AmazeWebView.dispatchMedia. The record holds the guessed file name, size, MIME type, page URL,
 * title, time and domain. Nothing is dispatched unless the app context from ExternalIntents is an
 * Activity.
 */
package app.browser2;

import android.app.Activity;
import android.content.Context;
import android.text.TextUtils;
import android.webkit.DownloadListener;
import android.webkit.URLUtil;

import app.browser.ExternalIntents;
import app.browser.ShortcutUtils;
import i.gh.mt.am.extractor.DownloadInfo;
import amaze.view.AmazeWebView;

public final class DownloadHandler implements DownloadListener {
    private Context context;
    private AmazeWebView webView;

    public DownloadHandler(AmazeWebView webView) {
        this.webView = webView;
        context = webView.getContext();
    }

    @Override
    public final void onDownloadStart(String url, String userAgent, String contentDisposition, String mimetype, long contentLength) {

        Context context = ExternalIntents.getAppContext();
        // A null or non-Activity context drops the download without notice; this local shadows the
        // field.
        if (context == null || !(context instanceof Activity)) return;

        DownloadInfo download = new DownloadInfo();
        download.url = url;
        // The name comes from Content-Disposition when present, otherwise from the URL and MIME
        // type.
        download.fileName = URLUtil.guessFileName(url, contentDisposition, mimetype);
        download.size = contentLength;
        download.mimeType = mimetype;
        download.pageUrl = webView.getUrl();
        download.title = webView.getTitle();

        // Plain substring test, so any page URL containing "youtube.com" counts.
        download.isYoutube = !TextUtils.isEmpty(download.pageUrl) && download.pageUrl.contains("youtube.com");
        download.time = System.currentTimeMillis();

        // With no page URL the domain is an empty string rather than null.
        download.domain = TextUtils.isEmpty(download.pageUrl) ? "" : ShortcutUtils.getDomain(download.pageUrl);
        AmazeWebView.dispatchMedia(download);
    }
}
