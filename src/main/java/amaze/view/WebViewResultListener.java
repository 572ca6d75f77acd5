/*
 * Passes each video a VideoSearchTask finds to the wrapped AmazeWebView's onResult, in list order.
 * An empty list does nothing.
 */
package amaze.view;

import i.gh.mt.am.extractor.DownloadInfo;
import i.gh.mt.am.extractor.VideoSearchTask;

import java.util.List;

public final class WebViewResultListener implements VideoSearchTask.ResultListener {
    final AmazeWebView webView;

    public WebViewResultListener(AmazeWebView amazeWebView) {
        webView = amazeWebView;
    }

    @Override
    public final void onVideosFound(List<DownloadInfo> videos) {
        for (DownloadInfo downloadInfo : videos) {
            webView.onResult(downloadInfo);
        }
    }
}
