/*
 * Each download's request is a Cronet UrlRequest whose Callback copies status, headers and body
 * into the download. queueDownload adds to the waiting deque, startWaiting takes downloads off it
 * while fewer than MAX_RUNNING run, and start builds and launches the request. Every end passes
 * through finished: success, failure, cancel or a failed start. finished frees the slot, then
 * requeues or completes the download and starts more. The deque, running, active, runningRequests
 * and restartAfterCancel are all guarded by the deque's lock.
 */
package fi.selbenix.common.urldownload

import android.content.Context
import fi.selbenix.common.ExecutorPool
import fi.selbenix.common.Log
import fi.selbenix.common.interfaces.IUrlDownloadQueue
import fi.selbenix.common.interfaces.UrlDownloadFactory
import org.chromium.net.CronetEngine
import org.chromium.net.CronetException
import org.chromium.net.UploadDataProviders
import org.chromium.net.UrlRequest
import org.chromium.net.UrlResponseInfo
import java.net.SocketTimeoutException
import java.net.URL
import java.nio.ByteBuffer

/**
 * Runs URLDownloads through one Cronet engine of its own, at most MAX_RUNNING at a time, the
 * others waiting in order (a prioritized one goes first). The engine is built at the first
 * download, with the certificate pinning setting of UrlDownloadQueueSettings at that time.
 */
