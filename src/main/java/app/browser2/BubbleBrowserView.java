/*
 * Builds and drives a compact browser UI hosted by a BubbleService: an address bar with bookmark
 * and history suggestions, a tab container, and a bottom bar with a media counter, a tab count and
 * an overflow menu. As the TabCallback, it receives tab and web view events and hands most work to
 * TabManager (the shared tab list and current tab) and BrowserUtils. It then attaches the
 * resulting tab to mContentFrame and refreshes the tab count. The constructor must receive the
 * BubbleService, because getView inflates and binds the layout with it before any field-using
 * method runs. Several callbacks have empty bodies, and detach() drops the service reference.
 */
package app.browser2;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.support.design.widget.CoordinatorLayout;
import android.support.v4.widget.PopupWindowCompat;
import android.support.v7.app.AlertDialog;
import android.text.Html;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.AnimationUtils;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.AutoCompleteTextView;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextSwitcher;
import android.widget.TextView;
import android.widget.ViewSwitcher;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;
import butterknife.OnEditorAction;

import com.sibimobilelab.amazebrowses.R;

import i.gh.mt.am.browser.MainActivity;
import i.gh.mt.am.browser.SettingsActivity;
import amaze.services.BubbleService;
import amaze.view.AmazeWebView;
import amaze.view.SuggestionAdapter;
import amaze.view.ToastHelper;
import amaze.view.TabContainer;
import amaze.view.NewTabView;
import app.browser.BrowserUtils;
import app.browser.DownloadUtils;
import app.browser.ExternalIntents;
import app.browser.ShortcutUtils;
import app.browser.ViewUtils;
import app.prefs.AppSettings;
import i.gh.mt.am.db.BookmarkItem;
import i.gh.mt.am.db.BrowserDao;
import i.gh.mt.am.extractor.DownloadInfo;

import java.util.List;

public class BubbleBrowserView extends RelativeLayout implements TabCallback{

    private static final String TAG = BubbleBrowserView.class.getSimpleName();
    private static boolean sInitialized = false;
    /**
     * Host service, used as the Context for inflation, database access and toasts, and as the tab
     * container's controller; set to null by detach().
     */
    private BubbleService mBubbleService;
    /**
     * Resource ids read once in getView from theme attributes; mMediaBackgroundRes restores the
     * media badge's background whenever the counter is reset.
     */
    private int mMediaBackgroundRes;
    private int mIncognitoBarRes;
    private  int mNormalBarRes;

    /**
     * Count of media hits since the last reset. onMediaFound increments it, and returnToHome sets
     * it back to 0, so the next hit counts as the first again.
     */
    private int mMediaCount = 0;

    /**
     * The annotated view fields are filled by ButterKnife.bind in getView and stay null until
     * then.
     */
    @BindView(R.id.ts_media)
    protected TextSwitcher mMediaTs;
    @BindView(R.id.btn_media)
    protected View mMediaBtn;
    @BindView(R.id.btn_overflow)
    protected View mOverflowBtn;

    @BindView(R.id.auto_tv)
    protected AutoCompleteTextView mAutoCompleteTv;
    @BindView(R.id.main_content)
    protected TabContainer mContentFrame;
    @BindView(R.id.bottom_bar)
    protected View mBottomBar;
    @BindView(R.id.coordinate_layout)
    protected CoordinatorLayout mCoordinateLayout;
    @BindView(R.id.tv_tab)
    protected TextView mTabTv;

    @Override
    public final void onTabClosed(AlbumListener view) {
    }

