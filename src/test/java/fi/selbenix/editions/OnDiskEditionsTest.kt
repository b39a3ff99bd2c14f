/*
 * Tests how editions stored under the internal issues cache are found, listed and removed. setUp
 * builds three folders: one with a pages folder and a readyToBePreparedForPresentation marker, one
 * with only its UUID name, and one whose name is not a UUID. The first test refreshes
 * OnDiskEditionsProvider and wires the downloaded-editions manager, database catalog and updater
 * around it. It then deletes the ready edition and runs a catalog update. The second test
 * configures IssueDownloader and deletes every issue, waiting on the main looper with pumpUntil.
 */
package fi.selbenix.editions

import android.app.Application
import fi.selbenix.common.ExecutorPool
import fi.selbenix.common.IntSize
import fi.selbenix.common.Scopes
import fi.selbenix.common.StorageOption
import fi.selbenix.common.UiThreadExecutor
import fi.selbenix.editions.internal.DownloadedEditionsManagerImpl
import fi.selbenix.editions.internal.DownloadedEditionsProviderImpl
import fi.selbenix.editions.internal.EditionPresenterImpl
import fi.selbenix.editions.internal.EditionUpdater
import fi.selbenix.editions.internal.OnDiskEditionsUpdater
import fi.selbenix.editions.internal.entitlements.DownloadInfoProvider
import fi.selbenix.editions.internal.io.OnDiskEditionsProvider
import fi.selbenix.editions.internal.provider.EditionsDatabaseListProvider
import fi.selbenix.editions.internal.service.IssueDownloader
import fi.selbenix.editions.internal.util.DataStorage
import fi.selbenix.maggio.library.editions.EditionsDeleter
import java.io.File
import java.net.URL
import java.util.Date
import java.util.UUID
import kotlinx.coroutines.launch
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class OnDiskEditionsTest {
    private val context: Application get() = RuntimeEnvironment.getApplication()
    /**
     * Fixed UUIDs let the tests name the edition folders on disk and compare them with the ids the
     * providers report.
     */
    private val ready = UUID.fromString("22222222-2222-4222-8222-222222222222")
    private val unfinished = UUID.fromString("33333333-3333-4333-8333-333333333333")
    private lateinit var server: EditionsTestServer

    @Before
    fun setUp() {
        server = EditionsTestServer()
        val issues = DataStorage.issuesCacheDir(context, StorageOption.INTERNAL)!!
        // Only this folder gets a pages folder and the marker file, and only its id is expected in
        // downloadedEditions below.
        File(issues, "$ready/pages").mkdirs()
        File(issues, "$ready/readyToBePreparedForPresentation").createNewFile()
        File(issues, "$unfinished").mkdirs()
        // This folder name is not a UUID, and the refresh is expected to delete the folder.
        File(issues, "not-an-edition").mkdirs()
    }

    @After
    fun tearDown() {
        server.stop()
    }

    @Test
    fun onlyReadyEditionsAreDownloadedAndDeletingOneRemovesItsFiles() {
        val onDisk = OnDiskEditionsProvider(context, UiThreadExecutor, ExecutorPool.fsExecutor) { StorageOption.INTERNAL }
        var refreshed = false
        onDisk.refresh { refreshed = true }
        pumpUntil { refreshed }
        val downloaded = DownloadedEditionsProviderImpl(onDisk)
        // Downloaded editions hold only the ready one, while the onDiskEditions keys hold both
        // UUID folders.
        assertEquals(listOf(ready), downloaded.downloadedEditions().map { it.id })
        assertEquals(setOf(ready, unfinished), onDisk.onDiskEditions.keys)
        assertFalse(File(DataStorage.issuesCacheDir(context, StorageOption.INTERNAL), "not-an-edition").exists())

        val manager = DownloadedEditionsManagerImpl(context, downloaded, UiThreadExecutor)
        val catalog = EditionsDatabaseListProvider(
            DataStorage.catalogDatabaseDir(context, StorageOption.INTERNAL)!!.path,
            server.baseUrl() + "editions/catalog/%s/issues.sqlite3", listOf("demo"), testNetworking(),
        )
        OnDiskEditionsUpdater(catalog, onDisk, manager, EditionPresenterImpl(context, onDisk, downloaded))

        val deleter = EditionsDeleter(manager)
        // The Edition carries the ready id, and the assertions below check that id's download
        // folder.
        val edition = Edition(ready, IntSize(600, 800), "Demo Daily 2 March", null, Date(), null, false, "demo", "Demo Daily", "", 1, 1)
        var deleted: Boolean? = null
        // deleteEdition runs inside a coroutine launched on Scopes.main. deleted stays null until
        // it returns, which is what pumpUntil waits for.
        Scopes.main.launch { deleted = deleter.deleteEdition(edition) }
        pumpUntil { deleted != null }
        assertTrue(deleted!!)
        assertFalse(DataStorage.issueDownloadDir(context, StorageOption.INTERNAL, ready.toString())!!.exists())
        assertEquals(emptyList<DownloadedEdition>(), downloaded.downloadedEditions())

        // After a catalog update, what an interrupted download left behind goes too.
        var updated = false
        // The condition waits for both the callback and the removal of the unfinished folder, so
        // the test does not depend on which happens first.
        EditionUpdater(catalog, onDisk).updateEditions { updated = true }
        pumpUntil { updated && !DataStorage.issueDownloadDir(context, StorageOption.INTERNAL, unfinished.toString())!!.exists() }
    }

    @Test
    fun logoutWithoutTheEditionsSdkDeletesEveryIssue() {
        val onDisk = OnDiskEditionsProvider(context, UiThreadExecutor, ExecutorPool.fsExecutor) { StorageOption.INTERNAL }
        // IssueDownloader is configured with the same onDisk provider the test refreshes, so
        // deleting through the downloader is observable as that provider's map emptying.
        IssueDownloader.configure(context, StorageOption.INTERNAL, TestDownloaderConfig, NoEvents, { _, _ -> }, {}, onDisk, DownloadInfoProvider(URL(server.baseUrl()), testNetworking(), RecordingTokenProvider(null), arrayOf()))
        var refreshed = false
        onDisk.refresh { refreshed = true }
        pumpUntil { refreshed }

        // After this call, the assertions expect the provider's map to empty and the issues cache
        // directory itself to be removed.
        IssueDownloader.deleteAllIssues(true)

        pumpUntil { onDisk.onDiskEditions.isEmpty() }
        assertFalse(DataStorage.issuesCacheDir(context, StorageOption.INTERNAL)!!.exists())
    }
}
