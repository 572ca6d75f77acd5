/*
 * Remembers the last ten URL strings in a ring buffer and reports whether a URL is among them.
 * push advances index before writing, so index always names the newest slot. contains walks back
 * from that slot through getFromEnd, wrapping below zero, and all access is synchronized on the
 * instance.
 */
package i.gh.mt.am.extractor;

import android.text.TextUtils;

public final class RecentHistory {

    private int index = 0;
    private String[] history = new String[10];

    private synchronized String getFromEnd(int elemsFromEnd) {
        // Example: with index 2 and elemsFromEnd 5, ix is -3, which wraps to slot 7.
        int ix = index - elemsFromEnd;
        if (ix < 0) {
            ix += history.length;
        }
        return history[ix];
    }

    public final synchronized void push(String strUrl) {
        ++index;
        if (index == history.length) {
            index = 0;
        }
        history[index] = strUrl;
    }

    public final synchronized boolean contains(String strUrl) {
        if (!TextUtils.isEmpty(strUrl)) {

            for (int i = 0; i < history.length; i++) {
                if (strUrl.equals(getFromEnd(i))) {
                    return true;
                }
            }

        }
        return false;
    }
}