class URLDownloadQueue @JvmOverloads constructor(
    val name: String,
    private val application: Context,
    private val cacheConfig: CronetFactory.CacheConfig? = null,
) : IUrlDownloadQueue, UrlDownloadFactory {

    private val engine: CronetEngine by lazy {
        CronetFactory.create(application, !UrlDownloadQueueSettings.INSTANCE.isCertificatePinningDisabled, cacheConfig)
    }
    /**
     * The Boolean records whether the entry was prioritized; start turns it into Cronet's highest
     * request priority.
     */
    private val waiting = ArrayDeque<Pair<URLDownload, Boolean>>()
    private var running = 0
    // Guarded by waiting: the downloads queued or running, the request each running download has
    // now, and the running downloads to queue again (prioritized) once their canceled request has
    // ended.
    private val active = HashSet<URLDownload>()
    private val runningRequests = HashMap<URLDownload, UrlRequest>()
    private val restartAfterCancel = HashSet<URLDownload>()

    override fun getUrlDownloadFactory(): UrlDownloadFactory = this

    override fun downloadToMemory(url: URL): URLDownload = URLDownload(url)

    override fun queueDownload(download: URLDownload) = queueDownload(download, false)

    override fun queueDownload(download: URLDownload, prioritized: Boolean) {
        synchronized(waiting) {
            // A download holds one response: while it waits or runs, queueing it again adds no
            // second request, and its listener hears how the one in progress ends.
            if (!active.add(download)) return
            // Prioritized entries go to the front, so of two prioritized downloads queued in turn
            // while both wait, the later one starts first.
            if (prioritized) waiting.addFirst(download to true) else waiting.addLast(download to false)
        }
        startWaiting()
    }

    /**
     * A running request of this same download is canceled and the download runs again once that
     * request has ended, so two requests never write into one download and its listener hears
     * only how the new one ended. Other downloads of the same URL are canceled (they finish
     * unsucceeded).
     */
    override fun prioritizeDownloadWithCancellationOfPreviousInstances(download: URLDownload) {
        val runningRequest = synchronized(waiting) {
            // cancel only marks waiting downloads; startWaiting finishes each as unsucceeded when
            // it takes it off the deque.
            waiting.forEach { (other, _) -> if (other !== download && other.url == download.url) other.cancel() }
            runningRequests.keys.forEach { other -> if (other !== download && other.url == download.url) other.cancel() }
            // Dropping the waiting entry and its active mark lets queueDownload below add it again
            // at the front.
            if (waiting.removeAll { (other, _) -> other === download }) {
                active.remove(download)
            }
            // Marked under the same lock that finished uses to read and clear the mark, so the
            // finish of the ended request requeues the download instead of completing it.
            runningRequests[download]?.also { restartAfterCancel.add(download) }
        }
        if (runningRequest != null) {
            runningRequest.cancel()
        } else {
            queueDownload(download, true)
        }
    }

    private fun startWaiting() {
        while (true) {
            val (download, prioritized) = synchronized(waiting) {
                if (running >= MAX_RUNNING) return
                val next = waiting.removeFirstOrNull() ?: return
                // The slot is taken under the lock: with three running and two threads here at
                // once, only one starts a fourth.
                running++
                next
            }
            // A canceled download still passes through finished, which releases the slot just
            // taken and completes it unsucceeded.
            if (download.isCanceled) {
                finished(download, false, null)
            } else {
                start(download, prioritized, resumeFrom = 0)
            }
        }
    }

    private fun start(download: URLDownload, prioritized: Boolean, resumeFrom: Int) {
        try {
            val callback = Callback(download, prioritized, resumeFrom)
            val builder = engine.newUrlRequestBuilder(download.url.toString(), callback, ExecutorPool.networkCpuPool)
                .setHttpMethod(download.requestMethod.name)
                .setPriority(if (prioritized) UrlRequest.Builder.REQUEST_PRIORITY_HIGHEST else UrlRequest.Builder.REQUEST_PRIORITY_MEDIUM)
            // One copy of the headers serves both to add them and to see whether the caller set
            // Content-Type itself, in any case.
            val headers = download.requestHeaders
            headers.forEach { (name, value) -> builder.addHeader(name, value) }
            if (resumeFrom > 0) {
                // Open-ended range from the first missing byte, e.g. 40000 bytes held gives
                // "bytes=40000-".
                builder.addHeader("Range", "bytes=$resumeFrom-")
            }
            download.bytesToUpload?.let { bytes ->
                val contentType = download.contentType
                if (contentType != null && headers.keys.none { it.equals("Content-Type", ignoreCase = true) }) {
                    builder.addHeader("Content-Type", contentType)
                }
                builder.setUploadDataProvider(UploadDataProviders.create(bytes), ExecutorPool.networkCpuPool)
            }
            val urlRequest = builder.build()
            download.setRunningRequest(CancelableCronetRequest(urlRequest))
            synchronized(waiting) { runningRequests[download] = urlRequest }
            Request(download, urlRequest, callback.timeoutHandler).start()
        } catch (e: Exception) {
            Log.warn("$name: could not start ${download.url}", e)
            finished(download, false, e)
        }
    }

    private fun finished(download: URLDownload, succeeded: Boolean, error: Exception?) {
        // remove returns whether the download was marked, so the mark is read and cleared in one
        // step.
        val restart = synchronized(waiting) {
            running--
            runningRequests.remove(download)
            active.remove(download)
            restartAfterCancel.remove(download)
        }
        if (restart) {
            queueDownload(download, true)
        } else {
            download.complete(succeeded, error)
        }
        startWaiting()
    }

    private inner class Callback(
        private val download: URLDownload,
        private val prioritized: Boolean,
        private val resumeFrom: Int,
    ) : UrlRequest.Callback() {
        @Volatile
        private var timedOut = false
        /**
         * A new handler per request, so a resumed request starts from fresh timer state; the flag
         * it sets lets onCanceled tell a timeout from a caller's cancel.
         */
        val timeoutHandler = CronetRequestTimeoutHandler(download.readTimeout.toLong()) { timedOut = true }

        override fun onRedirectReceived(request: UrlRequest, info: UrlResponseInfo, newLocationUrl: String) {
            request.followRedirect()
        }

        override fun onResponseStarted(request: UrlRequest, info: UrlResponseInfo) {
            // A resumed body goes on only when the server answers the Range with 206.
            download.onResponseStarted(info.httpStatusCode, info.allHeaders, resumeFrom > 0 && info.httpStatusCode == 206)
            timeoutHandler.onProgress()
            request.read(ByteBuffer.allocateDirect(BUFFER_SIZE))
        }

        override fun onReadCompleted(request: UrlRequest, info: UrlResponseInfo, byteBuffer: ByteBuffer) {
            byteBuffer.flip()
            val bytes = ByteArray(byteBuffer.remaining())
            byteBuffer.get(bytes)
            download.appendBytes(bytes, 0, bytes.size)
            byteBuffer.clear()
            timeoutHandler.onProgress()
            request.read(byteBuffer)
        }

        override fun onSucceeded(request: UrlRequest, info: UrlResponseInfo) {
            timeoutHandler.disableTimeouts()
            finished(download, true, null)
        }

        override fun onFailed(request: UrlRequest, info: UrlResponseInfo?, error: CronetException) {
            timeoutHandler.disableTimeouts()
            val received = download.downloadedByteCount
            // Only a 200 or 206 response was delivering body bytes; a failure under any other
            // status completes as failed.
            val bodyBrokeOff = info != null && (info.httpStatusCode == 200 || info.httpStatusCode == 206)
            // At most one resume per download, since the resumed request has resumeFrom above 0.
            // E.g. 40000 bytes then a dropped connection start a new request from byte 40000 in
            // the same slot, without passing through finished.
            if (download.canTryResume && resumeFrom == 0 && received > 0 && bodyBrokeOff && !download.isCanceled) {
                Log.info("$name: resuming ${download.url} from byte $received")
                start(download, prioritized, received)
            } else {
                finished(download, false, error)
            }
        }

        override fun onCanceled(request: UrlRequest, info: UrlResponseInfo?) {
            timeoutHandler.disableTimeouts()
            // The listener gets a SocketTimeoutException when the watchdog canceled, and a null
            // error for a caller's cancel.
            val error = if (timedOut) SocketTimeoutException("No progress in ${download.readTimeout} ms: ${download.url}") else null
            finished(download, false, error)
        }
    }

    private companion object {
        const val MAX_RUNNING = 4
        const val BUFFER_SIZE = 32 * 1024
    }
}
