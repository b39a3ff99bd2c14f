/*
 * Bridges the callback-based URLDownload to RxJava. Each subscription to a Single makes a fresh
 * download from the queue's factory, attaches a listener that completes the emitter, and queues
 * the download. Nothing is queued until someone subscribes.
 */
package fi.selbenix.common.rx

import fi.selbenix.common.interfaces.IUrlDownloadQueue
import fi.selbenix.common.interfaces.UrlDownloadFactory
import fi.selbenix.common.urldownload.URLDownload
import io.reactivex.Single

/**
 * Runs URLDownloadRequests on a queue as Singles. Any HTTP status is a success; only a download
 * that got no response fails, with a DownloadError. Disposing cancels the download.
 */
class URLSingleFactory private constructor(private val queue: IUrlDownloadQueue) {

    fun makeMemorySingle(request: URLDownloadRequest): Single<URLDownloadMemoryResponse> =
        Single.create { emitter ->
            val download = request.makeDownload(queue.urlDownloadFactory)
            download.listener = object : URLDownload.Listener() {
                override fun onCompletion(download: URLDownload, succeeded: Boolean, error: Exception?) {
                    if (succeeded) {
                        emitter.onSuccessIfNotDisposed(URLDownloadMemoryResponse.make(download))
                    } else {
                        // A failure that comes with no exception still fails, with a DownloadError
                        // that carries the URL.
                        emitter.onErrorIfNotDisposed(DownloadError(request.url, error ?: Exception("Download did not complete")))
                    }
                }
            }
            // Set before queueing, so a dispose while the download is waiting or running cancels
            // it.
            emitter.setCancellable { download.cancel() }
            queue.queueDownload(download, request.prioritized)
        }

    companion object {
        fun make(queue: IUrlDownloadQueue): URLSingleFactory = URLSingleFactory(queue)
    }
}

/**
 * A download set up as the request asks.
 */
fun URLDownloadRequest.makeDownload(factory: UrlDownloadFactory): URLDownload =
    factory.downloadToMemory(url).also { download ->
        download.requestMethod = method
        headers?.forEach { (name, value) -> download.setRequestHeader(name, value) }
        // Null request fields leave the download's own defaults in place. contentType and
        // bytesToUpload are always assigned, null included.
        timeoutInMilliseconds?.let { download.readTimeout = it }
        download.contentType = contentType?.typeName
        download.bytesToUpload = bytesToUpload
    }
