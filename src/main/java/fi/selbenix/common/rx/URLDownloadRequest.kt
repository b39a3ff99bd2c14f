/*
 * Describes an HTTP request for URLDownload: the method defaults to GET, and the optional fields
 * are null or false unless set.
 */
package fi.selbenix.common.rx

import fi.selbenix.common.urldownload.ContentType
import fi.selbenix.common.urldownload.URLDownload
import java.net.URL

data class URLDownloadRequest(
    val url: URL,
    val method: URLDownload.RequestMethod = URLDownload.RequestMethod.GET,
    val headers: Map<String, String>? = null,
    val timeoutInMilliseconds: Int? = null,
    val prioritized: Boolean = false,
    val contentType: ContentType? = null,
    val bytesToUpload: ByteArray? = null,
)
