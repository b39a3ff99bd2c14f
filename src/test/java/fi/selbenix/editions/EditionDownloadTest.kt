/*
 * Runs edition downloads end to end against the local editions test server. A tap handler and a
 * download coordinator sit over a presenter, an on-disk provider and the process-wide issue
 * downloader, which setUp configures to query the server's metadata endpoint with a recording
 * token provider. Downloads run on background executors and report through the coordinator's
 * active-downloads state and through local broadcasts, which a registered receiver collects, so
 * each test pumps until a state or broadcast shows up before it asserts. The tests cover a full
 * download, a refused entitlement, cancelling by a second tap, opening the reader, and gaining
 * access through a paywall.
 */
package fi.selbenix.editions

import android.app.Application
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.view.WindowManager
import androidx.viewpager.widget.ViewPager
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import com.google.gson.Gson
import fi.selbenix.common.Scopes
import fi.selbenix.common.coroutines.UrlAsyncFactory
import fi.selbenix.editions.internal.catalog.CatalogEntry
import fi.selbenix.maggio.library.editions.EditionsTokenProvider
import fi.selbenix.maggio.library.editions.RequestCompletable
import fi.selbenix.maggio.library.entitlements.EntitlementsAnalyticsDataStore
import fi.selbenix.maggio.library.entitlements.EntitlementsEndpoint
import fi.selbenix.maggio.library.entitlements.EntitlementsProvider
import fi.selbenix.maggio.library.entitlements.InAppPurchaseDescriptions
import fi.selbenix.maggio.library.entitlements.PurchasedProductsGateway
import fi.selbenix.maggio.library.entitlements.TokenGateway
import fi.selbenix.maggio.library.paywall.PaywallViewPresenter
import standin.StandInServer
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
import fi.selbenix.maggio.R
import fi.selbenix.maggio.reader.IssueReadingActivity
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
import org.robolectric.Robolectric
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
    private lateinit var presenter: EditionPresenterImpl
    private val broadcasts = ArrayList<Intent>()
    /**
     * Collects every progress broadcast in arrival order. It is registered in setUp and
     * unregistered in tearDown so no intents leak into another test.
     */
    private val receiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            broadcasts += intent
        }
    }

    /**
     * All test editions share the same cover size, titles and tags; only the id and the cover URL,
     * which points at the server's covers path, differ.
     */
    private fun edition(id: String) = Edition(
        UUID.fromString(id), IntSize(600, 800), "Demo Daily", null, Date(), null, false, "demo", "Demo Daily",
        server.baseUrl() + "editions/covers/$id.png", 1, 1,
    )

    @Before
    fun setUp() {
        server = EditionsTestServer()
        // The token grants the "demo" entitlement, and the recorder keeps the reason given for
        // each token request, which the tests read back.
        tokenProvider = RecordingTokenProvider(EditionsTestServer.token("demo"))
        onDisk = OnDiskEditionsProvider(context, UiThreadExecutor, ExecutorPool.fsExecutor) { StorageOption.INTERNAL }
        val downloaded = DownloadedEditionsProviderImpl(onDisk)
        // The downloader is configured here for every test; the paywall test calls
        // configureDownloads again with another token provider.
        configureDownloads(tokenProvider)
        presenter = EditionPresenterImpl(context, onDisk, downloaded)
        coordinator = EditionsDownloadCoordinator(presenter, DownloadedEditionsManagerImpl(context, downloaded, UiThreadExecutor))
        tapHandler = EditionTapHandler(context, downloaded, presenter, coordinator)
        LocalBroadcastManager.getInstance(context).registerReceiver(receiver, ProgressChangeHandler.progressFilter)
    }

    /**
     * Points download info at the server's metadata endpoint with the "m2021" variant, which
     * matches the variant_name the server answers with. The two lambdas do nothing.
     */
    private fun configureDownloads(tokenProvider: TokenProvider) = IssueDownloader.configure(
        context, StorageOption.INTERNAL, TestDownloaderConfig,
        NoEvents,
        { _, _ -> }, {}, onDisk,
        DownloadInfoProvider(URL(server.baseUrl() + "editions/metadata"), testNetworking(), tokenProvider, arrayOf("m2021")),
    )

    @After
    fun tearDown() {
        LocalBroadcastManager.getInstance(context).unregisterReceiver(receiver)
        server.stop()
    }

    private fun issueDirectory(id: String) = DataStorage.issueDownloadDir(context, StorageOption.INTERNAL, id)!!

    /**
     * Null when the coordinator has no entry for the edition.
     */
    private fun lastState(edition: Edition) = coordinator.activeDownloadsFlow.value[edition.id]?.state

    /**
     * Keeps only the part after the last dot of each action, in order of first occurrence, so
     * repeated broadcasts count once: five progress intents still give a single
     * DOWNLOAD_PROGRESS_CHANGE.
     */
    private fun actions() = broadcasts.map { it.action!!.substringAfterLast('.') }.distinct()

    @Test
    fun editionIsDownloadedWithTheTokenUnpackedAndMarkedReady() {
        val edition = edition("22222222-2222-4222-8222-222222222222")
        // A tap on an edition that is not on disk starts its download.
        tapHandler.handleTap(edition)
        pumpUntil { lastState(edition) == EditionDownloadState.COMPLETED }

        val directory = issueDirectory(edition.id.toString())
        // A finished download leaves the readiness marker, a page unpacked from the decrypted
        // package, and metadata text carrying the served title.
        assertTrue(File(directory, "readyToBePreparedForPresentation").exists())
        assertTrue(File(directory, "pages/1.png").length() > 0)
        assertTrue(File(directory, "metadata.json").readText().contains("Demo Daily 2 March"))
        // Each action appears in this order, and the last progress broadcast carries 100.
        assertEquals(listOf("DOWNLOAD_STARTING", "DOWNLOAD_PROGRESS_CHANGE", "DOWNLOAD_COMPLETED", "ISSUE_READY"), actions())
        assertEquals(100, broadcasts.last { it.action!!.endsWith("DOWNLOAD_PROGRESS_CHANGE") }.getIntExtra("fi.selbenix.maggio.library.intent.extra.PROGRESS", 0))
        // The token was requested exactly once, with the reason that none was held yet.
        assertTrue(tokenProvider.reasons.single() is TokenProvider.RequestReason.NoToken)
        assertEquals(listOf(edition.id), DownloadedEditionsProviderImpl(onDisk).downloadedEditions().map { it.id })
    }

    @Test
    fun refusedEntitlementIsAskedOnceMoreThenReachesTheCallerAsNoEntitlements() {
        // The token now grants only "other-paper", so the server answers the metadata request with
        // 403.
        tokenProvider.token = EditionsTestServer.token("other-paper")
        val edition = edition("22222222-2222-4222-8222-222222222222")
        var error: Throwable? = null
        coordinator.download(edition)
        pumpUntil { lastState(edition) == EditionDownloadState.FAILED }
        error = coordinator.activeDownloadsFlow.value[edition.id]?.error

        // The refusal triggers one more token request, with reason NoEntitlements, and one retry
        // of the metadata request. The recorder returns the same token, so the second 403 ends the
        // download as FAILED with the NoEntitlements singleton as its error, and nothing is left
        // on disk.
        assertSame(DownloadInfoException.NoEntitlements, error)
        assertEquals(2, server.requests.count { it.startsWith("GET /editions/metadata/") })
        assertTrue(tokenProvider.reasons[1] is TokenProvider.RequestReason.NoEntitlements)
        assertFalse(issueDirectory(edition.id.toString()).exists())
    }

    @Test
    fun secondTapCancelsTheDownload() {
        // The server's package response now blocks on this latch for at most 10 seconds, keeping
        // the download in flight.
        server.packageGate = CountDownLatch(1)
        val edition = edition("11111111-1111-4111-8111-111111111111")
        tapHandler.handleTap(edition)
        // Once the zip has been requested, the download has passed its metadata step and is
        // waiting on the package body.
        pumpUntil { server.requests.any { it.endsWith(".zip") } }

        // The second tap cancels at once: the state is already CANCELLED before any pumping.
        tapHandler.handleTap(edition)
        assertEquals(EditionDownloadState.CANCELLED, lastState(edition))
        // Releasing the gate lets the blocked response finish, so the download can wind down and
        // broadcast its stop.
        server.packageGate!!.countDown()
        pumpUntil { "STOPPED" in actions() }

        // A cancelled download leaves no issue directory, and the downloader no longer lists the
        // edition as downloading.
        assertFalse(issueDirectory(edition.id.toString()).exists())
        assertFalse(IssueDownloader.isIssueDownloading(edition.id))
    }

    @Test
    fun aFinishedDownloadOpensTheEditionInTheReaderWithCrosswordsAsConfiguredAsATapOnItThenDoes() {
        val edition = edition("22222222-2222-4222-8222-222222222222")
        // The reader singleton is configured with the default display before anything opens it,
        // and crosswords are switched on through the private API so the reader intent carries the
        // flag.
        Maggio.configureInstance(null, context.getSystemService(WindowManager::class.java).defaultDisplay, context)
        MaggioPrivateApi.injectEnableCrosswords(Maggio.getInstance(), true)
        // Clearing earlier activity starts makes the next one recorded the reader opened by this
        // tap.
        shadowOf(context).clearNextStartedActivities()
        // The first tap downloads the edition and then opens it; the pump waits for the activity
        // start.
        tapHandler.handleTap(edition)
        pumpUntil { shadowOf(context).peekNextStartedActivity() != null }
        val opened = shadowOf(context).nextStartedActivity

        assertEquals("fi.selbenix.maggio.reader.IssueReadingActivity", opened.component!!.className)
        assertEquals(edition.id.toString(), opened.getStringExtra("MaggioReaderIssuePresentationIdentifier"))
        assertTrue(opened.getBooleanExtra("enable_crosswords", false))
        // Building the reading activity from the captured intent shows its spreads pager holding
        // two items for this edition.
        assertEquals(2, readerPages(opened).adapter!!.count)
        // Now that the edition is on disk, a tap opens the reader without pumping, so the start is
        // already recorded when handleTap returns.
        tapHandler.handleTap(edition)
        assertEquals(edition.id.toString(), shadowOf(context).nextStartedActivity.getStringExtra("MaggioReaderIssuePresentationIdentifier"))

        // A bookmark, an editorial pick or a link opens the edition at its page.
        presenter.openEdition(edition, 2) {}
        // Asked for page 2, the reader's pager sits at item 1.
        assertEquals(1, readerPages(shadowOf(context).nextStartedActivity).currentItem)
    }

    /**
     * Builds and sets up the reading activity from a captured intent and returns its spreads
     * pager.
     */
    private fun readerPages(intent: Intent) =
        Robolectric.buildActivity(IssueReadingActivity::class.java, intent).setup().get().findViewById<ViewPager>(R.id.maggioReaderSpreadsPager)

    @Test
    fun refusedEntitlementOpensThePaywallAndTheDownloadGoesOnWithTheAccessGainedThere() {
        // A second server on a system-chosen port serves the entitlements endpoints; it is stopped
        // in finally even when an assertion fails.
        val standIn = StandInServer(0, File("stubs/standin/data")).withEndpoints().apply { start() }
        try {
            // One object acts as both the token gateway and the purchased-products gateway, so the
            // paywall callback can swap the token the entitlements provider reads. It starts with
            // a visitor token issued with no products.
            val gateways = object : TokenGateway, PurchasedProductsGateway {
                override var token: String? = standIn.tokens.issue("user-visitor", emptyList())
                override var purchasedProducts: InAppPurchaseDescriptions? = null
            }
            val entitlements = EntitlementsProvider(
                EntitlementsEndpoint.create(standIn.baseUrl() + "entitlements", null), UrlAsyncFactory(testNetworking()),
                gateways, gateways, Gson(), EntitlementsAnalyticsDataStore(context, Gson()),
            ) { true }
            var paywalls = 0
            // The downloader is reconfigured to take its token from the entitlements provider. Its
            // paywall counts calls, switches the token to one holding "demo", and completes the
            // pending request.
            configureDownloads(EditionsTokenProvider(entitlements).apply {
                configure(Scopes.main, object : PaywallViewPresenter {
                    override fun showPaywallViewIfNeeded(catalogEntry: CatalogEntry?, params: Map<String, String>) {}
                    override fun showPaywallViewIfNeeded(edition: Edition?, params: Map<String, String>, requestCompletable: RequestCompletable) {
                        paywalls++
                        // The user signs in there with an account that holds the product.
                        gateways.token = standIn.tokens.issue("user-reader", listOf("demo"))
                        requestCompletable.complete()
                    }
                })
            })
            val edition = edition("11111111-1111-4111-8111-111111111111")
            shadowOf(context).clearNextStartedActivities()
            // Signed a second later, the token fetched again differs while granting the same.
            Thread.sleep(1000)
            tapHandler.handleTap(edition)
            // Pumps until the reader opens or the download fails, so a failure also ends the wait.
            pumpUntil { shadowOf(context).peekNextStartedActivity() != null || lastState(edition) == EditionDownloadState.FAILED }

            // The visitor token's 403 opened the paywall once, the metadata was requested twice
            // (refused, then granted), and the download went on to open the reader for this
            // edition.
            assertEquals(1, paywalls)
            assertEquals(2, server.requests.count { it.startsWith("GET /editions/metadata/") })
            assertEquals(edition.id.toString(), shadowOf(context).nextStartedActivity.getStringExtra("MaggioReaderIssuePresentationIdentifier"))
        } finally {
            standIn.stop()
        }
    }
}
