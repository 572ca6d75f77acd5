/*
 * A layout that holds album data (title and cover) and tab state: incognito, a flag, a startup tab
 * index and an optional AmazeWebView. It has no page of its own. onShow and onHide do nothing, and
 * getTitle returns the album title instead of any view title.
 */
package amaze.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

import app.browser2.AlbumBundle;
import app.browser2.AlbumListener;

public class TabView extends RelativeLayout implements AlbumListener {
    private Context context;
    private AlbumBundle albumBundle;

    public TabView(Context context) {
        this(context, null);
    }

    public TabView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public TabView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        this.context = context;
        albumBundle = new AlbumBundle();
    }

    @Override
    public final void onShow() {
    }

    @Override
    public final void onHide() {
    }

    @Override
    public final boolean isIncognito() {
        return incognito;
    }

    @Override
    public AlbumBundle getAlbumBundle() {
        return albumBundle;
    }

    public String getAlbumTitle() {
        return albumBundle.title;
    }

    @Override
    public String getTitle() {
        return albumBundle.title;
    }

    public AmazeWebView getAmazeWebView() {
        return amazeWebView;
    }

    @Override
    public int getFlag() {
        return this.flag;
    }

    public int getStartupTab() {
        return startupTab;
    }

    @Override
    public void setAlbumCover(Bitmap bitmap) {
        albumBundle.cover = bitmap;
    }

    public void setAlbumTitle(String albumTitle) {
        albumBundle.title = albumTitle;
    }

    public void setAmazeWebView(AmazeWebView amazeWebView) {
        this.amazeWebView = amazeWebView;
    }

    public void setFlag(int flag) {
        this.flag = flag;
    }

    public void setIncognito(boolean incognito) {
        this.incognito = incognito;
    }

    public void setStartupTab(int startupTab) {
        this.startupTab = startupTab;
    }

    private int flag = 0;
    /**
     * Public, so it can be set directly as well as through setIncognito, and isIncognito reads it.
     */
    public boolean incognito = false;
    /**
     * Stays -1 until setStartupTab is called.
     */
    private int startupTab = -1;
    /**
     * Null until setAmazeWebView is called, so getAmazeWebView can return null.
     */
    private AmazeWebView amazeWebView = null;
}
