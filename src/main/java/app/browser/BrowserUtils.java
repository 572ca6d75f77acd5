/*
 * Static helpers that act on the tab TabManager reports as current. They build the link context
 * menu, open new tabs or windows next to the current tab, load URLs into it, fill the URL bar and
 * check whether the page is real content. Tabs are handled as AlbumListener. Only AmazeWebView
 * tabs are treated as live pages, while a TabView has its web view swapped for a fresh one. New
 * web views take the incognito state of the current tab.
 */
package app.browser;

import android.content.Context;
import android.os.Message;
import android.support.v7.app.AlertDialog;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.URLUtil;
import android.webkit.WebView;
import android.webkit.WebView.HitTestResult;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.sibimobilelab.amazebrowses.R;

import amaze.view.AmazeWebView;
import amaze.view.TabView;
import amaze.view.TextItemAdapter;
import amaze.view.ToastHelper;

import app.browser2.AlbumListener;
import app.browser2.TabCallback;
import app.browser2.TabManager;

import i.gh.mt.am.extractor.DownloadInfo;

import java.util.ArrayList;
import java.util.List;

public final class BrowserUtils {


    /**
     * Returns null when the current tab is not a web view, or when no href is passed and the hit
     * test gives no extra. Otherwise it returns the created but unshown dialog, and the caller
     * must show it. The "save" entry is offered only for image hits.
     */
    public static AlertDialog showLinkContextDialog(final Context context, final TabCallback callback, String extraLinkHref) {
        AlertDialog alertDialog = null;
        final AlbumListener tab = TabManager.getCurrentTab();

        if (!(tab instanceof AmazeWebView)) {
            return null;
        }
        final HitTestResult result = ((AmazeWebView) tab).getHitTestResult();

        final List<String> items = new ArrayList<>();
        items.add(context.getString(R.string.main_menu_new_tab));
        items.add(context.getString(R.string.main_menu_copy_link));
        if (result != null && result.getType() == HitTestResult.IMAGE_TYPE) {
            items.add(context.getString(R.string.main_menu_save));
        }
        final AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setCancelable(true);
        final View customView = LayoutInflater.from(context).inflate(R.layout.dialog_list, null, false);
        builder.setView(customView);
        final TextView title = customView.findViewById(R.id.dialog_title);
        final ListView list = customView.findViewById(R.id.dialog_list);
        final TextItemAdapter adapter = new TextItemAdapter(context, items);
        list.setAdapter(adapter);
        adapter.notifyDataSetChanged();
        alertDialog = builder.create();
        // An explicit href wins over the hit test's extra; with neither there is no link to act
        // on.
        if (extraLinkHref == null && (result == null || result.getExtra() == null)) {
            return null;
        }
        String url = null;
        if (extraLinkHref == null) {
            url = result.getExtra();
        } else {
            url = extraLinkHref;
        }
        // The title row is shown only for a non-empty URL.
        if (!TextUtils.isEmpty(url)) {
            title.setVisibility(View.VISIBLE);
            title.setText(url);
        }
        final AlertDialog finalAlertDialog = alertDialog;
        final String finalUrl = url;
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Actions are matched by label text, not position, because the optional save entry
                // changes the item list.
                final String label = items.get(position);
                if (label.equals(context.getString(R.string.main_menu_new_tab))) {
                    callback.openUrlInNewTab(finalUrl, false);
                    ToastHelper.showToast(context, R.string.toast_new_tab_successful);
                } else if (label.equals(context.getString(R.string.main_menu_copy_link))) {
                    ShortcutUtils.copyLink(context, finalUrl);
                } else if (label.equals(context.getString(R.string.main_menu_save))) {
                    DownloadInfo info = new DownloadInfo();
                    info.url = finalUrl;
                    info.fileName = URLUtil.guessFileName(finalUrl, "", "image/*");
                    info.mimeType = "image/*";
                    callback.onDownloadRequested(info);
                }
                // Any item choice closes the dialog.
                finalAlertDialog.hide();
                finalAlertDialog.dismiss();
            }
        });
        return alertDialog;
    }


    /**
     * Returns null unless a result message is given. The new web view takes the current tab's
     * incognito state, so a current tab must exist whenever resultMsg is non-null.
     */
    public static AlbumListener openWindow(Context context, String title, Message resultMsg) {
        // No url is ever passed in here; the new window is filled through the message transport
        final String url = null;
        AmazeWebView amazeWebView = null;
        if (!TextUtils.isEmpty(url) || resultMsg != null) {
            AlbumListener tab = TabManager.getCurrentTab();

            amazeWebView = new AmazeWebView.Creator(context, tab.isIncognito()).webView;
            amazeWebView.setAlbumTitle(title);

            // Inserted right after the opener and not brought to the front, so the opener stays in
            // view.
            TabManager.addTab(amazeWebView, TabManager.getTabIndex(tab) + 1, false);
            if (!TextUtils.isEmpty(url)) {
                amazeWebView.loadUrl(url);
            } else if (resultMsg != null) {
                // resultMsg.obj must hold a WebViewTransport; the view has to be set on it before
                // sendToTarget so the requesting page loads into this new web view.
                final WebView.WebViewTransport transport = (WebView.WebViewTransport) resultMsg.obj;
                transport.setWebView(amazeWebView);
                resultMsg.sendToTarget();
            }
        }
        return amazeWebView;
    }


    /**
     * Loading starts before the tab is added. With no current tab the new tab is added through the
     * two-argument addTab; otherwise it goes right after the current one.
     */
    public static AlbumListener openNewTab(Context context, String url, boolean foreground) {
        AlbumListener currentTab = TabManager.getCurrentTab();

        AmazeWebView webView = new AmazeWebView.Creator(context, TabManager.isCurrentIncognito()).webView;
        webView.loadUrl(url);
        if (currentTab == null) {
            TabManager.addTab(webView, foreground);
        } else {
            TabManager.addTab(webView, TabManager.getTabIndex(currentTab) + 1, foreground);
        }
        return webView;
    }


    /**
     * Does nothing for a null dialog or a dialog without a window. Copying the existing attributes
     * keeps everything but the size, which becomes WRAP_CONTENT. TYPE_SYSTEM_ALERT places the
     * dialog above other apps, which needs the overlay permission checked in
     * PermissionUtils.canDrawOverlays.
     */
    public static void showAsOverlay(AlertDialog alertDialog) {
        if (null == alertDialog) {
            return;
        }
        final Window window = alertDialog.getWindow();
        if (null != window) {
            final WindowManager.LayoutParams attributes = window.getAttributes();
            final WindowManager.LayoutParams layoutParams = new WindowManager.LayoutParams();
            layoutParams.copyFrom(attributes);
            layoutParams.width = ViewGroup.LayoutParams.WRAP_CONTENT;
            layoutParams.height = ViewGroup.LayoutParams.WRAP_CONTENT;
            window.setAttributes(layoutParams);
            window.setType(WindowManager.LayoutParams.TYPE_SYSTEM_ALERT);
            alertDialog.show();
        }
    }

    /**
     * Leaves the field alone while it has focus so text the user is typing is not overwritten; a
     * null url clears it.
     */
    public static void setUrlText(String url, EditText urlText) {
        if (urlText.hasFocus()) {
            return;
        }
        if (url != null) {
            urlText.setText(ShortcutUtils.formatUrl(url), EditText.BufferType.SPANNABLE);
        } else {
            urlText.setText(null);
        }
        urlText.clearFocus();
    }

    public static boolean hasValidPage() {
        final AlbumListener tab = TabManager.getCurrentTab();
        if (tab == null || !(tab instanceof AmazeWebView)) {
            return false;
        }
        final AmazeWebView amazeWebView = (AmazeWebView) tab;
        final String title = amazeWebView.getTitle();
        final String url = amazeWebView.getUrl();
        if (title == null || title.isEmpty() || url == null || url.isEmpty() || url.startsWith("about:")
                || url.startsWith("mailto:") || url.startsWith("intent://")) {
            return false;
        }
        return true;
    }

    /**
     * Returns true only when a TabView got a new web view. Loading into an existing web view
     * returns false even though the load happens. A missing tab or callback also returns false,
     * and so does an unknown tab type, which shows an error toast.
     */
    public static boolean loadUrlInCurrentTab(Context context, String url) {
        final AlbumListener tab = TabManager.getCurrentTab();
        final TabCallback callback = TabManager.getCurrentCallback();
        boolean isNewWebView = false;
        if (tab == null || callback == null) {
            return false;
        }
        AmazeWebView newTab = null;
        if (tab instanceof AmazeWebView) {
            final AmazeWebView webView = ((AmazeWebView) tab);
            webView.loadUrl(url);
            callback.selectTab(tab);
        } else if (tab instanceof TabView) {
            // The old web view is destroyed and detached first so the TabView never keeps a
            // destroyed view.
            final AmazeWebView webView = ((TabView) tab).getAmazeWebView();
            if (webView != null) {
                webView.destroy();
                ((TabView) tab).setAmazeWebView(null);
            }
            newTab = new AmazeWebView.Creator(context, tab.isIncognito()).webView;
            // The replacement is put in the tab's place before the URL is loaded into it.
            TabManager.replaceTab(tab, newTab);
            newTab.loadUrl(url);
            isNewWebView = true;
        } else {
            ToastHelper.showToast(context, R.string.toast_load_error);
        }
        return isNewWebView;
    }

}
