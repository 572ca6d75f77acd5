package app.browser2;

import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Message;
import android.view.View;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import i.gh.mt.am.extractor.DownloadInfo;

/**
 * UI host that TabManager drives. Only one is current at a time, set through
 * TabManager.setCurrentCallback.
 */
public interface TabCallback {
    void hideCustomView();

    /**
     * Called by TabManager.hideOtherCallback when a different callback takes over.
     */
    void hide();

    void refresh();

    void updateTitle(String title);

    void updateUrl(String url);

    void openUrl(String url, boolean newTab);

    void onTabRemoved(AlbumListener albumListener);

    void onTabUpdated(AlbumListener albumListener);

    void showMessage(String message);

    /**
     * TabManager.selectTab calls this only while isShowing returns true.
     */
    void showTab(AlbumListener albumListener);

    void onTabAdded(AlbumListener albumListener);

    boolean isFullscreen();

    boolean isShowing();

    void updateTabs();

    void onDownloadRequested(DownloadInfo downloadInfo);

    void showFileChooser(ValueCallback<Uri[]> valueCallback, WebChromeClient.FileChooserParams fileChooserParams);

    void openFileChooser(ValueCallback<Uri> valueCallback);

    void updateFavicon(Bitmap bitmap);

    void updateProgress(int progress);

    void handleIntent(Intent intent);

    void onCreateWindow(WebView webView, boolean isDialog, Message message);

    boolean showCustomViewWithOrientation(View view, int requestedOrientation, WebChromeClient.CustomViewCallback customViewCallback);

    boolean showCustomView(View view, WebChromeClient.CustomViewCallback customViewCallback);

    void loadUrl(String url);

    void setLoading(boolean loading);

    void closeWindow();
}
