/*
 * Tests the editions catalog: per-organization SQLite databases that an updater downloads whole
 * and then patches with SQL diffs from the local test server, and the providers that answer
 * editions, pages, month counts and products from them. setUp builds the list provider with the
 * catalog directory, a URL template where %s stands for the organization, and the single
 * organization "demo". Small helpers turn each callback API into a plain return value by pumping
 * until the callback has run.
 */
package fi.selbenix.editions

import android.app.Application
import fi.selbenix.common.ExecutorPool
import fi.selbenix.common.StorageOption
import fi.selbenix.common.UiThreadExecutor
import fi.selbenix.editions.internal.EditionProductsProviderImpl
import fi.selbenix.editions.internal.EditionProviderImpl
import fi.selbenix.editions.internal.EditionUpdater
import fi.selbenix.editions.internal.io.OnDiskEditionsProvider
import fi.selbenix.editions.internal.provider.EditionsDatabaseListProvider
import fi.selbenix.editions.internal.provider.OrganizationCatalogDatabase
import fi.selbenix.editions.internal.util.DataStorage
import java.io.File
import java.text.SimpleDateFormat
import java.util.Locale
import java.util.UUID
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class EditionsCatalogTest {
    /**
     * e1 and e2 are in the server's first catalog version, h1; e4 only appears after the diff to
     * h2.
     */
    private val e1 = UUID.fromString("11111111-1111-4111-8111-111111111111")
    private val e2 = UUID.fromString("22222222-2222-4222-8222-222222222222")
    private val e4 = UUID.fromString("44444444-4444-4444-8444-444444444444")
    private val context: Application get() = RuntimeEnvironment.getApplication()
    private lateinit var server: EditionsTestServer
    private lateinit var provider: EditionsDatabaseListProvider

    @Before
    fun setUp() {
        server = EditionsTestServer()
        provider = EditionsDatabaseListProvider(
            DataStorage.catalogDatabaseDir(context, StorageOption.INTERNAL)!!.path,
            server.baseUrl() + "editions/catalog/%s/issues.sqlite3",
            listOf("demo"),
            testNetworking(),
        )
    }

    @After
    fun tearDown() {
        server.stop()
    }

    /**
     * Runs a fresh updater over the list provider and an on-disk provider, and returns the
     * updater's boolean result.
     */
    private fun update(): Boolean {
        var result: Boolean? = null
        EditionUpdater(provider, OnDiskEditionsProvider(context, UiThreadExecutor, ExecutorPool.fsExecutor) { StorageOption.INTERNAL })
            .updateEditions { result = it }
        pumpUntil { result != null }
        return result!!
    }

    private fun edition(id: UUID): Edition? {
        var done = false
        var edition: Edition? = null
        EditionProviderImpl(provider).edition(id) { edition = it; done = true }
        pumpUntil { done }
        return edition
    }

    /**
     * A failed page is rethrown through getOrThrow, so a query error fails the test here.
     */
    private fun page(paginator: Paginator): Page {
        var result: Result<Page>? = null
        paginator.next { result = it }
        pumpUntil { result != null }
        return result!!.getOrThrow()
    }

    @Test
    fun catalogIsDownloadedThenUpdatedByItsSqlDiff() {
        // The first update finds no local catalog and fetches the whole database at server version
        // h1.
        assertTrue(update())
        assertEquals("Demo Daily 1 March", edition(e1)?.title)
        assertNull(edition(e4))

        // Moving the server to h2 makes the next update send its local hash, h1. The server
        // answers with the h1 diff, which removes e1 and adds e4.
        server.catalogHashes["demo"] = "h2"
        assertTrue(update())

        assertNull(edition(e1))
        assertEquals("Demo Daily 3 March", edition(e4)?.title)
        assertEquals("h2", OrganizationCatalogDatabase("demo", File(DataStorage.catalogDatabaseDir(context, StorageOption.INTERNAL), "demo.sqlite3").path).metadata()?.issuesHash)
        // Exactly two requests were made: the full database, then the diff keyed by the old hash,
        // with no second full download.
        assertEquals(
            listOf("GET /editions/catalog/demo/issues.sqlite3", "GET /editions/catalog/demo/issues.sqlite3/diff/h1"),
            server.requests,
        )
    }

    @Test
    fun catalogAnswersPagesEditionsMonthCountsAndProducts() {
        assertTrue(update())
        val editionProvider = EditionProviderImpl(provider)

        // With a limit of 2, the three editions split into a first page of e2 then e1 with hasMore
        // set, and a last page holding only the weekly.
        val paginator = editionProvider.editions(limit = 2)
        val first = page(paginator)
        assertEquals(listOf(e2, e1), first.editions.map { it.id })
        assertTrue(first.hasMore)
        val second = page(paginator)
        assertEquals(listOf("Demo Weekly 8"), second.editions.map { it.title })
        assertFalse(second.hasMore)

        // ISO dates with explicit offsets keep the bounds independent of the test machine's time
        // zone.
        val iso = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssXXX", Locale.ROOT)
        // Filtered to "demo" between 2 March and 1 April at +02:00, only e2 is returned; e1, dated
        // 1 March, falls before the lower bound.
        val march = page(editionProvider.editions(listOf("demo"), iso.parse("2024-03-02T00:00:00+02:00"), iso.parse("2024-04-01T00:00:00+02:00")))
        assertEquals(listOf(e2), march.editions.map { it.id })
        // A "demo/weekly" filter returns only editions of that issue type.
        assertEquals(listOf("demo/weekly"), page(editionProvider.editions(listOf("demo/weekly"))).editions.map { it.issueType })

        val edition = edition(e2)!!
        assertEquals(iso.parse("2024-03-03T00:00:00+02:00"), edition.featuredUntil)
        assertEquals("demo", edition.productTag)
        assertEquals("demo", edition.organizationTag)
        assertEquals(600, edition.coverSize.width)

        var counts: Map<String, Map<String, Int>>? = null
        // A null filter counts every edition by year and then by two-digit month: one in February
        // 2024 and two in March, three in all, matching the paged total.
        editionProvider.editionCounts(null) { counts = it }
        pumpUntil { counts != null }
        assertEquals(mapOf("2024" to mapOf("02" to 1, "03" to 2)), counts)

        var products: List<EditionsProduct>? = null
        // Products are compared as a set, so their order does not matter.
        EditionProductsProviderImpl(provider).products { products = it }
        pumpUntil { products != null }
        assertEquals(setOf(EditionsProduct("demo", "Demo Daily"), EditionsProduct("demo/weekly", "Demo Weekly")), products!!.toSet())
    }

    @Test
    fun diffForAnotherCatalogVersionOrWithAFailingStatementChangesNothing() {
        assertTrue(update())
        val database = OrganizationCatalogDatabase("demo", File(DataStorage.catalogDatabaseDir(context, StorageOption.INTERNAL), "demo.sqlite3").path)

        // A diff whose header names h0 as the previous hash does not match the local h1, so it is
        // refused and its DELETE is not applied.
        assertFalse(database.applyDiff("-- richie-sqlite-diff-merged: {\"previous_issues_hash\": \"h0\"}\nDELETE FROM issues;"))
        // The second diff matches h1, but its insert targets a missing table. applyDiff returns
        // false and the DELETE is undone as well, so a diff applies all or nothing.
        assertFalse(database.applyDiff("-- richie-sqlite-diff-merged: {\"previous_issues_hash\": \"h1\"}\nDELETE FROM issues;\nINSERT INTO nowhere VALUES (1);"))

        assertEquals("h1", database.metadata()?.issuesHash)
        assertEquals("Demo Daily 1 March", edition(e1)?.title)
    }

    @Test
    fun anOrganizationWhoseCatalogCannotBeAttachedLeavesTheOthersReadable() {
        assertTrue(update())
        val dir = DataStorage.catalogDatabaseDir(context, StorageOption.INTERNAL)!!
        // A directory cannot be attached (a corrupt file would make Android's error handler delete files).
        File(dir, "broken.sqlite3").mkdirs()
        // A new provider lists "broken" beside "demo"; reading e1 must still work when one
        // organization's database fails to attach.
        provider = EditionsDatabaseListProvider(dir.path, server.baseUrl() + "editions/catalog/%s/issues.sqlite3", listOf("demo", "broken"), testNetworking())

        assertEquals("Demo Daily 1 March", edition(e1)?.title)
    }

    @Test
    fun aLowercaseStatementInADiffIsRun() {
        assertTrue(update())
        val database = OrganizationCatalogDatabase("demo", File(DataStorage.catalogDatabaseDir(context, StorageOption.INTERNAL), "demo.sqlite3").path)

        // The header names h1 as the previous hash and h2 as the result, and the only statement is
        // written in lowercase; it must still run.
        assertTrue(database.applyDiff("-- richie-sqlite-diff-merged: {\"previous_issues_hash\": \"h1\", \"issues_hash\": \"h2\"}\nupdate meta set value = 'h2' where key = 'issues_hash';"))

        assertEquals("h2", database.metadata()?.issuesHash)
    }
}
