/*
 * Sorts URLs by host into the integer site types listed below, and tests URLs for static resource
 * extensions or an mp4 ending. Host lists are fixed at class load.
 */
package app.browser;

import android.text.TextUtils;

import java.util.Arrays;
import java.util.List;
import java.util.regex.Pattern;

public final class UrlClassifier {

    private static final List<String> MOVIE_HOSTS = Arrays.asList(
            "phimbathu.com", "phimmoi.net", "watch8x.com");

    private static final List<String> ADULT_HOSTS = Arrays.asList(
            "pornhub.com", "xhamster.com", "m.xhamster.com");

    private static final List<String> UNUSED_HOSTS = Arrays.asList(
            "",
            "");

    /**
     * Uses find, so a match anywhere counts, query string included, and each extension needs
     * non-whitespace before it. "a/site.css" matches at "te.css".
     */
    public static final Pattern STATIC_RESOURCE_PATTERN = Pattern.compile(
            "(\\S\\S\\.css|\\S\\.cssx|\\S\\S\\.png|\\S\\S\\.jpg|\\S\\.jpeg|\\S\\S\\.gif|\\S\\S\\.ico|\\S\\S\\.svg|\\S\\S\\S\\.js|\\S\\S\\.jsx|\\S\\.ashx|\\S\\.html|\\S\\S\\.htm|\\S\\S\\.xml|\\S\\S\\.php|\\S\\S\\.asp|\\S\\.aspx|\\S\\S\\.json|\\S\\.woff|\\.woff2|\\S\\S\\.ttf|\\S\\S\\.lrc)");

    // Site type codes: 256 normal, 257 youtube, 258 video, 259 movie, 260 vimeo, 261 adult, 262 unused, 263 amp
    public static int getSiteType(String url, String host) {
        // Returns 256 for an empty host, whatever the url. Otherwise the first matching branch
        // wins. For an unlisted host, only a url with the amp path gives 263; for example, host
        // "example.com" with an ordinary url gives 256.
        int siteType = 256;
        if (!TextUtils.isEmpty(host)) {
            if ("youtube.com".equals(host) || "m.youtube.com".equals(host)) {
                siteType = 257;
            } else if ("xvideos.com".equals(host) || "xnxx.com".equals(host)) {
                siteType = 258;
            } else if (ShortcutUtils.VIMEO_HOST.equals(host)) {
                siteType = 260;
            } else if (MOVIE_HOSTS.contains(host)) {
                siteType = 259;
            } else if (ADULT_HOSTS.contains(host)) {
                siteType = 261;
            } else if (UNUSED_HOSTS.contains(host)) {
                siteType = 262;
            } else if (TextUtils.isEmpty(url) || !url.contains("google.com/amp")) {
                siteType = 256;
            } else {
                siteType = 263;
            }
        }
        return siteType;
    }

    public static boolean isYoutubeUrl(String url) {
        return url.contains("youtube.com") || url.contains("m.youtube.com");
    }

    public static boolean isStaticResource(String url) {
        return STATIC_RESOURCE_PATTERN.matcher(url).find();
    }

    public static boolean isMp4Url(String url) {
        return !TextUtils.isEmpty(url) && url.endsWith(".mp4");
    }
}
