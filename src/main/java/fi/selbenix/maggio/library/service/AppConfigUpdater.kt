/*
 * Fetches the app configuration from the public distribution service and passes a 200 UTF-8 body
 * with its ETag to AppConfigUpdate for storing. Two entry points send the same request.
 * syncAppConfig wraps it in start and end sync broadcasts and runs onAppSyncCompletedCallback on
 * success. updateAppconfig only reports a Boolean, and suspendedSyncAppConfig turns that into a
 * suspend call. Each started request stays in currentRequests until its finish callback runs, so
 * cancelUpdates can cancel whatever is still in flight.
 */
package fi.selbenix.maggio.library.service

import android.content.Context
import fi.selbenix.common.Log
import fi.selbenix.common.interfaces.Cancelable
import fi.selbenix.common.urldownload.URLDownload
import fi.selbenix.editions.internal.io.DistributionServiceHelper
import fi.selbenix.editions.internal.service.SyncBroadcaster
import fi.selbenix.maggio.library.Librarian
import fi.selbenix.maggio.library.UserProfile
import fi.selbenix.maggio.library.io.AppConfigUpdate
import fi.selbenix.maggio.library.standalone.R
import java.net.HttpURLConnection
import java.nio.charset.Charset
import kotlin.coroutines.resume
import kotlin.coroutines.suspendCoroutine

internal class AppConfigUpdater(
    private val context: Context,
    private val appId: String,
    private val distributionServiceProvider: DistributionServiceProvider,
    private val userProfile: UserProfile,
    private val onAppSyncCompletedCallback: () -> Unit,
    private val syncBroadcaster: SyncBroadcaster,
    private val appConfigUpdate: AppConfigUpdate) {

    /**
     * Requests that have been started but not finished. Finish callbacks remove their own entry,
     * and cancelUpdates empties the set.
     */
    private val currentRequests = HashSet<Cancelable>()

    fun cancelUpdates() {
        // Cancels before clearing. A callback that still fires afterwards removes an entry that is
        // already gone, which has no effect.
        currentRequests.forEach { request ->
            request.cancel()
        }
        currentRequests.clear()
    }

    suspend fun suspendedSyncAppConfig() {
        // Resumes with Unit whether the update succeeded or not, so the caller cannot tell failure
        // from success. If the callback never runs, the coroutine stays suspended.
        suspendCoroutine { cont ->
            updateAppconfig { cont.resume(Unit) }
        }
    }

    fun syncAppConfig() {
        // The same id, 301, is passed here and to every broadcastEndSync below.
        syncBroadcaster.broadcastStartSync(301)
        val service = distributionServiceProvider.newPublicService(userProfile.appConfigETag)
        val buildVersion: String? = Librarian.getBuildVersion(context)
        val clientVersion: String? = Librarian.getClientVersion(context)
        val deviceType: String = context.resources.getString(R.string.device_type)
        Log.debug("appId: $appId, buildVersion: $buildVersion, clientVersion: $clientVersion, deviceType: " + deviceType)

        val callback = object : DistributionServiceHelper.DistributionServiceCallback {
            override fun onRequestFinished(request: URLDownload, success: Boolean, exception: Exception?) {
                // Removed from the in-flight set first, whether the request succeeded, failed or
                // was canceled.
                currentRequests.remove(request)

                // A canceled request counts as a failure even when the transfer reported success.
                // No config is stored and the completion callback is skipped.
                if (!success || request.isCanceled) {
                    syncBroadcaster.broadcastEndSync(301, false, request.httpStatusCode)
                } else {
                    onSyncAppConfigRequestCompleted(request) { appConfigSuccess ->
                        if (appConfigSuccess) {
                            // Runs before the end broadcast, and only when the config was saved or
                            // the server answered 304.
                            onAppSyncCompletedCallback()
                        }
                        syncBroadcaster.broadcastEndSync(301, appConfigSuccess, request.httpStatusCode)
                    }
                }
            }
        }

        val request = service.performGetAppConfigRequest(appId, clientVersion!!, buildVersion!!, deviceType, callback)
        (request as? URLDownload)?.readTimeout = 15000
        currentRequests.add(request)
    }

    /**
     * Sends the same request as syncAppConfig, but without broadcasts, without the timeout change
     * and without onAppSyncCompletedCallback.
     */
    fun updateAppconfig(callback: (success: Boolean) -> Unit) {
        val service = distributionServiceProvider.newPublicService(userProfile.appConfigETag)
        val buildVersion: String? = Librarian.getBuildVersion(context)
        val clientVersion: String? = Librarian.getClientVersion(context)
        val deviceType: String = context.resources.getString(R.string.device_type)

        val response = distributionServiceCallbackWithUpdateCallback(callback)
        val request = service.performGetAppConfigRequest(appId, clientVersion!!, buildVersion!!, deviceType, response)

        currentRequests.add(request)
    }

    private fun distributionServiceCallbackWithUpdateCallback(completion: (success: Boolean) -> Unit): DistributionServiceHelper.DistributionServiceCallback {
        return object : DistributionServiceHelper.DistributionServiceCallback {
            override fun onRequestFinished(download: URLDownload, success: Boolean, exception: Exception?) {
                currentRequests.remove(download)

                if (!success || download.isCanceled) {
                    completion(false)
                } else {
                    val statusCode = download.httpStatusCode

                    // Only a 200 with a non-empty body is stored. A 304 or an empty 200 reports
                    // false here, whereas onSyncAppConfigRequestCompleted treats 304 as success.
                    if (statusCode == HttpURLConnection.HTTP_OK && download.downloadedBytes.isNotEmpty()) {
                        val result = String(download.downloadedBytes, Charset.forName("UTF-8"))
                        val etag = download.getResponseHeader("ETag")
                        // The result is whatever setAppConfig reports, so a failed save also
                        // yields false.
                        appConfigUpdate.setAppConfig(result, etag, completion = { saved -> completion(saved) })
                    } else {
                        completion(false)
                    }
                }
            }
        }
    }

    /**
     * Maps the response to a success flag. A 200 with a body is stored and reports the save
     * result. A 304 reports true and leaves the stored config untouched. Anything else, including
     * an empty 200, is logged and reports false.
     */
    private fun onSyncAppConfigRequestCompleted(request: URLDownload, callback: (success: Boolean) -> Unit) {
        val statusCode: Int = request.httpStatusCode
        if (statusCode == HttpURLConnection.HTTP_OK && request.downloadedBytes.isNotEmpty()) {
            val result = String(request.downloadedBytes, Charset.forName("UTF-8"))
            val etag = request.getResponseHeader("ETag")
            appConfigUpdate.setAppConfig(result, etag, completion = { stored -> callback(stored) })
        } else if (statusCode == HttpURLConnection.HTTP_NOT_MODIFIED) {
            Log.info("appconfig not modified")
            callback(true)
        } else {
            Log.warn("unexpected status code from appconfig: $statusCode")
            callback(false)
        }
    }
}
