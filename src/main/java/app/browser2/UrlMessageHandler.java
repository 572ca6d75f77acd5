/*
 * Receives the link message requested by LongPressGestureListener and passes its "url" entry to
 * the current tab callback's onLongPressUrl.
 */
package app.browser2;

import android.os.Handler;
import android.os.Message;

import amaze.view.AmazeWebView;

public final class UrlMessageHandler extends Handler {
    private AmazeWebView webView;

    public UrlMessageHandler(AmazeWebView webView) {
        this.webView = webView;
    }

    @Override
    public final void handleMessage(Message msg) {
        super.handleMessage(msg);
        // Reads only the url key; the title and src in the same bundle are ignored.
        TabManager.getCurrentCallback().onLongPressUrl(msg.getData().getString("url"));
    }
}
