/*
 * Runs the Editions SDK tabs against a local server whose data is a temporary copy with extra
 * catalog rows and a new Editions tab group. The tabs covered are latest, product (daily),
 * springboard (board), downloads and bookmarks. Each test builds a profile from the served config,
 * starts the SDK over the server, shows one tab through showTab and pumps the main looper until
 * its texts appear. It then compares visible texts, recorded taps, files on disk or server
 * requests. tearDown restores Provider holders, clears the SDK instance and bookmarks, stops the
 * server and deletes the temporary data.
 */
package fi.selbenix.maggio.library.ui.editions

import android.app.Application
import android.view.View
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import fi.selbenix.common.Optional
import fi.selbenix.common.StorageOption
import fi.selbenix.editions.internal.util.DataStorage
import fi.selbenix.editions.testNetworking
import fi.selbenix.maggio.library.Provider
import fi.selbenix.maggio.library.bookmarks.BookmarksSetup
import fi.selbenix.maggio.library.io.AuthorizationTokenRefresher
import java.io.File
import fi.selbenix.maggio.library.standalone.R
import fi.selbenix.maggio.library.ui.editions.product.EditionsProductFragment
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Before
import fi.selbenix.editions.EditionsHolder
import fi.selbenix.editions.pumpUntil
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import standin.StandInServer

