/*
 * Builds and queues in-memory HTTP downloads for a distribution service. The top-level functions
 * assemble query strings, resolve a base endpoint, join the base and a path, create the download
 * with a read timeout and optional conditional and authorization headers, and forward completion
 * to a callback. DistributionServiceHelper resolves its base URL once, and each request method
 * builds a download, attaches the callback, queues it and returns it as a Cancelable.
 */
package fi.selbenix.editions.internal.io

import fi.selbenix.common.interfaces.Cancelable
import fi.selbenix.common.interfaces.IUrlDownloadQueue
import fi.selbenix.common.urldownload.URLDownload
import java.net.URL
import java.util.Locale

/**
 * Values are appended as given, with no encoding. The result starts with '?', so callers
 * concatenate it straight after a path, giving for example
 * appconfig?bundle_identifier=a&client_version=b&build_version=c&device_type=d.
 */
fun appConfigPath(
    bundleIdentifier: String,
    clientVersion: String,
    buildVersion: String,
    deviceType: String
): String {
    val sb = StringBuilder()
    sb.append("?bundle_identifier=")
    sb.append(bundleIdentifier)
    sb.append("&client_version=")
    sb.append(clientVersion)
    sb.append("&build_version=")
    sb.append(buildVersion)
    sb.append("&device_type=")
    sb.append(deviceType)

    return sb.toString()
}

/**
 * Differs from appConfigPath by sending the identifier as preview_identifier and by having no
 * client_version parameter.
 */
fun previewAppConfigPath(
    bundleIdentifier: String,
    buildVersion: String,
    deviceType: String
): String {
    val sb = StringBuilder()
    sb.append("?preview_identifier=")
    sb.append(bundleIdentifier)
    sb.append("&build_version=")
    sb.append(buildVersion)
    sb.append("&device_type=")
    sb.append(deviceType)

    return sb.toString()
}

internal fun formatEndpoint(endpoint: String?, format: String): String {
    return if (endpoint?.startsWith("http://") != true && endpoint?.startsWith("https://") != true) {
        String.format(Locale.ENGLISH, format, endpoint)
    } else {
        // This branch is only reached when endpoint matched one of the prefixes, so it is non-null
        // here.
        endpoint!!
    }
}

fun configureUrlDownload(
    baseUrl: String,
    path: String,
    downloadQueue: IUrlDownloadQueue,
    eTag: String? = null,
    authorization: String? = null,
): URLDownload {
    // An unparseable URL throws IllegalStateException rather than returning a download.
    val url = URLDownload.getUrlFromString(appendPathToURL(baseUrl, path))
        ?: throw IllegalStateException("Invalid URL.")
    return configureDownload(url, downloadQueue, eTag, authorization)
}

fun configureUrlDownload(
    url: String,
    downloadQueue: IUrlDownloadQueue,
    eTag: String? = null,
    authorization: String? = null,
): URLDownload {
    val urlFromString = URLDownload.getUrlFromString(url)
        ?: throw IllegalStateException("Invalid URL.")
    return configureDownload(urlFromString, downloadQueue, eTag, authorization)
}

fun configureDownload(
    url: URL,
    downloadQueue: IUrlDownloadQueue,
    eTag: String? = null,
    authorization: String? = null,
): URLDownload {
    val download = downloadQueue.urlDownloadFactory.downloadToMemory(url)
    download.setReadTimeout(60000)
    // If-None-Match lets the server answer that the cached version identified by eTag is still
    // current.
    if (eTag != null) {
        download.setRequestHeader("If-None-Match", eTag)
    }
    if (authorization != null) {
        download.setRequestHeader("Authorization", authorization)
    }
    return download
}

/**
 * For example, base "a/" with path "p" gives "a/p", base "a" gives "a/p", and a null or empty base
 * gives "/p".
 */
private fun appendPathToURL(base: String?, path: String): String {
    if (base == null || base.isEmpty()) {
        return "/$path"
    }
    val lastCharacter = base.last()
    return if (lastCharacter == '/') {
        "$base$path"
    } else {
        "$base/$path"
    }
}

internal fun configureCallback(
    download: URLDownload,
    callback: DistributionServiceHelper.DistributionServiceCallback,
) {
    download.setListener(object : URLDownload.Listener() {
        override fun onCompletion(download: URLDownload, success: Boolean, err: java.lang.Exception?) {
            callback.onRequestFinished(download, success, err)
        }

    })
}

/**
 * Requests to the distribution service: the app configuration, and the anonymous issue list.
 * server is a server name put into endpointTemplate, or a URL used as is.
 */
class DistributionServiceHelper(
    server: String?,
    private val downloadQueue: IUrlDownloadQueue,
    endpointTemplate: String,
    private val versionPrefix: String,
    private val authToken: String?,
    private val eTag: String?,
    private val issueListUrl: String? = null,
) {
    /**
     * Resolved once at construction and shared by every request built from this helper.
     */
    private val baseUrl = formatEndpoint(server, endpointTemplate)

    interface DistributionServiceCallback {
        fun onRequestFinished(download: URLDownload, success: Boolean, exception: java.lang.Exception?)
    }

    /**
     * GET <base>/<versionPrefix>appconfig?bundle_identifier=&client_version=&build_version=&device_type=
     */
    fun performGetAppConfigRequest(
        appId: String,
        clientVersion: String,
        buildVersion: String,
        deviceType: String,
        callback: DistributionServiceCallback,
    ): Cancelable =
        perform(
            configureUrlDownload(baseUrl, "${versionPrefix}appconfig" + appConfigPath(appId, clientVersion, buildVersion, deviceType), downloadQueue, eTag, authToken),
            callback,
        )

    /**
     * The editions issue list when one is configured, else GET <base>/<versionPrefix>issues.
     */
    fun performGetIssuesAnonymousRequest(callback: DistributionServiceCallback): Cancelable =
        perform(
            if (issueListUrl != null) {
                // The configured issue list URL is used as a complete URL. Issue requests pass no
                // authorization header, but they still send the eTag.
                configureUrlDownload(issueListUrl, downloadQueue, eTag, null)
            } else {
                configureUrlDownload(baseUrl, "${versionPrefix}issues", downloadQueue, eTag, null)
            },
            callback,
        )

    private fun perform(download: URLDownload, callback: DistributionServiceCallback): Cancelable {
        // The listener is attached before queueing, so the download already reports to the
        // callback when it starts.
        configureCallback(download, callback)
        downloadQueue.queueDownload(download)
        return download
    }
}
