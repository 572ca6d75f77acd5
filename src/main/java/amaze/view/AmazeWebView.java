/*
 * A browser tab's WebView that sets itself up from fixed web settings and user preferences, loads
 * pages, records history and watches pages for playable media. Page events arrive through
 * onProgress and setPageContent. Their results reach TabManager's current callback only while the
 * tab is active, which is between onShow and onHide. Media candidates from setPageContent,
 * checkMediaUrl and probeMediaElements are checked against seenUrls so each is probed once. They
 * are probed on background tasks, and each result comes back through onResult.
 */
package amaze.view;

import android.content.ActivityNotFoundException;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Paint;
import android.net.MailTo;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.ValueCallback;
import android.webkit.WebSettings;

import com.sibimobilelab.amazebrowses.R;

import app.browser.ExternalIntents;
import app.browser.ShortcutUtils;
import app.browser.UrlClassifier;
import app.browser.ViewUtils;
import app.browser.AnalyticsTracker;
import app.browser2.AdBlockWebViewClient;
import app.browser2.AlbumBundle;
import app.browser2.AlbumListener;
import app.browser2.BrowserChromeClient;
import app.browser2.DownloadHandler;
import app.browser2.HostWhitelist;
import app.browser2.LongPressGestureListener;
import app.browser2.TabManager;
import app.browser2.UrlMessageHandler;
import app.prefs.AppSettings;
import i.gh.mt.am.db.BrowserDao;
import i.gh.mt.am.db.BookmarkItem;
import i.gh.mt.am.extractor.DownloadInfo;
import i.gh.mt.am.extractor.MediaCache;
import i.gh.mt.am.extractor.MetadataTask;
import i.gh.mt.am.extractor.RecentHistory;
import i.gh.mt.am.extractor.StreamProbeTask;
import vimeo.VideoListener;
import vimeo.VimeoExtractor;

import java.net.URISyntaxException;
import java.util.regex.Matcher;

/**
 * Implements AlbumListener so a TabContainer can attach it as its shown child, and
 * StreamProbeTask.Listener so probe tasks hand their results to onResult.
 */
public class AmazeWebView extends NestedScrollWebView implements AlbumListener, StreamProbeTask.Listener {
    // Color matrix that inverts the RGB channels
    private static final float[] invertMatrix = {
            -1, 0, 0, 0, 255,
            0, -1, 0, 0, 255,
            0, 0, -1, 0, 255,
            0, 0, 0, 1, 0
    };
    private Context context;
    private AlbumBundle albumBundle;
    /**
     * Cached getSettings() instance shared by configureWebSettings, applySettings and loadUrl.
     */
    public WebSettings settings;
    private HostWhitelist adBlock;
    private AdBlockWebViewClient webViewClient;
    private BrowserChromeClient chromeClient;
    private DownloadHandler downloadListener;
    public UrlMessageHandler urlHandler;
    private GestureDetector gestureDetector;
    /**
     * userAgentOriginal holds the WebView's default user agent, read before anything overrides it.
     * applySettings restores it in user-agent mode 0 and uses it as the fallback for a missing
     * custom agent.
     */
    private String title, userAgentOriginal;
    /**
     * Last page URL given to setPageContent. It is sent with title to every StreamProbeTask, and
     * its host is used for analytics in checkMediaUrl.
     */
    public String url;
    /**
     * Picks which media-detection branches run. With the default 256, checkMediaUrl takes the
     * generic non-static-resource branch, probeMediaElements runs, and setPageContent skips its
     * pattern check because that check needs 260.
     */
    public int parserFlag = 256;
    /**
     * Starts at 259, the same value Creator sets, and is read through getFlag.
     */
    private int flag = 259;
    private boolean incognito = false;
    /**
     * Ids and URLs already sent for probing, so the same candidate is not probed twice.
     */
    private RecentHistory seenUrls;
    /**
     * Set once the first history row is written for this tab. This class never clears it, so while
     * it stays true, later page loads add no history.
     */
    public boolean historySaved = false;
    /**
     * System short animation duration in milliseconds. It delays the screenshot taken in
     * onProgress.
     */
    private int animationTime;
    /**
     * Last value passed to onProgress. checkMediaUrl needs at least 50 and probeMediaElements
     * needs more than 50.
     */
    private int progress;
    public boolean active;

