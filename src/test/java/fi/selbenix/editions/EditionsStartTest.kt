/*
 * Checks that the editions entry point starts from the server's app config and can start again
 * from the stored copy when the server is gone. initialize() builds a fresh instance pointed at
 * the test server and pumps until its callback reports true. The holder singleton is cleared
 * before, between and after starts, so every start builds a new instance.
 */
package fi.selbenix.editions

import android.app.Application
import android.content.Context
import fi.selbenix.common.appconfig.AppconfigStore
import fi.selbenix.common.appconfig.EditionsConfig
import fi.selbenix.editions.internal.ads.AdManagerHolder
import fi.selbenix.maggio.reader.Maggio
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class EditionsStartTest {
    private val context: Application get() = RuntimeEnvironment.getApplication()
    private lateinit var server: EditionsTestServer

    @Before
    fun setUp() {
        server = EditionsTestServer()
        EditionsHolder.instance = null
    }

    @After
    fun tearDown() {
        server.stop()
        EditionsHolder.instance = null
    }

    private fun initialize(): Editions {
        val editions = Editions(context.packageName, RecordingTokenProvider(null), null, context, EditionsConfiguration(2f), RedirectingNetworking(server.baseUrl()))
        var result: Boolean? = null
        editions.initialize { result = it }
        pumpUntil { result != null }
        assertTrue(result!!)
        return editions
    }

    @Test
    fun editionsStartWithTheAppConfigWhichIsStoredAndReplayedWhenTheServerIsAway() {
        initialize()
        assertEquals(1, server.requests.count { it.startsWith("GET /v4/appconfig") })
        // The app config is kept in shared preferences, and the stored copy lists the server's one
        // organization.
        val stored = AppconfigStore(EditionsConfig::class.java, context.getSharedPreferences("richie-editions-appconfig", Context.MODE_PRIVATE)).appconfig!!
        assertEquals(listOf("demo"), stored.editionsOrgs)
        assertTrue(Maggio.isInstanceConfigured())
        // Crosswords end up enabled in the reader, in line with the served app config, which turns
        // them on.
        assertTrue(Maggio.getInstance().isEnableCrosswords)
        // Must not throw once the editions have started.
        AdManagerHolder.adManager()

        // Started again without the server, from the stored config.
        server.stop()
        // Clearing the holder forces a new instance instead of reusing the one already started.
        EditionsHolder.instance = null
        // initialize() asserts true, so the second start must succeed with the server stopped.
        initialize()
    }
}
