/*
 * Runs a floating browser as four overlay windows: a draggable head icon, a full-screen browser
 * panel, and remove and switch targets that appear during a long press. onCreate adds all four
 * windows hidden. onStartCommand reacts to intent actions by loading tabs, showing the head, and
 * either parking it or opening the panel; it then promotes the service to the foreground.
 * BubbleTouchListener and the home-key watcher drive showBrowser, collapseBrowser, snapToEdge and
 * shutdown, which share the head's layout params and the savedX/savedY parking spot. As
 * TabCallback it passes tab events to the panel and mirrors title, favicon and load progress on
 * the head.
 */
package amaze.services;

import android.animation.ValueAnimator;
import android.app.Notification;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.PixelFormat;
import android.graphics.Point;
import android.net.Uri;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.preference.PreferenceManager;
import android.view.Display;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.widget.ImageView;

import com.pnikosis.materialishprogress.ProgressWheel;
import com.sibimobilelab.amazebrowses.R;

import app.prefs.AppSettings;
import app.prefs.BrowserApp;
import i.gh.mt.am.browser.BrowserActivity;
import app.browser.ExternalIntents;
import app.browser.ShortcutUtils;
import app.browser2.AlbumListener;
import app.browser2.BubbleBrowserView;
import app.browser2.TabCallback;
import app.browser2.TabManager;
import i.gh.mt.am.extractor.DownloadInfo;
import homekey.HomeKeyWatcher;
import amaze.view.AmazeWebView;

public class BubbleService extends Service implements TabCallback {

    private static final String TAG = BubbleService.class.getSimpleName();

    /**
     * Actions handled by onStartCommand: LAUNCH opens the panel at once, SWITCH only parks the
     * head, OPEN_URL loads a URL in a new tab, and REMOVE is sent by the foreground notification's
     * content intent.
     */
    private static final String ACTION_LAUNCH_BUBBLE = "launch_bubble";
    private static final String ACTION_SWITCH_TO_BUBBLE = "SWITCH_TO_BUBBLE";
    private static final String ACTION_OPEN_URL = "OPEN_URL";
    private static final String ACTION_REMOVE_BUBBLE = "REMOVE_BUBBLE";

    /**
     * Extra read only for ACTION_OPEN_URL, holding the address passed to openUrlInNewTab.
     */
    private static final String EXTRA_URL = "URL";

    /**
     * These view and window fields are public or package-visible because BubbleTouchListener reads
     * and moves them directly.
     */
    public BubbleBrowserView browserView;
    public View headView;
    public View removeView;
    ImageView removeImage;
    public View switchView;
    ImageView switchImage;
    private ImageView faviconView;
    private ProgressWheel progressWheel;

    // Set when the service is stopped on purpose, so onDestroy skips the
    // clean-up and the process exit.
    private boolean closing = false;

    WindowManager windowManager;

    /**
     * Parking spot of the collapsed head, restored by collapseBrowser and the home key.
     * updateHeadLayout rewrites it on every drag step, and snapToEdge rewrites x so it sits on a
     * side edge.
     */
    int savedX, savedY;

    /**
     * Resource dimension subtracted from the panel height and used to clamp drags and place the
     * targets.
     */
    int statusBarHeight;
    /**
     * Raw touch point and head position captured on ACTION_DOWN, so each move is applied as an
     * offset from where the gesture began.
     */
    int touchDownX, touchDownY;
    int headStartX, headStartY;
    int bubbleSize;
    /**
     * Screen size in pixels, filled in onCreate and refreshed in onConfigurationChanged; every
     * edge and centre calculation reads it.
     */
    Point screenSize = new Point();

    private HomeKeyWatcher homeKeyWatcher;
    /**
     * How far a snapped head hangs past the screen edge: bubbleSize / 5, so a 60 px bubble leaves
     * 12 px off-screen.
     */
    private int snapOffset;

    @Override
    public IBinder onBind(Intent intent) {
        // We don't provide binding, so return null
        return null;
    }

