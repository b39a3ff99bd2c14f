/*
 * Checks the layout driver on its own. A driver made from the app's factory, the test spec and the
 * phone view processes a short feed into rows of positioned items. The test then reads back each
 * row's item widths and the publisher ids that were placed.
 */
package fi.selbenix.maggio.library.n3k

import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class)
class DriverTest {
    @Test
    fun `the first layout whose condition holds is used and an ignored article is left out`() {
        // makeDriver can return null; the test fails here if it does.
        val driver = requireNotNull(driverFactory().makeDriver(assetAccess, spec, StylingLog(), FeedSectionInfo(null), 1.0, phone))
        val items = feedItems(
            article("k1", "Card one", "carousel_card", collectionTitle = "Picks"),
            article("k2", "Card two", "carousel_card", collectionTitle = "Picks"),
            article("n1", "", "small"),
            article("s1", "Small one", "small"),
            article("s2", "Small two", "small"),
        )
        // The 360-wide view with margins of 12 leaves 336. The collection title row spans all of
        // it, each carousel card gets 252 (three quarters of 336), and each small article gets
        // (336 - 12) / 2 = 162.
        val rows = driver.process(items, spec)

        // Carousel cards take the first layout (three quarters of the width, in one scrolling row);
        // small articles the third (a column each), although the last layout holds for every article.
        assertEquals(listOf(listOf(336.0), listOf(252.0, 252.0), listOf(162.0, 162.0)), rows.map { row -> row.map { it.positionedItem.frame.width } })
        // n1 has an empty title and is left out; the title row has no article, so mapNotNull drops
        // it.
        assertEquals(listOf("k1", "k2", "s1", "s2"), rows.flatten().mapNotNull { it.article?.articleItem?.articleInfo?.article?.publisherId })
    }
}
