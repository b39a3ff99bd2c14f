/*
 * Declares a download whose result reaches only the listener, which gets an ETag along with the
 * JSON.
 */
package fi.selbenix.ads.interfaces;

/**
 * Downloads the ad selector, which names the ad provider of each ad slot.
 */
public interface ISlotAdSelectorDownloader {
    void download();

    void setListener(SlotAdSelectorDownloaderListener listener);

    void setEtag(String etag);
}