    public AmazeWebView(Context context, boolean incognito) {
        super(context);
        this.context = context;
        animationTime = getResources().getInteger(android.R.integer.config_shortAnimTime);
        active = false;
        this.incognito = incognito;
        adBlock = new HostWhitelist(this.context);
        albumBundle = new AlbumBundle();
        webViewClient = new AdBlockWebViewClient(this);
        chromeClient = new BrowserChromeClient(this);
        downloadListener = new DownloadHandler(this);
        urlHandler = new UrlMessageHandler(this);
        gestureDetector = new GestureDetector(context, new LongPressGestureListener(this));
        settings = getSettings();
        // configureWebSettings must run before applySettings, because applySettings falls back to
        // the userAgentOriginal captured there.
        configureView();
        configureWebSettings();
        applySettings();
        initAlbumBundle();
        setWebViewClient(webViewClient);
        seenUrls = new RecentHistory();
    }

    /**
     * Assumes TabManager has a current callback. Unlike loadUrl, it does not check for null.
     */
    public static void dispatchIntent(Intent intent) {
        TabManager.getCurrentCallback().onIntentReceived(intent);
    }

    public static void dispatchMedia(DownloadInfo downloadInfo) {
        TabManager.getCurrentCallback().onDownloadRequested(downloadInfo);
    }

