/*
 * A fragment whose arguments are written only by create and read back through getters. onCreate
 * makes a SearchNewsInteractor that outlives any one view. onCreateView styles the toolbar and
 * wires the search field so that a submitted query goes to the interactor. onViewCreated builds a
 * News3000ListController over the view and subscribes to its refresh and link streams and to the
 * interactor's results, which it receives on the UI scheduler. onDestroyView clears those
 * subscriptions and releases the controller and the binding, so a recreated view repeats this
 * wiring against the same interactor.
 */
package fi.selbenix.maggio.library.news

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.widget.SearchView
import androidx.fragment.app.Fragment
import fi.selbenix.common.CommonIntentLauncher
import fi.selbenix.common.appconfig.ColorGroup
import fi.selbenix.common.rx.UiScheduler
import fi.selbenix.common.rx.disposeIn
import fi.selbenix.common.rx.subscribeBy
import fi.selbenix.maggio.library.Provider
import fi.selbenix.maggio.library.UserProfile
import fi.selbenix.maggio.library.news.configuration.NewsFeedClientConfiguration
import fi.selbenix.maggio.library.standalone.databinding.MFragmentSearchNewsBinding
import fi.selbenix.maggio.library.ui.NavigationSource
import fi.selbenix.maggio.library.ui.WebFragment
import io.reactivex.disposables.CompositeDisposable

/**
 * Search: the text typed in the search field makes a feed URL from the template
 * (SearchNewsInteractor), and that feed's articles are laid out as a news list; a tap opens the
 * article. Pull to refresh fetches the current search again.
 */
class SearchNewsFragment : Fragment() {
    /**
     * Set in onCreateView and cleared in onDestroyView, so it is non-null only while the view
     * exists.
     */
    private var binding: MFragmentSearchNewsBinding? = null
    private var interactor: SearchNewsInteractor? = null
    private var listController: News3000ListController? = null
    /**
     * Holds the subscriptions of the current view. clear, unlike dispose, leaves the bag usable
     * when the view is created again.
     */
    private val viewDisposeBag = CompositeDisposable()

