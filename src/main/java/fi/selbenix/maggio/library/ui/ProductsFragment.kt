/*
 * Shows the catalog entries for a set of product tags in a grid, with the latest issue as a
 * full-width header above the rest. onCreate builds the latest-issue view, its interactor, the
 * adapter and a MultiProductLoader from the fragment arguments. onViewCreated wires up the
 * RecyclerView and the pull-to-refresh container, then asks the loader to refresh. Loaded entries
 * come back through onIssuesLoaded and are drawn by displayIssues. Every click on a grid cell or
 * on the latest-issue view ends in issueSelectedCallback, which passes the entry, its cover image
 * and pageIndex to the host activity.
 */
package fi.selbenix.maggio.library.ui

import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.lifecycle.viewmodel.CreationExtras
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import fi.selbenix.common.CommonIntentLauncher
import fi.selbenix.common.IntSize
import fi.selbenix.common.ui.runIfInternet
import fi.selbenix.editions.internal.catalog.CatalogEntry
import fi.selbenix.editions.internal.util.LocaleContext
import fi.selbenix.editions.internal.util.LocaleContextHolder
import fi.selbenix.maggio.library.UserProfile
import fi.selbenix.maggio.library.loader.IssueLoader
import fi.selbenix.maggio.library.loader.MultiProductLoader
import fi.selbenix.maggio.library.model.TabConfiguration
import fi.selbenix.maggio.library.standalone.databinding.MFragmentIssuesRecyclerGridBinding
import fi.selbenix.maggio.library.ui.view.DynamicColumnsGridLayoutManager
import fi.selbenix.maggio.library.ui.view.IssueViewHolderProvider
import fi.selbenix.maggio.library.ui.view.LatestIssueView
import fi.selbenix.maggio.library.ui.view.LatestIssueViewContainer
import fi.selbenix.maggio.library.ui.view.LatestIssueViewInteractor
import fi.selbenix.maggio.library.ui.view.SingleProductGridMarginDecoration
import fi.selbenix.maggio.library.util.ProgressChangeHandler
import fi.selbenix.maggio.library.util.scrollRecyclerViewToTop
import java.util.UUID
import kotlin.math.min

/**
 * The host activity must implement both IssueCallbacks and SignInCallbacks, or onAttach throws.
 */
