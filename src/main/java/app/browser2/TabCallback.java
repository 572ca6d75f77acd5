/*
 * Declares the calls a tab host receives; TabManager keeps one host as its current callback and
 * forwards tab selection, hiding and incognito changes to it.
 */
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

public interface TabCallback {
    void hideCustomView();

    /**
     * TabManager.hideOtherCallback calls this on the current host when a different callback asks
     * to be shown, so the previous UI can step back.
     */
    void onHideUi();

    /**
     * TabManager.refreshBubbleTab calls this only when the current host is a BubbleService.
     */
    void onIncognitoChanged();

    void setTabTitle(String title);

    void setUrl(String url);

    void openUrlInNewTab(String url, boolean foreground);

    void onTabClosed(AlbumListener albumListener);

    void onTabChanged(AlbumListener albumListener);

    void loadUrlInCurrentTab(String url);

    /**
     * TabManager.selectTab calls this only while isActive returns true.
     */
    void selectTab(AlbumListener albumListener);

    void onTabAttached(AlbumListener albumListener);

    boolean isBubbleMode();

    /**
     * Gates TabManager.selectTab: while this returns false, selection still changes inside
     * TabManager but the host is not told.
     */
    boolean isActive();

    void onMediaFound();

    void onDownloadRequested(DownloadInfo downloadInfo);

    void onShowFileChooser(ValueCallback<Uri[]> valueCallback, WebChromeClient.FileChooserParams fileChooserParams);

    void openFileChooser(ValueCallback<Uri> valueCallback);

    void onFaviconReceived(Bitmap bitmap);

    void onProgressChanged(int progress);

    void onIntentReceived(Intent intent);

    void onCreateWindow(WebView webView, boolean isUserGesture, Message resultMsg);

    boolean onShowCustomViewWithOrientation(View view, int requestedOrientation, WebChromeClient.CustomViewCallback customViewCallback);

    boolean onShowCustomView(View view, WebChromeClient.CustomViewCallback customViewCallback);

    void showUrl(String url);

    void openNewTabPage(boolean incognito);

    void onClose();

    void updateSuggestions();

    void onLongPressUrl(String url);
}
