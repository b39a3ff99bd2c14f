package fi.selbenix.editions

import android.app.Application
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.view.WindowManager
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import fi.selbenix.common.ExecutorPool
import fi.selbenix.common.IntSize
import fi.selbenix.common.StorageOption
import fi.selbenix.common.UiThreadExecutor
import fi.selbenix.common.shared.TokenProvider
import fi.selbenix.editions.internal.DownloadedEditionsManagerImpl
import fi.selbenix.editions.internal.DownloadedEditionsProviderImpl
import fi.selbenix.editions.internal.EditionPresenterImpl
import fi.selbenix.editions.internal.catalog.ProgressChangeHandler
import fi.selbenix.editions.internal.entitlements.DownloadInfoProvider
import fi.selbenix.editions.internal.io.OnDiskEditionsProvider
import fi.selbenix.editions.internal.service.IssueDownloader
import fi.selbenix.editions.internal.service.MaggioPrivateApi
import fi.selbenix.editions.internal.util.DataStorage
import fi.selbenix.maggio.library.editions.EditionDownloadState
import fi.selbenix.maggio.library.editions.EditionTapHandler
import fi.selbenix.maggio.library.editions.EditionsDownloadCoordinator
import fi.selbenix.maggio.reader.Maggio
import java.io.File
import java.net.URL
import java.util.Date
import java.util.UUID
import java.util.concurrent.CountDownLatch
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class EditionDownloadTest {
    private val context: Application get() = RuntimeEnvironment.getApplication()
    private lateinit var server: EditionsTestServer
    private lateinit var tokenProvider: RecordingTokenProvider
    private lateinit var onDisk: OnDiskEditionsProvider
    private lateinit var coordinator: EditionsDownloadCoordinator
    private lateinit var tapHandler: EditionTapHandler
    private val broadcasts = ArrayList<Intent>()
    private val receiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            broadcasts += intent
        }
    }

    private fun edition(id: String) = Edition(
        UUID.fromString(id), IntSize(600, 800), "Demo Daily", null, Date(), null, false, "demo", "Demo Daily",
        server.baseUrl() + "editions/covers/$id.png", 1, 1,
    )

    @Before
    fun setUp() {
        server = EditionsTestServer()
        tokenProvider = RecordingTokenProvider(EditionsTestServer.token("demo"))
        onDisk = OnDiskEditionsProvider(context, UiThreadExecutor, ExecutorPool.fsExecutor) { StorageOption.INTERNAL }
        val downloaded = DownloadedEditionsProviderImpl(onDisk)
        IssueDownloader.configure(
            context, StorageOption.INTERNAL, TestDownloaderConfig,
            NoEvents,
            { _, _ -> }, {}, onDisk,
            DownloadInfoProvider(URL(server.baseUrl() + "editions/metadata"), testNetworking(), tokenProvider, arrayOf("m2021")),
        )
        val presenter = EditionPresenterImpl(context, onDisk, downloaded)
        coordinator = EditionsDownloadCoordinator(presenter, DownloadedEditionsManagerImpl(context, downloaded, UiThreadExecutor))
        tapHandler = EditionTapHandler(context, downloaded, presenter, coordinator)
        LocalBroadcastManager.getInstance(context).registerReceiver(receiver, ProgressChangeHandler.progressFilter)
    }

    @After
    fun tearDown() {
        LocalBroadcastManager.getInstance(context).unregisterReceiver(receiver)
        server.stop()
    }

    private fun issueDirectory(id: String) = DataStorage.issueDownloadDir(context, StorageOption.INTERNAL, id)!!

    private fun lastState(edition: Edition) = coordinator.activeDownloadsFlow.value[edition.id]?.state

    private fun actions() = broadcasts.map { it.action!!.substringAfterLast('.') }.distinct()

    @Test
    fun editionIsDownloadedWithTheTokenUnpackedAndMarkedReady() {
        val edition = edition("22222222-2222-4222-8222-222222222222")
        tapHandler.handleTap(edition)
        pumpUntil { lastState(edition) == EditionDownloadState.COMPLETED }

        val directory = issueDirectory(edition.id.toString())
        assertTrue(File(directory, "readyToBePreparedForPresentation").exists())
        assertTrue(File(directory, "pages/1.png").length() > 0)
        assertTrue(File(directory, "metadata.json").readText().contains("Demo Daily 2 March"))
        assertEquals(listOf("DOWNLOAD_STARTING", "DOWNLOAD_PROGRESS_CHANGE", "DOWNLOAD_COMPLETED", "ISSUE_READY"), actions())
        assertEquals(100, broadcasts.last { it.action!!.endsWith("DOWNLOAD_PROGRESS_CHANGE") }.getIntExtra("fi.selbenix.maggio.library.intent.extra.PROGRESS", 0))
        assertTrue(tokenProvider.reasons.single() is TokenProvider.RequestReason.NoToken)
        assertEquals(listOf(edition.id), DownloadedEditionsProviderImpl(onDisk).downloadedEditions().map { it.id })
    }

    @Test
    fun refusedEntitlementIsAskedOnceMoreThenReachesTheCallerAsNoEntitlements() {
        tokenProvider.token = EditionsTestServer.token("other-paper")
        val edition = edition("22222222-2222-4222-8222-222222222222")
        var error: Throwable? = null
        coordinator.download(edition)
        pumpUntil { lastState(edition) == EditionDownloadState.FAILED }
        error = coordinator.activeDownloadsFlow.value[edition.id]?.error

        assertSame(DownloadInfoException.NoEntitlements, error)
        assertEquals(2, server.requests.count { it.startsWith("GET /editions/metadata/") })
        assertTrue(tokenProvider.reasons[1] is TokenProvider.RequestReason.NoEntitlements)
        assertFalse(issueDirectory(edition.id.toString()).exists())
    }

    @Test
    fun secondTapCancelsTheDownload() {
        server.packageGate = CountDownLatch(1)
        val edition = edition("11111111-1111-4111-8111-111111111111")
        tapHandler.handleTap(edition)
        pumpUntil { server.requests.any { it.endsWith(".zip") } }

        tapHandler.handleTap(edition)
        assertEquals(EditionDownloadState.CANCELLED, lastState(edition))
        server.packageGate!!.countDown()
        pumpUntil { "STOPPED" in actions() }

        assertFalse(issueDirectory(edition.id.toString()).exists())
        assertFalse(IssueDownloader.isIssueDownloading(edition.id))
    }

    @Test
    fun tapOnADownloadedEditionOpensItInTheReaderWithCrosswordsAsConfigured() {
        val edition = edition("22222222-2222-4222-8222-222222222222")
        tapHandler.handleTap(edition)
        pumpUntil { lastState(edition) == EditionDownloadState.COMPLETED }
        Maggio.configureInstance(null, context.getSystemService(WindowManager::class.java).defaultDisplay, context)
        MaggioPrivateApi.injectEnableCrosswords(Maggio.getInstance(), true)
        shadowOf(context).clearNextStartedActivities()

        tapHandler.handleTap(edition)
        val opened = shadowOf(context).nextStartedActivity

        assertEquals("fi.selbenix.maggio.reader.IssueReadingActivity", opened.component!!.className)
        assertEquals(edition.id.toString(), opened.getStringExtra("MaggioReaderIssuePresentationIdentifier"))
        assertTrue(opened.getBooleanExtra("enable_crosswords", false))
    }
}
