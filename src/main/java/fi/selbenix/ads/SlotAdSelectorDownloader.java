/*
 * Fetches an ad-selector JSON document through a shared download queue using conditional requests.
 * download() queues the one reused URLDownload unless a request is already in flight, adding an
 * If-None-Match header when an ETag is stored. onCompletion clears the in-flight flag. On a 200 or
 * 304 with a body, it hands the JSON and the response ETag to the listener and stores that ETag
 * for the next request. setListener must be called before any download completes, or onCompletion
 * throws.
 */
package fi.selbenix.ads;

import androidx.annotation.NonNull;

import java.net.HttpURLConnection;

import fi.selbenix.ads.interfaces.ISlotAdSelectorDownloader;
import fi.selbenix.ads.interfaces.SlotAdSelectorDownloaderListener;
import fi.selbenix.common.interfaces.IUrlDownloadQueue;
import fi.selbenix.common.urldownload.URLDownload;

class SlotAdSelectorDownloader
    extends  URLDownload.Listener
    implements ISlotAdSelectorDownloader
{
    public SlotAdSelectorDownloader(final @NonNull IUrlDownloadQueue downloadQueue,
                                    final @NonNull URLDownload      adSelectorDownload)
    {
        mDownloadQueue         = downloadQueue;
        mAdSelectorDownload    = adSelectorDownload;
        // The same download object is reused for every request, with resuming turned off for it.
        mAdSelectorDownload.setCanTryResume(false);
        // Completion is reported back to this object's onCompletion.
        mAdSelectorDownload.setListener(this);
        mAdSelectorDownload.setRequestHeader("Richie-SDK-Version", "202312007");
    }

    //********************************************************************************

    @Override
    public void download()
    {
        // Stops a second call from queueing the same URLDownload while it is still pending; only
        // onCompletion clears this flag.
        if (mIsDownloading)
        {
            return;
        }

        final String eTag = mEtag;
        // With no stored ETag the request goes out unconditional, so the server should answer with
        // a full 200 body.
        if (eTag != null)
        {
            mAdSelectorDownload.setRequestHeader("If-None-Match", eTag);
        }

        mDownloadQueue.queueDownload(mAdSelectorDownload);
        mIsDownloading = true;
    }

    //********************************************************************************

    @Override
    public void setListener(final SlotAdSelectorDownloaderListener listener)
    {
        mListener = listener;
    }

    //********************************************************************************

    @Override
    public void setEtag(final String etag)
    {
        mEtag = etag;
    }

    //********************************************************************************

    @Override
    public void onCompletion(final @NonNull URLDownload download, boolean success, Exception exception)
    {
        // Checked before the in-flight flag is cleared, so a completion without a listener leaves
        // mIsDownloading true.
        if (mListener == null)
        {
            throw new IllegalStateException("Listener has not been set");
        }

        mIsDownloading = false;

        // The status code is tested on its own, separate from the transfer-level success flag
        // passed in.
        boolean isSuccessfulDownload = download.getHttpStatusCode() == HttpURLConnection.HTTP_OK;
        boolean isUpToDate           = download.getHttpStatusCode() == HttpURLConnection.HTTP_NOT_MODIFIED;

        // Only a successful transfer with status 200 or 304 and a non-null body reaches the
        // listener. Any other outcome is dropped without a callback, and the stored ETag is kept.
        if (success && (isSuccessfulDownload || isUpToDate))
        {
            final String adSelectorJson = download.getResponseAsUTF8String();
            if (adSelectorJson != null)
            {
                final String eTag = download.getEtag();
                mListener.onAdSelectorDownloaded(adSelectorJson, eTag);
                // Stored after the callback, so the next download() sends it as If-None-Match; a
                // null ETag clears the stored value.
                this.setEtag(eTag);
            }
        }
    }

    /**
     * True from queueing until onCompletion runs.
     */
    private boolean                               mIsDownloading;
    private final IUrlDownloadQueue               mDownloadQueue;
    private final URLDownload                     mAdSelectorDownload;
    private       SlotAdSelectorDownloaderListener mListener;
    private       String                          mEtag;
}
