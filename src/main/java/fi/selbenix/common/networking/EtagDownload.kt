/*
 * Runs a conditional HTTP download keyed by an entity tag and reports success, not-modified or
 * failure. download sends the delegate's stored etag as If-None-Match and queues the URLDownload.
 * On completion it classifies the status through result, saves the new etag only on success, and
 * then notifies the delegate.
 */
package fi.selbenix.common.networking

import fi.selbenix.common.Log
import fi.selbenix.common.interfaces.IUrlDownloadQueue
import fi.selbenix.common.urldownload.URLDownload
import java.net.HttpURLConnection

class EtagDownload(private val download: URLDownload, private val downloadQueue: IUrlDownloadQueue) {

    enum class Result {
        SUCCESS, NOT_MODIFIED, FAILED
    }

    interface Delegate {
        var etag: String?

        fun onDownloadCompleted(download: URLDownload, result: Result)
    }

    /**
     * Blocks a second download from starting while one is pending, and the completion listener
     * clears it.
     */
    private var isDownloading = false

    fun download(delegate: Delegate) {
        if (isDownloading) {
            return
        }
        isDownloading = true
        val etag = delegate.etag
        download.setRequestHeader("If-None-Match", etag)
        download.canTryResume = false
        download.setListener(object : URLDownload.Listener() {
            override fun onCompletion(download: URLDownload, succeeded: Boolean, error: Exception?) {
                isDownloading = false
                val result = result(download, succeeded)

                if (result == Result.SUCCESS) {
                    delegate.etag = download.etag
                }

                if (result == Result.FAILED) {
                    Log.error(error ?: Exception("Unknown error in download. HTTP status code: ${download.httpStatusCode}"))
                }

                delegate.onDownloadCompleted(download, result)
            }
        })

        downloadQueue.queueDownload(download)
    }

    companion object {
        /**
         * A 304 gives NOT_MODIFIED even when succeeded is false, while 200 or 206 give SUCCESS
         * only when succeeded is true; for example, a 200 with succeeded false is FAILED.
         */
        fun result(download: URLDownload, succeeded: Boolean): Result {
            val isOk = download.httpStatusCode == HttpURLConnection.HTTP_OK
            val isPartial = download.httpStatusCode == HttpURLConnection.HTTP_PARTIAL
            val isNotModified = download.httpStatusCode == HttpURLConnection.HTTP_NOT_MODIFIED
            return if (succeeded && (isOk || isPartial)) {
                Result.SUCCESS
            } else if (isNotModified) {
                Result.NOT_MODIFIED
            } else {
                Result.FAILED
            }
        }
    }
}
