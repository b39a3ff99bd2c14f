/*
 * Receives a downloaded ad selector as JSON text, together with its ETag.
 */
package fi.selbenix.ads.interfaces;

public interface SlotAdSelectorDownloaderListener {
    void onAdSelectorDownloaded(String adSelectorJson, String etag);
}
