/*
 * Sends push-token register and deregister requests to the server as JSON POST downloads, and
 * holds them back while no push configuration is available. registerToken and deregisterToken wrap
 * a body in a Request and pass it to sendRequest. sendRequest looks up the URL from the current
 * config: with a URL it posts work to the main thread that builds and queues the download, and
 * without one it adds the request to an in-memory list. sendDeferredRequests drains that list and
 * resubmits each entry. configure must be called before any posted download work runs, because the
 * queue is a lateinit field.
 */
package fi.selbenix.maggio.library.notifications

import android.os.Handler
import android.os.Looper
import fi.selbenix.common.Log
import fi.selbenix.common.interfaces.IUrlDownloadQueue
import fi.selbenix.common.urldownload.URLDownload
import fi.selbenix.maggio.library.Provider
import java.net.URL
import java.nio.charset.Charset
import org.json.JSONObject

object NotificationRequestHandler {
    data class Request constructor(val requestType: RequestType, val body: JSONObject)

    private lateinit var downloadQueue: IUrlDownloadQueue
    /**
     * Kept only in memory and in arrival order; the same body deferred twice is sent twice.
     */
    private val deferredRequests = mutableListOf<Request>()

    //----------------------------------------------------------------------------------------------
    // Methods

    private fun deferRequestUntilUserProfileUpdate(request: Request) {
    Log.debug("Deferring request: $request")

    deferredRequests.add(request)
}

    /**
     * The provider is read on every access, so a config that appears later is picked up by the
     * next sendRequest.
     */
    private val pushNotificationConfigProvider: IPushNotificationConfigProvider?
        get() = Provider.pushNotificationConfigProvider.get()

    private fun getRequestUrl(requestType: RequestType): URL? {
        val config = pushNotificationConfigProvider?.pushNotificationConfig ?: return null

        // Both request types resolve to the config's registrationUrl, so the two requests differ
        // only in their body.
        return when (requestType) {
            RequestType.REGISTER -> config.registrationUrl
            RequestType.DEREGISTER -> config.registrationUrl
        }
    }

    private fun queueDownload(request: Request, url: URL) {
        Log.debug("Queueing request: $request")

        // The download is built and queued later on the main thread, so sendRequest returns before
        // anything is queued.
        Handler(Looper.getMainLooper()).post {
            val download = downloadQueue.urlDownloadFactory.downloadToMemory(url)
            download.requestMethod = URLDownload.RequestMethod.POST
            download.contentType = "application/json"
            download.bytesToUpload = request.body.toString().toByteArray(Charset.forName("UTF-8"))
            download.listener = object : URLDownload.Listener() {
                override fun onCompletion(download: URLDownload, success: Boolean, error: Exception?) {
                    val statusCode = download.getHttpStatusCode()

                    // Only success with status 200, 201 or 206 counts as sent; either way the
                    // outcome is only logged, and the request is neither retried nor deferred.
                    if (success && (statusCode == 200 || statusCode == 201 || statusCode == 206)) {
                        Log.debug("Request sent successfully: $request")
                    } else {
                        Log.debug("Sending request failed: $request")
                    }
                }
            }

            downloadQueue.queueDownload(download)
        }
    }

    private fun sendRequest(request: Request) {
        val requestUrl = getRequestUrl(request.requestType)

        if (requestUrl != null) {
            queueDownload(request, requestUrl)
        } else {
            // A null URL means the provider or its config was null at this moment.
            deferRequestUntilUserProfileUpdate(request)
        }
    }

    //----------------------------------------------------------------------------------------------
    // Public methods

    fun registerToken(body: JSONObject) {
        Log.debug("")
        sendRequest(Request(RequestType.REGISTER, body))
    }

    fun deregisterToken(body: JSONObject) {
        Log.debug("")
        sendRequest(Request(RequestType.DEREGISTER, body))
    }

    fun sendDeferredRequests() {
        Log.debug("")
        if (deferredRequests.size > 0) {
            Log.debug("Sending deferred requests.")
            // Requests that still cannot be sent are deferred again by sendRequest
            val requests = deferredRequests.toList()
            // The copy is taken and the list cleared before the loop because sendRequest may
            // append to deferredRequests, and iterating that same list would then run over its own
            // additions.
            deferredRequests.clear()
            for (request in requests) sendRequest(request)
        }
    }

    fun configure(downloadQueue: IUrlDownloadQueue) {
        // Must run before the first posted download block executes, or reading the lateinit
        // downloadQueue throws.
        this.downloadQueue = downloadQueue
    }
}
