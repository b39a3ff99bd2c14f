/*
 * Stand-in for the maker's book library UI (fi.selbenix.booklibraryui), which no registry serves.
 * It shows the library as a plain list of books, themed through the app's colour and font hooks,
 * with a page per book and an offline books page; it reads no book and plays no audio.
 *
 * The books come from the "books_config" object of the app configuration that the app stores
 * (legacy preferences, key fi.selbenix.maggio.library.UserProfile.WHO_AM_I): its
 * "app_content_url" gives a JSON document {"books": [{"id": "b1", "title": "...", "author": "..."}]}.
 */
package fi.selbenix.booklibraryui

import android.app.Activity
import android.app.Application
import android.graphics.Typeface
import android.os.Handler
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.ListView
import android.widget.TextView
import androidx.fragment.app.FragmentManager
import fi.selbenix.booklibraryui.binding.DataBindingValueProvider
import fi.selbenix.common.utils.AndroidVersionUtils
import io.reactivex.disposables.CompositeDisposable
import org.json.JSONObject
import java.net.HttpURLConnection
import java.net.URL
import java.util.concurrent.Executors

class BookLibraryController {
    data class Book(val id: String, val title: String, val author: String?)

    private var application: Application? = null
    private var colors: DataBindingValueProvider.Colors? = null
    private var fonts: DataBindingValueProvider.Fonts? = null
    private var onLibraryUpdated: () -> Unit = {}
    private val mainHandler = Handler(Looper.getMainLooper())
    private val disposables = CompositeDisposable()

    private var books: List<Book> = emptyList()
    private var view: LibraryView? = null

    val audioPlayerGateway: AudioPlayerGateway? = AudioPlayerGateway()

    /**
     * readItNextUrlProvider and readerUrlPrefixProvider are the app's value providers; when they
     * implement the colour and font hooks, the library's views use them.
     */
    fun start(
        application: Application,
        adManager: Any,
        onLibraryUpdated: () -> Unit,
        applicationName: String,
        readItNextUrlProvider: Any?,
        readerUrlPrefixProvider: Any?,
    ) {
        this.application = application
        this.onLibraryUpdated = onLibraryUpdated
        colors = (readItNextUrlProvider ?: readerUrlPrefixProvider) as? DataBindingValueProvider.Colors
        fonts = (readItNextUrlProvider ?: readerUrlPrefixProvider) as? DataBindingValueProvider.Fonts
        loadBooks()
    }

    private fun loadBooks() {
        val app = application ?: return
        Executors.newSingleThreadExecutor().execute {
            val loaded = try {
                val config = AndroidVersionUtils.legacyPreferences(app).getString(APP_CONFIG_KEY, null)
                val contentUrl = config?.let { JSONObject(it).optJSONObject("books_config")?.optString("app_content_url") }
                if (contentUrl.isNullOrBlank()) emptyList() else fetchBooks(URL(contentUrl))
            } catch (e: Exception) {
                null
            }
            mainHandler.post {
                if (loaded != null) books = loaded
                view?.showBooks()
                onLibraryUpdated()
            }
        }
    }

    private fun fetchBooks(url: URL): List<Book> {
        val connection = url.openConnection() as HttpURLConnection
        try {
            val json = JSONObject(connection.inputStream.readBytes().toString(Charsets.UTF_8))
            val array = json.getJSONArray("books")
            return (0 until array.length()).map { i ->
                val item = array.getJSONObject(i)
                Book(item.getString("id"), item.getString("title"), item.optString("author").ifEmpty { null })
            }
        } finally {
            connection.disconnect()
        }
    }

    fun showLibraryInView(
        activity: Activity,
        libraryContainer: ViewGroup,
        childFragmentManager: FragmentManager,
        preferredTabs: List<Tab>,
        preferredDefaultTab: Tab,
        actionBarProvider: ActionBarProvider,
    ) {
        view?.remove()
        view = LibraryView(activity, libraryContainer, actionBarProvider).also { it.showBooks() }
    }

