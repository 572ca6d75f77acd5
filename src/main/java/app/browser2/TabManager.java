/*
 * Keeps one process-wide set of browser tabs in two ordered lists, normal and incognito, plus the
 * selected tab and one host callback, all in static fields. Adding, removing, replacing and
 * clearing tabs all end in selectTab, which hides the old tab, shows the new one, records it and
 * forwards it to the host while the host is active. When the selected tab leaves, a neighbour in
 * the same list is chosen first, then the first tab of the other list, else nothing. saveTabs and
 * loadTabs persist the URLs of normal web view tabs in the default shared preferences so tabs
 * survive a process restart.
 */
package app.browser2;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.view.View;
import app.browser.AnalyticsTracker;
import app.browser.ShortcutUtils;
import app.prefs.BrowserApp;
import amaze.services.BubbleService;
import amaze.view.AmazeWebView;
import amaze.view.TabView;

import java.util.LinkedList;
import java.util.List;

public final class TabManager {
    /**
     * List order is tab order; addTab(index) inserts into it and removeTab's fallback walks it.
     */
    private static List<AlbumListener> tabs = new LinkedList<>();
    private static List<AlbumListener> incognitoTabs = new LinkedList<>();
    /**
     * May belong to either list or be null; getCurrentTabList uses its incognito flag to pick the
     * list that index and count queries use.
     */
    private static AlbumListener currentTab = null;
    /**
     * Host set by setCurrentCallback; null until then, and every use checks for null or uses
     * instanceof.
     */
    private static TabCallback currentCallback = null;


    public static synchronized TabCallback getCurrentCallback() {
        return currentCallback;
    }

    /**
     * Keeps the URLs of the normal web view tabs and the current index, so loadTabs can rebuild
     * them when the process was restarted between the full browser and the bubble. Written at once,
     * as the process may end right after a clearing.
     */
    public static synchronized void saveTabs(Context context) {
        // Only AmazeWebView entries with a non-null URL are written, and the index counts only
        // those. Example: [web view A, TabView B, web view C (current)] saves "A\nC\n" with index
        // 1.
        StringBuilder urls = new StringBuilder();
        int count = 0, index = 0;
        for (AlbumListener albumListener : tabs) {
            if (albumListener instanceof AmazeWebView && ((AmazeWebView) albumListener).getUrl() != null) {
                if (albumListener == currentTab) {
                    index = count;
                }
                urls.append(((AmazeWebView) albumListener).getUrl()).append('\n');
                count++;
            }
        }
        PreferenceManager.getDefaultSharedPreferences(context).edit().putString("saved_tabs", urls.toString())
                .putInt("saved_tab_index", index).commit();
    }

    /**
     * Rebuilds the saved tabs only when no tab is open; open tabs are kept as they are.
     */
    public static synchronized void loadTabs(Context context) {
        if (!tabs.isEmpty() || !incognitoTabs.isEmpty()) {
            return;
        }
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
        // An empty saved value splits to a single empty string, which the isEmpty check skips, so
        // nothing is created.
        for (String url : sp.getString("saved_tabs", "").split("\n")) {
            if (!TextUtils.isEmpty(url)) {
                AmazeWebView webView = new AmazeWebView.Creator(context, false).webView;
                webView.loadUrl(url);
                tabs.add(webView);
            }
        }
        if (!tabs.isEmpty()) {
            // The index is clamped to the restored count, e.g. a saved index of 5 with 3 URLs
            // selects tabs.get(2).
            selectTab(tabs.get(Math.min(sp.getInt("saved_tab_index", 0), tabs.size() - 1)));
        }
    }

    public static synchronized void removeTab(AlbumListener albumListener) {
        if (albumListener.isIncognito()) {
            // The position is read before removal so the fallback picks the tab just before the
            // removed one: removing current c from [a, b, c, d] selects b; removing the first
            // selects the new first.
            int index = incognitoTabs.indexOf(albumListener);
            TabManager.incognitoTabs.remove(albumListener);
            if (albumListener == TabManager.currentTab) {
                if (index > 0) {
                    selectTab(TabManager.incognitoTabs.get(index - 1));
                } else if (TabManager.incognitoTabs.size() > 0) {
                    selectTab(TabManager.incognitoTabs.get(0));
                } else if (TabManager.tabs.size() > 0) {
                    selectTab(TabManager.tabs.get(0));
                } else {
                    TabManager.currentTab = null;
                }
            }
        } else {
            int index = tabs.indexOf(albumListener);
            TabManager.tabs.remove(albumListener);
            if (albumListener == TabManager.currentTab) {
                if (index > 0) {
                    selectTab(TabManager.tabs.get(index - 1));
                } else if (TabManager.tabs.size() > 0) {
                    selectTab(TabManager.tabs.get(0));
                } else if (TabManager.incognitoTabs.size() > 0) {
                    selectTab(TabManager.incognitoTabs.get(0));
                } else {
                    TabManager.currentTab = null;
                }
            }
        }
        // When the removed tab was current and a fallback existed, selectTab has already called
        // its onHide, so it is hidden before it is destroyed.
        if (albumListener instanceof AmazeWebView) {
            ((AmazeWebView) albumListener).destroy();
        } else if ((albumListener instanceof TabView) && ((TabView) albumListener).getAmazeWebView() != null) {
            ((TabView) albumListener).getAmazeWebView().destroy();
        }
    }