    /**
     * Only a change in width triggers any work. Positions are scaled in proportion to the old
     * size; for example, turning 1080x1920 to 1920x1080 moves a head at (540, 960) to (960, 540)
     * before snapping.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        int oldWidth = screenSize.x;
        int oldHeight = screenSize.y;
        Display display = windowManager.getDefaultDisplay();
        display.getSize(screenSize);

        if (oldWidth != screenSize.x) {
            WindowManager.LayoutParams params = (WindowManager.LayoutParams) headView.getLayoutParams();

            // Collapsed head: scale its live position, store it as the parking spot through
            // updateHeadLayout, then snap it to the nearer side.
            if (!isBrowserVisible()) {
                params.x = params.x * screenSize.x / oldWidth;
                params.y = params.y * screenSize.y / oldHeight;
                updateHeadLayout(params);
                snapToEdge(params.x);
            } else {
                // Panel open: the head stays pinned top-right. Only the parking spot is rescaled
                // and snapped, to be used when the panel collapses.
                animateHeadTo(headView, screenSize.x - bubbleSize, 0);
                savedX = savedX * screenSize.x / oldWidth;
                savedY = savedY * screenSize.y / oldHeight;

                if (savedX <= screenSize.x / 2) {
                    savedX = -snapOffset;
                } else {
                    savedX = screenSize.x - bubbleSize + snapOffset;
                }
                params = (WindowManager.LayoutParams) browserView.getLayoutParams();
                params.x = 0;
                params.y = 0;
                windowManager.updateViewLayout(browserView, params);
            }

            // The panel's height is reset to the new screen height minus the status bar in both
            // branches.
            params = (WindowManager.LayoutParams) browserView.getLayoutParams();
            params.height = screenSize.y - statusBarHeight;
            params.x = 0;
            params.y = 0;
            windowManager.updateViewLayout(browserView, params);
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // The theme is set before any inflation so the overlay layouts resolve the bubble theme's
        // attributes.
        setTheme(AppSettings.getBubbleTheme());

        windowManager = (WindowManager) getSystemService(WINDOW_SERVICE);
        LayoutInflater inflater = (LayoutInflater) this.getSystemService(LAYOUT_INFLATER_SERVICE);

        Display display = this.windowManager.getDefaultDisplay();
        display.getSize(screenSize);
        statusBarHeight = getResources().getDimensionPixelOffset(R.dimen.status_bar_size);
        bubbleSize = getResources().getDimensionPixelOffset(R.dimen.bubble_size);
        snapOffset = bubbleSize / 5;

        // The switch and remove targets start hidden; the long-press runnable in
        // BubbleTouchListener places and shows them. FLAG_NOT_FOCUSABLE keeps them from taking key
        // input.
        switchView = inflater.inflate(R.layout.bubble_switch_mode, null);
        final WindowManager.LayoutParams switchParams = new WindowManager.LayoutParams(
                WindowManager.LayoutParams.WRAP_CONTENT,
                WindowManager.LayoutParams.WRAP_CONTENT,
                WindowManager.LayoutParams.TYPE_PHONE,
                WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS
                         | WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH,
                PixelFormat.TRANSLUCENT);
        switchParams.gravity = Gravity.START | Gravity.TOP;
        switchView.setVisibility(View.GONE);
        switchImage = switchView.findViewById(R.id.switch_img);
        windowManager.addView(switchView, switchParams);

        removeView = inflater.inflate(R.layout.bubble_remove, null);
        final WindowManager.LayoutParams removeParams = new WindowManager.LayoutParams(
                WindowManager.LayoutParams.WRAP_CONTENT,
                WindowManager.LayoutParams.WRAP_CONTENT,
                WindowManager.LayoutParams.TYPE_PHONE,
                WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS
                        | WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH,
                PixelFormat.TRANSLUCENT);
        removeParams.gravity = Gravity.START | Gravity.TOP;
        removeView.setVisibility(View.GONE);
        removeImage = removeView.findViewById(R.id.remove_img);
        windowManager.addView(removeView, removeParams);

        // The panel window omits FLAG_NOT_FOCUSABLE so it can take keyboard input.
        // FLAG_NOT_TOUCH_MODAL lets touches outside it reach the windows behind.
        final WindowManager.LayoutParams browserParams = new WindowManager.LayoutParams(
                WindowManager.LayoutParams.MATCH_PARENT,
                WindowManager.LayoutParams.MATCH_PARENT,
                WindowManager.LayoutParams.TYPE_PHONE,
                WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL | WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH
                        | WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD,
                PixelFormat.TRANSLUCENT);
        browserParams.gravity = Gravity.START | Gravity.TOP;
        browserParams.x = 0;
        browserParams.y = 0;
        // Reuses the platform input-method window animation when the panel is shown or hidden.
        browserParams.windowAnimations = android.R.style.Animation_InputMethod;

        browserView = new BubbleBrowserView(this);
        windowManager.addView(browserView, browserParams);
        browserView.setVisibility(View.GONE);

        // The head is added after the panel, so within the same window type it stacks above it.
        headView = inflater.inflate(R.layout.bubble_head, null);
        progressWheel = headView.findViewById(R.id.pw_spinner);
        faviconView = headView.findViewById(R.id.favicon);

        final WindowManager.LayoutParams headParams = new WindowManager.LayoutParams(
                WindowManager.LayoutParams.WRAP_CONTENT,
                WindowManager.LayoutParams.WRAP_CONTENT,
                WindowManager.LayoutParams.TYPE_PHONE,
                WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS
                | WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH,
                PixelFormat.TRANSLUCENT);
        headParams.gravity = Gravity.START | Gravity.TOP;
        // The head starts hidden in the bottom-right corner. The first SWITCH or OPEN_URL animates
        // it from there to the parking spot: the right edge with snapOffset overhang, at half
        // height.
        headParams.x = screenSize.x - bubbleSize;
        headParams.y = screenSize.y - bubbleSize;
        headView.setVisibility(View.GONE);
        windowManager.addView(headView, headParams);
        savedX = screenSize.x - bubbleSize + snapOffset;
        savedY = screenSize.y / 2;

        headView.setOnTouchListener(new BubbleTouchListener(this));

        // Collapse the browser when the home or recent-apps key is pressed
        homeKeyWatcher = new HomeKeyWatcher(this);
        // In landscape, the home key hides the panel and jumps the head to its spot without
        // animation or shortcut creation. In portrait, and for the recent-apps key, it goes
        // through collapseBrowser.
        homeKeyWatcher.listener = new HomeKeyWatcher.HomeKeyListener() {
            @Override
            public void onRecentApps() {
                collapseBrowser();
            }

            @Override
            public void onHomeKey() {
                if (screenSize.x > screenSize.y) {
                    if (isBrowserVisible()) {
                        browserView.setVisibility(View.GONE);
                        browserView.clearContent();
                        WindowManager.LayoutParams params = (WindowManager.LayoutParams) headView.getLayoutParams();
                        params.x = savedX;
                        params.y = savedY;
                        windowManager.updateViewLayout(headView, params);
                    }
                } else {
                    collapseBrowser();
                }
            }
        };
        // The receiver is registered here and unregistered first thing in onDestroy; both steps
        // check the same null guard.
        homeKeyWatcher.receiver = homeKeyWatcher.new InnerRecevier();
        if (homeKeyWatcher.receiver != null) {
            homeKeyWatcher.context.registerReceiver(homeKeyWatcher.receiver, homeKeyWatcher.filter);
        }
    }

    @Override
    public void onDestroy() {
        if (homeKeyWatcher.receiver != null) {
            homeKeyWatcher.context.unregisterReceiver(homeKeyWatcher.receiver);
        }

        // The panel is detached before its window is removed. Each overlay is removed only if it
        // was created.
        if (browserView != null) {
            browserView.detach();
            windowManager.removeView(browserView);
        }
        if (headView != null) {
            windowManager.removeView(headView);
        }
        if (removeView != null) {
            windowManager.removeView(removeView);
        }
        if (switchView != null) {
            windowManager.removeView(switchView);
        }

        // closing is set by openFullBrowser and onHideUi, so those paths keep tabs and the process
        // alive. Otherwise tabs are cleared, and the process exits unless clear-on-quit started
        // ClearDataService or a download or cast service is still running.
        if (!closing) {
            boolean checkExit = true;
            SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(this);
            if (sharedPref.getBoolean(getString(R.string.sp_clear_quit), false)) {
                Intent clearIntent = new Intent(this, ClearDataService.class);
                startService(clearIntent);
                checkExit = false;
            }

            TabManager.clearAllTabs();
            ExternalIntents.setAppContext(null);

            if (checkExit && !DownloadService.isForeground() && !CastWakeService.isRunning()) {
                // Nothing else is running, so end the process.
                System.exit(0);
            }
        }

        // Reset so a later instance of the flag's holder starts from the default.
        closing = false;

        stopForeground(true);

        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A sticky restart delivers a null intent. Null intents, missing actions and unknown
        // actions do nothing and return START_STICKY.
        if (intent == null) {
            return Service.START_STICKY;
        }

        String action = intent.getAction();
        if (action == null) {
            return Service.START_STICKY;
        }

        // This service becomes the only active tab callback before tabs are loaded, so tab events
        // reach the bubble.
        TabManager.hideOtherCallback(this);
        TabManager.setCurrentCallback(this);
        if (action.equals(ACTION_OPEN_URL)) {
            TabManager.loadTabs(this);
            TabManager.saveTabs(this);
            // The URL opens in a new foreground tab. The head is shown and parked, but the panel
            // stays closed.
            browserView.openUrlInNewTab(intent.getStringExtra(EXTRA_URL), true);
            headView.setVisibility(View.VISIBLE);
            animateHeadTo(headView, savedX, savedY);
            showForegroundNotification();
            return START_NOT_STICKY;
        } else if (action.equals(ACTION_SWITCH_TO_BUBBLE) || action.equals(ACTION_LAUNCH_BUBBLE)) {
            // Called when switching from the full browser to the bubble, or when launching the bubble
            TabManager.loadTabs(this);
            TabManager.saveTabs(this);
            // The head mirrors the current tab's title. It shows a favicon and progress only when
            // the tab is an AmazeWebView.
            AlbumListener tab = TabManager.getCurrentTab();
            if (tab != null) {
                browserView.setTabTitle(tab.getTitle());
                if (tab instanceof AmazeWebView) {
                    onFaviconReceived(((AmazeWebView)tab).getFavicon());
                    updateProgress(((AmazeWebView)tab).getProgress(), true);
                }
            }
            headView.setVisibility(View.VISIBLE);
            // SWITCH parks the head at its saved spot; LAUNCH goes straight to the open panel.
            if (action.equals(ACTION_SWITCH_TO_BUBBLE)) {
                animateHeadTo(headView, savedX, savedY);
            } else {
                showBrowser();
            }
            showForegroundNotification();
            return START_NOT_STICKY;
        } else if (action.equals(ACTION_REMOVE_BUBBLE)) {
            // Called when closing bubble from the notification.
            shutdown();
            return START_NOT_STICKY;
        }
        return Service.START_STICKY;
    }

    /**
     * Maps 0–100 onto the wheel's 0–1 range. Tab switches set the value instantly, with 100 shown
     * as empty. Live updates animate forward and jump back: with the wheel at 0.3, progress 60
     * animates to 0.6, progress 20 jumps to 0.2, and 100 clears it.
     */
    private void updateProgress(int progress, boolean isWebView) {
        float progressValue = progress / 100f;
        if (isWebView) {
            progressWheel.setInstantProgress(progress >= 100 ? 0 : progressValue);
        } else {
            if (progressWheel.getProgress() < progressValue) {
                if (progress < 100) {
                    progressWheel.setProgress(progressValue);
                } else {
                    progressWheel.setInstantProgress(0);
                }
            } else {
                progressWheel.setInstantProgress(progressValue);
            }
        }
    }