    /**
     * A failed extraction is dropped without a retry, and the id was already pushed into seenUrls
     * by the caller, so that id is never tried again.
     */
    private void detectMedia(final String videoId) {
        VimeoExtractor.getInstance().extract(videoId, new VideoListener() {
            @Override
            public final void onFailure() {
            }

            @Override
            public final void onSuccess(final DownloadInfo downloadInfo) {
                // Probe threads have no Looper, which onResult's callback needs.
                new Handler(context.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        onResult(downloadInfo);
                    }
                });
            }
        });
    }

    /**
     * The thread-pool executor lets several probes run at once. The task gets the media URL, the
     * current page url and the title, and delivers its result to onResult.
     */
    private void startMediaTask(String mediaUrl) {
        new StreamProbeTask(this).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new String[]{mediaUrl,
                url, title});
    }

    private synchronized void configureView() {
        setAlwaysDrawnWithCacheEnabled(true);
        setAnimationCacheEnabled(true);
        setDrawingCacheBackgroundColor(Color.TRANSPARENT);
        setDrawingCacheEnabled(true);
        setWillNotCacheDrawing(false);
        setSaveEnabled(true);
        // Backgrounds are cleared, and then a plain white color is set. Scroll bars start off and
        // are only turned on by onProgress once the page is fully loaded.
        setBackground(null);
        getRootView().setBackground(null);
        setBackgroundColor(context.getResources().getColor(R.color.white));
        setFocusable(true);
        setFocusableInTouchMode(true);
        setHorizontalScrollBarEnabled(false);
        setVerticalScrollBarEnabled(false);
        setScrollbarFadingEnabled(true);
        setWebChromeClient(chromeClient);
        setDownloadListener(downloadListener);
        setOnTouchListener(new View.OnTouchListener() {
            @Override
            public final boolean onTouch(View view, MotionEvent motionEvent) {
                // The gesture detector sees every touch, but returning false lets the WebView
                // still scroll and handle taps itself.
                AmazeWebView.this.gestureDetector.onTouchEvent(motionEvent);
                return false;
            }
        });
    }

    private synchronized void configureWebSettings() {
        // Captured before any setUserAgentString call, so it is the WebView's own default.
        userAgentOriginal = settings.getUserAgentString();
        settings.setAllowContentAccess(true);
        settings.setAllowFileAccess(true);
        settings.setAllowFileAccessFromFileURLs(false);
        settings.setAllowUniversalAccessFromFileURLs(false);
        settings.setAppCachePath(context.getCacheDir().toString());
        // Incognito tabs get no DOM storage, app cache or databases, and load without the HTTP
        // cache.
        if (!incognito) {
            settings.setDomStorageEnabled(true);
            settings.setAppCacheEnabled(true);
            settings.setDatabaseEnabled(true);
            settings.setCacheMode(WebSettings.LOAD_DEFAULT);
        } else {
            settings.setDomStorageEnabled(false);
            settings.setAppCacheEnabled(false);
            settings.setDatabaseEnabled(false);
            settings.setCacheMode(WebSettings.LOAD_NO_CACHE);
        }
        // Normal tabs allow mixed content in compatibility mode and incognito tabs never allow it.
        // Before Lollipop the WebView default stays.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP && !incognito) {
            settings.setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            settings.setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);
        }
        settings.setGeolocationDatabasePath(context.getFilesDir().toString());
        settings.setSupportZoom(true);
        settings.setBuiltInZoomControls(true);
        settings.setDisplayZoomControls(false);
        settings.setDefaultTextEncodingName("UTF-8");
        // Images load automatically only from KitKat on. Separately, applySettings blocks network
        // images when the images preference is off.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            settings.setLoadsImagesAutomatically(true);
        } else {
            settings.setLoadsImagesAutomatically(false);
        }
    }

    /**
     * Clears the cover and sets the untitled title. Creator sets the same title again afterwards.
     */
    private synchronized void initAlbumBundle() {
        albumBundle.cover = null;
        albumBundle.title = context.getString(R.string.album_untitled);
    }

    @Override
    public final synchronized void onShow() {
        requestFocus();
        active = true;
    }

    public final synchronized void onProgress(int newProgress) {
        boolean isHistoryRecordable = true;
        this.progress = newProgress;
        // Inactive tabs still store their progress but don't update the shown progress bar.
        if (active) {
            TabManager.getCurrentCallback().onProgressChanged(newProgress);
        }
        // isLoaded reads the WebView's own getProgress, not the stored field, so this block runs
        // on each callback once the page reports 100.
        if (isLoaded()) {
            SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
            // The scroll-bar preference defaults to true when unset.
            if (sp.getBoolean(context.getString(R.string.sp_scroll_bar), true)) {
                setHorizontalScrollBarEnabled(true);
                setVerticalScrollBarEnabled(true);
            } else {
                setHorizontalScrollBarEnabled(false);
                setVerticalScrollBarEnabled(false);
            }
            setScrollbarFadingEnabled(true);
            // The screenshot waits one short animation so it captures the finished page. RGB_565
            // halves memory per pixel compared with ARGB_8888.
            new Handler().postDelayed(new Runnable() {
                @Override
                public final void run() {
                    setAlbumCover(ViewUtils.createScreenshot(context, AmazeWebView.this,
                            Bitmap.Config.RGB_565));
                }
            }, animationTime);

            // Records at most one history row per tab while historySaved stays true.
            if (!incognito && !historySaved) {
                String title = getTitle();
                String url = getUrl();
                if (title == null || title.isEmpty() || url == null || url.isEmpty() || url.startsWith
                        ("about:") || url.startsWith("mailto:") || url.startsWith("intent://")) {
                    isHistoryRecordable = false;
                }
                if (isHistoryRecordable) {
                    BrowserDao dao = new BrowserDao(context);
                    dao.openDatabase(true);
                    BookmarkItem item =
                            new BookmarkItem(getTitle(), getUrl(), System.currentTimeMillis());
                    // Checks the trimmed text. A title of "  " passes the check above but fails
                    // here, so no row is inserted, yet historySaved still becomes true and
                    // suggestions are refreshed.
                    if (
                            item.title != null && !item.title.trim().isEmpty() &&
                            item.url != null && !item.url.trim().isEmpty() &&
                            item.timestamp >= 0) {
                        ContentValues values = new ContentValues();
                        values.put("TITLE", item.title.trim());
                        values.put("URL", item.url.trim());
                        values.put("TIME", item.timestamp);
                        dao.database.insert("HISTORY", null, values);
                    }
                    dao.dbHelper.close();
                    TabManager.getCurrentCallback().updateSuggestions();
                    historySaved = true;
                }
            }
        }
    }

    /**
     * Favicons for inactive tabs are dropped and not stored.
     */
    public final void updateThumbnail(Bitmap thumbnail) {
        if (active) {
            TabManager.getCurrentCallback().onFaviconReceived(thumbnail);
        }
    }

    /**
     * Requires a non-null pageUrl. Pages on either listed host get extra metadata fetched on the
     * thread pool; every result triggers onMediaFound.
     */
    @Override
    public final void onResult(DownloadInfo downloadInfo) {
        if (downloadInfo.pageUrl.contains("nhaccuatui.com") ||
                downloadInfo.pageUrl.contains("zing.vn")) {
            new MetadataTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new DownloadInfo[]{downloadInfo});
        }
        // Runs right away, without waiting for the MetadataTask started above.
        TabManager.getCurrentCallback().onMediaFound();
    }

    /**
     * Goes straight to WebView.loadUrl. It skips search conversion, mailto and intent handling,
     * the user-agent swap and the currentHost update done by the override below.
     */
    public final void loadRawUrl(String url) {
        super.loadUrl(url);
    }

    public final synchronized void setPageContent(String title, String url) {
        this.title = title;
        this.url = url;
        // The album bundle mirrors title and url so tab lists show the current page.
        this.albumBundle.title = title;
        this.albumBundle.url = url;
        if (active) {
            TabManager.getCurrentCallback().onClose();
            TabManager.getCurrentCallback().showUrl(url);
            TabManager.getCurrentCallback().onTabChanged(this);
        }
        // Needs both the media-detection setting and parserFlag 260. Group 1 of the page URL match
        // is the id, and each id is probed at most once.
        boolean mediaDetectionActivated = AppSettings.isMediaDetectionEnabled();
        if (mediaDetectionActivated && parserFlag == 260) {
            Matcher vimeoMatcher =
                    VimeoExtractor.getInstance().vimeoPattern.matcher(url);
            if (vimeoMatcher.find()) {
                String id = vimeoMatcher.group(1);
                if (!seenUrls.contains(id)) {
                    seenUrls.push(id);
                    detectMedia(id);
                }
            }
        }
    }

    @Override
    public final synchronized void onHide() {
        clearFocus();
        active = false;
    }

    public final void checkMediaUrl(String mediaUrl) {
        // Candidates pass only when parserFlag is not 258, progress is at least 50, the URL is
        // non-empty, and it is neither in seenUrls nor already in MediaCache.
        if (parserFlag != 258 && progress >= 50 && !TextUtils.isEmpty(mediaUrl) &&
                !seenUrls.contains(mediaUrl) && !MediaCache.containsUrl(mediaUrl)) {
            // With 260, group 4 of the CDN pattern is the id. Because 260 is neither 257 nor 259,
            // the same URL then also goes through the generic branch below.
            if (parserFlag == 260) {
                Matcher matcher = VimeoExtractor.getInstance().cdnPattern.matcher(mediaUrl);
                if (matcher.find()) {
                    String vimeoId = matcher.group(4);
                    if (!seenUrls.contains(vimeoId)) {
                        seenUrls.push(vimeoId);
                        detectMedia(vimeoId);
                    }
                }
            }

            // For 257 or 259, only videoplayback URLs count. Those without "range=" are probed.
            // Those with it are only reported to analytics and are not added to seenUrls, so they
            // can be reported again.
            if (parserFlag == 257 || parserFlag == 259) {
                if (mediaUrl.contains("googlevideo.com/videoplayback")) {
                    if (!mediaUrl.contains("range=")) {
                        seenUrls.push(mediaUrl);
                        startMediaTask(mediaUrl);
                    } else {
                        AnalyticsTracker.trackEvent("YT Embeded", ShortcutUtils.getHost(url));
                    }
                }
            } else {
                // Last six characters before the query string
                int pos = mediaUrl.indexOf("?", 6);
                if (pos == -1) {
                    pos = mediaUrl.length();
                }
                String extension = mediaUrl.substring(pos - 6, pos);
                // 261 probes only URLs whose tail UrlClassifier accepts as MP4. Other flags probe
                // anything not classed as a static resource.
                if (parserFlag == 261) {
                    if (UrlClassifier.isMp4Url(extension)) {
                        seenUrls.push(mediaUrl);
                        startMediaTask(mediaUrl);
                    }
                } else {
                    if (!UrlClassifier.isStaticResource(mediaUrl)) {
                        if (!seenUrls.contains(mediaUrl)) {
                            seenUrls.push(mediaUrl);
                            startMediaTask(mediaUrl);
                        }
                    }
                }
            }
        }
    }

    @Override
    public final boolean isIncognito() {
        return incognito;
    }

    /**
     * Can be called again after preferences change, and re-reads every setting. Unset boolean
     * preferences default to true.
     */
    public final synchronized void applySettings() {
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences
                (context);

        settings.setLoadWithOverviewMode(true);
        settings.setUseWideViewPort(true);
        // Turning the images preference off blocks network images. Images from other sources still
        // load.
        settings.setBlockNetworkImage(
                !sharedPreferences.getBoolean(context.getString(R.string.sp_images), true));
        settings.setJavaScriptEnabled(
                sharedPreferences.getBoolean(context.getString(R.string.sp_javascript), true));
        // The JavaScript preference also decides whether scripts may open windows without a user
        // gesture.
        settings.setJavaScriptCanOpenWindowsAutomatically(
                sharedPreferences.getBoolean(context.getString(R.string.sp_javascript), true));
        settings.setSupportMultipleWindows(
                sharedPreferences.getBoolean(context.getString(R.string.sp_multiple_windows), true));
        // Incognito ignores the location and password preferences and forces both off.
        if (!incognito) {
            settings.setGeolocationEnabled(
                    sharedPreferences.getBoolean(context.getString(R.string.sp_location), true));
            settings.setSaveFormData(
                    sharedPreferences.getBoolean(context.getString(R.string.sp_passwords), true));
        } else {
            settings.setGeolocationEnabled(false);
            settings.setSaveFormData(false);
        }
        // NARROW_COLUMNS is set first. On KitKat and later, TEXT_AUTOSIZING replaces it, and if
        // that call throws, NARROW_COLUMNS stays.
        if (sharedPreferences.getBoolean(context.getString(R.string.sp_text_reflow), true)) {
            settings.setLayoutAlgorithm(WebSettings.LayoutAlgorithm.NARROW_COLUMNS);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                try {
                    settings.setLayoutAlgorithm(WebSettings.LayoutAlgorithm.TEXT_AUTOSIZING);
                } catch (Exception e) {
                }
            }
        } else {
            settings.setLayoutAlgorithm(WebSettings.LayoutAlgorithm.NORMAL);
        }

        // Stored as a string, with "0" as the default. 1 selects the fixed desktop agent, 2
        // selects the custom one (or the original if none is saved), and any other number restores
        // the original.
        int userAgent = Integer.valueOf(sharedPreferences.getString(context.getString(R.string
                .sp_user_agent), "0"));
        if (userAgent == 1) {
            settings.setUserAgentString(
                    "Mozilla/5.0 (Windows NT 6.1) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/41.0.2228.0 Safari/537.36");
        } else {
            if (userAgent == 2) {
                String customUserAgent = sharedPreferences.getString(context.getString(R.string
                        .sp_user_agent_custom), userAgentOriginal);
                settings.setUserAgentString(customUserAgent);
            } else {
                settings.setUserAgentString(userAgentOriginal);
            }
        }

        // Mode 1 is grayscale, 2 inverts colors, and 3 applies grayscale and then inversion,
        // because setConcat(a, b) applies b first. Unknown modes, like 0, draw without a filter.
        int mode = Integer.valueOf(sharedPreferences.getString(context.getString(R.string
                .sp_rendering), "0"));
        Paint paint = new Paint();
        switch (mode) {
            case 0:
                paint.setColorFilter(null);
                break;
            case 1:
                ColorMatrix colorMatrix = new ColorMatrix();
                colorMatrix.setSaturation(0);
                paint.setColorFilter(new ColorMatrixColorFilter(colorMatrix));
                break;
            case 2:
                paint.setColorFilter(new ColorMatrixColorFilter(invertMatrix));
                break;
            case 3:
                ColorMatrix invertColorMatrix = new ColorMatrix();
                invertColorMatrix.set(invertMatrix);
                ColorMatrix monochromeColorMatrix = new ColorMatrix();
                monochromeColorMatrix.setSaturation(0);
                ColorMatrix combination = new ColorMatrix();
                combination.setConcat(invertColorMatrix, monochromeColorMatrix);
                paint.setColorFilter(new ColorMatrixColorFilter(combination));
                break;
            default:
                paint.setColorFilter(null);
                break;
        }
        // A hardware layer with this paint applies the color filter to everything the view draws.
        setLayerType(View.LAYER_TYPE_HARDWARE, paint);

        webViewClient.adBlockEnabled =
                sharedPreferences.getBoolean(context.getString(R.string.sp_ad_block), true);

        // Index 0 to 5 maps to 200, 150, 125, 100, 75 and 50 percent text zoom. For example, 2
        // gives 125%, and any other index leaves the current zoom.
        switch (AppSettings.getTextSize()) {
            case 0:
                settings.setTextZoom(200);
                break;
            case 1:
                settings.setTextZoom(150);
                break;
            case 2:
                settings.setTextZoom(125);
                break;
            case 3:
                settings.setTextZoom(100);
                break;
            case 4:
                settings.setTextZoom(75);
                break;
            case 5:
                settings.setTextZoom(50);
                break;
        }
    }

    /**
     * Stops loading and releases page state and drawing cache before the WebView is destroyed. The
     * view must not be used afterwards.
     */
    @Override
    public synchronized void destroy() {
        stopLoading();
        onPause();
        clearHistory();
        setVisibility(View.GONE);
        removeAllViews();
        destroyDrawingCache();
        super.destroy();
    }

    public final boolean isLoaded() {
        return getProgress() >= 100;
    }

    /**
     * Skips parserFlag 257, 258 and 260. progress must be strictly above 50. The script returns
     * the src of the first video, otherwise the first audio, otherwise nothing.
     */
    public final synchronized void probeMediaElements() {
        if (parserFlag != 257 && parserFlag != 260 && parserFlag != 258 && progress > 50) {
            super.evaluateJavascript("(function() { videos = document.getElementsByTagName('video'); if (videos.length >= 1) {return videos[0].src;} audios = document.getElementsByTagName('audio'); if (audios.length >= 1) {return audios[0].src;}})();", new ValueCallback<String>() {
                @Override
                public final void onReceiveValue(String url) {
                    if (!TextUtils.isEmpty(url) && !url.equals("undefined") && !url.equals("null") && !url.equals("\"\"")) {
                        if (url.charAt(0) == '\"' && url.charAt(url.length() - 1) == '\"') {
                            url = url.substring(1, url.length() - 1);
                        }
                        if (!seenUrls.contains(url)) {
                            seenUrls.push(url);
                            startMediaTask(url);
                        }
                    }
                }
            });
        }
    }

    /**
     * Matches the exact desktop string set by user-agent mode 1 in applySettings.
     */
    public final boolean isDesktopUserAgent() {
        String userAgent = getSettings().getUserAgentString();
        return "Mozilla/5.0 (Windows NT 6.1) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/41.0.2228.0 Safari/537.36".equals(userAgent);
    }

    public HostWhitelist getAdBlock() {
        return adBlock;
    }

    @Override
    public AlbumBundle getAlbumBundle() {
        return albumBundle;
    }

    public String getAlbumTitle() {
        return albumBundle.title;
    }

    @Override
    public int getFlag() {
        return flag;
    }

    public int getParserFlag() {
        return parserFlag;
    }

    public String getUserAgentOriginal() {
        return userAgentOriginal;
    }

    @Override
    public final void onScrollDeltaChanged() {
    }

    @Override
    public synchronized void loadUrl(String url) {
        if (url != null && !url.trim().isEmpty()) {
            // Blank input shows a toast instead of loading. Other input goes through toSearchUrl
            // before the scheme checks.
            String target = ShortcutUtils.toSearchUrl(context, url.trim());
            // Mail links open an email app and reload the current page, so the tab never navigates
            // to mailto:.
            if (target.startsWith("mailto:")) {
                MailTo mailTo = MailTo.parse(target);
                Intent intent = ExternalIntents.createEmailIntent(mailTo);
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                context.startActivity(intent);
                TabManager.refreshBubbleTab();
                reload();
                return;
            } else if (target.startsWith("intent://")) {
                // Component and selector are cleared so only browsable activities can be resolved;
                // malformed URIs and links that no installed app takes are ignored. The page never
                // navigates in this branch.
                try {
                    Intent intent = Intent.parseUri(target, Intent.URI_INTENT_SCHEME);
                    // Only let web pages reach browsable activities
                    intent.addCategory(Intent.CATEGORY_BROWSABLE);
                    intent.setComponent(null);
                    intent.setSelector(null);
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    context.startActivity(intent);
                    TabManager.refreshBubbleTab();
                } catch (URISyntaxException | ActivityNotFoundException e) {
                }
                return;
            }
            // YouTube pages get a mobile Safari agent unless the desktop agent is active. The swap
            // stays for later loads until applySettings or setUserAgent replaces it.
            if (UrlClassifier.isYoutubeUrl(target)) {
                if (!"Mozilla/5.0 (Windows NT 6.1) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/41.0.2228.0 Safari/537.36".equals(settings.getUserAgentString())) {
                    settings.setUserAgentString("Mozilla/5.0 (iPhone; CPU iPhone OS 10_0_2 like Mac OS X) AppleWebKit/602.1.50 (KHTML, like Gecko) Version/10.0 Mobile/14A456 Safari/602.1");
                }
            }

            // Set before the load starts, so the client already holds the target's domain when the
            // first requests arrive.
            webViewClient.currentHost = ShortcutUtils.getDomain(target);
            super.loadUrl(target);
            if (TabManager.getCurrentCallback() != null && active) {
                TabManager.getCurrentCallback().onClose();
            }
        } else {
            ToastHelper.showToast(context, R.string.toast_load_error);
        }
    }

    @Override
    public void reload() {
        // Updates the client's host from the current page before reloading, as loadUrl does for
        // new targets.
        webViewClient.currentHost = ShortcutUtils.getDomain(getUrl());
        super.reload();
    }

    @Override
    public void setAlbumCover(Bitmap bitmap) {
        albumBundle.cover = bitmap;
    }

    public void setAlbumTitle(String albumTitle) {
        albumBundle.title = albumTitle;
    }

    public void setFlag(int flag) {
        this.flag = flag;
    }

    public void setIncognito(boolean incognito) {
        this.incognito = incognito;
    }

    public void setUserAgent(String userAgent) {
        getSettings().setUserAgentString(userAgent);
    }


    /**
     * Builds a new tab's WebView with flag 259 and the untitled album title, then passes it to
     * ViewUtils.layoutToScreen.
     */
    public static final class Creator {
        public AmazeWebView webView;

        public Creator(Context context, boolean incognito) {
            webView = new AmazeWebView(context, incognito);
            webView.setFlag(259);
            webView.setAlbumTitle(context.getString(R.string.album_untitled));
            ViewUtils.layoutToScreen(context, webView);
        }
    }
}
