/*
 * Static helpers for the browser UI that hold no state of their own. Address input becomes a URL,
 * or a search URL chosen by the search engine setting, and URLs are rendered as HTML with the host
 * emphasised. The clearing methods empty one BrowserDao table, the cache folder, the cookies, or
 * the WebView form and password stores. The shortcut methods build an icon from a tab cover or the
 * default favicon, then broadcast a launcher install intent that reopens the URL in
 * BrowserActivity.
 */
package app.browser;

import android.app.DownloadManager;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;
import android.util.Patterns;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.URLUtil;
import android.webkit.WebViewDatabase;

import com.sibimobilelab.amazebrowses.R;

import amaze.view.AmazeWebView;
import app.browser2.AlbumListener;
import app.browser2.HostWhitelist;
import app.prefs.AppSettings;
import i.gh.mt.am.browser.BrowserActivity;
import i.gh.mt.am.db.BrowserDao;
import i.gh.mt.am.extractor.DownloadInfo;

import java.io.File;
import java.net.URISyntaxException;

/**
 * URL helpers, clipboard, clearing of browsing data, home-screen shortcuts and tab covers.
 */
public final class ShortcutUtils {
    /** Pages of this host are parsed for its video config (site type 260). */
    public static final String VIMEO_HOST = "vimeo.com";

    /** By the search engine setting; 5 (custom) and unknown values use the first. */
    private static final String[] SEARCH_URLS = {
            "https://www.google.com/search?q=", "https://www.bing.com/search?q=",
            "https://search.yahoo.com/search?p=", "https://duckduckgo.com/?q=", "https://www.baidu.com/s?wd="};

    private static final String GREY = "<font color='#9E9E9E'>";

    /** A URL (with or without scheme) is returned as one; anything else becomes a search. */
    public static String toSearchUrl(Context context, String input) {
        // A string with a scheme that URLUtil accepts, or a mailto or intent link, is passed
        // through unchanged.
        if (URLUtil.isValidUrl(input) || input.startsWith("mailto:") || input.startsWith("intent:")) {
            return input;
        }
        if (!input.contains(" ") && Patterns.WEB_URL.matcher(input).matches()) {
            return "http://" + input;
        }
        int engine = AppSettings.getSearchEngine();
        return SEARCH_URLS[engine >= 0 && engine < SEARCH_URLS.length ? engine : 0] + Uri.encode(input);
    }

    /** The URL for the address bar, its host standing out. */
    public static CharSequence formatUrl(String url) {
        return android.text.Html.fromHtml(urlToHtml(url));
    }

    /** The whole URL as HTML, scheme and path greyed. */
    public static String urlToHtml(String url) {
        int scheme = url.indexOf("://");
        int hostStart = scheme < 0 ? 0 : scheme + 3;
        int hostEnd = url.indexOf('/', hostStart);
        if (hostEnd < 0) hostEnd = url.length();
        return GREY + escapeHtml(url.substring(0, hostStart)) + "</font>" + escapeHtml(url.substring(hostStart, hostEnd))
                + GREY + escapeHtml(url.substring(hostEnd)) + "</font>";
    }

    public static String escapeHtml(String text) {
        // Each piece is escaped before the font tags are added, so characters such as & or < in a
        // URL stay text when Html.fromHtml parses it.
        return TextUtils.htmlEncode(text);
    }

    public static String getHost(String url) {
        // Null in gives null out, and Uri.getHost also gives null for a URL without an authority.
        return url == null ? null : Uri.parse(url).getHost();
    }

    /** The host without "www.", as HostWhitelist.extractDomain gives it, or null when it cannot be parsed. */
    public static String getDomain(String url) {
        try {
            // The null check comes first, so extractDomain only ever sees a string.
            return url == null ? null : HostWhitelist.extractDomain(url);
        } catch (URISyntaxException e) {
            return null;
        }
    }

    public static boolean isValidDomain(String domain) {
        // matches requires the whole string to be a domain name, not just to contain one.
        return Patterns.DOMAIN_NAME.matcher(domain).matches();
    }

    public static void copyLink(Context context, String url) {
        ClipboardManager clipboard = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
        // The URL is both the clip label and its text.
        clipboard.setPrimaryClip(ClipData.newPlainText(url, url));
    }

    public static void clearBookmarks(Context context) {
        clearTable(context, "BOOKMARKS");
    }

    public static void clearHistory(Context context) {
        clearTable(context, "HISTORY");
    }

    public static void clearMedia(Context context) {
        clearTable(context, "MEDIA");
    }

    /**
     * Opened with true, as BubbleBrowserView does for its bookmark writes. A delete with a null
     * where clause removes every row of the table, and the helper is closed afterwards.
     */
    private static void clearTable(Context context, String table) {
        BrowserDao dao = new BrowserDao(context);
        dao.openDatabase(true);
        dao.database.delete(table, null, null);
        dao.dbHelper.close();
    }

    /** The web cache lives in the app's cache folder. */
    public static void clearCache(Context context) {
        deleteContents(context.getCacheDir());
    }

