/*
 * Fetches an entitlements token from a configured endpoint, stores the returned token and
 * analytics data, and publishes results to subscribers through Rx subjects. Each refresh enters
 * startNetworkUpdate. It stops when updates are not allowed (unless forced), and clears state when
 * there is neither a token nor purchase data to send. Otherwise it launches a coroutine on the
 * main scope that runs fetchEntitlements. The response status decides between storing the new
 * token and analytics, or publishing a failure. A 401 with a logout header also fires
 * unauthorizedResponseObservable. The currentEntitlementsRefresh job is shared state that keeps
 * refreshes from overlapping.
 */
package fi.selbenix.maggio.library.entitlements

import com.google.gson.Gson
import fi.selbenix.common.Log
import fi.selbenix.common.Optional
import fi.selbenix.common.Scopes
import fi.selbenix.common.coroutines.UrlAsyncFactory
import fi.selbenix.common.coroutines.launchWithOuterScope
import fi.selbenix.common.rx.URLDownloadRequest
import fi.selbenix.common.rx.onSuccessIfNotDisposed
import fi.selbenix.common.rx.subscribeBy
import fi.selbenix.common.urldownload.URLDownload
import fi.selbenix.common.utils.RichieErrorReporting
import io.reactivex.Observable
import io.reactivex.Single
import io.reactivex.SingleEmitter
import io.reactivex.subjects.PublishSubject
import kotlinx.coroutines.Job
import java.net.HttpURLConnection
import kotlin.coroutines.resume
import kotlin.coroutines.suspendCoroutine

