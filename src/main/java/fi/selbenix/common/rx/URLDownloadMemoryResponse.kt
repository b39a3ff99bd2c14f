/*
 * Holds a finished download's bytes and status code in memory, built by make from a URLDownload.
 */
package fi.selbenix.common.rx

import fi.selbenix.common.urldownload.URLDownload

data class URLDownloadMemoryResponse(
    val bytes: ByteArray,
    private val getHeader: (String) -> String?,
    val statusCode: Int,
) {
    /**
     * For responses built by make, each lookup asks the original URLDownload for the header at
     * call time.
     */
    fun responseHeader(name: String): String? =
        getHeader(name)

    companion object {
        fun make(download: URLDownload): URLDownloadMemoryResponse =
            URLDownloadMemoryResponse(
                bytes = download.downloadedBytes,
                getHeader = { name -> download.getResponseHeader(name) },
                statusCode = download.httpStatusCode,
            )
    }
}
