/*
 * Wraps a URLDownloadQueue: it creates in-memory downloads through the queue and stamps the SDK
 * version header on each download as it is queued. Queueing without a priority flag means not
 * prioritized.
 */
package fi.selbenix.ads

import android.content.Context
import fi.selbenix.ads.interfaces.AppdataNetworking
import fi.selbenix.common.interfaces.IUrlDownloadQueue
import fi.selbenix.common.interfaces.UrlDownloadFactory
import fi.selbenix.common.urldownload.URLDownload
import fi.selbenix.common.urldownload.URLDownloadQueue

/**
 * AppdataNetworking over one download queue of its own. Every request carries the SDK version
 * header, as the appdata server expects.
 */
class DefaultAppdataNetworking(private val queue: URLDownloadQueue) : AppdataNetworking {
    constructor(context: Context) : this(URLDownloadQueue("Appdata networking", context.applicationContext))

    /**
     * The object acts as its own download factory.
     */
    override fun getUrlDownloadFactory(): UrlDownloadFactory = this

    override fun downloadToMemory(url: java.net.URL): URLDownload = queue.downloadToMemory(url)

    override fun queueDownload(download: URLDownload) = queueDownload(download, false)

    override fun queueDownload(download: URLDownload, prioritized: Boolean) {
        // The header is added at queueing, not at creation, so downloads built elsewhere get it
        // too.
        download.setRequestHeader(SDK_VERSION_HEADER, SDK_VERSION)
        queue.queueDownload(download, prioritized)
    }

    companion object {
        const val SDK_VERSION_HEADER = "Richie-SDK-Version"
        /**
         * Sent unchanged as the header value.
         */
        const val SDK_VERSION = "202312007"

        @JvmStatic
        fun create(context: Context): AppdataNetworking = DefaultAppdataNetworking(context)
    }
}
