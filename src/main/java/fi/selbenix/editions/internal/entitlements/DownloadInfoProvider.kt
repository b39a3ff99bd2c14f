/*
 * Fetches a DownloadInfo for an edition guid from a JSON endpoint as an RxJava Single. A forced
 * refresh first tries without a token, while a normal call requests a token up front. Every fetch
 * goes through the jwt overload, which maps 401, 403 and token-less 400 errors to a token request
 * reason and retries once with a fresh token. The private downloadInfo builds the request URL,
 * queues the download and turns the HTTP status and body into a DownloadInfo or a
 * DownloadInfoException.
 */
package fi.selbenix.editions.internal.entitlements

import android.net.Uri

import fi.selbenix.ads.interfaces.AppdataNetworking
import fi.selbenix.common.Log
import fi.selbenix.common.extensions.token
import fi.selbenix.common.rx.onErrorIfNotDisposed
import fi.selbenix.common.rx.onSuccessIfNotDisposed
import fi.selbenix.common.shared.TokenProvider
import fi.selbenix.common.urldownload.URLDownload
import fi.selbenix.editions.DownloadInfoException
import io.reactivex.Single

import java.net.HttpURLConnection
import java.net.URL
import java.util.UUID

class DownloadInfoProvider(
    private val url: URL,
    private val appdataNetworking: AppdataNetworking,
    private val tokenProvider: TokenProvider,
    variants: Array<String>,
) : EditionsDownloadInfoProvider {

    /**
     * Joined with the default ", " separator, so ["a", "b"] is sent as accepted_variants "a, b",
     * which the Uri builder encodes.
     */
    private val variants: String = variants.joinToString()

    override fun downloadInfo(
        guid: String,
        forceRefresh: Boolean,
    ): Single<DownloadInfo> {
        return if (forceRefresh) {
            // Download without a token first; a token is requested only on retry
            fetchDownloadInfoWithJwt(
                guid,
                jwt = null,
                retryIfPossible = true
            )
        } else {
            // A guid that is not a UUID is logged and passed on as a null uuid, and the fetch
            // still goes ahead.
            val uuid = try {
                UUID.fromString(guid)
            } catch (t: Throwable) {
                Log.warn(t)
                null
            }
            // The token is requested first, with retry left on, so a 401, 403 or token-less 400
            // can still trigger one more token request.
            fetchDownloadInfoWithJwt(
                guid,
                reason = TokenProvider.RequestReason.NoToken(uuid),
                retryIfPossible = true
            )
        }
    }

    private fun fetchDownloadInfoWithJwt(
        guid: String,
        reason: TokenProvider.RequestReason,
        retryIfPossible: Boolean
    ): Single<DownloadInfo> {
        // Throwing on a null jwt inside flatMap makes the returned Single fail, so no download
        // starts.
        return tokenProvider.token(
            reason,
            TokenProvider.TokenRequestTrigger.EDITION_DOWNLOAD
        ).flatMap { (jwt) ->
            if (jwt == null) {
                throw Exception("did not receive token")
            }
            fetchDownloadInfoWithJwt(guid, jwt, retryIfPossible)
        }
    }

    private fun fetchDownloadInfoWithJwt(
        guid: String,
        jwt: String?,
        retryIfPossible: Boolean
    ): Single<DownloadInfo> {

        // The retry call passes false, so each chain fetches at most twice: for example, one
        // attempt without a token, then one attempt with a fresh token.
        fun retryIfPossible(
            throwable: Throwable,
            reason: TokenProvider.RequestReason
        ): Single<DownloadInfo> {
            return if (retryIfPossible) {
                fetchDownloadInfoWithJwt(guid, reason, false)
            } else {
                Single.error(throwable)
            }
        }

        return downloadInfo(guid, jwt)
            .onErrorResumeNext {
                // Only these three errors trigger a retry; InvalidEntitlements, Unknown and
                // Network always surface unchanged.
                when (it) {
                    is DownloadInfoException.EntitlementsExpired ->
                        retryIfPossible(it, TokenProvider.RequestReason.NoAccess)
                    is DownloadInfoException.NoEntitlements ->
                        retryIfPossible(it, TokenProvider.RequestReason.NoEntitlements())
                    is DownloadInfoException.NoToken ->
                        retryIfPossible(it, TokenProvider.RequestReason.NoToken())
                    else -> Single.error(it)
                }
            }
    }

    private fun downloadInfo(
        guid: String,
        jwt: String?,
    ): Single<DownloadInfo> {
        // The request is built and queued only when the Single is subscribed, and the listener
        // completes it through the IfNotDisposed helpers.
        return Single.create { emitter ->
            val uri = Uri.parse(url.toString()).buildUpon()
            // The guid becomes the last path segment with a .json suffix, so guid abc gives
            // .../abc.json, followed by the variants query.
            val downloadURLString = uri
                .appendPath("$guid.json")
                .appendQueryParameter("accepted_variants", variants)
                .build().toString()
            val downloadURL = URL(downloadURLString)
            val request = appdataNetworking.downloadToMemory(downloadURL)

            if (jwt != null) {
                request.setBearerToken(jwt)
            }
            request.setListener(object : URLDownload.Listener() {
                override fun onCompletion(
                    download: URLDownload,
                    success: Boolean,
                    exception: Exception?
                ) {
                    // A null body counts as a Network error, whatever the status code.
                    val data = download.getResponseAsUTF8String()

                    if (data != null) {
                        // Integer division accepts any 2xx code: 204 / 100 is 2, while 301 / 100
                        // is 3.
                        if (download.getHttpStatusCode() / 100 == 2) {
                            when (val result = DownloadInfoParser.parse(json = data)) {
                                is DownloadInfoParser.Result.Ok -> {
                                    emitter.onSuccessIfNotDisposed(result.downloadInfo)
                                }
                                is DownloadInfoParser.Result.ParsingFailed -> {
                                    emitter.onErrorIfNotDisposed(DownloadInfoException.Unknown)
                                }
                                is DownloadInfoParser.Result.InvalidEntitlement ->
                                    emitter.onErrorIfNotDisposed(DownloadInfoException.InvalidEntitlements)
                            }
                        } else if (download.getHttpStatusCode() == HttpURLConnection.HTTP_UNAUTHORIZED) {
                            emitter.onErrorIfNotDisposed(DownloadInfoException.EntitlementsExpired)
                        } else if (download.getHttpStatusCode() == HttpURLConnection.HTTP_FORBIDDEN) {
                            emitter.onErrorIfNotDisposed(DownloadInfoException.NoEntitlements)
                        } else if (download.getHttpStatusCode() == HttpURLConnection.HTTP_BAD_REQUEST
                            && request.getRequestHeader("Authorization") == null
                        ) {
                            emitter.onErrorIfNotDisposed(DownloadInfoException.NoToken)
                        } else {
                            emitter.onErrorIfNotDisposed(DownloadInfoException.Network)
                        }
                    } else {
                        emitter.onErrorIfNotDisposed(DownloadInfoException.Network)
                    }
                }
            })
            appdataNetworking.queueDownload(request, true)
        }
    }
}
