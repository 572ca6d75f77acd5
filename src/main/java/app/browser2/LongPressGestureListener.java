/*
 * Turns a long press on the WebView into a request for the link under the finger, and skips long
 * presses that follow a double tap.
 */
package app.browser2;

import android.os.Message;
import android.view.GestureDetector;
import android.view.MotionEvent;

import amaze.view.AmazeWebView;

public final class LongPressGestureListener extends GestureDetector.SimpleOnGestureListener {
    private boolean longPressEnabled = true;
    private AmazeWebView webView;

    public LongPressGestureListener(AmazeWebView webView) {
        this.webView = webView;
    }

    @Override
    public final boolean onDoubleTapEvent(MotionEvent e) {
        // Cleared on a double tap and set again by the next onShowPress, so holding after a double
        // tap requests no link.
        longPressEnabled = false;
        return false;
    }

    @Override
    public final void onLongPress(MotionEvent e) {
        if (longPressEnabled) {
            // Ask the WebView for the link under the press; the result is delivered to the url handler
            Message message = webView.urlHandler.obtainMessage();
            if (message != null) {
                message.setTarget(webView.urlHandler);
            }
            // WebView fills the message's data with the link's url, title and src and sends it to
            // urlHandler.
            webView.requestFocusNodeHref(message);
        }
    }

    @Override
    public final void onShowPress(MotionEvent e) {
        longPressEnabled = true;
    }
}
