package vimeo;

import i.gh.mt.am.extractor.DownloadInfo;

public interface VideoListener {

    /**
     * Called for each video file that was found and probed successfully.
     *
     * @param videoMeta information about the video file
     */
    void onSuccess(DownloadInfo videoMeta);


    /**
     * Called when the identifier is empty or the page request fails; carries no cause.
     */
    void onFailure();

}
