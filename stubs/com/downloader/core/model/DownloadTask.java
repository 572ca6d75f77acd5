// Stands in for the chunked download manager library: one stored download task (state 0-5).
package com.downloader.core.model;

public class DownloadTask {
    public int id;
    public String url, title, filePath, mimeType;
    public long size = -1, completedTime;
    public int state;
}
