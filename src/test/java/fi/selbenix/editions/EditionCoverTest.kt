/*
 * Tests the edition cover provider and the cover cache against the local editions test server.
 * cover() turns the provider's callback into a return value by pumping until the callback has run.
 * One test checks that a cover is fetched once, written to the covers cache directory, scaled to
 * fit the requested box, and then served from the cache even offline. The other checks how the
 * cache trims its folder when it is built.
 */
package fi.selbenix.editions

import android.app.Application
import android.graphics.Bitmap
import fi.selbenix.common.IntSize
import fi.selbenix.common.StorageOption
import fi.selbenix.editions.internal.EditionCoverProviderImpl
import fi.selbenix.editions.internal.EditionsCoverCache
import fi.selbenix.editions.internal.util.DataStorage
import java.io.File
import java.io.RandomAccessFile
import java.util.Date
import java.util.UUID
import java.util.concurrent.Executor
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
class EditionCoverTest {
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

    private fun cover(provider: EditionCoverProvider, edition: Edition, size: IntSize): Bitmap? {
        var done = false
        var bitmap: Bitmap? = null
        // The callback may deliver null, so a separate flag rather than the bitmap marks
        // completion.
        provider.coverBitmapForEdition(edition, size) { bitmap = it; done = true }
        pumpUntil { done }
        return bitmap
    }

    @Test
    fun coverIsDownloadedOnceCachedAndScaledToFit() {
        val id = "22222222-2222-4222-8222-222222222222"
        val edition = Edition(UUID.fromString(id), IntSize(600, 800), "Demo Daily", null, Date(), null, false, "demo", "Demo Daily", server.baseUrl() + "editions/covers/$id.png", 1, 1)
        var online = true
        // The first lambda reads the local online variable on each call, so setting it to false
        // later takes effect for the provider.
        val provider = EditionCoverProviderImpl(testNetworking(), context, { online }, { false })

        // Downloaded and fitted to the box as a cached cover is: 600x800 in 300x300 is 225x300.
        assertEquals(listOf(225, 300), cover(provider, edition, IntSize(300, 300))?.let { listOf(it.width, it.height) })
        // The downloaded file is stored under the edition id in the internal covers cache
        // directory.
        assertTrue(File(DataStorage.editionsCoverCacheDir(context, StorageOption.INTERNAL), id).length() > 0)

        // 600x800 fits a 300x300 box as 225x300.
        val scaled = cover(provider, edition, IntSize(300, 300))!!
        assertEquals(listOf(225, 300), listOf(scaled.width, scaled.height))
        // With the provider offline, the third call must still return the cover. The server log
        // shows the png was requested only once, so the second and third answers came from the
        // cache.
        online = false
        assertEquals(225, cover(provider, edition, IntSize(300, 300))?.width)
        assertEquals(1, server.requests.count { it.endsWith("$id.png") })
    }

    @Test
    fun cacheOverOneHundredMebibytesDropsItsOldestCoversThatAreNotKept() {
        // Four covers of 40 MiB each, 160 MiB in all, with last-modified times 1,000,000 ms apart,
        // so ids[0] is the oldest and ids[3] the newest. setLength gives each file its size
        // without writing any data.
        val folder = File(context.cacheDir, "covers").apply { mkdirs() }
        val ids = (1..4).map { UUID(0, it.toLong()) }
        ids.forEachIndexed { index, id ->
            val file = File(folder, id.toString())
            RandomAccessFile(file, "rw").use { it.setLength(40L * 1024 * 1024) }
            file.setLastModified(1_000_000L * (index + 1))
        }
        // ids[0] is the oldest file but is reported as kept by the cache's third constructor
        // argument.
        val kept = ids[0]

        // The executor runs tasks inline, so any trimming the cache starts on creation is finished
        // when the constructor returns. Removing the oldest unkept file, ids[1], leaves 120 MiB,
        // and removing ids[2] leaves 80 MiB, which is under 100. The kept file still counts toward
        // the total; otherwise ids[2] would have survived.
        EditionsCoverCache(folder, Executor { it.run() }, { it == kept })

        assertEquals(setOf(ids[0], ids[3]), folder.listFiles()!!.map { UUID.fromString(it.name) }.toSet())
    }
}