    /**
     * requireArguments throws when the fragment was not made through create; a missing key gives
     * an empty string.
     */
    private val baseUrlTemplate: String get() = requireArguments().getString(BASE_URL_TEMPLATE, "")
    private val title: String? get() = arguments?.getString(TITLE)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Created once per fragment instance rather than once per view, so every recreated view
        // subscribes to the same interactor.
        interactor = SearchNewsInteractor(baseUrlTemplate, SEARCH_FEED_ID)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val binding = MFragmentSearchNewsBinding.inflate(inflater, container, false)
        this.binding = binding
        val context = requireContext()
        colorArgument(BACKGROUND_COLOR)?.let {
            binding.mSearchToolbar.setBackgroundColor(it.colorForCurrentTheme(context))
        }
        colorArgument(SEARCH_BUTTON_COLOR)?.let {
            binding.mSearchCloseButton.setTextColor(it.colorForCurrentTheme(context))
        }
        binding.mSearchNewsSearchView.queryHint = title
        // Keeps the search field expanded instead of collapsing it to an icon.
        binding.mSearchNewsSearchView.setIconifiedByDefault(false)
        binding.mSearchNewsSearchView.setOnQueryTextListener(object : SearchView.OnQueryTextListener {
            override fun onQueryTextSubmit(query: String): Boolean {
                interactor?.update(query)
                // Returning true tells SearchView that the submit is handled, so it takes no
                // default action of its own.
                binding.mSearchNewsSearchView.clearFocus()
                return true
            }

            // Typing alone starts no search; only a submit does.
            override fun onQueryTextChange(newText: String): Boolean = false
        })
        binding.mSearchCloseButton.setOnClickListener { parentFragmentManager.popBackStack() }
        return binding.root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Without a user profile no list controller is built, and the list stays empty.
        val userProfile = UserProfile.newInstance(requireContext()) ?: return
        // The arguments follow the constructor's order. The id string is built from the template's
        // hash, so searches over different templates normally get different ids. The back title
        // reuses the search title.
        val controller = News3000ListController(
            requireActivity(),
            userProfile,
            NewsFeedClientConfiguration(baseUrlTemplate),
            SEARCH_SECTION,
            null,
            "search-${baseUrlTemplate.hashCode()}",
            view,
            null,
            forcedBackTitle = title,
            dynamicContent = true,
            bannerAdViewProvider = null,
        )
        listController = controller
        controller.requestFeedRefreshObservable
            .subscribeBy(onNext = { interactor?.refresh() })
            .disposeIn(viewDisposeBag)
        controller.externalUrlOpenObservable
            .subscribeBy(onNext = { url -> openExternalUrl(url.toString()) })
            .disposeIn(viewDisposeBag)
        // Results are observed on the UI scheduler because onFeedUpdated updates the list's views.
        interactor?.contentAvailable
            ?.observeOn(UiScheduler.scheduler)
            ?.subscribeBy(onNext = { result -> listController?.onFeedUpdated(result.feed) })
            ?.disposeIn(viewDisposeBag)
        // Posted to the view's queue, so viewDidAppear runs after onViewCreated has returned and
        // the view is attached.
        view.post { listController?.viewDidAppear() }
    }

    override fun onDestroyView() {
        // Subscriptions are cleared first, so no feed update or link reaches the controller while
        // it is torn down; onDestroyView is called before viewDidDisappear.
        viewDisposeBag.clear()
        listController?.onDestroyView()
        listController?.viewDidDisappear()
        listController = null
        binding = null
        super.onDestroyView()
    }

    /** In a web page of the app when the search was opened so, else in the browser. */
    private fun openExternalUrl(url: String) {
        // Only an explicit true picks the in-app web page; missing arguments open the external
        // browser.
        if (arguments?.getBoolean(OPEN_EXTERNAL_LINKS_IN_WEB_VIEW) == true) {
            val fragment = WebFragment.createWebFragment(url, -1, NavigationSource.SectionFront(SEARCH_SECTION), false, null)
            Provider.fragmentPresenter.last { it.presentFragment(fragment, "Search-web") }
        } else {
            context?.let { CommonIntentLauncher.openUrlInExternalBrowser(url, it) }
        }
    }

    /**
     * Null when the colour was not passed to create.
     */
    private fun colorArgument(key: String): ColorGroup? = arguments?.getParcelable(key)

    companion object {
        private const val BASE_URL_TEMPLATE = "base_url_template"
        private const val TITLE = "title"
        private const val SEARCH_BUTTON_COLOR = "search_button_color"
        private const val BACKGROUND_COLOR = "background_color"
        private const val OPEN_EXTERNAL_LINKS_IN_WEB_VIEW = "open_external_links_in_web_view"
        private const val SEARCH_FEED_ID = "search"
        private const val SEARCH_SECTION = "search"

        // The only place that writes the arguments, so the fragment must be made here for
        // requireArguments in baseUrlTemplate to succeed.
        fun create(
            baseUrlTemplate: String,
            title: String?,
            searchButtonColor: ColorGroup? = null,
            openExternalLinksInWebView: Boolean = false,
            backgroundColor: ColorGroup? = null,
        ): SearchNewsFragment = SearchNewsFragment().apply {
            arguments = Bundle().apply {
                putString(BASE_URL_TEMPLATE, baseUrlTemplate)
                putString(TITLE, title)
                putParcelable(SEARCH_BUTTON_COLOR, searchButtonColor)
                putParcelable(BACKGROUND_COLOR, backgroundColor)
                putBoolean(OPEN_EXTERNAL_LINKS_IN_WEB_VIEW, openExternalLinksInWebView)
            }
        }
    }
}
