/*
 * Keeps one task per issue UUID in a concurrent map from download() until the task ends, and runs
 * each task on the network pool. The ready marker is written only after a successful unpack, so
 * isReady() never accepts a half-finished issue, and any failure or cancel deletes the issue's
 * directory. Cancelling only sets a flag, which the worker checks between steps and before each
 * package read. Results reach callers on the main thread through DownloadCallbacks, the
 * EventListener and local broadcasts. configure() must run before download(), which throws without
 * it.
 */
package fi.selbenix.editions.internal.service

import android.content.ContentValues
import android.content.Context
import android.content.Intent
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import fi.selbenix.common.ExecutorPool
import fi.selbenix.common.Helpers
import fi.selbenix.common.Log
import fi.selbenix.common.StorageOption
import fi.selbenix.common.UiThreadExecutor
import fi.selbenix.common.extraction.Extractor
import fi.selbenix.common.extraction.Untar
import fi.selbenix.common.extraction.Unzip
import fi.selbenix.common.urldownload.SpeedTracker
import fi.selbenix.editions.DownloadInfoException
import fi.selbenix.editions.internal.catalog.MaggioIssue
import fi.selbenix.editions.internal.entitlements.DownloadInfo
import fi.selbenix.editions.internal.entitlements.EditionsDownloadInfoProvider
import fi.selbenix.editions.internal.io.OnDiskEditionsProvider
import fi.selbenix.editions.internal.util.DataStorage
import fi.selbenix.maggio.reader.Maggio
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.io.InputStream
import java.net.HttpURLConnection
import java.net.URL
import java.util.Date
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import javax.crypto.Cipher
import javax.crypto.CipherInputStream
import javax.crypto.spec.IvParameterSpec
import javax.crypto.spec.SecretKeySpec

/**
 * Downloads editions to <storage>/issues/<uuid>/: fetches the download information with the
 * user's token, downloads the metadata and the package, decrypts the package when the download
 * information gives its iv, unpacks it and marks the issue ready to be prepared for presentation.
 * Every step is broadcast locally with the issue's UUID.
 */
object IssueDownloader {
    /**
     * The page the reader opens the issue at, when the reading intent has one.
     */
    const val EXTRA_PAGE = "page"
    /**
     * Every broadcast action is this prefix followed by a step name such as ISSUE_READY.
     */
    private const val ACTION_PREFIX = "fi.selbenix.maggio.library.intent.action."
    private const val EXTRA_UUID = "fi.selbenix.maggio.library.intent.extra.UUID"
    private const val EXTRA_MESSAGE = "fi.selbenix.maggio.library.intent.extra.MESSAGE"
    private const val EXTRA_PROGRESS = "fi.selbenix.maggio.library.intent.extra.PROGRESS"
    private const val EXTRA_DOWNLOADED_BYTES = "fi.selbenix.maggio.library.intent.extra.PROGRESS_DOWNLOADED_BYTES"
    private const val EXTRA_EXPECTED_BYTES = "fi.selbenix.maggio.library.intent.extra.PROGRESS_EXPECTED_BYTES"
    private const val EXTRA_SPEED = "fi.selbenix.maggio.library.intent.extra.DOWNLOAD_SPEED_STRING"
    /**
     * An empty file whose presence alone makes isReady() true.
     */
    private const val READY_MARKER = "readyToBePreparedForPresentation"
    private const val PACKAGE_FILE = "package.download"
    private const val METADATA_FILE = "metadata.json"
    private const val READER_ACTIVITY = "fi.selbenix.maggio.reader.IssueReadingActivity"
    private const val BUFFER_SIZE = 64 * 1024

    /**
     * Receives failures other than cancels and refused entitlements, with a short message.
     */
    fun interface ErrorHandler {
        fun reportNonFatal(message: String, error: Throwable?)
    }

    /**
     * Makes sure the reader is configured before an issue is handed to it.
     */
    fun interface MaggioConfigurator {
        fun ensureMaggio()
    }

    interface ConfigProvider {
        fun dataEncryptionIv(): String?
        fun dataEncryptionKey(): String?
        fun issueMaxZoomFactor(): Float
        fun isDebug(): Boolean
    }

