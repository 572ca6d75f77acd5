// Stands in for the chunked download manager library: one byte range of a task (end -1 when the length is unknown).
package com.downloader.core.model;

public class DownloadChunk {
    public int id, taskId;
    public long start, end;
    public volatile long done;
}
