/*
 * Tries the diff first when the database reports metadata, and otherwise downloads the whole
 * catalog. If applyDiff returns false, the full download follows. Any exception, including one
 * from applyDiff or from the full download, ends the update with a warning. Responses are read
 * fully into memory through the UrlAsyncFactory.
 */
package fi.selbenix.editions.internal.provider

import fi.selbenix.common.Log
import fi.selbenix.common.coroutines.UrlAsyncFactory
import fi.selbenix.common.rx.URLDownloadRequest
import java.io.File
import java.net.HttpURLConnection
import java.net.URL

/**
 * Brings one organization's catalog database up to date. With a readable database it asks for the
 * SQL diff since its issues hash ("<url>/diff/<issues_hash>"); 304 means no change. Without one,
 * or when the diff can't be had or applied, the whole database is downloaded from url and put in
 * place of the old file.
 */
internal class OrganizationDatabaseUpdater(
    val url: String,
    private val requestFactory: UrlAsyncFactory,
    private val database: OrganizationCatalogDatabase,
) {
    suspend fun update() {
        try {
            val metadata = database.metadata()
            if (metadata != null && updateWithDiff(metadata.issuesHash)) {
                return
            }
            downloadDatabase()
        } catch (exception: Exception) {
            // The catalog keeps its current contents; the next update tries again.
            Log.warn("Updating catalog ${database.organization} failed: $exception")
        }
    }

    private suspend fun updateWithDiff(issuesHash: String): Boolean {
        // A url ending in "/" loses the slash first, so ".../org/" and ".../org" both give
        // ".../org/diff/<hash>".
        val response = requestFactory.makeMemory(URLDownloadRequest(URL("${url.removeSuffix("/")}/diff/$issuesHash")))
        return when (response.statusCode) {
            HttpURLConnection.HTTP_NOT_MODIFIED -> true
            HttpURLConnection.HTTP_OK -> database.applyDiff(String(response.bytes, Charsets.UTF_8))
            else -> false
        }
    }

    private suspend fun downloadDatabase() {
        val response = requestFactory.makeMemory(URLDownloadRequest(URL(url)))
        // An empty 200 body counts as a failure, so an empty file never replaces the catalog.
        if (response.statusCode != HttpURLConnection.HTTP_OK || response.bytes.isEmpty()) {
            throw Exception("Catalog download from $url failed with status ${response.statusCode}")
        }
        val file = File(database.path)
        file.parentFile?.mkdirs()
        // Written beside the database and renamed over it, so a failed write leaves the old one.
        val tempFile = File.createTempFile("${database.organization}-", ".sqlite3", file.parentFile)
        tempFile.writeBytes(response.bytes)
        // Because the temp file is in the database's own directory, the rename stays on one file
        // system; if it fails, the temp file is removed and the old database stays.
        if (!tempFile.renameTo(file)) {
            tempFile.delete()
            throw Exception("Unable to replace catalog database ${file.path}")
        }
    }
}