    /**
     * Stage hooks. Begin, download-completed and processing hooks run on the worker thread;
     * ready-to-read, failed and cancelled run on the main thread.
     */
    interface EventListener {
        fun onDownloadBegan(issueValues: ContentValues)
        fun onDownloadCancelled(issueValues: ContentValues)
        fun onDownloadCompleted(issueValues: ContentValues, failedPages: Long)
        fun onDownloadFailed(issueValues: ContentValues)
        fun onDownloadResumed(issueValues: ContentValues)
        fun onDownloadedIssueIsReadyToRead(issueValues: ContentValues)
        fun onProcessingCompleted(issueValues: ContentValues)
        fun onProcessingResumed(issueValues: ContentValues)
        fun onProcessingStopped(issueValues: ContentValues)
    }

    /**
     * Called on the main thread.
     */
    interface DownloadCallbacks {
        /**
         * intent starts the reader on the issue.
         */
        fun onIssueReady(issueId: UUID, intent: Intent?)
        fun onIssueDownloadFailedWithNoEntitlements(issueId: UUID)
        fun onDownloadProcessFinished(issueId: UUID, success: Boolean, throwable: Throwable?)
    }

    /**
     * Everything configure() receives, held together so a download uses one snapshot throughout
     * even if configure() runs again.
     */
    private class Configuration(
        val context: Context,
        val storageOption: StorageOption,
        val configProvider: ConfigProvider,
        val eventListener: EventListener,
        val reportNonFatal: ErrorHandler,
        val onLaunchedMultipleIssues: MaggioConfigurator,
        val editionsProvider: OnDiskEditionsProvider,
        val downloadInfoProvider: EditionsDownloadInfoProvider,
    )

    /**
     * One download; isCanceled is volatile because it is set from the caller's thread and read on
     * the worker.
     */
    private class Task(val issueId: UUID, val values: ContentValues, val callbacks: DownloadCallbacks) {
        @Volatile
        var isCanceled = false
    }

    /**
     * Thrown by checkCanceled(), so a cancel leaves run() through the same catch as a failure.
     */
    private class CanceledException : Exception("download cancelled")

    private var configuration: Configuration? = null
    /**
     * Holds only downloads in progress; putIfAbsent keeps it to one task per issue.
     */
    private val tasks = ConcurrentHashMap<UUID, Task>()

    val configProvider: ConfigProvider?
        get() = configuration?.configProvider

    internal fun configure(
        context: Context,
        storageOption: StorageOption,
        configProvider: ConfigProvider,
        eventListener: EventListener,
        reportNonFatal: ErrorHandler,
        onLaunchedMultipleIssues: MaggioConfigurator,
        editionsProvider: OnDiskEditionsProvider,
        downloadInfoProvider: EditionsDownloadInfoProvider,
    ) {
        // The application context is kept when there is one, so the singleton doesn't hold a
        // shorter-lived context such as an Activity.
        configuration = Configuration(
            context.applicationContext ?: context, storageOption, configProvider, eventListener, reportNonFatal,
            onLaunchedMultipleIssues, editionsProvider, downloadInfoProvider,
        )
    }

    /**
     * True from download() until the task is removed on success or failure; an issue reported
     * ready at once is never in the map.
     */
    fun isIssueDownloading(issueId: UUID): Boolean = tasks.containsKey(issueId)

    /**
     * An issue that is already ready is reported ready at once; one that is downloading is left
     * alone.
     */
    fun download(issueId: UUID, values: ContentValues, callbacks: DownloadCallbacks) {
        val configuration = configuration ?: throw IllegalStateException("IssueDownloader is not configured")
        // Checked on the calling thread with a file lookup; the ready callbacks still go through
        // the main thread.
        if (isReady(configuration, issueId)) {
            // This Task isn't put in tasks, so it can't be cancelled.
            UiThreadExecutor.execute { issueReady(configuration, Task(issueId, values, callbacks)) }
            return
        }
        val task = Task(issueId, values, callbacks)
        // A second download() of the same issue returns here, and its callbacks are not told about
        // the running download.
        if (tasks.putIfAbsent(issueId, task) != null) {
            Log.debug("Issue $issueId is already downloading")
            return
        }
        broadcast(configuration, "DOWNLOAD_STARTING", issueId)
        ExecutorPool.networkCpuPool.execute { run(configuration, task) }
    }