    private static void deleteContents(File dir) {
        // listFiles gives null for a plain file or on error, which ends the recursion. Children go
        // before their parent, so each directory is empty when f.delete runs, and dir itself is
        // kept.
        File[] files = dir.listFiles();
        if (files != null) {
            for (File f : files) {
                deleteContents(f);
                f.delete();
            }
        }
    }

    public static void clearCookies(Context context) {
        // No completion callback is passed; flush then writes the cleared cookie store to storage.
        CookieManager.getInstance().removeAllCookies(null);
        CookieManager.getInstance().flush();
    }

    public static void clearFormData(Context context) {
        WebViewDatabase.getInstance(context).clearFormData();
    }

    public static void clearPasswords(Context context) {
        WebViewDatabase.getInstance(context).clearUsernamePassword();
        WebViewDatabase.getInstance(context).clearHttpAuthUsernamePassword();
    }

    /** Takes the cover of a tab that leaves the screen, for the tab switcher. */
    public static void onTabDeselected(AlbumListener tab) {
        // Only a laid-out view, with a width above 0, is captured; otherwise the tab keeps its
        // previous cover.
        if (tab instanceof View && ((View) tab).getWidth() > 0) {
            View view = (View) tab;
            tab.setAlbumCover(ViewUtils.createScreenshot(view.getContext(), view, Bitmap.Config.RGB_565));
        }
    }

    /** A home-screen shortcut that opens url in the browser. */
    public static void addShortcut(Context context, String url) {
        // The host names the shortcut, and the null cover gives the default favicon icon.
        installShortcut(context, getHost(url), url, createIcon(context, null));
    }

    /** A home-screen shortcut that opens the tab's page in the browser; a tab with no page gets none. */
    public static void createShortcut(AlbumListener tab) {
        // The icon comes from the cover last stored on the tab, not from a fresh capture.
        if (tab instanceof AmazeWebView && ((AmazeWebView) tab).getUrl() != null) {
            AmazeWebView webView = (AmazeWebView) tab;
            Context context = webView.getContext();
            installShortcut(context, webView.getTitle(), webView.getUrl(), createIcon(context, tab.getAlbumBundle().cover));
        }
    }

    public static void addToHomeScreen(Context context, AmazeWebView webView, int width, int height) {
        // Unlike createShortcut, this renders the web view now, at the given size, in ARGB_8888.
        Bitmap cover = ViewUtils.renderViewToBitmap(webView, width, height, Bitmap.Config.ARGB_8888);
        installShortcut(context, webView.getTitle(), webView.getUrl(), createIcon(context, cover));
    }

    private static void installShortcut(Context context, String name, String url, Bitmap icon) {
        // BrowserActivity reads the URL from the "OPEN" extra; "duplicate" set to false asks the
        // launcher not to add a second identical shortcut.
        Intent open = new Intent(context, BrowserActivity.class).setAction(Intent.ACTION_VIEW).putExtra("OPEN", url);
        Intent shortcut = new Intent("com.android.launcher.action.INSTALL_SHORTCUT")
                .putExtra(Intent.EXTRA_SHORTCUT_INTENT, open)
                .putExtra(Intent.EXTRA_SHORTCUT_NAME, TextUtils.isEmpty(name) ? url : name)
                .putExtra(Intent.EXTRA_SHORTCUT_ICON, icon)
                .putExtra("duplicate", false);
        context.sendBroadcast(shortcut);
    }

    /** The cover with rounded corners, or the default favicon when there is none. */
    public static Bitmap createIcon(Context context, Bitmap cover) {
        // Without a cover the icon is size by size. With one, it takes the cover's own dimensions
        // and only the corner radius follows size, so an icon size of 48 px gives a radius of 6
        // px.
        int size = context.getResources().getDimensionPixelSize(android.R.dimen.app_icon_size);
        Bitmap icon = cover == null ? Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888)
                : Bitmap.createBitmap(cover.getWidth(), cover.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(icon);
        if (cover == null) {
            Drawable drawable = ContextCompat.getDrawable(context, R.drawable.ic_favicon_default);
            drawable.setBounds(0, 0, size, size);
            drawable.draw(canvas);
        } else {
            Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
            paint.setShader(new BitmapShader(cover, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP));
            float radius = size / 8f;
            canvas.drawRoundRect(new RectF(0, 0, icon.getWidth(), icon.getHeight()), radius, radius, paint);
        }
        return icon;
    }

    /** Hands the file to Android's own download manager, saving it into folder. */
    public static void downloadWithSystemManager(Context context, DownloadInfo info, String folder) {
        // info.fileName is used both as the notification title and as the file name inside folder.
        DownloadManager.Request request = new DownloadManager.Request(Uri.parse(info.url));
        request.setMimeType(info.mimeType);
        request.setTitle(info.fileName);
        request.setDestinationUri(Uri.fromFile(new File(folder, info.fileName)));
        request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
        ((DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE)).enqueue(request);
    }
}
