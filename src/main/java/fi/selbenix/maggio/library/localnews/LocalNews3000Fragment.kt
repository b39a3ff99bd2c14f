/*
 * Shows one combined news list built from the feed ids the user chose, with a feed editor laid
 * over the content container. onViewCreated starts a NewsArticleHttpServer and a list controller,
 * then loads the chosen feeds; an empty choice opens the editor's empty-list page instead. The
 * editor presenter reports its closing back here, and that reloads the list. onDestroyView tears
 * down the editor, controller, server and subscriptions, so each new view gets fresh ones.
 */
package fi.selbenix.maggio.library.localnews

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import fi.selbenix.common.ExecutorPool
import fi.selbenix.common.rx.UiScheduler
import fi.selbenix.common.rx.disposeIn
import fi.selbenix.common.rx.subscribeBy
import fi.selbenix.maggio.library.Provider
import fi.selbenix.maggio.library.UserProfile
import fi.selbenix.maggio.library.assetpacks.AssetPackHolder
import fi.selbenix.maggio.library.model.TabGroupConfig
import fi.selbenix.maggio.library.news.News3000ListController
import fi.selbenix.maggio.library.news.NewsArticleHttpServer
import fi.selbenix.maggio.library.news.NewsFeed
import fi.selbenix.maggio.library.news.NewsFeedParser
import fi.selbenix.maggio.library.news.NewsFeedProviderFactoryHolder
import fi.selbenix.maggio.library.news.configuration.NewsFeedClientConfiguration
import fi.selbenix.maggio.library.paywall.AssetPackHtmlProvider
import fi.selbenix.maggio.library.standalone.databinding.MLocalN3kContainerBinding
import io.reactivex.disposables.CompositeDisposable
import java.util.concurrent.Executors

/**
 * The local news tab (a tab group of type EDITABLE_FEED): the news of the feeds that the user has
 * chosen in the feed editor, one list after another. Without a chosen feed it opens the editor's
 * "no feeds" page; the toolbar's edit button opens the editor.
 */
class LocalNews3000Fragment : Fragment(), LocalNewsEditorPresenter.Listener {
    private var binding: MLocalN3kContainerBinding? = null
    private var httpServer: NewsArticleHttpServer? = null
    private var editor: LocalNewsEditorPresenter? = null
    private var listController: News3000ListController? = null
    private val disposeBag = CompositeDisposable()
    /**
     * Set in onCreate, which throws when no profile exists; tabGroup and the feed lookups read it
     * later.
     */
    private lateinit var userProfile: UserProfile

    /**
     * Read on first use from the arguments that create() sets; requireArguments() throws if the
     * fragment has none.
     */
    private val name: String by lazy { requireArguments().getString(KEY_NAME).orEmpty() }

