/*
 * Robolectric tests for the library's issue tabs. setUp writes a tab config and an extended issue
 * feed into the server's data directory, then starts the server. syncIssueList wires
 * IssueCatalogHolder and LibrarySyncHolder the way the app's setup does and waits for a sync-end
 * broadcast. show builds a LibraryHost and renders one tab into it. Each test must sync before
 * showing tabs, because the tabs read the catalog the sync filled. The holders and providers are
 * process-wide, so tearDown restores them and stops the server.
 */
package fi.selbenix.maggio.library.ui.editions

import android.app.Application
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.view.View
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import androidx.recyclerview.widget.RecyclerView
import fi.selbenix.common.ExecutorPool
import fi.selbenix.common.StorageOption
import fi.selbenix.common.UiThreadExecutor
import fi.selbenix.editions.NoEvents
import fi.selbenix.editions.RecordingTokenProvider
import fi.selbenix.editions.TestDownloaderConfig
import fi.selbenix.editions.internal.catalog.IssueCatalogHolder
import fi.selbenix.editions.internal.io.AllIssuesLoader
import fi.selbenix.editions.internal.io.OnDiskEditionsProvider
import fi.selbenix.editions.internal.provider.EditionsListProvider
import fi.selbenix.editions.internal.entitlements.DownloadInfoProvider
import fi.selbenix.editions.internal.service.IssueDownloader
import fi.selbenix.editions.internal.util.DataStorage
import fi.selbenix.editions.internal.service.SyncBroadcaster
import fi.selbenix.editions.pumpUntil
import fi.selbenix.editions.testNetworking
import fi.selbenix.maggio.library.Provider
import fi.selbenix.maggio.library.service.LibrarySyncHolder
import fi.selbenix.maggio.library.standalone.R
import java.io.File
import java.net.URL
import java.time.ZoneId
import java.time.ZonedDateTime
import java.time.format.DateTimeFormatter
import java.time.temporal.ChronoUnit
import org.json.JSONArray
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import standin.StandInServer