    /**
     * Stops a download; the partly downloaded issue is removed. With no download running,
     * deleteFiles removes the downloaded issue.
     */
    fun cancelDownload(issueId: UUID, deleteFiles: Boolean) {
        val task = tasks[issueId]
        if (task != null) {
            // The worker notices at its next check, deletes the directory and reports the cancel;
            // deleteFiles has no further effect here.
            task.isCanceled = true
        } else if (deleteFiles) {
            // deleteIssue also marks the issue as not on disk in the editions provider.
            deleteIssue(issueId) {}
        }
    }

    /**
     * Cancels every download; deleteFiles also removes every downloaded issue.
     */
    fun deleteAllIssues(deleteFiles: Boolean) {
        val configuration = configuration ?: return
        // Each running task removes its own directory when it sees the flag.
        tasks.values.forEach { it.isCanceled = true }
        if (deleteFiles) {
            ExecutorPool.fsExecutor.execute {
                // Removes the whole issues cache directory, then refreshes the on-disk provider on
                // the main thread.
                DataStorage.issuesCacheDir(configuration.context, configuration.storageOption)?.let(Helpers::deleteDirectory)
                UiThreadExecutor.execute { configuration.editionsProvider.refresh {} }
            }
        }
    }

    /**
     * Removes the issue's files; completion runs on the main thread.
     */
    fun deleteIssue(issueId: UUID, completion: (Boolean) -> Unit) {
        val configuration = configuration ?: return completion(false)
        // A running download is flagged too, so it stops and reports a cancel alongside this
        // deletion.
        tasks[issueId]?.isCanceled = true
        ExecutorPool.fsExecutor.execute {
            val directory = issueDirectory(configuration, issueId)
            // Having no storage or no directory counts as success, so deleting an issue that was
            // never downloaded completes with true.
            val deleted = directory == null || !directory.exists() || Helpers.deleteDirectory(directory)
            UiThreadExecutor.execute {
                // Always marks the issue as not on disk, even when deleting failed.
                configuration.editionsProvider.updateOnDiskStateForIssue(issueId, false, false, null)
                completion(deleted)
            }
        }
    }

    /**
     * Configures the reader if the app has not yet done so.
     */
    fun ensureReader() {
        configuration?.onLaunchedMultipleIssues?.ensureMaggio()
    }

    /**
     * The intent that opens the issue in the reader; the issue's UUID is its presentation
     * identifier, and crosswords show when the configured reader has them enabled.
     */
    fun readingIntent(context: Context, issueId: UUID): Intent =
        Intent().setClassName(context, READER_ACTIVITY)
            .putExtra("MaggioReaderIssuePresentationIdentifier", issueId.toString())
            .putExtra("enable_crosswords", Maggio.isInstanceConfigured() && Maggio.getInstance().isEnableCrosswords)

    private fun issueDirectory(configuration: Configuration, issueId: UUID): File? =
        DataStorage.issueDownloadDir(configuration.context, configuration.storageOption, issueId.toString())

    private fun isReady(configuration: Configuration, issueId: UUID): Boolean =
        issueDirectory(configuration, issueId)?.let { File(it, READY_MARKER).exists() } == true

