/*
 * Runs the issue-list pipeline against a local EditionsTestServer that is created before each test
 * and stopped after it. EditionsListProvider fetches the demo catalog's issues.json and stores it
 * in internal storage. On a second update it applies a diff requested with the stored hash. The
 * stored file is then read into IssueCatalogHolder and returned through LatestIssuesLoader. A
 * second test checks that CatalogDiff rejects a diff with an unknown operation.
 */
package fi.selbenix.editions

import android.app.Application
import fi.selbenix.common.ExecutorPool
import fi.selbenix.common.StorageOption
import fi.selbenix.common.UiThreadExecutor
import fi.selbenix.common.utils.AndroidVersionUtils
import fi.selbenix.editions.internal.catalog.CatalogEntry
import fi.selbenix.editions.internal.catalog.IssueCatalogHolder
import fi.selbenix.editions.internal.io.AllIssuesLoader
import fi.selbenix.editions.internal.io.OnDiskEditionsProvider
import fi.selbenix.editions.internal.model.IssuesEtagStore
import fi.selbenix.editions.internal.model.IssuesHashStore
import fi.selbenix.editions.internal.provider.CatalogDiff
import fi.selbenix.editions.internal.provider.EditionsListProvider
import fi.selbenix.editions.internal.util.DataStorage
import fi.selbenix.maggio.library.loader.IssueLoader
import fi.selbenix.maggio.library.loader.LatestIssuesLoader
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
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
class LegacyIssueListTest {
    private val context: Application get() = RuntimeEnvironment.getApplication()
    private lateinit var server: EditionsTestServer

    @Before
    fun setUp() {
        server = EditionsTestServer()
    }

    @After
    fun tearDown() {
        server.stop()
    }

    /**
     * Turns the asynchronous update into a blocking call. The success value is captured, the error
     * callback throws AssertionError, and the looper is pumped until a result arrives.
     */
    private fun EditionsListProvider.updated(): Boolean {
        var result: Boolean? = null
        update().subscribe({ result = it }, { throw AssertionError(it) })
        pumpUntil { result != null }
        return result!!
    }

    private fun issueGuids(): List<String> {
        // Reads the stored issues JSON back from disk and keeps only the first character of each
        // guid. A guid such as 44444444-… therefore shows up as "4" in the expected lists.
        val issues = JSONObject(DataStorage.issuesJsonFile(context, StorageOption.INTERNAL)!!.readText()).getJSONArray("issues")
        return (0 until issues.length()).map { issues.getJSONObject(it).getString("guid").substring(0, 1) }
    }

    @Test
    fun issueListIsMergedThenUpdatedByItsDiffAndReadIntoTheCatalog() {
        val preferences = AndroidVersionUtils.legacyPreferences(context)
        // The %s in the URL template is filled with each catalog name, here demo, giving
        // editions/catalog/demo/issues.json as the request log shows. The etag and hash stores
        // share the legacy preferences.
        val provider = EditionsListProvider(
            context, server.baseUrl() + "editions/catalog/%s/issues.json", listOf("demo"), testNetworking(),
            IssuesEtagStore(preferences), IssuesHashStore(preferences), ExecutorPool.fsExecutor,
        ) { StorageOption.INTERNAL }

        // Nothing is stored yet, so the first update fetches the full list, which holds guids 1, 2
        // and 3.
        assertTrue(provider.updated())
        assertEquals(listOf("1", "2", "3"), issueGuids())

        // The stored issues hash makes the next update ask for the diff since it: "+" inserts the
        // new issue at 0, "-" removes the one at 1.
        assertTrue(provider.updated())
        assertEquals(listOf("4", "2", "3"), issueGuids())
        // There are exactly two requests: the full list, then the diff path built from the stored
        // hash j1. The second update therefore did not fetch the whole list again.
        assertEquals(
            listOf("GET /editions/catalog/demo/issues.json", "GET /editions/catalog/demo/issues.json/diff/j1"),
            server.requests,
        )

        // The catalog loaders read from the same internal storage the provider wrote to.
        val catalog = IssueCatalogHolder.configure(
            AllIssuesLoader(context, UiThreadExecutor, ExecutorPool.fsExecutor, { StorageOption.INTERNAL }, {}),
            OnDiskEditionsProvider(context, UiThreadExecutor, ExecutorPool.fsExecutor) { StorageOption.INTERNAL },
        )
        var updated = false
        catalog.updateIssues { updated = it }
        pumpUntil { updated }
        var latest: List<CatalogEntry>? = null
        // The loader is created only after updateIssues reported completion, so refresh sees the
        // merged list. Its listener captures the entries for the assertion.
        LatestIssuesLoader(null, null).apply {
            setListener(object : IssueLoader.IssueLoaderListener {
                override fun onIssuesLoaded(loader: IssueLoader, issues: List<CatalogEntry>) {
                    latest = issues
                }
            })
            refresh()
        }
        assertEquals(listOf("Demo Daily 3 March", "Demo Weekly 8"), latest!!.map { it.name })
    }

    @Test
    fun diffWithAnUnknownOperationIsNotParsed() {
        // Apart from op "*", the diff has the same shape as a valid one, so the null result comes
        // from the operation alone.
        val diff = """{"issues_hash": "b", "previous_issues_hash": "a", "issues_diff": [{"op": "*", "index": 0, "guid": "44444444-4444-4444-8444-444444444444"}]}"""
        assertNull(CatalogDiff.fromData(diff))
    }
}
