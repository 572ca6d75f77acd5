// Stands in for the Cast client library: one item of a receiver's queue.
package com.google.android.gms.cast;

/**
 * The Builder sets autoplay and preload time on one item, which build returns.
 */
public class MediaQueueItem {
    private final MediaInfo media;
    private boolean autoplay;
    private double preloadTime;

    private MediaQueueItem(MediaInfo media) {
        this.media = media;
    }

    public MediaInfo getMedia() {
        return media;
    }

    public boolean getAutoplay() {
        return autoplay;
    }

    public double getPreloadTime() {
        return preloadTime;
    }

    public static class Builder {
        private final MediaQueueItem item;

        public Builder(MediaInfo media) {
            item = new MediaQueueItem(media);
        }

        public Builder setAutoplay(boolean autoplay) {
            item.autoplay = autoplay;
            return this;
        }

        public Builder setPreloadTime(double preloadTime) {
            item.preloadTime = preloadTime;
            return this;
        }

        public MediaQueueItem build() {
            return item;
        }
    }
}
