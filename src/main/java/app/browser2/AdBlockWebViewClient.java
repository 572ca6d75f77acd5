package app.browser2;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import amaze.view.AmazeWebView;
import amaze.view.WebViewResultListener;
import app.browser.ExternalIntents;
import app.browser.ShortcutUtils;
import app.browser.UrlClassifier;
import app.prefs.AppSettings;
import i.gh.mt.am.extractor.VideoSearchTask;

import java.io.ByteArrayInputStream;

/**
 * The tab's WebViewClient. While adBlockEnabled, requests to hosts.txt hosts get an empty answer
 * unless currentHost is whitelisted. Each page sets the tab's parserFlag by site type, and loaded
 * resources go to media detection. URLs an app claims go to that app.
 */
public class AdBlockWebViewClient extends WebViewClient {
    private AmazeWebView webView;
    public boolean adBlockEnabled = true;
    public String currentHost;

    public AdBlockWebViewClient(AmazeWebView webView) {
        this.webView = webView;
    }

    @Override
    public void onPageStarted(WebView view, String url, Bitmap favicon) {
        super.onPageStarted(view, url, favicon);
        currentHost = ShortcutUtils.getDomain(url);
        webView.parserFlag = UrlClassifier.getSiteType(url, currentHost);
        // A new page gets its own history row.
        webView.historySaved = false;
        if (webView.parserFlag == 258 && AppSettings.isMediaDetectionEnabled()) {
            new VideoSearchTask(new WebViewResultListener(webView)).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new String[]{url});
        }
    }

    @Override
    public void onLoadResource(WebView view, String url) {
        super.onLoadResource(view, url);
        if (AppSettings.isMediaDetectionEnabled()) {
            webView.checkMediaUrl(url);
        }
    }

    @Override
    public WebResourceResponse shouldInterceptRequest(WebView view, String url) {
        if (adBlockEnabled && (currentHost == null || !HostWhitelist.matchesWhitelist(currentHost))
                && HostWhitelist.isAdHost(url)) {
            return new WebResourceResponse("text/plain", "UTF-8", new ByteArrayInputStream(new byte[0]));
        }
        return super.shouldInterceptRequest(view, url);
    }

    @Override
    public boolean shouldOverrideUrlLoading(WebView view, String url) {
        Intent intent = ExternalIntents.resolveIntentUrl(view.getContext(), view, url);
        if (intent == null) {
            return false;
        }
        // The bubble starts it from a service, which needs a new task.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        AmazeWebView.dispatchIntent(intent);
        return true;
    }
}