    private fun run(configuration: Configuration, task: Task) {
        // Looked up before the try so the catch can delete whatever was written.
        val directory = issueDirectory(configuration, task.issueId)
        try {
            if (directory == null) {
                throw IOException("No storage for issues")
            }
            // The catalog's GUID value is used when present, and otherwise the UUID's string form.
            val guid = task.values.getAsString(MaggioIssue.GUID) ?: task.issueId.toString()
            // Blocks this worker thread until the Single emits or fails; a refused entitlement
            // fails here, before any file is written.
            val downloadInfo = configuration.downloadInfoProvider.downloadInfo(guid, false).blockingGet()
            // A cancel during the lookup stops the task before onDownloadBegan is sent.
            checkCanceled(task)
            configuration.eventListener.onDownloadBegan(task.values)

            directory.mkdirs()
            File(directory, METADATA_FILE).writeBytes(fetch(downloadInfo.metadataUrl))
            val packageFile = File(directory, PACKAGE_FILE)
            downloadPackage(configuration, task, downloadInfo.archiveUrl, packageFile)
            broadcast(configuration, "DOWNLOAD_COMPLETED", task.issueId)
            configuration.eventListener.onDownloadCompleted(task.values, 0)

            // When the extractor returns false, processing-stopped is reported before the failure;
            // an exception from the extractor skips that event.
            if (!extract(downloadInfo, packageFile, directory)) {
                configuration.eventListener.onProcessingStopped(task.values)
                throw IOException("Unable to unpack the edition")
            }
            // Deleted once unpacked, so a ready issue keeps only the unpacked files and the
            // metadata.
            packageFile.delete()
            // This is the last cancel check: after it the issue is marked ready, and a cancel has
            // no effect.
            checkCanceled(task)
            configuration.eventListener.onProcessingCompleted(task.values)
            // Written last, so an interrupted download never leaves a directory that isReady()
            // accepts.
            File(directory, READY_MARKER).createNewFile()
            // Removed before the main-thread callbacks, so isIssueDownloading() is already false
            // when they run.
            tasks.remove(task.issueId)
            UiThreadExecutor.execute {
                configuration.editionsProvider.updateOnDiskStateForIssue(task.issueId, true, true, Date())
                configuration.eventListener.onDownloadedIssueIsReadyToRead(task.values)
                issueReady(configuration, task)
            }
        } catch (throwable: Throwable) {
            // A plain RuntimeException with a cause is replaced by that cause, so an error that
            // blockingGet() wrapped is matched below by its own type; subclasses of
            // RuntimeException are kept as thrown.
            val error = (throwable as? RuntimeException)?.cause?.takeIf { throwable.javaClass == RuntimeException::class.java } ?: throwable
            // A download that did not finish leaves nothing behind.
            directory?.let(Helpers::deleteDirectory)
            // Removed before reporting, so a callback that retries can start a new task.
            tasks.remove(task.issueId)
            UiThreadExecutor.execute { downloadFailed(configuration, task, error) }
        }
    }

    private fun issueReady(configuration: Configuration, task: Task) {
        // Runs before readingIntent(), so the crosswords extra is read from a configured reader.
        ensureReader()
        broadcast(configuration, "ISSUE_READY", task.issueId)
        task.callbacks.onIssueReady(task.issueId, readingIntent(configuration.context, task.issueId))
        // Success is reported after onIssueReady, always with a null throwable.
        task.callbacks.onDownloadProcessFinished(task.issueId, true, null)
    }

    private fun downloadFailed(configuration: Configuration, task: Task, error: Throwable) {
        // Every failure, cancels included, marks the issue as not on disk.
        configuration.editionsProvider.updateOnDiskStateForIssue(task.issueId, false, false, null)
        when (error) {
            is CanceledException -> {
                // A cancel sends STOPPED and makes no error report.
                configuration.eventListener.onDownloadCancelled(task.values)
                broadcast(configuration, "STOPPED", task.issueId)
            }
            DownloadInfoException.NoEntitlements, DownloadInfoException.InvalidEntitlements,
            DownloadInfoException.EntitlementsExpired -> {
                // A refused entitlement is the caller's to handle (for example by showing the
                // paywall), so the failure broadcast carries no message to show.
                task.callbacks.onIssueDownloadFailedWithNoEntitlements(task.issueId)
                broadcast(configuration, "ISSUE_OPEN_FAILED", task.issueId)
            }
            else -> {
                // Any other error is logged, reported as non-fatal and broadcast with its message,
                // or with its class name such as "IOException" when it has none.
                Log.error("Downloading issue ${task.issueId} failed", error)
                configuration.eventListener.onDownloadFailed(task.values)
                configuration.reportNonFatal.reportNonFatal("Edition download failed", error)
                broadcast(configuration, "ISSUE_OPEN_FAILED", task.issueId) {
                    putExtra(EXTRA_MESSAGE, error.message ?: error.javaClass.simpleName)
                }
            }
        }
        // Called last in every branch, with the unwrapped error.
        task.callbacks.onDownloadProcessFinished(task.issueId, false, error)
    }

    private fun checkCanceled(task: Task) {
        if (task.isCanceled) throw CanceledException()
    }

    private fun open(url: URL): HttpURLConnection =
        (url.openConnection() as HttpURLConnection).apply {
            // In milliseconds: 30 s to connect and 60 s between reads.
            connectTimeout = 30000
            readTimeout = 60000
            // Reading responseCode sends the request; any status but 200 closes the connection and
            // fails.
            if (responseCode != HttpURLConnection.HTTP_OK) {
                disconnect()
                throw IOException("HTTP $responseCode from $url")
            }
        }

    private fun fetch(url: URL): ByteArray {
        val connection = open(url)
        try {
            return connection.inputStream.use { it.readBytes() }
        } finally {
            connection.disconnect()
        }
    }

