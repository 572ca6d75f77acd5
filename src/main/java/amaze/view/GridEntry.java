package amaze.view;

import android.graphics.Bitmap;

/**
 * One cell of the start page grid.
 */
public final class GridEntry {
    public String title;
    public String url;
    public Bitmap cover;

    public GridEntry(String title, String url) {
        this.title = title;
        this.url = url;
    }

    @Override
    public String toString() {
        return title;
    }
}
