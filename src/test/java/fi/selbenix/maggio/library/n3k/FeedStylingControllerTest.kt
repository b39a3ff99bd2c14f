/*
 * Runs the feed styling controller end to end on one fixed feed. load hands it the items with a
 * hash and the spec, and positioned rows come back on getPositionedArticles, while skipped layouts
 * and images arrive on their own streams. The tests read frames from the first emitted layout and
 * check columns, row spacing, the ad slot's height, and how a measured ad view changes that
 * height.
 */
package fi.selbenix.maggio.library.n3k

import fi.selbenix.common.AdViewContainer
import fi.selbenix.maggio.library.ads.BannerAdView
import fi.selbenix.maggio.library.ads.FrontSectionBannerAdStorage
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import java.util.UUID
import java.util.concurrent.TimeUnit

@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class)
class FeedStylingControllerTest {
    /**
     * A parent with two children, a titled two-article collection, a banner ad, an untitled
     * article and a plain one, so each kind of row shows up once.
     */
    private val items = feedItems(
        article("p1", "Parent story", "big", summary = "The lead", imageUrl = "https://img.example/p1.jpg"),
        article("c1", "Child one", "small", parent = "p1"),
        article("c2", "Child two", "small", parent = "p1"),
        article("g1", "Group first", "small", collectionTitle = "Sport"),
        article("g2", "Group second with a longer title", "small", collectionTitle = "Sport"),
        bannerAd(AD_ID),
        article("n1", "", "small"),
        article("s1", "Plain", "plain"),
    )

    private companion object {
        // The ad's id, used both for the feed item and as the ad storage key in the height test.
        const val AD_ID = "6f1c2a34-1b7e-4c1e-9a55-0d2b3c4d5e6f"
    }

    /**
     * Blocks for the first layout and fails after 20 seconds if none arrives.
     */
    private fun layout(controller: FeedStylingController) =
        controller.getPositionedArticles().timeout(20, TimeUnit.SECONDS).blockingFirst().positionedItems

    /**
     * Every load uses the same hash unless told otherwise, which is what lets a repeated load be
     * recognised.
     */
    private fun load(controller: FeedStylingController, hash: String = "hash", forced: Boolean = false) =
        controller.load(items, hash, null, spec, assetAccess, 1.0, phone, forced)

    @Test
    fun `a feed lays out into rows whose frames follow the spec`() {
        val controller = FeedStylingController(driverFactory())
        load(controller)
        val rows = layout(controller)

        // Children sit inside their parent's card, the collection gets its title row, the ad its
        // slot, and the untitled article is ignored.
        assertEquals(
            listOf("Article", "SectionTitle", "Article", "BannerAd", "Article"),
            rows.map { it.first()::class.java.simpleName },
        )
        val parent = rows[0].single().positionedItem
        // x is the 12 margin and 336 is 360 less both margins; the height comes from the content,
        // so it is taken as found.
        assertEquals(LayoutRect(12.0, 0.0, 336.0, parent.frame.height), parent.frame)
        assertTrue(parent.displayItem.texts().containsAll(listOf("Parent story", "The lead", "Child one", "Child two")))

        val (first, second) = rows[2].map { it.positionedItem.frame }
        // Two columns of (336 - 12) / 2 = 162, the second starting at 12 + 162 + 12 = 186.
        assertEquals(listOf(12.0, 186.0, 162.0, 162.0), listOf(first.x, second.x, first.width, second.width))
        assertEquals(first.height, second.height, 0.0) // forced uniform height
        // Neither collection article has an image.
        assertTrue(rows[2].none { row -> row.positionedItem.displayItem.flattened().any { it is DisplayItem.Image } })

        // Without a measured ad view the slot keeps its default height.
        assertEquals(266.0, rows[3].single().positionedItem.frame.height, 0.0)
        // Each row starts exactly one spacing of 12 below the lowest bottom of the row above.
        rows.zipWithNext().forEach { (above, below) ->
            assertEquals(above.maxOf { it.positionedItem.frame.maxY } + 12.0, below.first().positionedItem.frame.y, 0.001)
        }
        // Only the parent story has an image URL, so it is the only image to fetch.
        assertEquals(listOf("https://img.example/p1.jpg"), controller.getImagesObservable().blockingFirst().map { it.url.toString() })
    }

    @Test
    fun `an unchanged source skips the layout`() {
        val controller = FeedStylingController(driverFactory())
        // Subscribed before any load so no emission is missed.
        val layouts = controller.getPositionedArticles().test()
        val skips = controller.getSkipLayoutObservable().test()
        load(controller)
        // Same items and hash a second time, so a skip is emitted instead of a layout.
        load(controller)
        skips.awaitCount(1)
        // forced lays out again although the hash is unchanged.
        load(controller, forced = true)
        layouts.awaitCount(2)
        // One layout from the first load, one from the forced load, and the single skip between
        // them.
        assertEquals(1, skips.valueCount())
        assertEquals(2, layouts.valueCount())
    }

    @Test
    fun `heights shift down after an ad's real height is set`() {
        // Baseline layout with no stored ad view.
        val plain = FeedStylingController(driverFactory()).also { load(it) }.let { layout(it) }
        // The ad has loaded into a banner 300 px (300 dp at this density) tall.
        val banner = BannerAdView(RuntimeEnvironment.getApplication(), object : AdViewContainer {
            override fun didAppear() = Unit
            override fun didDisappear() = Unit
            override fun dispose() = Unit
            override fun getView() = null
            override fun load(callback: () -> Unit) = Unit
            override fun preload(callback: () -> Unit) = Unit
        })
        // Gives the view bounds of 320 by 300.
        banner.layout(0, 0, 320, 300)
        val controller = FeedStylingController(driverFactory())
        // The storage is set before load, so the layout finds the view under the ad's id.
        controller.adStorage = FrontSectionBannerAdStorage().also { it.put(UUID.fromString(AD_ID), banner) }
        load(controller)
        val rows = layout(controller)

        assertEquals(316.0, rows[3].single().positionedItem.frame.height, 0.0) // the view plus the spec's padding
        // The row after the ad moves down by the slot's growth: 316 - 266 = 50.
        assertEquals(plain[4].single().positionedItem.frame.y + 50.0, rows[4].single().positionedItem.frame.y, 0.001)
        // Rows above the ad keep their frames.
        assertEquals(plain[2].map { it.positionedItem.frame }, rows[2].map { it.positionedItem.frame })
    }
}
