/*
 * Keeps a locally cached catalog JSON file for one feed current, either by downloading the whole
 * catalog or by fetching a diff against the last stored issues hash and patching the cached file.
 * update() creates a SingleSubject and picks the path: a stored hash leads to a diff request, no
 * hash to a full download configured with the stored etag. Download callbacks hand responses to
 * backgroundExecutor, where they are parsed, written to the file from issuesOrgJsonFileFactory,
 * and recorded in the etag and hash stores. Most failures while applying a diff clear both stores
 * and rerun update on the same subject, which then takes the full path. The subject emits true
 * when the file changed and false when nothing changed.
 */
package fi.selbenix.editions.internal.provider

import fi.selbenix.common.Helpers
import fi.selbenix.common.Log
import fi.selbenix.common.interfaces.IUrlDownloadQueue
import fi.selbenix.common.rx.error
import fi.selbenix.common.rx.success
import fi.selbenix.common.urldownload.URLDownload
import fi.selbenix.editions.internal.io.configureUrlDownload
import fi.selbenix.editions.internal.provider.EditionsListProviderKt.urlToId
import fi.selbenix.editions.internal.model.IssuesEtagStore
import fi.selbenix.editions.internal.model.IssuesHashStore
import io.reactivex.Single
import io.reactivex.subjects.SingleSubject
import java.io.File
import java.net.HttpURLConnection
import java.util.concurrent.Executor
import org.json.JSONObject

/**
 * A provider for catalogs which does not split catalog contents into chunks.
 * Catalog diffs can still be applied, though at the cost of memory when
 * we have to load the cached catalog json to memory.
 */
