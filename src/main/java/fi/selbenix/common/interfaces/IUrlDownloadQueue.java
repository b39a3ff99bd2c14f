/*
 * A queue of URLDownloads that also supplies the UrlDownloadFactory for making them. Callers build
 * a download through getUrlDownloadFactory, set its listener, and then hand it to queueDownload.
 */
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

    /**
     * Queues the download first; a waiting earlier request of the same download (or of another
     * download of the same URL) is dropped so that only this one runs. A queue that keeps no
     * waiting list only puts it first.
     */
    default void prioritizeDownloadWithCancellationOfPreviousInstances(URLDownload download) {
        // The default only passes prioritized as true; dropping matching earlier requests is left
        // to implementations that override it.
        queueDownload(download, true);
    }

    UrlDownloadFactory getUrlDownloadFactory();
}
