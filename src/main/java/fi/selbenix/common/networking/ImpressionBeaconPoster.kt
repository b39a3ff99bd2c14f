/*
 * Fires impression beacon requests by passing each URL to a callback. makeURLDownloading supplies
 * a callback that queues one URLDownload per URL and ignores how it ends.
 */
package fi.selbenix.common.networking

import fi.selbenix.common.interfaces.IUrlDownloadQueue
import fi.selbenix.common.urldownload.URLDownload
import java.net.URL

class ImpressionBeaconPoster(private val callBeacon: (URL) -> Unit) {
    fun postToBeacons(urls: List<URL>) {
        for (url in urls) {
            callBeacon(url)
        }
    }

    companion object {
        fun makeURLDownloading(queue: IUrlDownloadQueue): ImpressionBeaconPoster {
            return ImpressionBeaconPoster { url ->
                val download = URLDownload(url, null)

                // The listener is empty, so beacon results and errors are discarded.
                download.setListener(object : URLDownload.Listener() {
                    override fun onCompletion(download: URLDownload, succeeded: Boolean, error: Exception?) {
                    }
                })
                queue.queueDownload(download)
            }
        }
    }
}