    /**
     * List.add throws IndexOutOfBoundsException if index exceeds the list size. Each add logs one
     * event for the list and one for the host type.
     */
    public static synchronized void addTab(AlbumListener albumListener, int index, boolean select) {
        if (albumListener.isIncognito()) {
            TabManager.incognitoTabs.add(index, albumListener);
            AnalyticsTracker.trackEvent("New tab", "Incognito tab");
        } else {
            TabManager.tabs.add(index, albumListener);
            AnalyticsTracker.trackEvent("New tab", "Normal tab");
        }
        // The host event depends on the current callback's type, so with no callback it counts as
        // an activity tab.
        if (currentCallback instanceof BubbleService) {
            AnalyticsTracker.trackEvent("New tab", "Bubble tab");
        } else {
            AnalyticsTracker.trackEvent("New tab", "Activity tab");
        }
        if (select) {
            selectTab(albumListener);
        }
    }

    /**
     * newTab goes into the list chosen by oldTab's incognito flag and takes its position. If
     * oldTab is not found, newTab is not stored but is still selected. oldTab is not destroyed
     * here.
     */
    public static synchronized void replaceTab(AlbumListener oldTab, AlbumListener newTab) {
        List<AlbumListener> list;
        if (oldTab.isIncognito()) {
            list = TabManager.incognitoTabs;
        } else {
            list = TabManager.tabs;
        }
        int index = list.indexOf(oldTab);
        if (index >= 0) {
            list.remove(index);
            list.add(index, newTab);
        }
        selectTab(newTab);
    }

    public static synchronized void addTab(AlbumListener albumListener, boolean select) {
        if (albumListener.isIncognito()) {
            incognitoTabs.add(albumListener);
            AnalyticsTracker.trackEvent("New tab", "Incognito tab");
        } else {
            tabs.add(albumListener);
            AnalyticsTracker.trackEvent("New tab", "Normal tab");
        }
        if (select) {
            selectTab(albumListener);
        }
        if (currentCallback instanceof BubbleService) {
            AnalyticsTracker.trackEvent("New tab", "Bubble tab");
        } else {
            AnalyticsTracker.trackEvent("New tab", "Activity tab");
        }
    }

    /**
     * Only notifies the previous host; currentCallback stays unchanged until setCurrentCallback is
     * called.
     */
    public static synchronized void hideOtherCallback(TabCallback tabCallback) {
        if (!(currentCallback == null || currentCallback == tabCallback)) {
            currentCallback.onHideUi();
        }
    }

    public static synchronized void clearTabs(boolean incognito) {
        List<AlbumListener> list;
        if (incognito) {
            list = incognitoTabs;
        } else {
            list = tabs;
        }
        // Each entry must be an AmazeWebView or a TabView; any other type fails the TabView cast.
        for (AlbumListener albumListener : list) {
            AmazeWebView amazeWebView;
            if (albumListener instanceof AmazeWebView) {
                amazeWebView = (AmazeWebView) albumListener;
                amazeWebView.destroy();
            } else {
                amazeWebView = ((TabView) albumListener).getAmazeWebView();
                if (amazeWebView != null) {
                    amazeWebView.destroy();
                }
            }
        }
        // A current tab of this list is gone with it, so the fallback below does not hide it again.
        if (list.contains(currentTab)) {
            currentTab = null;
        }
        list.clear();
        // The saved copy follows, so cleared tabs do not come back at the next start.
        if (!incognito) {
            saveTabs(BrowserApp.getInstance());
        }
        // Fall back to the first tab of the other list
        if (incognito) {
            list = tabs;
        } else {
            list = incognitoTabs;
        }
        // The other list's first tab is selected even when the current tab was already in that
        // list. Example: clearing normal tabs while on incognito tab 2 moves the selection to
        // incognito tab 0.
        if (list.isEmpty()) {
            currentTab = null;
        } else {
            selectTab(list.get(0));
        }
    }