/**
 * The library's own issue tabs when the Editions SDK is off and Maggio is on: the issue list is
 * synced into the catalog as the app's setup joins them, then the latest issues, a product's grid
 * and the springboard with its editorial picks show it.
 */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class LegacyIssueTabsTest {
    /**
     * Looked up on each access, so it always refers to the application of the test that is
     * running.
     */
    private val app: Application get() = RuntimeEnvironment.getApplication()
    /**
     * Assigned in setUp and stopped in tearDown; reading it before setUp throws.
     */
    private lateinit var server: StandInServer

    @Before
    fun setUp() {
        // Tabs: 'latest' combines main tag demo with secondary tag weekly and adds 'extra' issues
        // by publish date in the given zone. 'daily' and 'weekly' are product grids, 'board' is a
        // springboard over those two with an editorial picks URL, and '_downloads_' is the
        // downloads tab. The picks URL uses {base} and is answered from picks/today.json, written
        // below.
        val data = standInDataVariant(configure = {
            put("maggio_enabled", true)
            addTabs(
                """{"identifier": "latest", "name": "Latest", "main_product_tags": ["demo"], "secondary_product_tags": ["weekly"], "publish_date_additional_secondary_product_tags": ["extra"], "publish_date_timezone": "Europe/Helsinki"}""",
                """{"identifier": "daily", "name": "Daily", "product_tag": "demo"}""",
                """{"identifier": "weekly", "name": "Weekly", "product_tag": "weekly"}""",
                """{"identifier": "board", "name": "Board", "springboard_tabs": ["daily", "weekly"], "editorial_picks": {"url": "{base}picks/today.json"}}""",
                """{"name": "_downloads_"}""",
            )
        })
        // The stand-in's issue list (oldest first) with two issues of a
        // supplement: one of today in the publisher's zone (half past midnight in Helsinki, still
        // yesterday in UTC), one of two days ago.
        val feed = File(data, "editions/feed/demo.json")
        val list = JSONObject(feed.readText())
        val helsinki = ZoneId.of("Europe/Helsinki")
        // If the tab dated issues in UTC rather than by publish_date_timezone, 'Extra today' would
        // count as yesterday and drop out of the expected list in the first test.
        val today = ZonedDateTime.now(helsinki).truncatedTo(ChronoUnit.DAYS).plusMinutes(30)
        // Keeps the feed's own issues in order and appends the two supplements. Each clone copies
        // issue 0 through a toString round trip, so the original object is left unchanged, then
        // overrides guid, name, product_tag and published_at. mapIndexed gives index 0 to today
        // and 1 to two days ago, so the guids end in 0 and 1.
        val issues = list.getJSONArray("issues").let { array -> (0 until array.length()).map { array.getJSONObject(it) } } +
            listOf(today to "Extra today", today.minusDays(2) to "Extra before").mapIndexed { index, (date, name) ->
                JSONObject(list.getJSONArray("issues").getJSONObject(0).toString())
                    .put("guid", "e0000000-0000-4000-8000-00000000000$index").put("name", name).put("product_tag", "extra")
                    .put("published_at", date.format(DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ssZ")))
            }
        // put replaces the issues array and returns the same object, so the whole feed file is
        // rewritten before the server starts.
        feed.writeText(list.put("issues", JSONArray(issues)).toString())
        // writeText does not create parent directories, so picks has to exist first.
        File(data, "picks").mkdirs()
        // One pick, pointing at an issue by maggio_guid and page_number; the board test expects
        // its title and headline on screen, and a tap on it recorded as a pick.
        File(data, "picks/today.json").writeText(
            """{"title": "Picked for you", "items": [{"headline": "The front page", "image_url": "{base}editions/covers/11111111-1111-4111-8111-111111111111.png", "maggio_guid": "11111111-1111-4111-8111-111111111111", "page_number": 1}]}"""
        )
        // Port 0 lets the server pick a free port; every file edit above comes first, so the
        // edited data is served from the first request.
        server = StandInServer(0, data).withEndpoints().apply { start() }
    }

    @After
    fun tearDown() {
        // provide in syncIssueList changes a global provider, so it is restored before the next
        // test. The data directory edited in setUp is then deleted along with the stopped server.
        restoreProviders()
        server.stop()
        server.dataDir().deleteRecursively()
    }

    /**
     * Renders the tab with the given identifier into a fully set-up LibraryHost with
     * editionsSdkEnabled false. It returns the host, whose taps list records navigation, with the
     * tab's view; requireView throws if the fragment has no view yet.
     */
    private fun show(profile: fi.selbenix.maggio.library.UserProfile, identifier: String): Pair<LibraryHost, View> {
        val host = Robolectric.buildActivity(LibraryHost::class.java).setup().get()
        return host to showTab(profile, identifier, editionsSdkEnabled = false, activity = host).second.requireView()
    }

    /**
     * The issue list synced into the catalog, the catalog and the sync joined as AppSetup's legacy
     * Maggio setup joins them.
     */
    private fun syncIssueList(): fi.selbenix.maggio.library.UserProfile {
        // Built against the running server, so its app config carries the tabs and the flag
        // written in setUp.
        val profile = userProfileFrom(app, server)
        // Replaces the appdata networking with the test networking for the whole process, which is
        // why tearDown calls restoreProviders.
        provide(Provider.appdataNetworking) { set(testNetworking()) }
        // !! fails at once if the profile has no app config, instead of failing later inside the
        // sync.
        val appConfig = profile.appConfig!!
        // A lambda rather than a value, so each component reads the profile's storage location at
        // the time of the call.
        val storage = { profile.storageLocation() }
        // The catalog that the tabs later read through IssueCatalogHolder; the loader and the
        // on-disk provider share the same executors and storage.
        val catalog = IssueCatalogHolder.configure(
            AllIssuesLoader(app, UiThreadExecutor, ExecutorPool.fsExecutor, storage) { profile.issuesEtagStore.setEtag(null) },
            OnDiskEditionsProvider(app, UiThreadExecutor, ExecutorPool.fsExecutor, storage),
        )
        // Sync is allowed only while the profile has an app config; errorReporter throws, so any
        // error the sync reports fails the test instead of passing unnoticed.
        LibrarySyncHolder.configure(
            context = app,
            issueCatalog = catalog,
            syncBroadcaster = SyncBroadcaster(LocalBroadcastManager.getInstance(app)),
            isMaggioEnabledProvider = { appConfig.isMaggioEnabled },
            canSyncIssuesProvider = profile::hasAppConfig,
            issuesEtagStore = profile.issuesEtagStore,
            storageLocationProvider = storage,
            errorReporter = { message, e -> throw AssertionError(message, e) },
            onIssuesUpdatedCallback = { _, _ -> },
            backgroundExecutor = ExecutorPool.fsExecutor,
            editionsListProviderFactory = {
                EditionsListProvider(
                    app, appConfig.editionsIssueListUrlTemplate!!, appConfig.editionsOrgs!!.toList(), testNetworking(),
                    profile.issuesEtagStore, profile.issuesHashStore, ExecutorPool.fsExecutor, storage,
                )
            },
        )
        // Collects the success extra of each sync-end broadcast; a broadcast without the extra
        // counts as false.
        val synced = mutableListOf<Boolean>()
        // Registered before syncIssues, so a broadcast sent during that call is not missed.
        LocalBroadcastManager.getInstance(app).registerReceiver(object : BroadcastReceiver() {
            override fun onReceive(context: Context, intent: Intent) {
                synced += intent.getBooleanExtra(SyncBroadcaster.EXTRA_SYNC_SUCCESS, false)
            }
        }, IntentFilter(SyncBroadcaster.ACTION_SYNC_END))
        // !! fails the test if the holder hands back no sync.
        LibrarySyncHolder.librarySync()!!.syncIssues()
        // Waits for at least one sync-end broadcast but does not require success; a failed sync
        // shows up later as missing issue texts.
        pumpUntil { synced.isNotEmpty() }
        return profile
    }

    @Test
    fun latestIssuesProductGridAndSpringboardWithEditorialPicksShowTheIssueList() {
        val profile = syncIssueList()

        val (_, latest) = show(profile, "latest")
        // Waiting for 'Demo Weekly 8', the last expected item, means the whole list is shown.
        // Under Supplements only 'Extra today' appears; the two-day-old extra is left out.
        pumpUntilShown(latest) { it.contains("Demo Weekly 8") }
        assertEquals(listOf("Demo Daily 2 March", "Supplements", "Extra today", "Demo Weekly 8"), shownTexts(latest))

        // The demo grid shows the newest issue with a Download button, then 'Previous issues' with
        // the older one.
        val (productHost, product) = show(profile, "daily")
        val grid = product.findViewById<RecyclerView>(R.id.m_recycler_grid)
        pumpUntilShown(grid) { it.contains("Demo Daily 1 March") }
        assertEquals(listOf("Demo Daily 2 March", "Download", "Previous issues", "Demo Daily 1 March"), shownTexts(grid))
        // The tap is recorded on the host as opening the newest issue.
        tap(grid, "Download")
        assertEquals(listOf("issue Demo Daily 2 March"), productHost.taps)

        // The board shows the newest issue of each springboard tab in order, then the picks.
        // Waiting for the pick's headline waits for the picks request to be answered.
        val (boardHost, board) = show(profile, "board")
        pumpUntilShown(board) { it.contains("The front page") }
        assertEquals(listOf("Demo Daily 2 March", "Demo Weekly 8", "Picked for you", "The front page"), shownTexts(board))
        // A springboard issue navigates to its tab ('tab weekly'), while the pick goes through the
        // pick route; taps keeps the order of the calls.
        tap(board, "Demo Weekly 8")
        tap(board, "The front page")
        assertEquals(listOf("tab weekly", "pick The front page"), boardHost.taps)
    }

    @Test
    fun selectedDownloadedIssuesAreDeletedAndTheListUpdates() {
        // Two downloaded issues are set up on internal storage before the sync: a folder per guid
        // containing the readyToBePreparedForPresentation marker, which is enough for the
        // downloads tab to list them.
        val kept = "22222222-2222-4222-8222-222222222222"
        val deleted = "33333333-3333-4333-8333-333333333333"
        val folders = listOf(kept, deleted).map { id ->
            DataStorage.issueDownloadDir(app, StorageOption.INTERNAL, id)!!.apply {
                mkdirs()
                File(this, "readyToBePreparedForPresentation").createNewFile()
            }
        }
        val profile = syncIssueList()
        // The downloader as the app's start configures it for Maggio without the Editions SDK.
        IssueDownloader.configure(
            app, StorageOption.INTERNAL, TestDownloaderConfig, NoEvents, { _, _ -> }, {},
            IssueCatalogHolder.getIssueCatalog()!!.onDiskEditionsProvider,
            DownloadInfoProvider(URL(server.baseUrl() + "editions/metadata"), testNetworking(), RecordingTokenProvider(null), arrayOf("m2021")),
        )

        // The downloads tab uses the downloader configured above, so that call has to come before
        // show.
        val (host, downloads) = show(profile, "_downloads_")
        val grid = downloads.findViewById<RecyclerView>(R.id.m_grid)
        pumpUntilShown(grid) { it.contains("Demo Weekly 8") }
        assertEquals(listOf("Delete issues", "Demo Daily 2 March", "Demo Weekly 8"), shownTexts(grid))
        // Outside selection mode a tap opens the issue.
        tap(grid, "Demo Daily 2 March")
        assertEquals(listOf("issue Demo Daily 2 March"), host.taps)

        // Enters selection mode, selects the weekly issue and confirms; the wait ends once that
        // issue is gone from the grid.
        tap(grid, "Delete issues")
        tap(grid, "Demo Weekly 8")
        tap(grid, "Delete")
        pumpUntilShown(grid) { !it.contains("Demo Weekly 8") }

        // In selection mode the header shows Select all, Delete and Done. Only the kept folder is
        // left on disk. Selecting the weekly issue opened nothing, so taps still holds only the
        // first entry.
        assertEquals(listOf("Select all", "Delete", "Done", "Demo Daily 2 March"), shownTexts(grid))
        assertEquals(listOf(true, false), folders.map { it.exists() })
        assertEquals(listOf("issue Demo Daily 2 March"), host.taps)
    }
}