    /**
     * Animates only x over 200 ms. Each frame writes into the same captured params object and
     * pushes it to the window manager.
     */
    private void animateHeadX(final View headView, int newX) {
        final WindowManager.LayoutParams params = (WindowManager.LayoutParams) headView.getLayoutParams();
        ValueAnimator animator = ValueAnimator.ofInt(params.x, newX);
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            public void onAnimationUpdate(ValueAnimator animation) {
                params.x = (Integer) animation.getAnimatedValue();
                windowManager.updateViewLayout(headView, params);
            }
        });
        animator.setDuration(200);
        animator.start();
    }

    /**
     * Moves the head in a straight line over 400 ms by animating y and deriving x from slope k.
     * From (1000, 500) to (1020, 0), k = -0.04, so at y = 250 x is 1010. Equal y values go to
     * animateHeadX, which also keeps k from dividing by zero.
     */
    private void animateHeadTo(final View headView, int newX, int newY) {
        final WindowManager.LayoutParams params = (WindowManager.LayoutParams) headView.getLayoutParams();
        if (newY == params.y) {
            animateHeadX(headView, newX);
        } else {
            final int startX = params.x;
            final int startY = params.y;
            final double k = (double) (newX - startX) / (newY - startY);
            ValueAnimator animator = ValueAnimator.ofInt(params.y, newY);
            animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                public void onAnimationUpdate(ValueAnimator animation) {
                    int animatedValue = (Integer) animation.getAnimatedValue();
                    params.y = animatedValue;
                    params.x = (int) (startX + k * (animatedValue - startY));
                    windowManager.updateViewLayout(headView, params);
                }
            });
            animator.setDuration(400);
            animator.start();
        }
    }

    /**
     * Applies the params and records them as the parking spot, so a head dragged anywhere returns
     * there after the panel collapses.
     */
    void updateHeadLayout(WindowManager.LayoutParams params) {
        windowManager.updateViewLayout(headView, params);
        savedX = params.x;
        savedY = params.y;
    }

    /**
     * Chooses the side by comparing x with half the screen width. With width 1080, bubble 60 and
     * offset 12, x = 700 snaps to 1032 and x = 300 snaps to -12. savedX is updated at once, while
     * the animation is still running.
     */
    void snapToEdge(int x) {
        if (x <= screenSize.x / 2) {
            int newX = 0 - snapOffset;
            animateHeadX(headView, newX);
            savedX = newX;
        } else {
            int newX = screenSize.x - bubbleSize + snapOffset;
            animateHeadX(headView, newX);
            savedX = newX;
        }
    }

    public static boolean isCompact() {
        return false;
    }

    /**
     * The notification's tap intent restarts this service with ACTION_REMOVE_BUBBLE, which shuts
     * the bubble down. startForeground uses a fixed id, so repeated calls reuse one notification.
     */
    private void showForegroundNotification() {
        Notification.Builder builder = new Notification.Builder(this);

        builder.setPriority(Notification.PRIORITY_MIN);

        builder.setSmallIcon(R.drawable.ic_amaze_notification);
        builder.setContentTitle(getString(R.string.app_bubble_name));
        builder.setContentText(getString(R.string.notification_content_remove_bubbles));

        Intent intent = new Intent(this, BubbleService.class);
        intent.setAction(ACTION_REMOVE_BUBBLE);
        builder.setContentIntent(PendingIntent.getService(this, 0, intent, 0));

        startForeground(415029, builder.build());
    }

    /**
     * The head moves to the top-right over 400 ms, and the panel is shown 450 ms later, after the
     * move ends. Calling it while the panel is visible does nothing.
     */
    final void showBrowser() {
        if (!isBrowserVisible()) {
            animateHeadTo(headView, screenSize.x - bubbleSize, 0);
            Runnable runnable = new Runnable() {
                public void run() {
                    browserView.showCurrentTab();
                    browserView.setVisibility(View.VISIBLE);
                }
            };
            Handler handler = new Handler();
            handler.postDelayed(runnable, 450);
        }
    }

    /**
     * Hides and clears the panel, returns the head to its parking spot, and creates a shortcut for
     * the current tab. Does nothing when the panel is already hidden.
     */
    public final void collapseBrowser() {
        if (isBrowserVisible()) {
            browserView.setVisibility(View.GONE);
            browserView.clearContent();
            animateHeadTo(headView, savedX, savedY);
            ShortcutUtils.createShortcut(TabManager.getCurrentTab());
        }
    }

    final boolean isBrowserVisible() {
        return browserView.getVisibility() == View.VISIBLE;
    }

    /**
     * stopSelf leads to onDestroy, which removes the windows and reads closing to decide how much
     * to tear down.
     */
    public final void shutdown() {
        browserView.clearContent();

        stopForeground(true);

        stopSelf();
    }

    /**
     * closing is set before shutdown so onDestroy keeps the tabs for the activity. The activity
     * starts 200 ms later with FLAG_ACTIVITY_NEW_TASK, which a start from a service context
     * requires.
     */
    public final void openFullBrowser() {
        closing = true;
        shutdown();

        Handler handler = new Handler();
        Runnable runnable = new Runnable() {
            public void run() {
                // Launch the main browser activity
                Intent startBrowser = new Intent(BrowserApp.getInstance().getApplicationContext(), BrowserActivity.class);
                startBrowser.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(startBrowser);
            }
        };
        handler.postDelayed(runnable, 200);
    }

    // *** TabCallback methods ***

    @Override
    public boolean isBubbleMode() {
        return true;
    }

    /**
     * This and the single-line callbacks below hand the event to browserView, which owns the tab
     * UI.
     */
    @Override
    public void onMediaFound() {
        browserView.onMediaFound();
    }

    /**
     * Tabs that are not AmazeWebView get the default favicon and an empty progress wheel.
     */
    @Override
    public void onTabChanged(AlbumListener tab) {
        browserView.setTabTitle(tab.getTitle());
        if (tab instanceof AmazeWebView) {
            AmazeWebView webView = (AmazeWebView) tab;
            updateProgress(webView.getProgress(), true);
            onFaviconReceived(webView.getFavicon());
        } else {
            onFaviconReceived(null);
            updateProgress(0, true);
        }
    }

    @Override
    public void onDownloadRequested(DownloadInfo downloadInfo) {
        browserView.onDownloadRequested(downloadInfo);
    }

    @Override
    public void onTabClosed(AlbumListener closingTab) {
        // NO-OP for bubble mode
    }

    @Override
    public void onIncognitoChanged() {
        browserView.onIncognitoChanged();
    }

    @Override
    public void onClose() {
        browserView.onClose();
    }

    /**
     * Same teardown path as openFullBrowser without launching the activity, so onDestroy skips
     * clearing tabs and exiting.
     */
    @Override
    public void onHideUi() {
        closing = true;
        shutdown();
    }

    @Override
    public void onTabAttached(AlbumListener tab) {
        browserView.onTabAttached(tab);
    }

    @Override
    public void openNewTabPage(boolean incognito) {
        browserView.openNewTabPage(incognito);
    }

    @Override
    public void setTabTitle(String title) {
        browserView.setTabTitle(title);
    }

    @Override
    public void selectTab(AlbumListener tab) {
        browserView.selectTab(tab);
    }

    @Override
    public void showUrl(String url) {
        browserView.showUrl(url);
    }

    @Override
    public void setUrl(String url) {
        browserView.setUrl(url);
    }

    @Override
    public void updateSuggestions() {
        browserView.updateSuggestions();
    }

    @Override
    public boolean isActive() {
        return browserView.isActive();
    }

    @Override
    public void openUrlInNewTab(String url, boolean foreground) {
        browserView.openUrlInNewTab(url, foreground);
    }

    @Override
    public void loadUrlInCurrentTab(String url) {
        browserView.loadUrlInCurrentTab(url);
    }

    /**
     * Live progress uses the animated path of updateProgress; tab switches use the instant one.
     */
    @Override
    public void onProgressChanged(int newProgress) {
        updateProgress(newProgress, false);
    }

    /**
     * A null icon falls back to the default favicon resource.
     */
    @Override
    public void onFaviconReceived(Bitmap icon) {
        if (icon == null) {
            faviconView.setImageResource(R.drawable.ic_favicon_default);
        } else {
            faviconView.setImageBitmap(icon);
        }
    }

    @Override
    public boolean onShowCustomView(View view, WebChromeClient.CustomViewCallback callback) {
        return browserView.onShowCustomView(view, callback);
    }

    @Override
    public boolean onShowCustomViewWithOrientation(View view,int requestedOrientation, WebChromeClient.CustomViewCallback callback) {
        return browserView.onShowCustomViewWithOrientation(view, requestedOrientation, callback);
    }

    @Override
    public void hideCustomView() {
        browserView.hideCustomView();
    }

    @Override
    public void onLongPressUrl(String url) {
        browserView.onLongPressUrl(url);
    }

    @Override
    public void openFileChooser(ValueCallback<Uri> callback) {
        // Do nothing for now
    }

    @Override
    public void onShowFileChooser(ValueCallback<Uri[]> callback, WebChromeClient.FileChooserParams params) {
        // Do nothing for now
    }

    @Override
    public void onCreateWindow(WebView webView, boolean isUserGesture, Message resultMsg) {
        browserView.onCreateWindow(webView, isUserGesture, resultMsg);
    }

    @Override
    public void onIntentReceived(Intent intent) {
        browserView.onIntentReceived(intent);
    }
}