    /**
     * Returns the stored list itself, so changes made by a caller change the manager's state.
     */
    public static synchronized List<AlbumListener> getTabs(boolean incognito) {
        return incognito ? incognitoTabs : tabs;
    }

    /**
     * ShortcutUtils.onTabDeselected receives the old tab even when it is null. Selecting the
     * current tab again calls onHide and then onShow on that same tab.
     */
    public static synchronized void selectTab(AlbumListener albumListener) {
        ShortcutUtils.onTabDeselected(currentTab);
        if (currentTab != null) {
            currentTab.onHide();
        }
        albumListener.onShow();
        currentTab = albumListener;
        if (currentCallback != null && currentCallback.isActive()) {
            currentCallback.selectTab(albumListener);
        }
    }

    public static synchronized void setCurrentCallback(TabCallback tabCallback) {
        currentCallback = tabCallback;
    }

    public static synchronized boolean isCurrentIncognito() {
        return currentTab != null && currentTab.isIncognito();
    }

    /**
     * Searches only the list of the current tab's mode, so a tab from the other list yields -1.
     */
    public static int getTabIndex(AlbumListener albumListener) {
        return getCurrentTabList().indexOf(albumListener);
    }

    /**
     * Incognito goes first: its fallback may select the first normal tab, which clearTabs(false)
     * then destroys. The incognito list is empty by then, so that second call's fallback leaves no
     * tab selected.
     */
    public static synchronized void clearAllTabs() {
        clearTabs(true);
        clearTabs(false);
        currentTab = null;
    }

    public static synchronized AlbumListener getCurrentTab() {
        return currentTab;
    }

    public static int getTabCount() {
        return getCurrentTabList().size();
    }

    /**
     * With no current tab this searches the normal list for null and gives -1 unless that list
     * holds a null entry.
     */
    public static int getCurrentTabIndex() {
        return getCurrentTabList().indexOf(currentTab);
    }

    /**
     * Hides the bubble's browser, head, remove and switch views, skipping any null one; does
     * nothing unless the host is a BubbleService.
     */
    public static void hideBubbleViews() {
        if (currentCallback instanceof BubbleService) {
            BubbleService bubbleService = (BubbleService) currentCallback;
            if (bubbleService.browserView != null) {
                bubbleService.browserView.setVisibility(View.GONE);
            }
            if (bubbleService.headView != null) {
                bubbleService.headView.setVisibility(View.GONE);
            }
            if (bubbleService.removeView != null) {
                bubbleService.removeView.setVisibility(View.GONE);
            }
            if (bubbleService.switchView != null) {
                bubbleService.switchView.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Like hideBubbleViews, except the head view is made visible.
     */
    public static void showBubbleHeadOnly() {
        if (currentCallback instanceof BubbleService) {
            BubbleService bubbleService = (BubbleService) currentCallback;
            if (bubbleService.browserView != null) {
                bubbleService.browserView.setVisibility(View.GONE);
            }
            if (bubbleService.headView != null) {
                bubbleService.headView.setVisibility(View.VISIBLE);
            }
            if (bubbleService.removeView != null) {
                bubbleService.removeView.setVisibility(View.GONE);
            }
            if (bubbleService.switchView != null) {
                bubbleService.switchView.setVisibility(View.GONE);
            }
        }
    }

    public static void refreshBubbleTab() {
        if (currentCallback instanceof BubbleService) {
            ((BubbleService) currentCallback).onIncognitoChanged();
        }
    }

    public static synchronized void applySettingsToTabs() {
        // Only entries that are AmazeWebView instances get the changed settings. A web view held
        // inside a TabView is left as it is.
        for (AlbumListener albumListener : tabs) {
            if (albumListener instanceof AmazeWebView) {
                ((AmazeWebView) albumListener).applySettings();
            }
        }
        for (AlbumListener albumListener : incognitoTabs) {
            if (albumListener instanceof AmazeWebView) {
                ((AmazeWebView) albumListener).applySettings();
            }
        }
    }

    private static synchronized List<AlbumListener> getCurrentTabList() {
        // With no current tab the normal list is used.
        return currentTab == null ? tabs : currentTab.isIncognito() ? incognitoTabs : tabs;
    }
}
