package i.gh.mt.am.extractor;

/**
 * One media file found on a page, or one download a page asked for. Rows of the MEDIA table.
 */
public class DownloadInfo {
    public String url;
    public String fileName;
    public String mimeType;
    public long size;
    public String pageUrl;
    public String title;
    public String artist;
    public String subtitle;
    public String domain;
    public String source;
    /** When it was found; with url, the key of its MEDIA row. */
    public long time;
    public boolean isYoutube;
    public boolean selected;
}