    @Override
    public final void onTabChanged(AlbumListener albumListener) {

    }
    /**
     * Rebuilds the address-bar dropdown from all bookmarks followed by all history entries. A new
     * DAO is opened with false, read, and closed before the adapter is built, so the adapter holds
     * only the lists. Runs at construction and after each bookmark toggle.
     */
    @Override
    public final void updateSuggestions() {

        BrowserDao browserDao = new BrowserDao(this.mBubbleService);
        browserDao.openDatabase(false);
        List<BookmarkItem> bookmarkList = browserDao.getBookmarks();
        List<BookmarkItem> historyList = browserDao.getHistory();
        // The history is appended to the list returned by getBookmarks, so bookmarks keep their
        // order and come first in the suggestions.
        bookmarkList.addAll(historyList);
        browserDao.dbHelper.close();

        SuggestionAdapter adapter = new SuggestionAdapter(this.mBubbleService, bookmarkList);
        this.mAutoCompleteTv.setAdapter(adapter);
        adapter.notifyDataSetChanged();

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // The vertical offset is applied only on Lollipop and later; older versions keep the
            // default dropdown position.
            mAutoCompleteTv.setDropDownVerticalOffset(getResources().getDimensionPixelOffset(R.dimen.layout_height_6dp));
        }
        // The dropdown spans the full screen width instead of the text field's width.
        this.mAutoCompleteTv.setDropDownWidth(ViewUtils.getScreenWidth(mBubbleService));
        this.mAutoCompleteTv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public final void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The URL is read back from the row's complete_item_url text view rather than from
                // the adapter item, so the row layout must contain that id.
                String url = ((TextView) view.findViewById(R.id.complete_item_url)).getText().toString();
                // The text is set as spannable HTML from ShortcutUtils.urlToHtml, and the caret is
                // placed at the length of the raw URL.
                mAutoCompleteTv.setText(Html.fromHtml(ShortcutUtils.urlToHtml(url)), AutoCompleteTextView.BufferType.SPANNABLE);
                mAutoCompleteTv.setSelection(url.length());
                // loadUrlInCurrentTab loads the URL through BrowserUtils.loadUrlInCurrentTab and attaches the
                // current tab.
                loadUrlInCurrentTab(url);
                ViewUtils.hideKeyboard(mBubbleService, mAutoCompleteTv);
            }
        });

    }

    @Override
    public final void setUrl(String url) {

    }

    @Override
    public final void setTabTitle(String title) {

    }

    @Override
    public final void onLongPressUrl(final String url) {
        // showLinkContextDialog may return null, in which case nothing is shown; otherwise the
        // dialog goes through showAsOverlay.
        final AlertDialog dialog = BrowserUtils.showLinkContextDialog(mBubbleService, mBubbleService, url);
        if (dialog != null) {
            BrowserUtils.showAsOverlay(dialog);
        }
    }

    @Override
    public final void onProgressChanged(final int progress) {

    }

    @Override
    public final void onHideUi() {

    }


    @Override
    public final void onIntentReceived(final Intent intent) {
        // Any failure to launch the intent is swallowed, and collapseBrowser is then skipped, so
        // the browser stays open.
        try {
            this.mBubbleService.startActivity(intent);
            mBubbleService.collapseBrowser();
        } catch (Exception ignored) {
        }
    }

    @Override
    public final void onFaviconReceived(final Bitmap bitmap) {

    }

    @Override
    public final void openFileChooser(final ValueCallback<Uri> uploadFile) {

    }

    @Override
    public final void onShowFileChooser(final ValueCallback<Uri[]> uploadFile, final WebChromeClient.FileChooserParams params) {

    }

    @Override
    public final void onCreateWindow(final WebView view, final boolean isUserGesture, final Message resultMsg) {
        // Only a non-null resultMsg is handled. The work waits 200 ms on a Handler bound to the
        // calling thread's looper; then the tab titled album_untitled is selected and attached if
        // openWindow returns one, and the count refreshes either way.
        if (resultMsg != null) {
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    AlbumListener album = BrowserUtils.openWindow(mBubbleService, mBubbleService.getString(R.string.album_untitled), resultMsg);
                    if (album != null) {
                        TabManager.selectTab(album);
                        mContentFrame.attachChild(album);
                    }
                    updateTabCount();
                }
            }, 200L);

        }
    }

    @Override
    public final void onTabAttached(AlbumListener album) {

        if (album != null) {
            // The address bar gets the tab's URL. NewTabView gets null; a web view gets getUrl(), falling
            // back to getOriginalUrl(), and null when both are null.
            if (album instanceof NewTabView) {
                showUrl(null);
            } else if (album instanceof AmazeWebView) {
                AmazeWebView webView = (AmazeWebView) album;
                if (webView.getUrl() == null && webView.getOriginalUrl() == null) {
                    showUrl(null);
                } else {
                    showUrl(webView.getUrl() != null ? webView.getUrl() : webView.getOriginalUrl());
                }
            }
            // Flag 262 hides the bottom bar and any other flag shows it. INVISIBLE keeps the bar's
            // layout space. dispatchKeyEvent checks the same flag on the container's current
            // child.
            switch (album.getFlag()) {
                case 262:
                    mBottomBar.setVisibility(View.INVISIBLE);
                    break;
                default:
                    mBottomBar.setVisibility(View.VISIBLE);
                    break;
            }

            updateTabCount();
        }

    }
    @Override
    public final boolean isActive(){
        return false;
    }

    @Override
    public final boolean isBubbleMode() {
        return false;
    }

    @Override
    public final void onDownloadRequested(final DownloadInfo data) {

        // Requests with isYoutube set only show a toast. Other requests open a chooser for the URL
        // and MIME type, then collapse the browser.
        if (data.isYoutube){
            ToastHelper.showToast(mBubbleService, R.string.toast_download_yt_not_supported);
        }else {
            DownloadUtils.openWithChooser(this.mBubbleService, data.url, data.mimeType);
            mBubbleService.collapseBrowser();
        }
    }


    @Override
    public final void showUrl(String url) {

        BrowserUtils.setUrlText(url, mAutoCompleteTv);

    }

    @Override
    public final void openUrlInNewTab(String url, boolean foreground) {

        // A background tab (foreground false) is created but not attached, so the visible tab
        // stays; the count updates in both cases.
        AlbumListener view = BrowserUtils.openNewTab(mBubbleService, url, foreground);
        if (foreground) {
            mContentFrame.attachChild(view);
        }
        updateTabCount();
    }

    @Override
    public final void openNewTabPage(boolean incognito) {

        // The new tab is built with `incognito`, registered with TabManager.addTab(newTab, true) and
        // attached as the visible child.
        NewTabView newTab = new NewTabView(this.mBubbleService, incognito);
        TabManager.addTab(newTab, true);
        mContentFrame.attachChild(newTab);
        updateTabCount();
    }

    @Override
    public final boolean onShowCustomViewWithOrientation(View view, int orientation, WebChromeClient.CustomViewCallback callback) {
        return false;
    }

    @Override
    public final boolean onShowCustomView(View view, WebChromeClient.CustomViewCallback customViewCallback) {
        return false;
    }

    @Override
    public final void hideCustomView() {

    }

    @Override
    public final void onClose() {

    }
    /**
     * Depends on the resource ids resolved in getView, so it is only meaningful after
     * construction.
     */
    public final void setBottomBarTheme(boolean isIncognito) {
        mBottomBar.setBackgroundResource(isIncognito ? mIncognitoBarRes :mNormalBarRes);
    }


    @Override
    public final void loadUrlInCurrentTab(String url) {
        // The current tab is attached only when BrowserUtils.loadUrlInCurrentTab returns true.
        if (BrowserUtils.loadUrlInCurrentTab(mBubbleService, url)) {
            mContentFrame.attachChild(TabManager.getCurrentTab());
        }
    }

    /**
     * Launches MainActivity and resets the media badge: the text is cleared, the count is set to 0
     * and the theme background is restored. Then the browser collapses.
     */
    private void returnToHome(){
        Intent intent = new Intent(mBubbleService, MainActivity.class);
        // CLEAR_TASK with NEW_TASK replaces the existing task with MainActivity. NO_HISTORY and
        // EXCLUDE_FROM_RECENTS keep it out of the back stack and the recents list.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK |
                Intent.FLAG_ACTIVITY_NO_HISTORY |
                Intent.FLAG_ACTIVITY_CLEAR_TASK |
                Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
        mBubbleService.startActivity(intent);
        mMediaTs.setText("");
        mMediaCount = 0;
        mMediaTs.setBackgroundResource(mMediaBackgroundRes);
        mBubbleService.collapseBrowser();

    }
    private void updateTabCount(){
        // The count is shown as plain decimal text; for example, 3 tabs display "3".
        mTabTv.setText(String.valueOf(TabManager.getTabCount()));

    }

    public BubbleBrowserView(Context context) {
        super(context, null, 0);
        // The context must be a BubbleService; any other Context throws ClassCastException. It is stored
        // before getView because getView and updateSuggestions use it.
        mBubbleService = (BubbleService) context;
        // The inflated layout becomes this RelativeLayout's child.
        addView(getView());
    }

    public View getView() {
        // Inflating with a null root drops the root element's layout_ attributes; addView in the
        // constructor gives it default layout params instead.
        View view = LayoutInflater.from(mBubbleService).inflate(R.layout.bubble_browser_test, null);
        // Installs BubbleBrowserView_ViewBinding, which fills the view fields and wires the click
        // and editor handlers. Every later step here needs those fields.
        ButterKnife.bind(this, view);
        // Gives the container the service as its controller; detach() clears it again.
        mContentFrame.setBrowserController(mBubbleService);
        // The factory supplies the centered text views that the switcher flips between; it has to
        // be in place before setText.
        mMediaTs.setFactory(new ViewSwitcher.ViewFactory() {
            @Override
            public View makeView() {

                return ViewUtils.createCenteredTextView(mBubbleService);
            }
        });

        mMediaTs.setInAnimation(AnimationUtils.loadAnimation(mBubbleService, R.anim.slide_right));
        // One TypedValue is reused for three theme lookups, and each resourceId is copied out
        // right after its lookup.
        TypedValue tv = new TypedValue();
        mBubbleService.getTheme().resolveAttribute(R.attr.btnMediaDrawable, tv, true);
        mMediaBackgroundRes = tv.resourceId;
        mBubbleService.getTheme().resolveAttribute(R.attr.incognitoColor, tv, true);
        mIncognitoBarRes = tv.resourceId;
        mBubbleService.getTheme().resolveAttribute(R.attr.bottomBarBackgroundNormal, tv, true);
        mNormalBarRes = tv.resourceId;

        // Sets the media button's visibility from the setting at inflate time; the media-detection
        // checkbox in the overflow menu updates it later.
        mMediaBtn.setVisibility(AppSettings.isMediaDetectionEnabled() ? View.VISIBLE : View.GONE);
        // Suggestions and the tab count are filled only after binding, because both write into
        // bound views.
        updateSuggestions();
        updateTabCount();

        return view;
    }


    @Override
    public final void onIncognitoChanged() {

    }

    @Override
    public final void selectTab(AlbumListener album) {
        // TabManager.selectTab is skipped when the tab is already current; the tab is attached in both
        // cases.
        if (TabManager.getCurrentTab() != album) {
            TabManager.selectTab(album);
        }
        mContentFrame.attachChild(album);
    }


    /**
     * With no current tab, opens a new tab page in the current incognito mode and clears the
     * address bar; otherwise it re-attaches the current tab.
     */
    public final void showCurrentTab() {
        AlbumListener album = TabManager.getCurrentTab();
        if (album == null) {
            openNewTabPage(TabManager.isCurrentIncognito());
            mAutoCompleteTv.setText("");
        } else {
            mContentFrame.attachChild(album);
        }
    }

    public final void clearContent() {
        // The children are removed and the current child is reset to null, so getCurrentChild no
        // longer reports a removed view.
        mContentFrame.removeAllViews();
        mContentFrame.setCurrentChild(null);
    }

    public final void detach() {
        // Content is cleared while the controller is still set. Afterwards mBubbleService is
        // null, so callbacks that use it must not run.
        clearContent();
        mBubbleService = null;
        mContentFrame.setBrowserController(null);
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        // Only ACTION_UP of the back key is handled, and it is always consumed. A child flagged
        // 262 is swapped back for the current tab. With no tab, the service shuts down and the
        // code then still reaches collapseBrowser. A web view with history goes back. Every other
        // case collapses the browser.
        switch (event.getAction()) {
            case KeyEvent.ACTION_DOWN:
                break;
            case KeyEvent.ACTION_UP:
                switch (event.getKeyCode()) {
                    case KeyEvent.KEYCODE_BACK: {
                        AlbumListener currentAlbumController = TabManager.getCurrentTab();
                        ViewUtils.hideKeyboard(mBubbleService, mAutoCompleteTv);
                        if ((mContentFrame.getCurrentChild() != null) && (mContentFrame.getCurrentChild().getFlag() == 262)) {
                            selectTab(TabManager.getCurrentTab());
                        } else {
                            if (currentAlbumController == null) {
                                this.mBubbleService.shutdown();
                            } else if (currentAlbumController instanceof AmazeWebView) {
                                AmazeWebView amazeWebView = (AmazeWebView) currentAlbumController;
                                if (amazeWebView.canGoBack()) {
                                    amazeWebView.goBack();
                                    return true;
                                }
                            }
                            mBubbleService.collapseBrowser();
                        }
                        return true;
                    }
                }
                break;
        }
        // All other keys and ACTION_DOWN events go to the default dispatch.
        return super.dispatchKeyEvent(event);
    }


    @OnClick(R.id.btn_media)
    public void onBtnMediaClick(View view){
        returnToHome();
    }
    @OnClick(R.id.btn_overflow)
    public void onBtnOverflowClick(View view){
        // A new focusable popup is built on each click. Button states reflect the tab at open
        // time, captured in album. Forward, refresh and bookmark re-read the current tab on click,
        // while add-to-home, share and the desktop toggle use the captured tab. Every action
        // dismisses the popup.
        final PopupWindow popup = new PopupWindow(this, android.view.ViewGroup.LayoutParams.WRAP_CONTENT, android.view.ViewGroup.LayoutParams.WRAP_CONTENT, true);
        View popupView = LayoutInflater.from(mBubbleService).inflate(R.layout.bubble_overflow, null);
        AlbumListener album = TabManager.getCurrentTab();
        //Initiate menu
        ImageButton forwardBtn = popupView.findViewById(R.id.btn_forward);
        // Forward is enabled only for a web view that can go forward, and the click re-checks
        // canGoForward before moving.
        forwardBtn.setEnabled(album instanceof AmazeWebView && ((AmazeWebView) album).canGoForward());
        forwardBtn.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View view) {

                AlbumListener album = TabManager.getCurrentTab();
                if (album instanceof AmazeWebView) {
                    AmazeWebView currentWebView = (AmazeWebView) album;
                    if (currentWebView.canGoForward()) {
                        currentWebView.goForward();
                    }
                }
                popup.dismiss();
            }
        });
        ImageButton refreshBtn = popupView.findViewById(R.id.btn_refresh);
        refreshBtn.setEnabled(album instanceof AmazeWebView);
        refreshBtn.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View view) {

                AlbumListener album = TabManager.getCurrentTab();
                if (album instanceof AmazeWebView) {
                    // A focused address bar is cleared before reloading.
                    if (mAutoCompleteTv.hasFocus()) {
                        mAutoCompleteTv.setText("");
                    }
                    final AmazeWebView currentWebView = (AmazeWebView) album;
                    currentWebView.reload();
                }
                popup.dismiss();
            }
        });
        ImageButton bookmarkBtn = popupView.findViewById(R.id.btn_bookmark);
        // The bookmark icon shows its active state only when the tab's URL is already stored; tabs
        // that are not web views get a disabled button.
        if (album != null && album instanceof AmazeWebView) {
            BrowserDao dao = new BrowserDao(mBubbleService);
            dao.openDatabase(false);
            if (dao.hasBookmark(((AmazeWebView) album).getUrl())) {
                bookmarkBtn.setImageDrawable(ViewUtils.getBookmarkActiveIcon(mBubbleService));
            }
            dao.dbHelper.close();
        } else {
            bookmarkBtn.setEnabled(false);
        }
        bookmarkBtn.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View view) {
                // When BrowserUtils.hasValidPage() is false, only a failure toast is shown.
                if (!BrowserUtils.hasValidPage()) {
                    ToastHelper.showToast(mBubbleService, R.string.toast_add_bookmark_failed);

                } else {
                    AmazeWebView currentWebView = (AmazeWebView) TabManager.getCurrentTab();
                    String title = currentWebView.getTitle();
                    String url = currentWebView.getUrl();

                    BrowserDao dao = new BrowserDao(mBubbleService);
                    // The database is opened with true for the write. The same URL toggles: a
                    // stored URL is deleted, and an absent one is inserted with the current time
                    // in milliseconds. updateSuggestions then rebuilds the dropdown so it matches.
                    dao.openDatabase(true);
                    if (dao.hasBookmark(url)) {
                        dao.deleteBookmarkByUrl(url);
                        ToastHelper.showToast(mBubbleService, R.string.toast_delete_bookmark_successful);
                    } else {
                        dao.insertBookmark(new BookmarkItem(title, url, System.currentTimeMillis()));
                        ToastHelper.showToast(mBubbleService, R.string.toast_add_bookmark_successful);
                    }
                    dao.dbHelper.close();
                    updateSuggestions();
                }
                popup.dismiss();

            }
        });
        popupView.findViewById(R.id.btn_add_to_home).setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View view) {

                if (!(album instanceof AmazeWebView)) {
                    ToastHelper.showToast(mBubbleService, R.string.toast_add_to_home_failed);
                    popup.dismiss();
                } else {
                    // The shortcut icon size comes from the layout_width_156dp and
                    // layout_height_117dp dimension resources, in pixels.
                    ShortcutUtils.addToHomeScreen(mBubbleService, (AmazeWebView) album, getResources().getDimensionPixelSize(R.dimen.layout_width_156dp), getResources().getDimensionPixelSize(R.dimen.layout_height_117dp));
                    popup.dismiss();
                }
            }
        });
        popupView.findViewById(R.id.btn_share).setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View view) {

                if (BrowserUtils.hasValidPage()) {
                    AmazeWebView webView = (AmazeWebView) album;
                    ExternalIntents.shareText(mBubbleService, webView.getTitle(), webView.getUrl());
                    mBubbleService.collapseBrowser();
                } else {
                    ToastHelper.showToast(mBubbleService, R.string.toast_share_failed);
                }
                popup.dismiss();
            }
        });
        final View mediaBtn = popupView.findViewById(R.id.btn_media);
        // The popup's media entry appears only when detection is off, while the bar's mMediaBtn is
        // shown when it is on, so each appears for the opposite value of the setting.
        if (AppSettings.isMediaDetectionEnabled()) {
            mediaBtn.setVisibility(View.GONE);
        } else {
            mediaBtn.setVisibility(View.VISIBLE);
            mediaBtn.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View view) {

                    // The popup is dismissed at once, and returnToHome runs 200 ms later.
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            returnToHome();
                        }
                    }, 200L);
                    popup.dismiss();
                }
            });
        }
        CheckBox requestDesktopCB = popupView.findViewById(R.id.cb_request_desktop);
        requestDesktopCB.setChecked(album instanceof AmazeWebView && ((AmazeWebView) album).isDesktopUserAgent());
        requestDesktopCB.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

            @Override
            public void onCheckedChanged(CompoundButton view, boolean isChecked) {

                if (album instanceof AmazeWebView) {
                    AmazeWebView currentWebView = (AmazeWebView) album;
                    if (isChecked) {
                        currentWebView.setUserAgent("Mozilla/5.0 (Windows NT 6.1) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/41.0.2228.0 Safari/537.36");
                        String url = currentWebView.getUrl();
                        if (url != null) {
                            url = url.replaceFirst("^(https?://)m\\.", "$1");
                        }
                        if (!TextUtils.isEmpty(url)) {
                            currentWebView.loadUrl(url);
                        }

                    } else {
                        // Unchecking restores the web view's original user agent and reloads the
                        // page.
                        currentWebView.setUserAgent(currentWebView.getUserAgentOriginal());
                        currentWebView.reload();
                    }
                }
                popup.dismiss();
            }

        });
        CheckBox mediaDetectionCB = popupView.findViewById(R.id.cb_media_detection);
        mediaDetectionCB.setChecked(AppSettings.isMediaDetectionEnabled());
        mediaDetectionCB.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton view, boolean isChecked) {

                // Saves the setting, shows a toast matching the new state, and sets the bar's
                // media button visibility to match.
                AppSettings.setMediaDetectionEnabled(isChecked);
                String msg = mBubbleService.getString(isChecked ? R.string.toast_media_detection_turned_on : R.string.toast_media_detection_turned_off);
                ToastHelper.showToast(mBubbleService, msg);
                mMediaBtn.setVisibility(isChecked ? View.VISIBLE : View.GONE);

                popup.dismiss();
            }
        });
        popupView.findViewById(R.id.btn_open_in_browser).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                // The tab views are removed from this container before openFullBrowser is called.
                mContentFrame.removeAllViews();
                mBubbleService.openFullBrowser();
                popup.dismiss();
            }
        });

        popupView.findViewById(R.id.btn_settings).setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View view) {

                // Collapses first and starts SettingsActivity 200 ms later. NEW_TASK is required
                // because the launching Context is a service, not an activity.
                mBubbleService.collapseBrowser();
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        Intent intent = new Intent(mBubbleService, SettingsActivity.class);
                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK |
                                Intent.FLAG_ACTIVITY_NO_HISTORY |
                                Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
                        mBubbleService.startActivity(intent);
                    }
                }, 200L);
                popup.dismiss();
            }
        });


        popupView.findViewById(R.id.btn_exit).setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View view) {

                // After 200 ms the content is removed and the service shuts down; the popup closes
                // immediately.
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        mContentFrame.removeAllViews();
                        mBubbleService.shutdown();
                    }
                }, 200L);
                popup.dismiss();
            }
        });
        popup.setContentView(popupView);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // Elevation is set only on Lollipop and later, where PopupWindow supports it.
            popup.setElevation(getResources().getDimension(R.dimen.overflow_elevation));
        }
        // With overlapAnchor set, the popup covers the overflow button and is aligned to its start
        // edge with zero offsets.
        PopupWindowCompat.setOverlapAnchor(popup, true);
        PopupWindowCompat.showAsDropDown(popup, mOverflowBtn, 0, 0, Gravity.START);

    }

    @OnClick(R.id.btn_tab)
    public void onBtnTabClick(View view){
        AlbumListener album = TabManager.getCurrentTab();
        if (album != null) {
            // The screenshot is taken before TabSwitcherView is attached, so it shows the tab. RGB_565 uses 2
            // bytes per pixel with no alpha: a 1080 × 1920 capture is 4,147,200 bytes.
            album.setAlbumCover(ViewUtils.createScreenshot(mBubbleService, mContentFrame, Bitmap.Config.RGB_565));
        }


        // The switcher becomes the container's visible child; TabManager's current tab is not
        // changed here.
        TabSwitcherView tabSwitcher = new TabSwitcherView(mBubbleService);
        mContentFrame.attachChild(tabSwitcher);

    }

    @OnEditorAction(R.id.auto_tv)
    public boolean onEditorAction(TextView view, int actionId, KeyEvent keyEvent) {
        // Returns true only for input that is empty after trimming, consuming the action after a
        // toast. After a load it returns false. Nothing happens when there is no current tab.
        boolean result = false;
        AlbumListener album = TabManager.getCurrentTab();
       if (album != null){
           String input = mAutoCompleteTv.getText().toString().trim();
           if (input.isEmpty()) {
               ToastHelper.showToast(mBubbleService, R.string.toast_input_empty);
               result = true;
           } else {
               loadUrlInCurrentTab(input);
               ViewUtils.hideKeyboard(mBubbleService, mAutoCompleteTv);
           }
        }
        return result;
    }

    @Override
    public final void onMediaFound() {

        // The update is posted rather than run inline, so it runs later on the looper of the
        // calling thread. The first hit shows "1", switches to the circular background and shows a
        // toast; the second only shows "2".
        new Handler().post(new Runnable() {
            @Override
            public void run() {
                mMediaCount++;
                mMediaTs.setText(String.valueOf(mMediaCount));
                if (mMediaCount == 1) {
                    mMediaTs.setBackgroundResource(R.drawable.circular_shape);
                    ToastHelper.showToast(mBubbleService, R.string.toast_new_media_found);
                }
            }
        });
    }
}
