/*
 * Fetches the download info for one edition and hands it out as an RxJava Single. downloadInfo
 * launches a coroutine on the main scope and calls fetchDownloadInfo. That method builds the
 * request, downloads the response into memory, parses 2xx bodies and turns known error statuses
 * into DownloadInfoException cases. The result or error reaches the emitter only while the
 * subscriber is still attached.
 */
package fi.selbenix.maggio.library.entitlements

import android.net.Uri
import fi.selbenix.common.Log
import fi.selbenix.common.Scopes
import fi.selbenix.common.coroutines.UrlAsyncFactory
import fi.selbenix.common.rx.URLDownloadRequest
import fi.selbenix.common.rx.onErrorIfNotDisposed
import fi.selbenix.common.rx.onSuccessIfNotDisposed
import fi.selbenix.editions.DownloadInfoException
import fi.selbenix.editions.internal.entitlements.DownloadInfo
import fi.selbenix.editions.internal.entitlements.DownloadInfoParser
import fi.selbenix.editions.internal.entitlements.EditionsDownloadInfoProvider
import io.reactivex.Single
import kotlinx.coroutines.launch
import java.net.URL
import kotlin.text.Charsets

class EditionsDownloadInfoProviderImpl(
    private val url: URL,
    private val downloadFactory: UrlAsyncFactory,
    private val entitlementsProvider: EntitlementsProvider,
) : EditionsDownloadInfoProvider {
    override fun downloadInfo(guid: String, isLandscape: Boolean): Single<DownloadInfo> = Single.create<DownloadInfo> { emitter ->
        Scopes.main.launch {
            try {
                val info = fetchDownloadInfo(guid)
                emitter.onSuccessIfNotDisposed(info)
            } catch (e: Exception) {
                emitter.onErrorIfNotDisposed(e)
            }
        }
    }

    @Throws(Exception::class)
    internal suspend fun fetchDownloadInfo(guid: String): DownloadInfo {
        // The guid becomes a new path segment ending in ".json" under the base URL, so guid "abc"
        // adds "abc.json", followed by the accepted_variants query.
        val url = URL(Uri.parse(url.toString()).buildUpon().appendPath("$guid.json").appendQueryParameter("accepted_variants", "m2021,m2017").build().toString())
        val jwt = entitlementsProvider.jwt
        // With no jwt the headers are null, so the request carries no Authorization header, and
        // the 400 branch below depends on that.
        val request = URLDownloadRequest(url, headers = jwt?.let { mapOf("Authorization" to "Bearer $it") })
        val result = downloadFactory.makeMemory(request)

        when (result.statusCode) {
            in 200..299 -> {
                val parsed = DownloadInfoParser.parse(result.bytes.toString(Charsets.UTF_8))
                // Any non-Ok parse result becomes a plain Exception whose message holds that
                // result.
                if (parsed is DownloadInfoParser.Result.Ok) {
                    return parsed.downloadInfo
                } else {
                    throw Exception("Error parsing result: $parsed")
                }
            }

            401 -> throw DownloadInfoException.EntitlementsExpired
            403 -> throw DownloadInfoException.InvalidEntitlements
            // A 400 means NoEntitlements only when no token was sent; a 400 sent with a token
            // falls through to Unknown.
            400 -> if (request.headers?.containsKey("Authorization") != true) throw DownloadInfoException.NoEntitlements
        }

        // This is reached by statuses not handled above, such as 3xx or 5xx, and by a 400 that
        // carried a token.
        Log.warn { "Unknown HTTP response: $result" }
        throw DownloadInfoException.Unknown
    }
}
