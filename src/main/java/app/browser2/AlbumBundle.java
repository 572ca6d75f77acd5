/*
 * Plain holder for a tab's title, URL and cover bitmap.
 */
package app.browser2;

import android.graphics.Bitmap;

public final class AlbumBundle {
    public String title;
    public String url;
    public Bitmap cover;
}
