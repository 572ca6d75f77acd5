// Stands in for the chunked download manager library: the callback shape of its observer, fed by the same events.
package com.downloader.core.model.listener;

/**
 * Passes each observer event to the matching onDownload method; onStart and onCancelled do
 * nothing, and onStop becomes onDownloadReady.
 */
public interface DownloadCallback extends DownloadObserver {
    void onDownloadQueued();
    void onDownloadStarted(long taskId, String title);
    void onDownloadProgress(long taskId, String totalSizeReadable, double progress, long downloadedSizeMb,
                            double currentSpeed, long remainingSeconds);
    void onDownloadReady();
    void onDownloadPaused(long taskId, String title);
    void onDownloadError(long taskId, String title);
    void onDownloadCompleted(long taskId, String title);
    void onConnectionLost(long taskId, String title);

    default void onStart() {
    }

    default void onAdded(long id, String name) {
        onDownloadQueued();
    }

    default void onStarted(long id, String name) {
        onDownloadStarted(id, name);
    }

    default void onProgress(long id, String totalSizeReadable, double progress, long downloadedSizeMb, double speed, long remainingSeconds) {
        onDownloadProgress(id, totalSizeReadable, progress, downloadedSizeMb, speed, remainingSeconds);
    }

    default void onStop() {
        onDownloadReady();
    }

    default void onPaused(long id, String name) {
        onDownloadPaused(id, name);
    }

    default void onFailed(long id, String name) {
        onDownloadError(id, name);
    }

    default void onCompleted(long id, String name) {
        onDownloadCompleted(id, name);
    }

    default void onCancelled(long id, String name) {
    }
}