class ProductsFragment : Fragment(),
    IssueLoader.IssueLoaderListener,
    IssueViewHolderProvider,
    LatestIssueViewInteractor.LatestIssueViewInteractionListener,
    TabConfigEquality,
    IssueViewDisplayer,
    ScrollableFragment {

    /**
     * Set in onCreateView; onViewCreated returns early while it is null.
     */
    private var binding: MFragmentIssuesRecyclerGridBinding? = null

    private lateinit var userProfile: UserProfile

    private var lambdaRefreshController: LambdaRefreshController? = null

    private lateinit var issuesLoader: MultiProductLoader
    /**
     * Null until the loader first reports. Null and empty both show the empty text, but only a
     * non-null list reaches the adapter.
     */
    private var issues: List<CatalogEntry>? = null
    private var recyclerGridView: RecyclerView? = null

    private var layoutManager: DynamicColumnsGridLayoutManager? = null
    private lateinit var issuesAdapter: IssuesAdapter

    private var emptyText: TextView? = null

    private lateinit var productTags: Array<String>

    private var organizationTag: String? = null

    /**
     * Falls back to -1 when the arguments carry no position. It is sent with every selection and
     * exposed as position.
     */
    private var pageIndex = 0

    private lateinit var latestIssueView: LatestIssueView
    private var latestIssueViewContainer: LatestIssueViewContainer? = null

    private var broadcastManager: LocalBroadcastManager? = null

    private var issueCallbacks: IssueCallbacks? = null

    private var signInCallbacks: SignInCallbacks? = null

    /**
     * Forwards progress broadcasts to the latest-issue interactor once onCreate sets
     * simpleListener. It receives them only between onResume and onPause.
     */
    private val progressChangeReceiver = ProgressChangeHandler(this)

    /**
     * UI strings are read through this locale context rather than directly from the fragment's
     * resources.
     */
    private val localeContext: LocaleContext = LocaleContextHolder.getLocaleContext()

    override fun onCreate(savedInstanceState: Bundle?) {
        val arguments = requireArguments()
        val context = requireContext()
        val activity = requireActivity()

        // Creation fails outright if no user profile can be built for this context.
        userProfile = UserProfile.newInstance(context) ?: throw IllegalStateException("UserProfile returned null")

        // The non-null assertion throws when the arguments lack the tag array, which happens if
        // the fragment was not built with newInstance.
        productTags = arguments.getStringArray(KEY_PRODUCT_TAG)!!
        organizationTag = arguments.getString(KEY_ORGANIZATION_TAG)
        pageIndex = arguments.getInt(KEY_POSITION, -1)

        val interactor = LatestIssueViewInteractor(context)
        interactor.interactionListener = this
        latestIssueView = LatestIssueView(context, interactor)
        // The separator carries the "previous issues" title and sits below the latest issue,
        // dividing it from the older entries in the grid.
        val separator = View.inflate(context, fi.selbenix.maggio.library.standalone.R.layout.m_recycler_grid_group_separator, null)
        separator.findViewById<TextView>(fi.selbenix.maggio.library.standalone.R.id.m_group_separator_text).text = localeContext.getString(fi.selbenix.maggio.library.standalone.R.string.ui_previous_issues_title)
        val container = LatestIssueViewContainer(context, latestIssueView, separator)
        latestIssueViewContainer = container
        progressChangeReceiver.simpleListener = interactor
        // The adapter gets the container as its header, and grid cell clicks are routed to
        // onIssueClicked.
        issuesAdapter = IssuesAdapter(context, container, false) { view: View, issue: CatalogEntry -> this.onIssueClicked(view, issue) }

        // The loader reports back to this fragment through onIssuesLoaded.
        issuesLoader = MultiProductLoader(productTags, organizationTag)
        issuesLoader.setListener(this)

        this.broadcastManager = LocalBroadcastManager.getInstance(activity)

        super.onCreate(savedInstanceState)
    }

    override fun onCreateView(inflater: LayoutInflater, viewGroup: ViewGroup?, savedInstanceState: Bundle?): View {
        val binding = MFragmentIssuesRecyclerGridBinding.inflate(inflater, viewGroup, false)
        this.binding = binding
        return binding.root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        val context = this.context ?: return
        val binding = this.binding ?: return

        val recyclerGridView = binding.mRecyclerGrid
        val refreshContainer = binding.mIssuesRefreshContainer
        // When the user pulls to refresh with a connection, the action does nothing here.
        lambdaRefreshController = LambdaRefreshController(refreshContainer) {
            runIfInternet(this@ProductsFragment.context, action = {}) {
                // Without a connection the refresh indicator is stopped
                binding.mIssuesRefreshContainer.isRefreshing = false
            }
        }
        val margin = SingleProductGridMarginDecoration(context)
        recyclerGridView.addItemDecoration(margin)
        recyclerGridView.adapter = issuesAdapter
        this.recyclerGridView = recyclerGridView

        emptyText = binding.mEmpty
        emptyText?.text = localeContext.getString(fi.selbenix.maggio.library.standalone.R.string.ui_issues_empty_text)

        layoutManager = DynamicColumnsGridLayoutManager(context)
        // The latest-issue header takes every column and other cells take one. For example, with
        // spanCount 3 the header uses 3 spans and each issue uses 1. If the layout manager is
        // gone, the header falls back to 1.
        layoutManager!!.spanSizeLookup = object : GridLayoutManager.SpanSizeLookup() {
            override fun getSpanSize(position: Int): Int {
                return if (issuesAdapter.isLatestIssueView(position)) {
                    layoutManager?.spanCount ?: 1
                } else {
                    1
                }
            }
        }
        recyclerGridView.layoutManager = layoutManager
        // onResume also calls refresh, so a newly created view asks the loader twice.
        issuesLoader.refresh()
    }

    /**
     * Shows the empty text for a null or empty list. A null list stops here; an empty one still
     * updates the adapter.
     */
    private fun displayIssues() {
        val issues = issues
        if (issues != null && !issues.isEmpty()) {
            emptyText?.visibility = View.GONE
        } else {
            emptyText?.visibility = View.VISIBLE
        }
        if (issues == null) {
            return
        }
        val context = this.context ?: return
        // The grid's column width limit is the average cover thumbnail width of the loaded
        // entries.
        val maxColumnWidth = calculateMaximumColumnWidth(context, issues)
        layoutManager?.setMaxColumnWidth(maxColumnWidth)
        issuesAdapter.setIssues(issues)
    }

    override fun onResume() {
        super.onResume()
        // Registered on every resume and unregistered in onPause, so registrations stay paired.
        broadcastManager?.registerReceiver(progressChangeReceiver, ProgressChangeHandler.getProgressFilter())

        // The loader is resumed before the refresh and paused again in onPause.
        issuesLoader.resume()
        issuesLoader.refresh()
    }

    override fun onPause() {
        super.onPause()
        broadcastManager?.unregisterReceiver(progressChangeReceiver)

        issuesLoader.pause()
    }

    /**
     * Both callback checks use the host activity, not the context passed in, and each failure
     * throws.
     */
    override fun onAttach(context: Context) {
        super.onAttach(context)
        val activity = activity
        if (activity is IssueCallbacks) {
            issueCallbacks = activity
        } else {
            throw IllegalStateException("$activity does not implement ${IssueCallbacks::class.java}")
        }
        if (activity is SignInCallbacks) {
            signInCallbacks = activity
        } else {
            throw IllegalStateException("$activity does not implement ${SignInCallbacks::class.java}")
        }
    }

    override fun onDestroy() {
        // The latest issue's interactor was made in onCreate, so it stops hearing updates here.
        latestIssueView.interactor.onDestroy()
        super.onDestroy()
    }

    override fun onDetach() {
        super.onDetach()

        // Cleared on detach, so selections and sign-ins made afterwards are silently dropped.
        issueCallbacks = null
        signInCallbacks = null
    }

    override fun resetScroll() {
        scrollRecyclerViewToTop(recyclerGridView)
    }

    private fun issueSelectedCallback(issue: CatalogEntry?, coverImageView: ImageView) {
        issueCallbacks?.onIssueSelected(issue, coverImageView, pageIndex)
    }

    /**
     * Scrolls to every index whose guid matches, so the last match wins. completion runs even when
     * nothing matches, but not when no list has loaded yet.
     */
    override fun scrollToDisplayIssue(uuid: String, completion: () -> Unit) {
        val issues = issues ?: return
        issues.forEachIndexed { index, entry ->
            if (entry.guid == uuid) {
                recyclerGridView?.scrollToPosition(index)
            }
        }

        completion()
    }

    override val position: Int
        get() = pageIndex

    /**
     * Compares tag arrays element by element, in order. ["a","b"] does not match ["b","a"].
     */
    override fun matches(tabConfiguration: TabConfiguration): Boolean {
        return tabConfiguration.productTags.contentEquals(productTags)
    }

    override fun onIssuesLoaded(loader: IssueLoader, issues: List<CatalogEntry>) {
        this.issues = issues
        displayIssues()
    }

    fun onIssueClicked(view: View, issue: CatalogEntry) {
        val imageView = view.findViewById<ImageView>(fi.selbenix.maggio.library.standalone.R.id.m_image)
        issueSelectedCallback(issue, imageView)
    }

    /**
     * onReadOrDownloadIssue, onShowDetail and onCoverClick all hand the latest-issue cover image
     * to the same selection callback.
     */
    override fun onReadOrDownloadIssue(issue: CatalogEntry?) {
        val imageView = latestIssueView.findViewById<ImageView>(fi.selbenix.maggio.library.standalone.R.id.m_image)
        issueSelectedCallback(issue, imageView)
    }

    /**
     * Searches only the child views currently attached to the RecyclerView and returns the first
     * holder whose issueId matches. An entry that has scrolled out of view yields null.
     */
    override fun getIssueViewHolder(issueId: UUID): IssueViewHolder? {
        val recyclerView = recyclerGridView ?: return null
        return (0 until recyclerView.childCount).map { recyclerGridView?.getChildAt(it) }.map { recyclerGridView?.getChildViewHolder(it!!) as IssueViewHolder }.find { issueId == it.issueId }
    }

    override fun onShowDetail(issue: CatalogEntry?) {
        val imageView = latestIssueView.findViewById<ImageView>(fi.selbenix.maggio.library.standalone.R.id.m_image)
        issueSelectedCallback(issue, imageView)
    }

    override fun onOpenUrl(url: String) {
        val context = this.context ?: return
            CommonIntentLauncher.openUrl(url, context)
    }

    override fun onCoverClick(issue: CatalogEntry?) {
        val imageView = latestIssueView.findViewById<ImageView>(fi.selbenix.maggio.library.standalone.R.id.m_image)
        issueSelectedCallback(issue, imageView)
    }

    /**
     * A null entry is ignored instead of being passed to the sign-in callback.
     */
    override fun onSignIn(entry: CatalogEntry?) {
        signInCallbacks?.onSignIn(entry ?: return)
    }

    /**
     * View models created through the default factory receive no extras, such as this fragment's
     * arguments bundle.
     */
    override val defaultViewModelCreationExtras: CreationExtras get() = CreationExtras.Empty

    companion object {
        /**
         * At most this many entries feed the column-width average.
         */
        private const val MAX_NUM_ISSUES = 24

        private const val KEY_PRODUCT_TAG = "productTag"
        private const val KEY_ORGANIZATION_TAG = "organizationTag"
        private const val KEY_POSITION = "position"

        /**
         * Sums the thumbnail widths of the first 24 entries at most and divides by how many were
         * taken. For example, widths 100, 120 and 140 give 360 / 3 = 120. An entry without a cover
         * size counts as width 0 for a 0×0 cover. An empty list divides 0 by 0f, giving NaN, which
         * toInt turns into 0.
         */
        @JvmStatic
        fun calculateMaximumColumnWidth(context: Context, issues: List<CatalogEntry>) =
            issues.asSequence()
                .take(MAX_NUM_ISSUES)
                .map { it.coverImageSize ?: IntSize(0, 0) }
                .map { maximumSizeForCoverThumbnail(context, it).width }
                .sum()
                .div(min(MAX_NUM_ISSUES, issues.size).toFloat())
                .toInt()

        /**
         * Puts the tags, organization and position under the keys onCreate reads back.
         */
        @JvmStatic
        fun newInstance(productTags: Array<String>, organizationTag: String?, position: Int): ProductsFragment {
            val bundle = Bundle()
            bundle.putStringArray(KEY_PRODUCT_TAG, productTags)
            bundle.putString(KEY_ORGANIZATION_TAG, organizationTag)
            bundle.putInt(KEY_POSITION, position)

            val fragment = ProductsFragment()
            fragment.arguments = bundle

            return fragment
        }
    }

}
