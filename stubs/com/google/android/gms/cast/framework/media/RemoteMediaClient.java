// Stands in for the Cast client library: the session's media client, which keeps the queue it was given.
package com.google.android.gms.cast.framework.media;

import com.google.android.gms.cast.MediaQueueItem;
import com.google.android.gms.cast.MediaStatus;

import org.json.JSONObject;

public class RemoteMediaClient {
    private MediaStatus status;

    public void queueLoad(MediaQueueItem[] items, int startIndex, int repeatMode, long playPosition, JSONObject customData) {
        status = new MediaStatus(items, repeatMode);
    }

    /** Null until a queue has been loaded. */
    public MediaStatus getMediaStatus() {
        return status;
    }
}
