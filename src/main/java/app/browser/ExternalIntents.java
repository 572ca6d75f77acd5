/*
 * Decides how URLs leave the browser for other apps. resolveIntentUrl turns a URL into an Intent
 * for an outside app or a market search, or returns null so the browser keeps it. Other helpers
 * build email, view and share intents. appContext and enabled are process-wide statics set and
 * read only through their accessors.
 */
package app.browser;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.MailTo;
import android.net.Uri;
import android.os.Build;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.Log;
import android.webkit.WebView;

import app.browser2.TabManager;

import java.net.URISyntaxException;
import java.util.List;
import java.util.regex.Pattern;

public final class ExternalIntents {
    /**
     * Extra key and value that mark an intent as coming from a web view.
     */
    private static final String BROWSER_URL_INTENT_EXTRA = "URL_INTENT_ORIGIN";
    private static final int BROWSER_INTENT_URL_ORIGIN_WEBVIEW = 1;
    private static final Pattern URL_PATTERN = Pattern.compile(
            "(?i)((?:http|https|file)://|(?:inline|data|about|javascript):|(?:.*:.*@))(.*)");
    private static Context appContext = null;
    private static boolean initialized = false;
    private static boolean enabled = false;

    public static Context getAppContext() {
        return appContext;
    }
    /**
     * Returns null for an unparseable URI, or for one no activity handles and that names no
     * package. Otherwise it returns a market search intent or the parsed intent.
     */
    public static Intent resolveIntentUrl(Context context, @Nullable WebView webView, @NonNull String urlStr) {
        final Intent browseIntent;
        try {
             browseIntent = Intent.parseUri(urlStr, Intent.URI_INTENT_SCHEME);
        } catch (URISyntaxException ex) {
            Log.w("Browser", "Bad URI " + urlStr + ": " + ex.getMessage());
            return null;
        }

        // BROWSABLE limits targets to activities that accept links. Clearing the component and
        // selector stops the URL from naming an explicit target.
        browseIntent.addCategory(Intent.CATEGORY_BROWSABLE);
        browseIntent.setComponent(null);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1) {
            browseIntent.setSelector(null);
        }

        if (context.getPackageManager().resolveActivity(browseIntent, 0) == null) {
            final String packagename = browseIntent.getPackage();
            if (packagename != null) {
                final Intent marketIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://search?q=pname:" + packagename));
                marketIntent.addCategory(Intent.CATEGORY_BROWSABLE);
                return marketIntent;
            }
            return null;
        }

        if (webView != null) {
            browseIntent.putExtra(BROWSER_URL_INTENT_EXTRA, BROWSER_INTENT_URL_ORIGIN_WEBVIEW);
        }

        // Ordinary web urls are only handed out when a specialized app claims them
        if (URL_PATTERN.matcher(urlStr).matches() && !canHandleIntent(context, browseIntent)) {
            return null;
        }
        return browseIntent;
    }

    /**
     * To and Cc each go in as a one-element array; the rfc822 type is what email clients register
     * for.
     */
    public static Intent createEmailIntent(MailTo mailTo) {
            final Intent intent = new Intent(Intent.ACTION_SEND);
            intent.putExtra(Intent.EXTRA_EMAIL, new String[] { mailTo.getTo() });
            intent.putExtra(Intent.EXTRA_TEXT, mailTo.getBody());
            intent.putExtra(Intent.EXTRA_SUBJECT, mailTo.getSubject());
            intent.putExtra(Intent.EXTRA_CC, new String[] { mailTo.getCc() });
            intent.setType("message/rfc822");
            return intent;
    }

    public static void setAppContext(Context ctx) {
        appContext = ctx;
    }

    public static void openExternalUrl(Context context, String url) {
        final Intent externalIntent = new Intent(Intent.ACTION_VIEW);
        externalIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        externalIntent.setData(Uri.parse(url));
        // When no app can view the URL, nothing is started and no error is raised.
        if (externalIntent.resolveActivity(context.getPackageManager()) != null) {
            context.startActivity(externalIntent);
            TabManager.refreshBubbleTab();
        }

    }

    public static void shareText(Context context, String title, String url){
        final Intent shareIntent = new Intent(Intent.ACTION_SEND);
        shareIntent.setType("text/plain");
        // Title and url are sent as one text, separated by a newline.
        shareIntent.putExtra(Intent.EXTRA_TEXT, title + "\n" + url);
        shareIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(shareIntent);
        TabManager.refreshBubbleTab();
    }

    public static void setEnabled(boolean enable) {
        enabled = enable;
    }

    /**
     * GET_RESOLVED_FILTER fills in ri.filter. An activity counts only if its filter names a data
     * authority, so handlers that accept a scheme with no host do not count.
     */
    private static boolean canHandleIntent(Context context, Intent intent) {
        List<ResolveInfo> activitiesList = context.getPackageManager().queryIntentActivities(intent, PackageManager.GET_RESOLVED_FILTER);
        if (activitiesList == null || activitiesList.isEmpty()) {
            return false;
        }
        for (ResolveInfo ri : activitiesList) {
            IntentFilter intentFilter = ri.filter;
            if (intentFilter != null && intentFilter.countDataAuthorities() != 0) {
                return true;
            }
        }
        return false;
    }

    public static boolean isEnabled() {
        return enabled;
    }
}
