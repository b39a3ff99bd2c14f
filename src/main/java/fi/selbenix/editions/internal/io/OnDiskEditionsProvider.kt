package fi.selbenix.editions.internal.io

import android.content.Context
import fi.selbenix.common.CoroutineContexts
import fi.selbenix.common.Helpers
import fi.selbenix.common.StorageOption
import fi.selbenix.common.utils.RichieErrorReporting
import fi.selbenix.editions.internal.util.DataStorage
import io.reactivex.Observable
import io.reactivex.subjects.PublishSubject
import java.io.File
import java.util.Date
import java.util.UUID
import java.util.concurrent.Executor
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.withContext

/**
 * Keeps an in-memory map of the edition directories found under the issues cache directory, and
 * publishes it as a list.
 */
internal class OnDiskEditionsProvider(
    private val context: Context,
    private val mainExecutor: Executor,
    private val backgroundExecutor: Executor,
    private val storageLocationProvider: () -> StorageOption
) {
    data class OnDiskData(
        val editionId: UUID,
        var isReadyToBePreparedForPresentation: Boolean,
        var downloadDate: Date?
    )

    private val onDiskEditionsMutableStateFlow: MutableStateFlow<List<OnDiskData>> = MutableStateFlow(emptyList())
    val onDiskEditionFlow: StateFlow<List<OnDiskData>> = onDiskEditionsMutableStateFlow.asStateFlow()

    var onDiskEditions: MutableMap<UUID, OnDiskData> = mutableMapOf()
    private val partialUpdateSubject = PublishSubject.create<Unit>()

    suspend fun refresh() {
        withContext(CoroutineContexts.fs) {
            refreshIssues()
        }
    }

    private fun refreshIssues() {
        val issuesDir = DataStorage.issuesCacheDir(context, storageLocationProvider())
        // Each directory name is paired with its parsed UUID. Names that do not parse are
        // reported, have their directory deleted while the report data is built, and are dropped
        // by returning null.
        val issueGuids = onDiskIssueGuids(issuesDir).mapNotNull {
            try {
                it to UUID.fromString(it)
            } catch (e: Exception) {
                val dir = File(issuesDir, it)
                // This directory has been named with something that's not a UUID.
                // Let's try to get some debugging help by sending some extra info in an error report.
                RichieErrorReporting.sendErrorReport(
                    message = "Invalid UUID in issues directory",
                    group = "Context",
                    data = mapOf(
                        "Issues dir" to (issuesDir?.absolutePath ?: "null"),
                        "Issue id" to it,
                        "Number of files/dirs in folder" to (dir.listFiles()?.size
                            ?: 0).toString(),
                        "Issue dir" to dir.absolutePath,
                        // Let's at least nuke the data from the weird directory so it won't become
                        // a problem
                        "Folder deleted successfully" to Helpers.deleteDirectory(dir).toString()
                    )
                )
                null
            }
        }
        val guidsReadyForPresentation = readyToBePreparedForPresentationGuids(issuesDir)
        // Replaces the whole map, so earlier single-issue updates are discarded. An issue is ready
        // only if its directory holds the marker file.
        onDiskEditions = issueGuids.associate { (guidString, uuid) ->
            val isReady = guidsReadyForPresentation.contains(guidString)
            val issueDir = File(issuesDir, guidString)
            // File.lastModified returns 0 if the directory vanished, which gives the epoch date.
            val downloadDate = Date(issueDir.lastModified())
            uuid to OnDiskData(uuid, isReady, downloadDate)
        }.toMutableMap()
        publishOnDiskEditions()
    }

    private fun onDiskIssueGuids(dir: File?): List<String> {
        // A missing directory, or a listing that fails, yields an empty list, so a refresh then
        // clears the map.
        dir ?: return emptyList()
        if (!dir.exists()) {
            return emptyList()
        }
        val dirContents = dir.listFiles() ?: return emptyList()
        // filter out special files like .nomedia by collecting only the ones that are directories
        return dirContents.filter { it.isDirectory }.map { it.name }
    }

    private fun readyToBePreparedForPresentationGuids(dir: File?): List<String> {
        dir ?: return emptyList()
        if (!dir.exists()) {
            return emptyList()
        }
        val dirContents = dir.listFiles() ?: return emptyList()

        // To get the guids of the ready folders, we need to
        // 1. filter out special files like .nomedia by collecting only the ones that are directories
        // 2. further filter out folders that don't have a file marker for being ready
        val guidsReadyForPresentationFolders = dirContents.filter {
            it.isDirectory && File(it, "readyToBePreparedForPresentation").exists()
        }
        return guidsReadyForPresentationFolders.map { it.name }
    }

    /**
     * Updates the in-memory on-disk state of a single issue and publishes it
     * without rescanning the issues directory.
     */
    fun updateOnDiskStateForIssue(
        issueId: UUID,
        isOnDisk: Boolean,
        isReadyToBePreparedForPresentation: Boolean,
        downloadDate: Date?
    ) {
        if (!isOnDisk) {
            onDiskEditions.remove(issueId)
            partialUpdateSubject.onNext(Unit)
            publishOnDiskEditions()
            return
        }
        // An existing entry is copied before it is changed, so lists published earlier keep
        // their own instances.
        val onDiskData = (onDiskEditions[issueId]?.copy() ?: OnDiskData(
            issueId,
            isReadyToBePreparedForPresentation,
            downloadDate
        )).also {
            onDiskEditions[issueId] = it
        }
        // A stored date is never replaced by another non-null date. A null argument clears the
        // date; a non-null argument is set only when the stored date is null.
        if (onDiskData.downloadDate == null && downloadDate != null || downloadDate == null) {
            // Set the download date if none was set yet, or clear it when the new one is null
            onDiskData.downloadDate = downloadDate
        }
        onDiskData.isReadyToBePreparedForPresentation = isReadyToBePreparedForPresentation
        partialUpdateSubject.onNext(Unit)
        publishOnDiskEditions()
    }

    private fun publishOnDiskEditions() {
        // Publishes a snapshot list, so later map changes need another publish.
        onDiskEditionsMutableStateFlow.value = onDiskEditions.values.toList()
    }

    val partialUpdateObservable: Observable<Unit>
        get() = partialUpdateSubject

    fun refresh(completion: () -> Unit) {
        // Scans on the background executor, then always calls completion on the main executor.
        backgroundExecutor.execute {
            refreshIssues()
            mainExecutor.execute {
                completion()
            }
        }
    }
}
