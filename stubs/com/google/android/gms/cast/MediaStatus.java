// Stands in for the Cast client library: the receiver's status, made from the queue it was last given.
package com.google.android.gms.cast;

import java.util.Arrays;
import java.util.List;

public class MediaStatus {
    public static final int REPEAT_MODE_REPEAT_OFF = 0;
    public static final int REPEAT_MODE_REPEAT_ALL = 1;

    private final List<MediaQueueItem> queueItems;
    private final int repeatMode;

    public MediaStatus(MediaQueueItem[] items, int repeatMode) {
        queueItems = Arrays.asList(items);
        this.repeatMode = repeatMode;
    }

    public List<MediaQueueItem> getQueueItems() {
        return queueItems;
    }

    public int getQueueRepeatMode() {
        return repeatMode;
    }
}
