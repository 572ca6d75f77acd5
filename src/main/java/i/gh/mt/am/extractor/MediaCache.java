/*
 * Keeps the last five DownloadInfo objects for the whole process in a fixed ring, so that probe
 * tasks can skip media already seen, matched by size or by URL. remember advances the cursor
 * before writing, so the first entry lands in slot 1 and each later one overwrites the oldest.
 * Every method locks on the class.
 */
package i.gh.mt.am.extractor;

import android.text.TextUtils;

public final class MediaCache {

    private static int cursor = 0;

    private static DownloadInfo[] recent = new DownloadInfo[5];

    public static synchronized void remember(DownloadInfo mediaInfo) {
        ++cursor;
        if (cursor == recent.length) {
            cursor = 0;
        }
        recent[cursor] = mediaInfo;
    }

    public static synchronized boolean containsSize(long size) {
        // A zero size never matches, so an unknown size is never treated as a duplicate.
        if (size != 0) {
            for (int i = 0; i < recent.length; ++i) {
                if (recent[i] != null && recent[i].size == size) {
                    return true;
                }
            }
        }
        return false;
    }

    public static synchronized boolean containsUrl(String url) {
        if (!TextUtils.isEmpty(url)) {
            for (int i = 0; i< recent.length; ++i) {
                if (recent[i] != null && url.equals(recent[i].url)) {
                    return true;
                }
            }
        }
        return false;
    }
}
