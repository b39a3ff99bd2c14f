/*
 * Tests the feed merge against a local HTTP server and a merge script written into a temporary
 * asset pack. The caller downloads each configured URL, passes the feed and the downloads to the
 * script's merge function, and returns the merged JSON. merge reports failures as typed errors,
 * while tryMerge falls back to the unchanged feed. Downloads complete through the main looper, so
 * results are awaited by pumping it.
 */
package fi.selbenix.maggio.library.news

import android.util.DisplayMetrics
import fi.iki.elonen.NanoHTTPD
import fi.selbenix.editions.pumpUntil
import fi.selbenix.common.rx.URLSingleFactory
import fi.selbenix.common.urldownload.URLDownloadQueue
import fi.selbenix.maggio.library.MergeAssetAccessFactory
import fi.selbenix.maggio.library.assetpacks.AssetPack
import fi.selbenix.maggio.library.news.configuration.NewsFeedMergeConfiguration
import io.reactivex.Single
import io.reactivex.observers.TestObserver
import io.reactivex.schedulers.Schedulers
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import java.net.URL
import java.util.Collections

@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class)
class MergeCallerTest {
    @get:Rule
    val folder = TemporaryFolder()

    /**
     * Filled on the server's threads; the last test checks it to show nothing was downloaded.
     */
    private val requests: MutableList<String> = Collections.synchronizedList(mutableListOf())
    /**
     * Port 0 lets the system choose, and listeningPort reads it back. Paths other than the two
     * feeds answer 404.
     */
    private val server = object : NanoHTTPD("127.0.0.1", 0) {
        override fun serve(session: IHTTPSession): Response {
            requests.add(session.uri)
            return when (session.uri) {
                "/local.json" -> newFixedLengthResponse(Response.Status.OK, "application/json", """{"articles":[{"id":"l1"}]}""")
                "/weather.json" -> newFixedLengthResponse(Response.Status.OK, "application/json", """{"articles":[{"id":"w1"},{"id":"w2"}]}""")
                else -> newFixedLengthResponse(Response.Status.NOT_FOUND, "text/plain", "")
            }
        }
    }.also { it.start() }

    /**
     * The feed that every merge starts from: one article, f1.
     */
    private val feed = """{"articles":[{"id":"f1"}]}"""

    /** The asset pack holds the merge function, as the tab's merge config names it. */
    private fun factory(): MergeCallerFactory {
        val packDir = folder.newFolder("pack")
        // The script uses the first input as the feed object, parses each later input as JSON
        // text, and appends its articles in order.
        packDir.resolve("merge.js").writeText(
            """
            function merge(inputs) {
                var feed = inputs[0];
                for (var i = 1; i < inputs.length; i++) {
                    feed.articles = feed.articles.concat(JSON.parse(inputs[i]).articles);
                }
                return feed;
            }
            """.trimIndent()
        )
        // The pack is mapped to the merge asset access when the Single is subscribed.
        val assetAccess = Single.just(AssetPack(packDir.path, DisplayMetrics(), 1f)).map(MergeAssetAccessFactory(MergeAssetAccess.Companion))
        return MergeCallerFactory(
            assetAccess = assetAccess,
            scheduler = Schedulers.computation(),
            urlSingleFactory = URLSingleFactory.make(URLDownloadQueue("news_feeds", RuntimeEnvironment.getApplication())),
        )
    }

    private fun url(path: String) = URL("http://127.0.0.1:${server.listeningPort}$path")

    private fun ids(json: String): List<String> {
        val articles = JSONObject(json).getJSONArray("articles")
        return (0 until articles.length()).map { articles.getJSONObject(it).getString("id") }
    }

    /** Downloads report on the main thread, so the main looper runs until the result is in. */
    private fun <T : Any> Single<T>.await(): TestObserver<T> =
        test().also { observer -> pumpUntil { observer.valueCount() + observer.errorCount() > 0 } }

    @After
    fun tearDown() {
        server.stop()
    }

    @Test
    fun `the merge function joins the downloads into the feed in the configured order`() {
        // The list order is the order the downloaded articles must follow in the result.
        val config = NewsFeedMergeConfiguration(listOf(url("/local.json"), url("/weather.json")), "merge.js", 5)

        // make yields the caller; tryMerge then downloads, runs the script and returns the joined
        // feed.
        val merged = factory().make(config).flatMap { it.tryMerge(feed) }.await().values().single()

        // The feed's own article comes first, then each download's articles in list order.
        assertEquals(listOf("f1", "l1", "w1", "w2"), ids(merged))
    }

    @Test
    fun `a failed download or a missing function leaves the feed as it came`() {
        val factory = factory()
        // The second URL answers 404.
        val badStatus = NewsFeedMergeConfiguration(listOf(url("/local.json"), url("/gone.json")), "merge.js", 5)
        val caller = factory.make(badStatus).blockingGet()

        // The error carries the failing URL and its status.
        caller.merge(feed).await().assertError(MergeCaller.Failure.MergeUrlBadStatus(url("/gone.json"), 404))
        // tryMerge turns the same failure into the unmerged feed.
        assertEquals(feed, caller.tryMerge(feed).await().values().single())

        // Without its function the merge fails before it downloads anything.
        requests.clear()
        val noFunction = factory.make(NewsFeedMergeConfiguration(listOf(url("/local.json")), "missing.js", 5)).blockingGet()
        // No pumping is needed: the error is already there when test() returns.
        noFunction.merge(feed).test().assertError(MergeCaller.Failure.AssetNotFound("missing.js"))
        assertEquals(feed, noFunction.tryMerge(feed).blockingGet())
        // The requests were cleared just before, so an empty list shows the missing script stopped
        // the merge before any download.
        assertTrue(requests.isEmpty())
    }
}
