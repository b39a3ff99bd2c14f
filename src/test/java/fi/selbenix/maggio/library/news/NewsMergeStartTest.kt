/*
 * Starts the whole app in a Robolectric sandbox against a StandInServer. The server uses its
 * default port, and its data is edited before it starts. The companion's BeforeClass builds the
 * data variant, adds the merge config, script and manifest entry, and starts the server.
 * AfterClass stops the server and deletes the variant's directory. The single test drives the
 * running app through StartApp: it scrolls to the merged article, checks both articles are in the
 * same scroll list, then lets the app run before counting front feed fetches.
 */
package fi.selbenix.maggio.library.news

import android.view.View
import androidx.core.widget.NestedScrollView
import fi.selbenix.maggio.library.StartApp
import fi.selbenix.maggio.library.ui.editions.standInDataVariant
import java.io.File
import org.json.JSONObject
import org.junit.AfterClass
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import standin.StandInServer

/**
 * The Front tab's feed merged with the Sport feed by the asset pack's merge.js, from the app's
 * start: the merged article is in the list, and the feed is not fetched again and again (the
 * merge's asset pack download must not rebuild the tabs). Its own sandbox, as the app starts once
 * per process.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(instrumentedPackages = ["fi.selbenix.maggio.library.start.newsmerge"])
class NewsMergeStartTest {
    /**
     * The server and its data live for the whole class, because the app starts once per process.
     */
    companion object {
        private lateinit var server: StandInServer

        @BeforeClass
        @JvmStatic
        fun startServer() {
            // The lambda edits the variant's JSON config: the first tab's news feed config gets a
            // merge block naming sport.json, merge.js and a timeout.
            val data = standInDataVariant({
                getJSONArray("tabs_configuration").getJSONObject(0).getJSONObject("news_feed_config").put("merge", JSONObject(
                    """{"urls": ["{base}news/feeds/sport.json"], "function_asset": "merge.js", "timeout": 5}"""))
            })
            // The script appends the first article of the second input, parsed from a JSON string,
            // to the first input's articles. So inputs[0] is treated as an object and inputs[1] as
            // text.
            File(data, "assetpack/merge.js").writeText("function merge(inputs) { inputs[0].articles.push(JSON.parse(inputs[1]).articles[0]); return inputs[0]; }")
            // Adds merge.js to the asset pack manifest by exact text replacement after the
            // app_logo.png entry. If that text ever differs, replace changes nothing and merge.js
            // stays unlisted.
            File(data, "assetpack/manifest.json").apply { writeText(readText().replace("{\"path\": \"app_logo.png\"}", "{\"path\": \"app_logo.png\"}, {\"path\": \"merge.js\"}")) }
            // Uses DEFAULT_PORT, unlike the other tests here, which pass 0.
            server = StandInServer(StandInServer.DEFAULT_PORT, data).withEndpoints().apply { start() }
        }

        @AfterClass
        @JvmStatic
        fun stopServer() {
            server.stop()
            server.dataDir().deleteRecursively()
        }
    }

    @Test
    fun theMergedArticleShowsAndTheFeedIsFetchedOnlyAsALaunchFetchesIt() {
        // Launches with a 60 000 ms limit, then scrolls until the merged article's text is found.
        val activity = StartApp.step(StartApp.launch(60_000), "scroll:Renovated museum reopens its doors")
        // Walks up the parents of the found text view to the first NestedScrollView. first()
        // throws if there is none.
        val list = generateSequence(StartApp.findByText(activity.window.decorView, "Renovated museum reopens its doors")) { it.parent as? View }.first { it is NestedScrollView }
        // The Sport feed's article must be in the same list. The screen dump is the failure
        // message.
        assertNotNull(StartApp.screen(activity), StartApp.findByText(list, "Derby ends level after late equaliser"))

        // Lets the app run 5000 ms so repeated fetches, such as tab rebuilds after the asset pack
        // download, would show up in the count.
        StartApp.runFor(5000)
        val fetches = server.requests().count { it.path == "/news/feeds/front.json" }
        // At most two fetches of the front feed are allowed during launch.
        assertTrue("the feed was fetched $fetches times", fetches <= 2)
    }
}
