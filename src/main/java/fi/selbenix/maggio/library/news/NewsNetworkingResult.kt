/*
 * Result of fetching news content: an open stream with its MIME type, an HTTP error code, a thrown
 * exception, or unusable content.
 */
package fi.selbenix.maggio.library.news

import java.io.InputStream

sealed class NewsNetworkingResult {
    data class Ok(val content: InputStream, val mimeType: String): NewsNetworkingResult()
    data class HttpError(val responseCode: Int): NewsNetworkingResult()
    data class DownloadError(val exception: Exception): NewsNetworkingResult()
    data object ContentError: NewsNetworkingResult()
}
