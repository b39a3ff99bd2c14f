/*
 * Stand-in for the maker's download library fi.selbenix.richiefetch, which no registry serves:
 * one running manifest download (see Fetch) and the delegate that hears how it ends.
 */
package fi.selbenix.richiefetch.download

/** One manifest download started by Fetch.startDownloadingManifest. */
class Download internal constructor(val manifestUrl: String, val manifestFilePath: String, val directoryPath: String) {

    /** Called on the download's own thread. */
    interface DownloadDelegate {
        fun onDownloadFail(download: Download, error: Exception?)

        fun onDownloadSuccess(download: Download)

        /** totalBytes is the sum of the manifest's "size" values, or -1 when one is missing. */
        fun onDownloadProgress(download: Download, downloadedBytes: Long, totalBytes: Long)

        fun onFileDownloadedToRelativePath(download: Download, fileRelativePath: String)
    }
}