internal class SingleListProvider(
        private val url: String,
        private val downloadQueue: IUrlDownloadQueue,
        internal val issuesEtagStore: IssuesEtagStore,
        internal val issuesHashStore: IssuesHashStore,
        private val backgroundExecutor: Executor,
        private val issuesOrgJsonFileFactory: (String) -> File?)
    : EditionsProvider {

    /**
     * Derived from url by urlToId; it keys both stores and the file factory, so every read and
     * write for this feed uses the same id.
     */
    internal val feedId: String = urlToId(url)

    /**
     * Returns the top-level "issues_hash" string of a full catalog response, or null when the body
     * is empty, lacks the key or fails to parse; parse errors are logged, not thrown.
     */
    private fun getIssuesHash(download: URLDownload): String? {
        val catalog = download.downloadedBytes
        if (catalog.isEmpty()) {
            return null
        }
        return try {
            val json = JSONObject(download.responseAsUTF8String)
            if (!json.has("issues_hash")) {
                return null
            }
            json.getString("issues_hash")
        } catch (e: Exception) {
            Log.error(e)
            null
        }
    }

    /**
     * A body counts as a diff only when it has "issues_hash" but no "issues" key; for example
     * {"issues_hash":"x"} is a diff, while a full catalog carrying both keys is not.
     */
    private fun isDiffResponse(download: URLDownload): Boolean {
        val catalog = download.downloadedBytes
        if (catalog.isEmpty()) {
            return false
        }
        return try {
            val json = JSONObject(download.responseAsUTF8String)
            !json.has("issues") && json.has("issues_hash")
        } catch (e: Exception) {
            Log.error(e)
            false
        }
    }

    /**
     * Runs on backgroundExecutor; apart from cancellation, each failure here falls back to
     * retryWithFullDownload instead of erroring the subject.
     */
    private fun processDiffDownload(download: URLDownload, subject: SingleSubject<Boolean>) {
        backgroundExecutor.execute {
            if (download.isCanceled) {
                subject.onError(Exception("download cancelled"))
                return@execute
            }
            if (download.httpStatusCode != HttpURLConnection.HTTP_OK) {
                retryWithFullDownload(subject)
                return@execute
            }
            val catalog = download.downloadedBytes
            if (catalog.isEmpty()) {
                retryWithFullDownload(subject)
                return@execute
            }
            val responseStringFactory = download.responseAsUTF8String
            val diff = CatalogDiff.fromData(responseStringFactory)
            if (diff == null) {
                retryWithFullDownload(subject)
                return@execute
            }
            // A diff with no changes emits false and leaves the file, hash and etag as they were.
            if (!diff.containsChanges) {
                subject.onSuccess(false)
                return@execute
            }
            val issuesOrgJsonFile = issuesOrgJsonFileFactory(feedId)
            if (issuesOrgJsonFile == null) {
                retryWithFullDownload(subject)
                return@execute
            }
            // The whole cached catalog is read into one string before patching.
            val cachedCatalogText = Helpers.loadStringFromDisk(issuesOrgJsonFile)
            if (cachedCatalogText == null) {
                retryWithFullDownload(subject)
                return@execute
            }
            // The new hash and etag are stored only after the patched catalog is saved, so a
            // failed write never leaves the stores pointing at content the file lacks.
            applyDiffToCatalog(cachedCatalogText, download, diff)
                    .success { newCatalogText ->
                        if (Helpers.saveStringToDisk(issuesOrgJsonFile, newCatalogText)) {
                            issuesHashStore.saveIssuesHashForFeedId(feedId, diff.issuesHash)
                            issuesEtagStore.saveEtagForFeedId(feedId, download.etag)
                            subject.onSuccess(true)
                            Log.debug("diff applied with success to $feedId")
                        } else {
                            retryWithFullDownload(subject)
                        }
                    }
                    .error {
                        retryWithFullDownload(subject)
                    }
        }
    }

    /**
     * A 304 emits false, a 200 with a usable file saves the raw bytes and then the etag and hash,
     * and any other status errors without touching the stores.
     */
    private fun processFullDownload(download: URLDownload, subject: SingleSubject<Boolean>) {
        backgroundExecutor.execute {
            if (download.isCanceled) {
                subject.onError(Exception("download cancelled"))
                return@execute
            }
            val statusCode = download.httpStatusCode
            val catalog = download.downloadedBytes
            // An empty body with any status but 304 clears both stores, so the next update takes
            // the full path with no etag.
            if (catalog.isEmpty() && statusCode != HttpURLConnection.HTTP_NOT_MODIFIED) {
                issuesEtagStore.saveEtagForFeedId(feedId, null)
                issuesHashStore.saveIssuesHashForFeedId(feedId, null)
                subject.onError(Exception("download is empty"))
                return@execute
            }

            when (statusCode) {
                HttpURLConnection.HTTP_NOT_MODIFIED -> subject.onSuccess(false)
                HttpURLConnection.HTTP_OK -> {
                    val issuesOrgJsonFile = issuesOrgJsonFileFactory(feedId)
                    if (issuesOrgJsonFile != null) {
                        // The hash is read from the same bytes that get saved, so it describes the
                        // file just written; the subject is notified before the stores are
                        // updated.
                        val issuesHash = getIssuesHash(download)
                        if (Helpers.saveBytesToDisk(issuesOrgJsonFile, catalog)) {
                            subject.onSuccess(true)
                            issuesEtagStore.saveEtagForFeedId(feedId, download.etag)
                            issuesHashStore.saveIssuesHashForFeedId(feedId, issuesHash)
                        } else {
                            subject.onError(Exception("Unable to save issues json file for feed: $url"))
                            issuesEtagStore.saveEtagForFeedId(feedId, null)
                            issuesHashStore.saveIssuesHashForFeedId(feedId, null)
                        }
                    } else {
                        subject.onError(Exception("Unable to access issues json file for feed: $url"))
                        issuesEtagStore.saveEtagForFeedId(feedId, null)
                        issuesHashStore.saveIssuesHashForFeedId(feedId, null)
                    }
                }
                else -> subject.onError(Exception("Unexpected status code from feed: $url"))
            }
        }
    }

    /**
     * Clearing the hash makes update() choose the full path, and clearing the etag means that
     * request is configured with no etag; the same subject is passed on, so the caller receives
     * the retry's result.
     */
    internal fun retryWithFullDownload(subject: SingleSubject<Boolean>) {
        issuesHashStore.saveIssuesHashForFeedId(feedId, null)
        issuesEtagStore.saveEtagForFeedId(feedId, null)
        update(subject)
    }

    private fun startDiffCatalogUpdate(hash: String, subject: SingleSubject<Boolean>) {
        // A url ending in "/catalog/" with hash "abc" gives ".../catalog/diff/abc"; removeSuffix
        // prevents a double slash.
        val downloadUrl = URLDownload.getUrlFromString("${url.removeSuffix("/")}/diff/$hash")
        if (downloadUrl == null) {
            subject.onError(Exception(""))
            return
        }
        val download = downloadQueue.urlDownloadFactory.downloadToMemory(downloadUrl).apply {
            readTimeout = 60000
            listener = object : URLDownload.Listener() {
                override fun onCompletion(download: URLDownload, succeeded: Boolean, exception: Exception?) {
                    if (succeeded) {
                        // The server may answer the diff URL with a full catalog, so the body, not
                        // the URL, decides which processor runs.
                        if (isDiffResponse(download)) {
                            processDiffDownload(download, subject)
                        } else {
                            processFullDownload(download, subject)
                        }
                    } else {
                        // A failed download errors the subject directly; only problems with a
                        // received diff trigger the full-download fallback.
                        subject.onError(exception)
                    }
                }
            }
        }
        downloadQueue.queueDownload(download)
    }

    private fun startFullCatalogUpdate(subject: SingleSubject<Boolean>) {
        // Passing the stored etag lets the server reply 304, which processFullDownload reports as
        // false.
        val download = configureUrlDownload(url, downloadQueue, issuesEtagStore.etagForFeedId(feedId), null).apply {
            listener = object : URLDownload.Listener() {
                override fun onCompletion(download: URLDownload, succeeded: Boolean, exception: Exception?) {
                    if (succeeded) {
                        processFullDownload(download, subject)
                    } else {
                        subject.onError(exception)
                    }
                }
            }
        }

        downloadQueue.queueDownload(download)
    }

    /**
     * Each call gets its own subject, and every retry within one update reports to it.
     */
    override fun update(): Single<Boolean> {
        val subject: SingleSubject<Boolean> = SingleSubject.create()
        update(subject)
        return subject
    }

    private fun update(subject: SingleSubject<Boolean>) {
        // A null hash means no diff base is known, either before the first successful download or
        // after the stores were cleared.
        val issuesHash = issuesHashStore.issuesHashForFeedId(feedId)
        if (issuesHash != null) {
            // If we have a issues_hash for this feed, we request only the changes since it as a diff
            startDiffCatalogUpdate(issuesHash, subject)
        } else {
            startFullCatalogUpdate(subject)
        }
    }
}