/**
 * The Editions SDK's tabs as the library's swiper makes them, over the stand-in's catalog: the
 * latest editions with the supplements featured now, a product's latest card and its year and
 * month sections, the springboard of the products' latest editions.
 */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class EditionsTabsTest {
    /**
     * A getter, so each use reads the application of the test that is running.
     */
    private val app: Application get() = RuntimeEnvironment.getApplication()
    private lateinit var server: StandInServer

    /** A time in the publisher's zone (Helsinki, +02:00 in winter) as the catalog writes it. */
    private fun inHelsinki(date: Date) = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssXXX", Locale.ROOT)
        .apply { timeZone = TimeZone.getTimeZone("Europe/Helsinki") }.format(date)

    /**
     * Builds one INSERT row for the issues table, with product defaulting to "demo". The cover URL
     * keeps the literal {base} marker in its text.
     */
    private fun issue(uuid: String, publishedAt: String, name: String, product: String = "demo") =
        "INSERT INTO issues (uuid, published_at, name, description, product_name, org_tag, product_tag, is_available_free, master_cover, metadata_version, package_version) " +
            "VALUES ('$uuid', '$publishedAt', '$name', NULL, 'Demo', 'demo', '$product', 0, '{\"url\": \"{base}editions/covers/$uuid.png\", \"width\": 600, \"height\": 800}', 1, 1);\n"

    @Before
    fun setUp() {
        val hour = 3_600_000L
        // now is read once, so the extra's publish time and both featured_until times share one
        // reference point.
        val now = System.currentTimeMillis()
        // These six tabs form the Editions group, since standInDataVariant removes the copy's own.
        // board is a springboard over daily and weekly. _downloads_ and _bookmarks_ have no
        // identifier, so their lowercased names serve as one.
        val data = standInDataVariant(
            configure = {
                put("editions_sdk_enabled", true)
                addTabs(
                    """{"identifier": "latest", "name": "Latest", "main_product_tags": ["demo"], "publish_date_additional_secondary_product_tags": ["demo/weekly", "demo/extra"], "publish_date_timezone": "Europe/Helsinki"}""",
                    """{"identifier": "daily", "name": "Daily", "product_tag": "demo"}""",
                    """{"identifier": "weekly", "name": "Weekly", "product_tag": "demo/weekly"}""",
                    """{"identifier": "board", "name": "Board", "springboard_config": {"tabs": ["daily", "weekly"], "issue_title": "title"}}""",
                    """{"name": "_downloads_"}""",
                    """{"name": "_bookmarks_"}""",
                )
            },
            // Three January editions make their month a section of its own; 2023 is a third
            // section, not loaded until it is asked for. The weekly is featured until an hour from
            // now, the extra's window ended an hour ago.
            catalogSql = issue("a0000000-0000-4000-8000-000000000001", "2025-01-05T06:00:00+02:00", "Daily 5 January") +
                issue("a0000000-0000-4000-8000-000000000002", "2025-01-06T06:00:00+02:00", "Daily 6 January") +
                issue("a0000000-0000-4000-8000-000000000003", "2025-01-07T06:00:00+02:00", "Daily 7 January") +
                issue("a0000000-0000-4000-8000-000000000004", "2023-05-01T06:00:00+03:00", "Daily 1 May 2023") +
                issue("a0000000-0000-4000-8000-000000000005", inHelsinki(Date(now - 5 * hour)), "Extra", "extra") +
                "INSERT INTO issues_ext (uuid, featured_until) VALUES ('33333333-3333-4333-8333-333333333333', '${inHelsinki(Date(now + hour))}');\n" +
                "INSERT INTO issues_ext (uuid, featured_until) VALUES ('a0000000-0000-4000-8000-000000000005', '${inHelsinki(Date(now - hour))}');\n",
        )
        // Started here and stopped in tearDown, which also deletes this data folder.
        server = StandInServer(0, data).withEndpoints().apply { start() }
    }

    @After
    fun tearDown() {
        // Undoes every provide() made through userProfileFrom and startEditions, newest first, and
        // drops the cached profile.
        restoreProviders()
        EditionsHolder.instance = null
        Provider.bookmarksProvider.update(Optional.empty())
        server.stop()
        server.dataDir().deleteRecursively()
    }

    @Test
    fun latestProductAndSpringboardTabsShowTheCatalog() {
        // A window tall enough for the product's sections.
        RuntimeEnvironment.setQualifiers("h2000dp")
        val profile = userProfileFrom(app, server)
        startEditions(app, profile, server)

        val (_, latest) = showTab(profile, "latest")
        // At least three texts are expected: the newest daily, the supplements heading and the
        // featured weekly. The extra is absent because its featured_until passed an hour before
        // setUp.
        pumpUntilShown(latest.requireView()) { it.size >= 3 }
        val latestTexts = shownTexts(latest.requireView())
        assertEquals(listOf("Daily 7 January", "Today's supplements", "Demo Weekly 8"), latestTexts)

        val (_, product) = showTab(profile, "daily")
        val recycler = product.requireView().findViewById<RecyclerView>(R.id.m_recycler_view)
        pumpUntilShown(recycler) { it.contains("2023") }
        val productTexts = shownTexts(recycler)
        // The latest card comes first, with its Download button. The January 2025 month section
        // follows for the three January editions, then the year sections 2024 and 2023. 2023 shows
        // only its heading until it is loaded.
        assertEquals(listOf("Daily 7 January", "Download", "January 2025", "Daily 6 January", "Daily 5 January", "2024", "Demo Daily 3 March", "Demo Daily 2 March", "2023"), productTexts)

        // Scrolling to an edition of a section not loaded yet loads it.
        var scrolled = false
        (product as EditionsProductFragment).scrollToDisplayIssue("a0000000-0000-4000-8000-000000000004") { scrolled = true }
        pumpUntil { scrolled }
        pumpUntilShown(recycler) { it.contains("Daily 1 May 2023") }

        // The springboard is shown in LibraryHost so that a cell tap reaches
        // onSpringboardIssueSelected, which records "tab <mediaType>".
        val host = Robolectric.buildActivity(LibraryHost::class.java).setup().get()
        val board = showTab(profile, "board", activity = host).second
        val boardGrid = board.requireView().findViewById<RecyclerView>(R.id.recycler_view)
        pumpUntilShown(boardGrid) { it.size >= 2 }
        assertEquals(listOf("Daily 7 January", "Demo Weekly 8"), shownTexts(boardGrid))
        tapCell(boardGrid, "Demo Weekly 8")
        pumpUntil { host.taps.isNotEmpty() }
        // Tapping the weekly's cell selects the weekly tab rather than opening the edition.
        assertEquals(listOf("tab weekly"), host.taps)
    }

    @Test
    fun pullToRefreshUpdatesTheCatalogAndTheTabThenStops() {
        val profile = userProfileFrom(app, server)
        startEditions(app, profile, server)
        val latest = showTab(profile, "latest").second.requireView()
        pumpUntilShown(latest) { it.contains("Daily 7 January") }

        // The server's catalog goes on to h3 with a newer edition.
        File(server.dataDir(), "editions/catalog/demo-diffs/h2.sql").writeText(
            "-- richie-sqlite-diff-merged: {\"previous_issues_hash\": \"h2\", \"issues_hash\": \"h3\"}\n" +
                issue("a0000000-0000-4000-8000-000000000006", "2025-02-01T06:00:00+02:00", "Daily 1 February") +
                "UPDATE meta SET value = 'h3' WHERE key = 'issues_hash';\n"
        )
        val refresh = latest.findViewById<SwipeRefreshLayout>(R.id.m_issues_refresh_container)
        // The refresh listener is private in SwipeRefreshLayout, so it is read by reflection and
        // invoked directly, with the spinner already showing as after a pull.
        val listener = SwipeRefreshLayout::class.java.getDeclaredField("mListener").apply { isAccessible = true }
        refresh.isRefreshing = true
        (listener.get(refresh) as SwipeRefreshLayout.OnRefreshListener).onRefresh()

        pumpUntilShown(latest) { it.contains("Daily 1 February") }
        // The spinner must also stop after the refresh, not only the list update.
        pumpUntil { !refresh.isRefreshing }
        // The catalog took the diff since its hash.
        assertEquals(
            listOf("/editions/catalog/demo/issues.sqlite3", "/editions/catalog/demo/issues.sqlite3/diff/h2"),
            server.requests().map { it.path }.filter { it.contains("catalog") },
        )
    }

    /** Taps the cover of the grid's cell that shows the title. */
    private fun tapCell(grid: RecyclerView, title: String) {
        // first throws if no laid-out child of the grid shows the title, so the cell must be on
        // screen.
        val cell = (0 until grid.childCount).map { grid.getChildAt(it) }.first { shownTexts(it).contains(title) }
        cell.findViewById<View>(R.id.m_image).performClick()
    }

    private fun tapButton(root: View, id: Int) = root.findViewById<View>(id).performClick()

    @Test
    fun selectedDownloadsAreDeletedAndTheListUpdates() {
        val kept = "22222222-2222-4222-8222-222222222222"
        val deleted = "33333333-3333-4333-8333-333333333333"
        // Each edition gets a download folder with the marker file before the SDK starts, so the
        // downloads tab lists both.
        val folders = listOf(kept, deleted).map { id ->
            DataStorage.issueDownloadDir(app, StorageOption.INTERNAL, id)!!.apply {
                mkdirs()
                File(this, "readyToBePreparedForPresentation").createNewFile()
            }
        }
        val profile = userProfileFrom(app, server)
        startEditions(app, profile, server)

        val downloads = showTab(profile, "_downloads_").second.requireView()
        val grid = downloads.findViewById<RecyclerView>(R.id.recycler_view)
        pumpUntilShown(grid) { it.contains("Demo Weekly 8") }
        assertEquals(listOf("Downloads", "Demo Daily 2 March", "Demo Weekly 8"), shownTexts(grid))

        // Enters delete mode; the delete button is awaited until it enables after a cell is
        // selected.
        tapButton(downloads, R.id.m_toolbar_delete_items_button)
        tapCell(grid, "Demo Weekly 8")
        pumpUntil { downloads.findViewById<View>(R.id.m_toolbar_delete_items_delete_button).isEnabled }
        tapButton(downloads, R.id.m_toolbar_delete_items_delete_button)
        pumpUntil { !shownTexts(grid).contains("Demo Weekly 8") }

        assertEquals(listOf("Downloads", "Demo Daily 2 March"), shownTexts(grid))
        // Only the deleted edition's folder is gone from disk; the kept one stays.
        assertEquals(listOf(true, false), folders.map { it.exists() })
    }

    @Test
    fun bookmarksComeFromTheBookmarksServerAndSelectedOnesAreDeleted() {
        // The basic authorization is set on the profile before the bookmarks setup receives it.
        val profile = userProfileFrom(app, server).apply { setBasicAuthorization("Basic cmVhZGVyOnB3") }
        val networking = testNetworking()
        BookmarksSetup.configureBookmarks(app, profile, AuthorizationTokenRefresher(networking, profile) { "reader" }, networking)
        // Both the holder's value and the Optional inside it must be present after
        // configureBookmarks, or the !! throws.
        val gateway = Provider.bookmarksProvider.value!!.value!!
        var added = false
        // The second addBookmark runs from the first one's callback, so the two bookmarks are
        // added in order and added becomes true only after both.
        gateway.addBookmark("22222222-2222-4222-8222-222222222222", 3, "Page 3") {
            gateway.addBookmark("22222222-2222-4222-8222-222222222222", 5, "Page 5") { added = true }
        }
        pumpUntil { added }

        val bookmarks = showTab(profile, "_bookmarks_").second.requireView()
        val grid = bookmarks.findViewById<RecyclerView>(R.id.recycler_view)
        pumpUntilShown(grid) { it.contains("Page 5") }
        assertEquals(listOf("Bookmarks", "Page 3", "Page 5"), shownTexts(grid))

        tapButton(bookmarks, R.id.m_toolbar_delete_items_button)
        tapCell(grid, "Page 3")
        pumpUntil { bookmarks.findViewById<View>(R.id.m_toolbar_delete_items_delete_button).isEnabled }
        tapButton(bookmarks, R.id.m_toolbar_delete_items_delete_button)
        pumpUntil { !shownTexts(grid).contains("Page 3") }

        assertEquals(listOf("Bookmarks", "Page 5"), shownTexts(grid))
        // Deleting the selection sent exactly one DELETE, for page 3 of that edition.
        assertEquals(listOf("DELETE /bookmarks/22222222-2222-4222-8222-222222222222/3"),
            server.requests().filter { it.method == "DELETE" }.map { "${it.method} ${it.path}" })
    }
}
