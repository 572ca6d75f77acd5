/*
 * Routes WebView chrome events for one AmazeWebView. Window creation, full-screen custom views and
 * file choosers go to TabManager's current callback. Progress, favicon and title updates go to the
 * wrapped view. onCreateWindow and onShowFileChooser skip super and return true, which claims the
 * event for the app. The other overrides forward the event and also call super.
 */
package app.browser2;

import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Message;
import android.view.View;
import android.webkit.GeolocationPermissions;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

import app.prefs.AppSettings;
import amaze.view.AmazeWebView;

public class BrowserChromeClient extends WebChromeClient {
    private static final String TAG = BrowserChromeClient.class.getSimpleName();
    /**
     * Receives progress, icon and title updates; it is fixed at construction.
     */
    private AmazeWebView webView;

    public BrowserChromeClient(AmazeWebView webView) {
        this.webView = webView;
    }

    @Override
    public void onCloseWindow(WebView window) {
        super.onCloseWindow(window);
    }

    @Override
    public boolean onCreateWindow(WebView view, boolean isDialog, boolean isUserGesture, Message resultMsg) {

        // Returning true tells WebView that the host creates the new window, so the current
        // callback must complete resultMsg; isDialog is ignored.
        TabManager.getCurrentCallback().onCreateWindow(view, isUserGesture, resultMsg);
        return true;
    }

    @Override
    public void onGeolocationPermissionsShowPrompt(String origin, GeolocationPermissions.Callback callback) {

        super.onGeolocationPermissionsShowPrompt(origin, callback);
    }

    @Override
    public void onHideCustomView() {
        TabManager.getCurrentCallback().hideCustomView();

        super.onHideCustomView();
    }

    @Override
    public void onProgressChanged(WebView view, int newProgress) {

        super.onProgressChanged(view, newProgress);

        webView.onProgress(newProgress);
        // The setting is read on every progress update, so media probing runs repeatedly while a
        // page loads, not once per page.
        if (AppSettings.isMediaDetectionEnabled()) {
            webView.probeMediaElements();
        }
    }

    @Override
    public void onReceivedIcon(WebView view, Bitmap icon) {

        super.onReceivedIcon(view, icon);

        webView.updateThumbnail(icon);
    }

    @Override
    public void onReceivedTitle(WebView view, String title) {


        super.onReceivedTitle(view, title);

        // Title and the view's current URL are stored together, so the URL is the one loaded when
        // the title arrives.
        webView.setPageContent(title, view.getUrl());
    }

    @Override
    public void onShowCustomView(View view, int requestedOrientation, CustomViewCallback callback) {
        TabManager.getCurrentCallback().onShowCustomViewWithOrientation(view, requestedOrientation, callback);


        super.onShowCustomView(view, requestedOrientation, callback);
    }

    @Override
    public void onShowCustomView(View view, CustomViewCallback callback) {
        TabManager.getCurrentCallback().onShowCustomView(view, callback);


        super.onShowCustomView(view, callback);
    }

    @Override
    public boolean onShowFileChooser(WebView webView, ValueCallback<Uri[]> filePathCallback, FileChooserParams fileChooserParams) {

        TabManager.getCurrentCallback().onShowFileChooser(filePathCallback, fileChooserParams);
        // Returning true commits the app to invoking filePathCallback later; the current callback
        // now owns it.
        return true;    }

    /**
     * Not an override; all three overloads hand on only the single-Uri callback and ignore
     * acceptType and capture.
     */
    public void openFileChooser(ValueCallback<Uri> uploadMsg) {

        TabManager.getCurrentCallback().openFileChooser(uploadMsg);
    }

    public void openFileChooser(ValueCallback<Uri> uploadMsg, String acceptType) {

        TabManager.getCurrentCallback().openFileChooser(uploadMsg);
    }

    public void openFileChooser(ValueCallback<Uri> uploadMsg, String acceptType, String capture) {

        TabManager.getCurrentCallback().openFileChooser(uploadMsg);
    }
}
