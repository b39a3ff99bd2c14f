/*
 * Stand-in for the maker's download library fi.selbenix.richiefetch, which no registry serves.
 * It really downloads over HTTP a manifest and the files that it lists into a folder.
 *
 * Manifest (JSON, UTF-8):
 *   {"files": [{"path": "fonts/Title.ttf", "url": "https://host/pack/Title.ttf", "size": 12345},
 *              {"path": "html.zip", "unpack": true}]}
 * - path: where the file goes, relative to the folder (no "..", not absolute).
 * - url: optional; absolute or relative to the manifest's URL; without it the path is used.
 * - size: optional byte count, only for progress.
 * - unpack: optional; true marks a zip archive whose entries are unpacked into the folder that
 *   holds path; the archive itself is not kept.
 * The files go to a staging folder under tempDir first; only when all have arrived does the
 * staging folder replace the target folder and the manifest get saved at manifestFilePath.
 */
package fi.selbenix.richiefetch

import fi.selbenix.richiefetch.download.Download
import org.json.JSONObject
import java.io.File
import java.io.IOException
import java.io.InputStream
import java.net.HttpURLConnection
import java.net.URL
import java.util.UUID
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.zip.ZipInputStream

/**
 * filesDir is the app's files folder; tempDir holds the staging folders. The app hands in its
 * networking too; this stand-in downloads with HttpURLConnection.
 */
class Fetch(private val filesDir: File, private val tempDir: File, @Suppress("unused") private val networking: Any?) {
    private val executor: ExecutorService = Executors.newSingleThreadExecutor { Thread(it, "richiefetch") }

    fun startDownloadingManifest(
        url: String,
        manifestFilePath: String,
        directoryPath: String,
        delegate: Download.DownloadDelegate,
    ): Download {
        val download = Download(url, manifestFilePath, directoryPath)
        executor.execute {
            try {
                run(download, delegate)
                delegate.onDownloadSuccess(download)
            } catch (e: Exception) {
                delegate.onDownloadFail(download, e)
            }
        }
        return download
    }

    private fun run(download: Download, delegate: Download.DownloadDelegate) {
        val manifestUrl = URL(download.manifestUrl)
        val manifestBytes = get(manifestUrl).use { it.readBytes() }
        val files = JSONObject(String(manifestBytes, Charsets.UTF_8)).getJSONArray("files")
        val staging = File(tempDir, UUID.randomUUID().toString())
        try {
            var total = 0L
            for (i in 0 until files.length()) {
                val size = files.getJSONObject(i).optLong("size", -1)
                total = if (size < 0 || total < 0) -1 else total + size
            }
            var done = 0L
            for (i in 0 until files.length()) {
                val entry = files.getJSONObject(i)
                val path = entry.getString("path")
                val target = inside(staging, path)
                target.parentFile?.mkdirs()
                get(URL(manifestUrl, entry.optString("url", path))).use { input ->
                    target.outputStream().use { done += input.copyTo(it) }
                }
                if (entry.optBoolean("unpack", false)) {
                    unzip(target, target.parentFile!!)
                    target.delete()
                }
                delegate.onFileDownloadedToRelativePath(download, path)
                delegate.onDownloadProgress(download, done, total)
            }
            val directory = File(download.directoryPath)
            directory.deleteRecursively()
            directory.parentFile?.mkdirs()
            if (!staging.renameTo(directory)) throw IOException("Cannot move files to $directory")
            File(download.manifestFilePath).writeBytes(manifestBytes)
        } finally {
            staging.deleteRecursively()
        }
    }

    private fun get(url: URL): InputStream {
        val connection = url.openConnection() as HttpURLConnection
        connection.connectTimeout = 15_000
        connection.readTimeout = 30_000
        if (connection.responseCode != HttpURLConnection.HTTP_OK) {
            connection.disconnect()
            throw IOException("HTTP ${connection.responseCode} for $url")
        }
        return connection.inputStream
    }

    private fun unzip(archive: File, into: File) {
        ZipInputStream(archive.inputStream()).use { zip ->
            while (true) {
                val entry = zip.nextEntry ?: break
                val out = inside(into, entry.name)
                if (entry.isDirectory) {
                    out.mkdirs()
                } else {
                    out.parentFile?.mkdirs()
                    out.outputStream().use { zip.copyTo(it) }
                }
            }
        }
    }

    private fun inside(dir: File, relativePath: String): File {
        val file = File(dir, relativePath)
        if (!file.canonicalPath.startsWith(dir.canonicalPath + File.separator)) {
            throw IOException("Path outside the folder: $relativePath")
        }
        return file
    }
}
