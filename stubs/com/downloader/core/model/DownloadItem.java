// Stands in for the chunked download manager library: a task as the download lists show it.
package com.downloader.core.model;

import java.util.List;

/**
 * Fills a list entry from a stored task, with progress as the summed chunk bytes as a percent of
 * size.
 */
public class DownloadItem {
    public int id, status;
    public String title, description, filePath, extension, mimeType;
    public long size, downloadedMb, completedTime;
    public double progress;

    public void loadFrom(DownloadTask task, List<DownloadChunk> chunks) {
        id = task.id;
        status = task.state;
        title = task.title;
        description = task.url;
        filePath = task.filePath;
        int dot = filePath.lastIndexOf('.');
        extension = dot > filePath.lastIndexOf('/') ? filePath.substring(dot + 1).toLowerCase() : "";
        mimeType = task.mimeType;
        size = task.size;
        completedTime = task.completedTime;
        long done = 0;
        for (DownloadChunk chunk : chunks) done += chunk.done;
        progress = size > 0 ? done * 100.0 / size : 0;
    }
}
