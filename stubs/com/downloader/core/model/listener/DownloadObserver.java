// Stands in for the chunked download manager library: the observer its events are delivered to (on the main thread).
package com.downloader.core.model.listener;

public interface DownloadObserver {
    void onStart();
    void onAdded(long id, String name);
    void onProgress(long id, String totalSizeReadable, double progress, long downloadedSizeMb, double speed, long remainingSeconds);
    void onStop();
    void onPaused(long id, String name);
    void onFailed(long id, String name);
    void onCompleted(long id, String name);
    void onCancelled(long id, String name);

    default void onStarted(long id, String name) {
    }

    default void onConnectionLost(long id, String name) {
        onFailed(id, name);
    }
}