    private fun downloadPackage(configuration: Configuration, task: Task, url: URL, file: File) {
        val connection = open(url)
        try {
            // -1 when the server sends no length; then progress stays 0 and the length check below
            // is skipped.
            val expectedBytes = connection.contentLengthLong
            var downloadedBytes = 0L
            var lastProgress = -1
            val speedTracker = SpeedTracker()
            connection.inputStream.use { input ->
                FileOutputStream(file).use { output ->
                    val buffer = ByteArray(BUFFER_SIZE)
                    while (true) {
                        // Checked before every read, so a cancel stops within one buffer.
                        checkCanceled(task)
                        val count = input.read(buffer)
                        if (count < 0) break
                        output.write(buffer, 0, count)
                        downloadedBytes += count
                        speedTracker.addCurrentByteCount(downloadedBytes)
                        // Whole percent, truncated: 5,000,000 of 20,000,000 bytes gives 25.
                        // Multiplying before dividing keeps precision, and Long arithmetic keeps
                        // the product from overflowing.
                        val progress = if (expectedBytes > 0) (downloadedBytes * 100 / expectedBytes).toInt() else 0
                        // Broadcasts only when the whole percent changes, so a known length gives
                        // about one broadcast per percent, and an unknown length gives a single
                        // one at 0.
                        if (progress != lastProgress) {
                            lastProgress = progress
                            broadcast(configuration, "DOWNLOAD_PROGRESS_CHANGE", task.issueId) {
                                putExtra(EXTRA_PROGRESS, progress)
                                putExtra(EXTRA_DOWNLOADED_BYTES, downloadedBytes.toFloat())
                                putExtra(EXTRA_EXPECTED_BYTES, expectedBytes.toFloat())
                                // currentSpeed is divided by 1024 and truncated, so 204,800 shows
                                // as "200 kB/s".
                                putExtra(EXTRA_SPEED, "${(speedTracker.currentSpeed / 1024).toLong()} kB/s")
                            }
                        }
                    }
                }
            }
            // A known length must be matched exactly: stopping at 15,000,000 of 20,000,000 bytes
            // fails the download.
            if (expectedBytes > 0 && downloadedBytes != expectedBytes) {
                throw IOException("Package download ended after $downloadedBytes of $expectedBytes bytes")
            }
        } finally {
            connection.disconnect()
        }
    }

    /**
     * Packages are zip archives, or tar archives when the URL's path ends in ".tar". With an iv the
     * package is AES/CBC/PKCS5 encrypted with the download information's key; both are hex.
     */
    private fun extract(downloadInfo: DownloadInfo, packageFile: File, directory: File): Boolean {
        // URL.getPath() leaves out the query, so ".../issue.tar?v=2" is unpacked as tar and
        // anything else as zip.
        val extractor: Extractor = if (downloadInfo.archiveUrl.path.endsWith(".tar")) Untar() else Unzip()
        var input: InputStream = packageFile.inputStream()
        val iv = downloadInfo.iv
        if (iv != null) {
            val cipher = Cipher.getInstance("AES/CBC/PKCS5Padding")
            // AES takes a 16, 24 or 32-byte key, which is 32, 48 or 64 hex digits, and CBC takes a
            // 16-byte iv.
            cipher.init(Cipher.DECRYPT_MODE, SecretKeySpec(hex(downloadInfo.decryptKey), "AES"), IvParameterSpec(hex(iv)))
            // Decrypted while streaming into the extractor; the package file on disk stays
            // encrypted.
            input = CipherInputStream(input, cipher)
        }
        // run() treats false as a failed unpack.
        return extractor.extract(input, directory)
    }

    private fun hex(value: String): ByteArray =
        ByteArray(value.length / 2) { value.substring(it * 2, it * 2 + 2).toInt(16).toByte() }

    private fun broadcast(configuration: Configuration, action: String, issueId: UUID, extras: Intent.() -> Unit = {}) {
        // Every intent carries the issue's UUID string under EXTRA_UUID, and extras adds the
        // step's own data.
        val intent = Intent(ACTION_PREFIX + action).putExtra(EXTRA_UUID, issueId.toString()).apply(extras)
        // Local broadcasts stay inside this app's process.
        LocalBroadcastManager.getInstance(configuration.context).sendBroadcast(intent)
    }
}
