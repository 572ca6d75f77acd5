package app.browser2;

import android.graphics.Bitmap;

/**
 * Contract for an album item: its bundle and cover, show and hide events, incognito state, title
 * and flag.
 */
public interface AlbumListener {

    AlbumBundle getAlbumBundle();

    void setAlbumCover(Bitmap cover);

    void onShow();

    boolean isIncognito();

    void onHide();

    String getTitle();

    int getFlag();
}
