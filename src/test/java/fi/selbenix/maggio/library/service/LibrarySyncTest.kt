/*
 * Runs two real issues syncs against a StandInServer that serves a one-issue feed from a temporary
 * folder. DistributionServiceProvider, IssueCatalogHolder and LibrarySyncHolder are configured in
 * the order the app joins them. A local receiver counts sync-end broadcasts of the issues type,
 * and pumpUntil waits on that count. After each sync the test checks the broadcast results, the
 * catalog, the stored ETag and the requests the server saw.
 */
package fi.selbenix.maggio.library.service

import android.app.Application
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import fi.selbenix.common.ExecutorPool
import fi.selbenix.common.StorageOption
import fi.selbenix.common.UiThreadExecutor
import fi.selbenix.common.urldownload.URLDownloadQueue
import fi.selbenix.common.utils.AndroidVersionUtils
import fi.selbenix.editions.internal.catalog.IssueCatalogHolder
import fi.selbenix.editions.internal.io.AllIssuesLoader
import fi.selbenix.editions.internal.io.OnDiskEditionsProvider
import fi.selbenix.editions.internal.model.IssuesEtagStore
import fi.selbenix.editions.internal.service.SyncBroadcaster
import fi.selbenix.editions.internal.util.DataStorage
import fi.selbenix.editions.pumpUntil
import java.io.File
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import standin.StandInServer

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class LibrarySyncTest {
    @get:Rule
    val folder = TemporaryFolder()

    private val context: Application get() = RuntimeEnvironment.getApplication()
    private var server: StandInServer? = null

    @After
    fun tearDown() {
        server?.stop()
    }

    @Test
    fun legacyIssuesSyncSavesTheFeedReadsItIntoTheCatalogAndAsksAgainWithItsEtag() {
        // The server serves this folder's files by path, so v4/issues is what the sync receives
        // from /v4/issues.
        val data = folder.newFolder("data")
        File(data, "v4").mkdirs()
        File(data, "v4/issues").writeText(
            """{"issues":[{"guid":"11111111-1111-4111-8111-111111111111","name":"Demo 1 March",""" +
                """"published_at":"2024-03-01T06:00:00+0200","product":"Demo","product_name":"Demo",""" +
                """"product_tag":"demo","cover_image_size":{"width":600,"height":800},""" +
                """"package_version":1,"metadata_version":1,"variant":{"name":"m2021"},"is_available_free":true}]}"""
        )
        // Port 0 lets the OS choose the port, and baseUrl then hands the real port to the
        // providers below.
        val server = StandInServer(0, data).also { it.start() }
        this.server = server

        // Joined as AppSetup and MaggioStandaloneApp join them, with the issues' server named in the app config.
        val issuesEtagStore = IssuesEtagStore(AndroidVersionUtils.legacyPreferences(context))
        // Both the server name and the service endpoint point at this test's server, and no auth
        // is supplied.
        DistributionServiceProvider.configure(
            issuesEtagStore = issuesEtagStore,
            authProvider = { null },
            serverNameProvider = { server.baseUrl() },
            downloadQueue = URLDownloadQueue("test", context),
            serviceEndpoint = server.baseUrl(),
            editionsIssueListUrlProvider = { null },
        )
        // One storage choice is shared by the loader, the catalog provider and the sync. The file
        // the sync writes is therefore the one the catalog reads and the one checked at the end.
        val storage = { StorageOption.INTERNAL }
        val catalog = IssueCatalogHolder.configure(
            fileLoader = AllIssuesLoader(context, UiThreadExecutor, ExecutorPool.fsExecutor, storage) {},
            issueCatalogProvider = OnDiskEditionsProvider(context, UiThreadExecutor, ExecutorPool.fsExecutor, storage),
        )
        // Records the ETag and the updated flag from each call of the issues-updated callback.
        val updates = mutableListOf<Pair<String?, Boolean>>()
        // errorReporter throws, so any error the sync reports fails the test.
        LibrarySyncHolder.configure(
            context = context,
            issueCatalog = catalog,
            syncBroadcaster = SyncBroadcaster(LocalBroadcastManager.getInstance(context)),
            isMaggioEnabledProvider = { true },
            canSyncIssuesProvider = { true },
            issuesEtagStore = issuesEtagStore,
            storageLocationProvider = storage,
            errorReporter = { message, e -> throw AssertionError(message, e) },
            onIssuesUpdatedCallback = { etag, updated -> updates += etag to updated },
            backgroundExecutor = ExecutorPool.fsExecutor,
            editionsListProviderFactory = { null },
        )
        // Only end broadcasts of the issues sync type are counted, and a missing success extra
        // counts as false.
        val ends = mutableListOf<Boolean>()
        LocalBroadcastManager.getInstance(context).registerReceiver(object : BroadcastReceiver() {
            override fun onReceive(context: Context, intent: Intent) {
                if (intent.getIntExtra(SyncBroadcaster.EXTRA_SYNC_TYPE, 0) == SyncBroadcaster.SYNC_TYPE_ISSUES) {
                    ends += intent.getBooleanExtra(SyncBroadcaster.EXTRA_SYNC_SUCCESS, false)
                }
            }
        }, IntentFilter(SyncBroadcaster.ACTION_SYNC_END))

        // The sync ends through its broadcast, which pumpUntil waits for.
        LibrarySyncHolder.librarySync()!!.syncIssues()
        pumpUntil { ends.size == 1 }

        // The expected ETag is computed with the server's own etagOf over the feed bytes.
        val etag = StandInServer.etagOf(File(data, "v4/issues").readBytes())
        assertEquals(listOf(true), ends)
        assertEquals(listOf("11111111-1111-4111-8111-111111111111"), catalog.allIssues().map { it.uuid.toString() })
        assertEquals(etag, issuesEtagStore.etag)
        // The first sync reports that ETag with updated set to true.
        assertEquals(listOf(etag to true), updates)

        LibrarySyncHolder.librarySync()!!.syncIssues()
        pumpUntil { ends.size == 2 }

        // Not modified: the sync succeeds, and the feed, the catalog and the ETag stay as they were.
        assertEquals(listOf(true, true), ends)
        // requests()[1] is the second sync's request. Header names are looked up in lower case.
        assertEquals("/v4/issues", server.requests()[1].path)
        // The first request has no If-None-Match, because the store held no ETag yet.
        assertNull(server.requests()[0].headers["if-none-match"])
        assertEquals(etag, server.requests()[1].headers["if-none-match"])
        assertEquals(etag, issuesEtagStore.etag)
        assertEquals(1, catalog.allIssues().size)
        // The saved feed is still on disk under INTERNAL storage after the second sync.
        assertTrue(DataStorage.issuesJsonFile(context, StorageOption.INTERNAL)!!.isFile)
    }
}
