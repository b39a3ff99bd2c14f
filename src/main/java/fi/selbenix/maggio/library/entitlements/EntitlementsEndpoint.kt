/*
 * Pairs an endpoint URL with an HTTP method. create throws if the URL string is malformed, and
 * keeps the POST default when the method name is absent or is not recognised; unrecognised names
 * are logged.
 */
package fi.selbenix.maggio.library.entitlements

import fi.selbenix.common.Log
import fi.selbenix.common.extensions.ifNotNullOrBlank
import fi.selbenix.common.urldownload.URLDownload
import java.net.URL

data class EntitlementsEndpoint(
    val url: URL,
    val method: URLDownload.RequestMethod,
) {
    companion object {
        fun create(url: String, methodName: String?): EntitlementsEndpoint {
            var method: URLDownload.RequestMethod = URLDownload.RequestMethod.POST

            val urlValue = URL(url)
            methodName.ifNotNullOrBlank()?.let { name ->
                val parsed = runCatching { URLDownload.RequestMethod.fromString(name) }.onFailure { Log.warn(it) }.getOrNull()
                if (parsed != null) {
                    method = parsed
                }
            }

            return EntitlementsEndpoint(urlValue, method)
        }
    }
}