    /**
     * The first tab group with this fragment's name and the EDITABLE_FEED type; it is null without
     * an app config or such a group, and then openEditor does nothing.
     */
    private val tabGroup: TabGroupConfig?
        get() = userProfile.appConfig?.tabGroups?.firstOrNull { it.name == name && it.type == TabGroupConfig.Type.EDITABLE_FEED }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        userProfile = UserProfile.newInstance(requireContext()) ?: throw IllegalStateException("could not get userprofile")
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val binding = MLocalN3kContainerBinding.inflate(inflater, container, false).also { this.binding = it }
        binding.localNewsToolbar.mLocalNewsTitle.text = name
        binding.localNewsToolbar.mLocalNewsEditButton.setOnClickListener { openEditor(Screen.EDITOR) }
        return binding.root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // One server per view, started here and stopped in onDestroyView. The editor gets it, and
        // its lambdas look up the asset pack and the provider factory each time they are called.
        httpServer = NewsArticleHttpServer(
            { AssetPackHolder.getAssetPack()?.assetsDir },
            { NewsFeedProviderFactoryHolder.factory?.mraidFileProvider?.invoke() },
            Executors.newSingleThreadScheduledExecutor(),
            ExecutorPool.cpuExecutor,
        ).also { it.start() }
        // The first chosen id that has a tab configuration with a news feed config: for ids [a, b]
        // where a has none, b's config is used.
        val firstFeed = chosenIds().firstNotNullOfOrNull { id -> userProfile.tabConfigurations?.find { it.identifier == id }?.newsFeedConfig }
        // When no chosen id has such a config, the controller gets a fallback configuration.
        val controller = News3000ListController(
            requireActivity(),
            userProfile,
            firstFeed ?: NewsFeedClientConfiguration(url = ""),
            name,
            name,
            "local-$name",
            view,
            null,
            bannerAdViewProvider = null,
        )
        // A refresh request from the list reloads all chosen feeds, not just one.
        controller.requestFeedRefreshObservable.subscribeBy(onNext = { showChosenFeeds() }).disposeIn(disposeBag)
        listController = controller
        // Posted so that viewDidAppear runs after onViewCreated returns; the null check skips it
        // if the view was destroyed first.
        view.post { listController?.viewDidAppear() }
        showChosenFeeds()
    }

    private fun chosenIds(): Array<String> = Provider.localNewsFeedIdListManager.get()?.ids ?: emptyArray()

    /** Loads the chosen feeds and shows their items as one list; opens the editor when none is chosen. */
    private fun showChosenFeeds() {
        val ids = chosenIds()
        if (ids.isEmpty()) {
            openEditor(Screen.EMPTY_IDS_LIST)
            return
        }
        // Without a provider factory nothing loads and no editor opens; ids that give no provider
        // are dropped.
        val factory = NewsFeedProviderFactoryHolder.factory ?: return
        val providers = ids.mapNotNull { factory.getNewsFeedProviderFromTabId(it) }
        // Feeds are parsed in the chosen order and their items joined, so all of feed a's items
        // come before feed b's; the list is updated on the UI scheduler.
        FeedsDataProvider(providers).feedsData()
            .map { contents -> NewsFeed(items = contents.flatMap { NewsFeedParser.parseNewsFeed(it).items.orEmpty() }) }
            .observeOn(UiScheduler.scheduler)
            .subscribeBy(onSuccess = { feed -> listController?.onFeedUpdated(feed) })
            .disposeIn(disposeBag)
    }

    private fun openEditor(screen: Screen) {
        // Each guard returns quietly when there is no matching tab group, no view or no server
        // yet.
        val tabGroup = tabGroup ?: return
        val container = binding?.mLocalNewsContent ?: return
        val httpServer = httpServer ?: return
        // The previous presenter is disposed before a new one takes the same container.
        editor?.dispose()
        editor = LocalNewsEditorPresenter(tabGroup, httpServer, container, AssetPackHtmlProvider.INSTANCE).also {
            it.listener = this
            it.openEditorAt(screen)
        }
    }

    override fun onCloseButtonClicked(selectionChanged: Boolean) {
        editor?.dispose()
        editor = null
        // Closing with no change and no chosen feed does not reload, because showChosenFeeds would
        // at once reopen the editor's empty page.
        if (selectionChanged || chosenIds().isNotEmpty()) {
            showChosenFeeds()
        }
    }

    override fun onDestroyView() {
        // The editor and controller are torn down before the server they use; clearing disposeBag
        // drops pending feed loads and the refresh subscription, and the binding is released last.
        editor?.dispose()
        editor = null
        listController?.viewDidDisappear()
        listController?.onDestroyView()
        listController = null
        httpServer?.stop()
        httpServer = null
        disposeBag.clear()
        binding = null
        super.onDestroyView()
    }

    companion object {
        private const val KEY_NAME = "name"

        /**
         * Use this to build the fragment, so that the name is in its arguments.
         */
        fun create(name: String): LocalNews3000Fragment = LocalNews3000Fragment().apply {
            arguments = Bundle().apply { putString(KEY_NAME, name) }
        }
    }
}
