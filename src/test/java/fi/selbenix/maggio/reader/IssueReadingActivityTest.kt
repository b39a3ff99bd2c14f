/*
 * Exercises the issue reader activity under Robolectric against an issue that setUp lays out on
 * disk: three page images, a metadata file with a table of contents, a crossword description for
 * page 3, and an empty readyToBePreparedForPresentation file. setUp also configures the Maggio
 * instance and gives it an in-memory bookmarks gateway. open starts the activity for that issue
 * and drains the main looper, and descendants searches the view tree for the views under test.
 * Each test drives the pager, bookmark button, thumbnail grid, contents drawer or crossword boxes,
 * then reopens the activity to check what was kept.
 */
package fi.selbenix.maggio.reader

import android.app.Application
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.GridView
import android.widget.ListView
import android.widget.TextView
import androidx.drawerlayout.widget.DrawerLayout
import androidx.viewpager.widget.ViewPager
import fi.selbenix.common.StorageOption
import fi.selbenix.common.utils.AndroidVersionUtils
import fi.selbenix.editions.internal.service.MaggioPrivateApi
import fi.selbenix.editions.internal.util.DataStorage
import fi.selbenix.maggio.R
import fi.selbenix.maggio.reader.bookmarks.BookmarksGateway
import fi.selbenix.maggio.reader.crosswords.PuzzleBoxTextView
import fi.selbenix.maggio.reader.fragments.ThumbnailGridFragment
import java.io.File
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class IssueReadingActivityTest {
    /**
     * A getter rather than a stored value, so each access reads the application Robolectric has
     * set up for the running test.
     */
    private val context: Application get() = RuntimeEnvironment.getApplication()
    /**
     * Keys the issue directory, the intent extra, the bookmark entries and the lastPageIndex
     * preference alike.
     */
    private val id = "55555555-5555-4555-8555-555555555555"
    private lateinit var directory: File
    /**
     * JUnit makes a new test class instance per test method, so each test starts with no
     * bookmarks.
     */
    private val bookmarks = MemoryBookmarks()

    /** Keeps bookmarks in memory and answers at once. */
    class MemoryBookmarks : BookmarksGateway {
        // Keys are (issue id, page number) pairs; insertion order is kept, so keys.toList() lists
        // bookmarks in the order they were added.
        val pages = LinkedHashMap<Pair<String, Int>, String>()
        override fun isBookmarked(issueId: String, pageNumber: Int) = (issueId to pageNumber) in pages
        // Adding a page that is already bookmarked overwrites its description and still reports
        // true.
        override fun addBookmark(issueId: String, pageNumber: Int, description: String, callback: BookmarksGateway.Callback) {
            pages[issueId to pageNumber] = description
            callback.onResult(true)
        }
        // Reports true only when the pair was present.
        override fun removeBookmark(issueId: String, pageNumber: Int, callback: BookmarksGateway.Callback) {
            callback.onResult(pages.remove(issueId to pageNumber) != null)
        }
    }

    @Before
    fun setUp() {
        // A null directory fails setUp at once with a NullPointerException.
        directory = DataStorage.issueDownloadDir(context, StorageOption.INTERNAL, id)!!
        val pagesDirectory = File(directory, "pages").apply { mkdirs() }
        // A relative path, resolved against the working directory of the test run, so the tests
        // must run where this path exists.
        val image = File("stubs/standin/data/editions/packages/11111111-1111-4111-8111-111111111111/pages/1.png")
        (1..3).forEach { image.copyTo(File(pagesDirectory, "$it.png"), overwrite = true) }
        // One crossword with three adjacent 40-unit boxes in a row (10–50, 50–90, 90–130), which
        // is why the crossword test expects exactly three box views.
        File(pagesDirectory, "3-crosswords.json").writeText(
            """{"crosswords": [{"id": "cw1", "bounds": [10, 10, 130, 50], "coordinate_space": "page", "boxes": [
              {"id": "b1", "b": [10, 10, 50, 50], "a": true, "n": {"r": 1}, "f": ["h_ws"]},
              {"id": "b2", "b": [50, 10, 90, 50], "a": true, "n": {"l": 0, "r": 2}},
              {"id": "b3", "b": [90, 10, 130, 50], "a": true, "n": {"l": 1}, "f": ["h_we"]}]}]}""",
        )
        // Three 300x400 pages, and only page 3 names the crossword file. The second article,
        // "Crossword", is on page 3, so clicking table of contents position 1 should land on pager
        // index 2.
        File(directory, "metadata.json").writeText(
            """{"uuid": "$id", "name": "Demo Daily 5 March", "product_tag": "demo", "product_name": "Demo Daily",
              "pages": [{"number": 1, "image": "pages/1.png", "width": 300, "height": 400},
                        {"number": 2, "image": "pages/2.png", "width": 300, "height": 400},
                        {"number": 3, "image": "pages/3.png", "width": 300, "height": 400, "crosswords": "pages/3-crosswords.json"}],
              "articles": [{"title": "Front page", "page": 1}, {"title": "Crossword", "kicker": "Puzzles", "page": 3}]}""",
        )
        // createNewFile returns false rather than failing when the file already exists.
        File(directory, "readyToBePreparedForPresentation").createNewFile()
        // Must run before the next line, which passes Maggio.getInstance() to the injection.
        Maggio.configureInstance(null, context.getSystemService(WindowManager::class.java).defaultDisplay, context)
        MaggioPrivateApi.injectBookmarksGateway(Maggio.getInstance(), bookmarks)
    }

    /**
     * configure runs on the Intent, so callers can add extras such as page or enable_crosswords.
     * setup() takes the activity through create, start, resume and visible, and idle() then runs
     * what that posted.
     */
    private fun open(configure: Intent.() -> Unit = {}): ActivityController<IssueReadingActivity> =
        Robolectric.buildActivity(
            IssueReadingActivity::class.java,
            Intent(context, IssueReadingActivity::class.java).putExtra("MaggioReaderIssuePresentationIdentifier", id).apply(configure),
        ).setup().also { idle() }

    /**
     * Runs every task queued on the main looper that is due now, without moving the clock forward.
     */
    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    private fun pager(activity: IssueReadingActivity) = activity.findViewById<ViewPager>(R.id.maggioReaderSpreadsPager)

    /**
     * Depth-first and in child order. The view itself comes first when it is of the type, and a
     * view that is not a ViewGroup contributes only itself.
     */
    private fun <T : View> descendants(view: View, type: Class<T>): List<T> =
        (if (type.isInstance(view)) listOf(type.cast(view)!!) else emptyList()) +
            ((view as? ViewGroup)?.let { group -> (0 until group.childCount).flatMap { descendants(group.getChildAt(it), type) } } ?: emptyList())

    @Test
    fun pagesTurnTheTableOfContentsLeadsToAPageAndTheBookmarkAndPageAreKept() {
        val controller = open()
        val activity = controller.get()
        val pager = pager(activity)
        // Three items for the three pages, so in this issue each pager item shows one page.
        assertEquals(3, pager.adapter!!.count)
        assertEquals(0, pager.currentItem)

        pager.currentItem = 1
        pager.currentItem = 2
        // Crosswords were not enabled for this reading.
        assertTrue(descendants(pager, PuzzleBoxTextView::class.java).isEmpty())
        // Pager index 1 is page number 2: indexes count from 0, while the gateway's page numbers
        // count from 1.
        pager.currentItem = 1
        activity.findViewById<View>(R.id.bookmarkButton).performClick()
        assertEquals("Page 2", bookmarks.pages[id to 2])
        assertTrue(activity.findViewById<View>(R.id.bookmarkButton).isActivated)

        // Idling after the click lets the fragment transaction commit, since commits run later on
        // the main looper.
        activity.findViewById<View>(R.id.show_thumbnail_grid_button).performClick()
        idle()
        // The unchecked cast fails the test if no fragment was added under this tag.
        val grid = activity.supportFragmentManager.findFragmentByTag("thumbnails") as ThumbnailGridFragment
        val gridView = grid.requireView().findViewById<GridView>(R.id.thumbnail_grid_view)
        // Asks the adapter directly for position 1 (page 2, the bookmarked one), without laying
        // the grid out.
        val secondThumbnail = gridView.adapter.getView(1, null, gridView)
        assertTrue(descendants(secondThumbnail, View::class.java).any { it.contentDescription == "Bookmarked" })

        grid.requireView().findViewById<View>(R.id.thumbnail_grid_toc_button).performClick()
        // The drawer slides open as it is drawn.
        repeat(40) {
            // 40 steps of 20 ms advance the clock by 800 ms, and a draw into a small bitmap after
            // each step moves the drawer animation on.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20))
            activity.window.decorView.draw(Canvas(Bitmap.createBitmap(10, 10, Bitmap.Config.ARGB_8888)))
        }
        val drawer = activity.findViewById<DrawerLayout>(R.id.maggioReaderIssueReadingActivityDrawerLayout)
        val toc = activity.findViewById<ListView>(R.id.maggioReaderIssueTocListView)
        assertTrue(drawer.isDrawerOpen(toc))
        // Position 1 is the second article, "Crossword", on page 3.
        val entry = toc.adapter.getView(1, null, toc)
        assertEquals("Crossword", entry.findViewById<TextView>(R.id.maggioTocEntryTitleLabel).text)
        toc.performItemClick(entry, 1, 1)
        idle()
        // The jump to page 3 gives pager index 2.
        assertEquals(2, pager(activity).currentItem)
        // A fragment that is missing counts the same as one that is no longer added.
        assertFalse(activity.supportFragmentManager.findFragmentByTag("thumbnails")?.isAdded ?: false)
        // Tearing the activity down fully is what the reopening below depends on to find the last
        // page read.
        controller.pause().stop().destroy()

        // The issue opens again at the page last read; a page asked for in the intent wins.
        assertEquals(2, pager(open().get()).currentItem)
        // The page extra counts from 1: page 2 opens at index 1.
        assertEquals(1, pager(open { putExtra("page", 2) }.get()).currentItem)
        // The earlier bookmark remains the only one, so reopening added and removed none.
        assertEquals(listOf(id to 2), bookmarks.pages.keys.toList())
    }

    @Test
    fun typedLettersFillTheCrosswordAndTheFillIsRestored() {
        val controller = open { putExtra("page", 3).putExtra("enable_crosswords", true) }
        val boxes = descendants(pager(controller.get()), PuzzleBoxTextView::class.java)
        // One box view for each box in the crossword file.
        assertEquals(3, boxes.size)

        boxes[0].requestFocus()
        boxes[0].text!!.append("c")
        // Typing one letter into a box moves focus to the next box.
        assertTrue(boxes[1].hasFocus())
        boxes[1].text!!.append("a")
        // Letters are shown in upper case ("c" becomes "C"), and the third box stays empty.
        assertEquals(listOf("C", "A", ""), boxes.map { it.text.toString() })
        // The fill is expected under the issue directory, written off the main thread, hence the
        // polling.
        val stored = File(directory, "crosswords/cw13")
        val deadline = System.currentTimeMillis() + 5000
        // Waits up to 5 s in 10 ms steps without asserting. If the file never appears, the restore
        // check below is what fails.
        while (!stored.exists() && System.currentTimeMillis() < deadline) Thread.sleep(10)
        // Gives a write that has already created the file time to finish before the activity is
        // destroyed.
        Thread.sleep(100)
        controller.pause().stop().destroy()

        val reopened = open { putExtra("page", 3).putExtra("enable_crosswords", true) }
        val restored = descendants(pager(reopened.get()), PuzzleBoxTextView::class.java)
        val until = System.currentTimeMillis() + 5000
        // The restore also finishes later: the loop sleeps and drains the main looper until the
        // second box shows "A" or 5 s pass.
        while (restored[1].text.toString() != "A" && System.currentTimeMillis() < until) {
            Thread.sleep(10)
            idle()
        }
        assertEquals(listOf("C", "A", ""), restored.map { it.text.toString() })
        assertNotNull(AndroidVersionUtils.legacyPreferences(context).getInt("lastPageIndex.$id", -1))
    }
}