    fun onDestroyView(activity: Activity) {
        view?.remove()
        view = null
        disposables.clear()
    }

    fun setLibraryVisible(visible: Boolean) {
        // The library refreshes its content each time it comes into view.
        if (visible && view != null) loadBooks()
    }

    /** True when the library went back from one of its own pages. */
    fun handleBackPressed(): Boolean = view?.back() ?: false

    fun showOfflineBooks() {
        view?.showOfflineBooks()
    }

    fun updateColorsAndFonts() {
        view?.applyTheme()
    }

    private inner class LibraryView(
        private val activity: Activity,
        private val container: ViewGroup,
        private val actionBarProvider: ActionBarProvider,
    ) {
        private val root = LinearLayout(activity).apply { orientation = LinearLayout.VERTICAL }
        private val actionBarContainer = FrameLayout(activity)
        private val actionBarView = FrameLayout(activity)
        private val list = ListView(activity)
        private val page = TextView(activity)
        private val offlineContainerId = View.generateViewId()
        private var selected: Book? = null
        private var offline = false

        init {
            actionBarContainer.addView(actionBarView)
            root.addView(actionBarContainer, LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT)
            root.addView(list, LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1f))
            root.addView(page, LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1f))
            container.addView(root, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
        }

        fun showBooks() {
            selected = null
            offline = false
            list.adapter = BookAdapter(books)
            show(list, R.id.booklibraryui_navigation_featured, Tab.FEATURED.name.lowercase())
        }

        fun showBook(book: Book) {
            selected = book
            page.text = listOfNotNull(book.title, book.author).joinToString("\n")
            show(page, null, null)
        }

        fun showOfflineBooks() {
            offline = true
            selected = null
            // This stand-in downloads no books, so none is kept offline.
            page.text = "No downloaded books"
            show(page, offlineContainerId, null)
        }

        fun back(): Boolean {
            if (selected == null && !offline) return false
            showBooks()
            return true
        }

        private fun show(content: View, viewId: Int?, selectedTab: String?) {
            list.visibility = if (content == list) View.VISIBLE else View.GONE
            page.visibility = if (content == page) View.VISIBLE else View.GONE
            actionBarProvider.actionBar(viewId, selectedTab, actionBarContainer, actionBarView)
                ?.subscribe({ extra ->
                    val miniplayer = MiniplayerController(extra.miniplayer)
                    audioPlayerGateway?.state?.subscribe(miniplayer::onPlaybackStateChanged)?.let { disposables.add(it) }
                }, { })
                ?.let { disposables.add(it) }
            applyTheme()
        }

        fun applyTheme() {
            colors?.mainBackgroundColor?.let { root.setBackgroundColor(it) }
            colors?.bookDetailsTextColor?.let { page.setTextColor(it) }
            fonts?.detailTitleFont?.let { page.typeface = it }
            (list.adapter as? BookAdapter)?.notifyDataSetChanged()
        }

        fun remove() {
            container.removeView(root)
        }

        private inner class BookAdapter(private val items: List<Book>) : BaseAdapter() {
            override fun getCount(): Int = items.size

            override fun getItem(position: Int): Book = items[position]

            override fun getItemId(position: Int): Long = position.toLong()

            override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
                val text = convertView as? TextView ?: TextView(activity).apply { setPadding(32, 24, 32, 24) }
                val book = items[position]
                text.text = listOfNotNull(book.title, book.author).joinToString(" – ")
                text.setOnClickListener { showBook(book) }
                colors?.bookListItemTitleColor?.let { text.setTextColor(it) }
                text.typeface = fonts?.bookListItemTitleFont ?: Typeface.DEFAULT
                return text
            }
        }
    }

    private companion object {
        const val APP_CONFIG_KEY = "fi.selbenix.maggio.library.UserProfile.WHO_AM_I"
    }
}
