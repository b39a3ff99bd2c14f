package fi.selbenix.common.interfaces;

import fi.selbenix.common.urldownload.URLDownload;

/**
 * Runs queued downloads; each download's listener hears once how it ended.
 */
public interface IUrlDownloadQueue {
    void queueDownload(URLDownload download);

    /**
     * A prioritized download goes before the downloads already waiting.
     */
    void queueDownload(URLDownload download, boolean prioritized);

    UrlDownloadFactory getUrlDownloadFactory();
}