class EntitlementsProvider constructor(
    private val endpoint: EntitlementsEndpoint,
    private val downloadFactory: UrlAsyncFactory,
    private val tokenGateway: TokenGateway,
    private val purchasedProductsGateway: PurchasedProductsGateway,
    private val gson: Gson,
    private val entitlementsAnalyticsDataStore: EntitlementsAnalyticsDataStore,
    private val allowNetworkUpdate: () -> Boolean
) {
    /**
     * Non-null while a fetch is running. Later callers with an emitter wait for this job's
     * completion instead of starting a second request.
     */
    private var currentEntitlementsRefresh: Job? = null

    private val analyticsDataPublisher = PublishSubject.create<Map<String, Any>>()
    private val unauthorizedResponsePublisher = PublishSubject.create<Unit>()
    private val entitlementsUpdatePublisher = PublishSubject.create<EntitlementsUpdate>()

    val analyticsData: Map<*, *>?
        get() = entitlementsAnalyticsDataStore.analyticsData

    val currentEntitlements: List<String>
        get() {
            // Entitlements are decoded from the stored token on every read. With no token the list
            // is empty.
            return jwt?.let { Jwt(it).entitlements } ?: listOf<String>()
        }

    fun refreshEntitlementsIgnoringExpiry(): Boolean {
        // Passes force = false, so allowNetworkUpdate still applies. Returns false when the update
        // is refused, when state is cleared, or when a refresh is already running.
        return startNetworkUpdate(false)
    }

    fun refreshEntitlementsIgnoringExpiryWithCallback(): Single<Unit> {
        // The emitter succeeds when state is cleared, when the launched fetch finishes, or when a
        // running refresh completes. A failed fetch still ends in success here; the error goes
        // only to entitlementsUpdate.
        return Single.create { emitter ->
            startNetworkUpdate(true, emitter)
        }
    }

    val jwt: String?
        get() = tokenGateway.token

    /**
     * Only successes pass the filter. A success with a null token, as after clearEntitlements,
     * maps to an empty Optional.
     */
    val jwtObservable: Observable<Optional<String>> =
        entitlementsUpdatePublisher.filter { entitlementsUpdate ->
            entitlementsUpdate is EntitlementsUpdate.Success
        }.map { entitlementsUpdate ->
            Optional((entitlementsUpdate as? EntitlementsUpdate.Success)?.result)
        }

    val analyticsDataObservable: Observable<Map<String, Any>>
        get() = analyticsDataPublisher

    val unauthorizedResponseObservable: Observable<Unit>
        get() = unauthorizedResponsePublisher

    val entitlementsUpdate: Observable<EntitlementsUpdate> = entitlementsUpdatePublisher

    private fun notifyListenersOfSuccess() {
        entitlementsUpdatePublisher.onNext(EntitlementsUpdate.Success(tokenGateway.token))
        // Runs after the token is stored, so subscribers get the analytics just saved by a fetch,
        // or nothing after clearing.
        analyticsData?.let { analyticsData ->
            // Only entries with string keys are published
            val flatAnalyticsData = analyticsData.flatMap { (key, value) ->
                if (key is String && value != null) {
                    // The cast is needed because the stored map is Map<*, *>. For example, {"a" to
                    // 1, 2 to "b", "c" to null} publishes {"a" to 1}.
                    listOf(key to (value as Any))
                } else {
                    listOf()
                }
            }.toMap()
            analyticsDataPublisher.onNext(flatAnalyticsData)
        }
    }

    private fun notifyListenersOfError(exception: Exception) {
        entitlementsUpdatePublisher.onNext(EntitlementsUpdate.Failure(exception))
    }

    private fun startNetworkUpdate(
        force: Boolean,
        singleEmitter: SingleEmitter<Unit>? = null
    ): Boolean {
        if (!force && !allowNetworkUpdate()) return false

        val token = tokenGateway.token
        // Purchase descriptions are used only when they are non-empty and the endpoint uses POST.
        // Otherwise they are null and no body is uploaded.
        val descriptions = purchasedProductsGateway.purchasedProducts.takeIf {
            it != null && !it.isEmpty() && endpoint.method == URLDownload.RequestMethod.POST
        }

        // It means there is no JWT and no subscription, so no entitlements should be fetched
        if (token == null && descriptions == null) {
            // Clearing still publishes a Success with a null token, so listeners learn that
            // entitlements are gone.
            clearEntitlements()
            singleEmitter?.let {
                it.onSuccessIfNotDisposed(Unit)
            }
            return false
        }

        if (currentEntitlementsRefresh != null) {
            singleEmitter?.let { emitter ->
                currentEntitlementsRefresh?.invokeOnCompletion { emitter.onSuccessIfNotDisposed(Unit) }
            }
            return false
        }

        currentEntitlementsRefresh = launchWithOuterScope(Scopes.main) {
            fetchEntitlements(token, descriptions)
            // Reset before the emitter fires, so a refresh started from the emitter's callback is
            // not treated as overlapping.
            currentEntitlementsRefresh = null
            singleEmitter?.let {
                it.onSuccessIfNotDisposed(Unit)
            }
        }

        return true
    }

    private suspend fun fetchEntitlements(token: String?, inAppPurchaseDescriptions: InAppPurchaseDescriptions?) {
        val url = endpoint.url
        val headers = mutableMapOf("Content-Type" to "application/json")
        if (token != null) {
            headers["Authorization"] = "Bearer $token"
        }

        var bytesToUpload: ByteArray? = null
        if (inAppPurchaseDescriptions != null && endpoint.method == URLDownload.RequestMethod.POST) {
            bytesToUpload = inAppPurchaseDescriptions.jsonRepresentation()?.toByteArray(Charsets.UTF_8)
        }

        val request = URLDownloadRequest(url, endpoint.method, headers, bytesToUpload = bytesToUpload)

        // Any error thrown by the download is logged and becomes a null response. That null lands
        // in the else branch as "Request failed with an exception".
        val response = try {
            downloadFactory.makeMemory(request)
        } catch (e: Throwable) {
            Log.warn(e)
            null
        }

        val responseResult = when (response?.statusCode) {
            HttpURLConnection.HTTP_OK -> {
                try {
                    // A body that fails to parse is reported together with its raw text and
                    // becomes a failure result.
                    val parsedResponse = gson.fromJson(String(response.bytes, Charsets.UTF_8), EntitlementsResponse::class.java)
                    Result.success(parsedResponse)
                } catch (exception: Exception) {
                    val responseBody = String(response.bytes, Charsets.UTF_8)
                    RichieErrorReporting.sendErrorReport(
                        "Entitlements parsing failed",
                        "Extra info",
                        mapOf(
                            "Response body" to responseBody,
                            "Exception message" to exception.message,
                            "Exception class" to exception.javaClass.name
                        )
                    )
                    Result.failure(exception)
                }
            }
            HttpURLConnection.HTTP_UNAUTHORIZED -> {
                val headerValue = response.responseHeader("richie-logout")
                headerValue?.let {
                    // Only a richie-logout header containing "1" signals logout. Other 401
                    // responses just fail.
                    if (it.contains("1")) {
                        unauthorizedResponsePublisher.onNext(Unit)
                    }
                }
                Result.failure(Exception("HTTP 401 received"))
            }
            HttpURLConnection.HTTP_ENTITY_TOO_LARGE -> {
                RichieErrorReporting.sendErrorReport(
                    "Entitlements endpoint responded with 'HTTP 413 Payload Too Large'",
                    "Response",
                    mapOf("Body size" to (request.bytesToUpload?.size?.toString() ?: "0"))
                )
                Result.failure(Exception("HTTP 413 received"))
            }
            else -> {
                response?.let {
                    Result.failure(Exception("Non-200 response: ${it.statusCode}"))
                } ?: Result.failure(Exception("Request failed with an exception"))
            }
        }

        if (responseResult.isSuccess) {
            val entitlementsResponse = responseResult.getOrNull()
            // Analytics are stored before the token update because notifyListenersOfSuccess reads
            // them back from the store.
            entitlementsAnalyticsDataStore.analyticsData = entitlementsResponse?.analyticsData
            updateTokenAndNotifyListeners(entitlementsResponse?.token)
        } else {
            Log.warn(responseResult.exceptionOrNull())
            // Every failure branch above wraps an Exception, so this cast holds.
            notifyListenersOfError(responseResult.exceptionOrNull() as Exception)
        }
    }

    fun clearEntitlements() {
        entitlementsAnalyticsDataStore.analyticsData = null
        updateTokenAndNotifyListeners(null)
    }

    private fun updateTokenAndNotifyListeners(token: String?) {
        tokenGateway.token = token
        notifyListenersOfSuccess()
    }

    /**
     * Suspends until the forced refresh's Single succeeds. Failed fetches resume it too, because
     * their errors go to entitlementsUpdate rather than to the Single.
     */
    suspend fun forceRefreshEntitlements() = suspendCoroutine { continuation ->
        val single = Single.create<Unit> {
            startNetworkUpdate(true, it)
        }
        single.subscribeBy(onSuccess = {
            continuation.resume(Unit)
        })
    }
}
