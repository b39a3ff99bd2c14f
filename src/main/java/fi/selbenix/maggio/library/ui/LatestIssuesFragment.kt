/*
 * Shows two lists of catalog issues, a main list and a secondary list, each in its own card. A
 * LatestIssuesLoader fills the main list, and a MultiProductLoader fills the secondary list from
 * two merged tag arrays. Both loaders report back through onIssuesLoaded, and the results are
 * cached in fields so a recreated view can show them straight away. Settings come in as the
 * arguments Bundle built by newInstance and are read in onCreate. Views are bound in
 * onViewCreated, and the loaders are paused and resumed with the fragment's lifecycle. The host
 * activity must implement IssueCallbacks and SignInCallbacks, and this is enforced in onAttach.
 */
package fi.selbenix.maggio.library.ui

import android.content.Context
import android.os.Bundle
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.core.widget.NestedScrollView
import androidx.fragment.app.Fragment
import androidx.lifecycle.viewmodel.CreationExtras
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import androidx.recyclerview.widget.RecyclerView
import fi.selbenix.common.ui.runIfInternet
import fi.selbenix.editions.internal.catalog.CatalogEntry
import fi.selbenix.editions.internal.util.LocaleContext
import fi.selbenix.editions.internal.util.LocaleContextHolder
import fi.selbenix.maggio.library.UserProfile
import fi.selbenix.maggio.library.loader.CatalogEntryUtils
import fi.selbenix.maggio.library.loader.IssueLoader
import fi.selbenix.maggio.library.loader.LatestIssuesLoader
import fi.selbenix.maggio.library.loader.MultiProductLoader
import fi.selbenix.maggio.library.model.TabConfiguration
import fi.selbenix.maggio.library.standalone.R
import fi.selbenix.maggio.library.standalone.databinding.MFragmentLatestIssuesBinding
import fi.selbenix.maggio.library.ui.view.IssueViewHolderProvider
import fi.selbenix.maggio.library.ui.view.LatestIssuesView
import fi.selbenix.maggio.library.util.ProgressChangeHandler
import java.util.Date
import java.util.UUID

/**
 * A fragment showing the latest issues in a Maggio edition.
 */
class LatestIssuesFragment : Fragment(), IssueLoader.IssueLoaderListener, LatestIssuesView.Listener,
  IssueViewHolderProvider, TabConfigEquality, ScrollableFragment {

  private lateinit var userProfile: UserProfile
  /**
   * This broadcast receiver is registered only between onResume and onPause, so progress updates
   * arrive only while the fragment is in the foreground.
   */
  private val progressChangeReceiver = ProgressChangeHandler(this)
  private lateinit var broadcastManager: LocalBroadcastManager
  private lateinit var latestIssuesLoader: LatestIssuesLoader
  private lateinit var secondaryIssuesLoader: MultiProductLoader
  private var callbacks: IssueCallbacks? = null
  private var signInCallbacks: SignInCallbacks? = null
  private var mainIssuesView: LatestIssuesView? = null
  private var secondaryIssuesView: LatestIssuesView? = null
  private lateinit var mainProducts: Array<String>
  private var secondaryProducts: Array<String>? = null
  private var publishDateAdditionalSecondaryProducts: Array<String>? = null
  private var publishDateTimezone: String? = null
  private var secondaryProductsCardView: View? = null
  private var mainProductsCardView: View? = null
  /**
   * The locale context is captured once, when the fragment is constructed, and is used later for
   * the secondary card title.
   */
  private val localeContext: LocaleContext = LocaleContextHolder.getLocaleContext()

  /**
   * These cached results outlive the view: onIssuesLoaded stores them even when no view exists,
   * and onViewCreated applies them to the new views.
   */
  private var mainIssues: List<CatalogEntry>? = null
  private var secondaryIssues: List<CatalogEntry>? = null

  /**
   * The pager position is read from the arguments and falls back to RecyclerView.NO_POSITION when
   * it is absent.
   */
  override var position = 0
  private var binding: MFragmentLatestIssuesBinding? = null
  private var scrollView: NestedScrollView? = null
  private var lambdaRefreshController: LambdaRefreshController? = null
  
  /**
   * Returning empty extras means view models created through the default factory receive neither
   * the fragment's arguments nor the application from the extras.
   */
  override val defaultViewModelCreationExtras: CreationExtras
    get() = CreationExtras.Empty

  override fun onAttach(context: Context) {
    super.onAttach(context)

    // These checks fail at attach time with a clear message, and the unchecked casts below depend
    // on them passing.
    if (activity !is IssueCallbacks) {
      throw IllegalStateException(activity.toString() + " does not implement " + IssueCallbacks::class.java)
    }

    if (activity !is SignInCallbacks) {
      throw IllegalStateException(activity.toString() + " does not implement " + SignInCallbacks::class.java)
    }

    callbacks = activity as IssueCallbacks
    signInCallbacks = activity as SignInCallbacks
  }

  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)

    // requireArguments throws when the fragment was not given arguments, so instances are expected
    // to come from newInstance.
    val arguments = requireArguments()
    val context: Context = requireContext()
    userProfile = UserProfile.newInstance(context) ?: throw IllegalStateException("UserProfile returned null")
    // The main product ids are mandatory, and the non-null assertion throws if they are missing.
    mainProducts = arguments.getStringArray(ARGUMENT_MAIN_PRODUCT_IDS)!!
    secondaryProducts = arguments.getStringArray(ARGUMENT_SECONDARY_PRODUCT_IDS)
    publishDateAdditionalSecondaryProducts = arguments.getStringArray(ARGUMENT_PUBLISH_DATE_ADDITIONAL_SECONDARY_PRODUCT_TAGS)
    publishDateTimezone = arguments.getString(ARGUMENT_PUBLISH_DATE_TIMEZONE)
    val organizationTag = arguments.getString(ARGUMENT_ORGANIZATION_TAG)
    position = arguments.getInt(ARGUMENT_POSITION, RecyclerView.NO_POSITION)

    // Main products issue loader
    latestIssuesLoader = LatestIssuesLoader(mainProducts, organizationTag)
    latestIssuesLoader.setListener(this)

    // Issue loader for secondary latest issues. It handles
    // secondaryProducts and publishDateAdditionalSecondaryProducts.
    val allSecondaryProducts = arrayOf(*secondaryProducts.orEmpty(), *publishDateAdditionalSecondaryProducts.orEmpty())
    secondaryIssuesLoader = MultiProductLoader(allSecondaryProducts, organizationTag)
    secondaryIssuesLoader.setListener(this)

    broadcastManager = LocalBroadcastManager.getInstance(requireActivity())
  }

  override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
    binding = MFragmentLatestIssuesBinding.inflate(inflater, container, false)
    return binding?.getRoot()
  }

  override fun onDestroyView() {
    // Only the binding is released here; onViewCreated returns early if it is null.
    binding = null
    super.onDestroyView()
  }

  override fun onDetach() {
    super.onDetach()
    // After detach, onIssueClicked uses a safe call on this field and therefore notifies nobody.
    callbacks = null
  }

  override fun onIssueClicked(issue: CatalogEntry, coverView: View) {
    // The pager position is passed along so the host can tell which tab the click came from.
    callbacks?.onIssueSelected(issue, coverView, position)
  }

  override fun onIssuesLoaded(loader: IssueLoader, issues: List<CatalogEntry>) {
    // Reference identity is what separates the loaders: any loader other than latestIssuesLoader
    // is handled as the secondary one.
    if (loader === latestIssuesLoader) {
      val validIssues = issues

      mainIssues = validIssues
      // Main results are used unfiltered and are cached even when mainIssuesView is null.
      mainIssuesView?.setIssues(validIssues)
    } else {
      // Filtering runs only when both the publish-date tags and a timezone were supplied. It is
      // given the current time as a fresh Date; otherwise the merged results pass through
      // unchanged.
      val filteredIssues = if(publishDateAdditionalSecondaryProducts != null &&
        publishDateTimezone != null) {
        CatalogEntryUtils.filterIssuesByTagOrDate(
          issues,
          publishDateAdditionalSecondaryProducts!!, publishDateTimezone!!,
          Date()
        )
      } else {
        issues
      }
      secondaryIssues = filteredIssues

      // The secondary card is hidden whenever the filtered list is null or empty, so an
      // all-filtered result leaves no empty card on screen.
      if (filteredIssues != null && filteredIssues.isNotEmpty()) {
        secondaryProductsCardView?.setVisibility(View.VISIBLE)
      } else {
        secondaryProductsCardView?.setVisibility(View.GONE)
      }
      secondaryIssuesView?.setIssues(secondaryIssues)
    }
  }

  private fun secondaryProductsAvailable() : Boolean {
    // The result is true when at least one of the two secondary tag arrays has an element. For
    // example, null and ["x"] gives true, while two empty arrays give false.
    return !(secondaryProducts.isNullOrEmpty() && publishDateAdditionalSecondaryProducts.isNullOrEmpty())
  }

  override fun onPause() {
    super.onPause()
    // This unregister mirrors the registration in onResume; the loaders are paused in the same
    // step.
    broadcastManager.unregisterReceiver(progressChangeReceiver)
    latestIssuesLoader.pause()
    secondaryIssuesLoader.pause()
  }

  override fun onResume() {
    super.onResume()
    broadcastManager.registerReceiver(progressChangeReceiver, ProgressChangeHandler.getProgressFilter())
    latestIssuesLoader.resume()
    secondaryIssuesLoader.resume()
    // Refreshing on every resume reloads both lists whenever the fragment returns to the
    // foreground.
    latestIssuesLoader.refresh()
    secondaryIssuesLoader.refresh()
  }

  override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
    super.onViewCreated(view, savedInstanceState)
    // No binding exists if the view was already destroyed, so setup is skipped entirely.
    val activeBinding: MFragmentLatestIssuesBinding = this.binding ?: return
    val activeScrollView = activeBinding.mLatestIssuesScrollView
    scrollView = activeScrollView
    activeBinding.mIssuesRefreshContainer.scrollView = activeScrollView
    val refreshContainer = activeBinding.mIssuesRefreshContainer
    // The pull-to-refresh action passes runIfInternet an empty lambda and one that sets
    // isRefreshing to false; it does not call either loader's refresh.
    lambdaRefreshController = LambdaRefreshController(refreshContainer,
      { runIfInternet(context, 0, {}, { refreshContainer.isRefreshing = false }) })
    val colorsConfiguration = userProfile.getUIConfiguration().colorsConfiguration
    mainProductsCardView = activeBinding.mainIssuesCardView
    secondaryProductsCardView = activeBinding.secondaryIssuesCardView
    // The card is hidden up front when no secondary tags are configured. When tags exist,
    // onIssuesLoaded decides its visibility later.
    if(!secondaryProductsAvailable()) {
      secondaryProductsCardView?.setVisibility(View.GONE)
    }
    mainProductsCardView?.setBackground(colorsConfiguration.mainLatestIssuesBackground)
    secondaryProductsCardView?.setBackground(colorsConfiguration.getSecondaryLatestIssuesBackground(context))
    activeBinding.secondaryIssuesTitle.setText(localeContext.getString(R.string.ui_latest_issues_supplements_title))
    activeBinding.secondaryIssuesTitle.setTextColor(colorsConfiguration.secondaryLatestIssuesTitleColor.colorForCurrentTheme(context))
    mainIssuesView = activeBinding.mainIssuesView
    mainIssuesView?.setGravity(Gravity.CENTER_HORIZONTAL)
    // The cached lists are applied first, so a recreated view shows the last results before the
    // refresh below completes.
    mainIssuesView?.setIssues(mainIssues)
    mainIssuesView?.setListener(this)
    mainIssuesView?.setIssuesTitleColor(colorsConfiguration.mainLatestIssuesIssueTitleColor.colorForCurrentTheme(context))
    secondaryIssuesView = activeBinding.secondaryIssuesView
    secondaryIssuesView?.setGravity(Gravity.START)
    secondaryIssuesView?.setIssues(secondaryIssues)
    secondaryIssuesView?.setListener(this)
    secondaryIssuesView?.setIssuesTitleColor(colorsConfiguration.secondaryLatestIssuesIssueTitleColor.colorForCurrentTheme(context))

    // The order in which we want these layouts to measure themselves
    mainIssuesView?.setLayoutPriority(2)
    secondaryIssuesView?.setLayoutPriority(3)
    // onViewCreated runs before onResume, so the first time the fragment is shown both loaders are
    // refreshed twice.
    latestIssuesLoader.refresh()
    secondaryIssuesLoader.refresh()
  }

  /**
   * The main view is searched first, and the secondary view is searched only when the main one
   * returns null.
   */
  override fun getIssueViewHolder(issueId: UUID): IssueViewHolder? {
    // The holder is from either one recycler, but we don't really know which one
    // it is. Returning the first one that is found should work out in most cases.
    return mainIssuesView?.getIssueViewHolder(issueId) ?: secondaryIssuesView?.getIssueViewHolder(issueId)
  }

  override fun resetScroll() {
    val view = scrollView ?: return
    // The scroll moves by the negative of the current offsets. For example, with scrollY at 300
    // this calls smoothScrollBy(0, -300), which brings the view back to the top.
    view.smoothScrollBy(0 - view.scrollX, 0 - view.scrollY)
  }

  override fun matches(tabConfiguration: TabConfiguration): Boolean {
    // A tab configuration matches while it names the same main and secondary product tags, in order.
    val arguments = requireArguments()
    // contentEquals counts two null arrays as equal. Publish-date tags, the timezone and the
    // organization tag are not compared.
    return tabConfiguration.mainProductTags.contentEquals(arguments.getStringArray(ARGUMENT_MAIN_PRODUCT_IDS)) &&
      tabConfiguration.secondaryProductTags.contentEquals(arguments.getStringArray(ARGUMENT_SECONDARY_PRODUCT_IDS))
  }

  companion object {
    /**
     * These keys must match between newInstance and onCreate, since the Bundle is the only channel
     * between them.
     */
    private const val ARGUMENT_MAIN_PRODUCT_IDS = "main_product_ids"
    private const val ARGUMENT_SECONDARY_PRODUCT_IDS = "secondary_product_ids"
    private const val ARGUMENT_PUBLISH_DATE_ADDITIONAL_SECONDARY_PRODUCT_TAGS =
      "publish_date_additional_secondary_product_tags"
    private const val ARGUMENT_PUBLISH_DATE_TIMEZONE = "publish_date_timezone"
    private const val ARGUMENT_ORGANIZATION_TAG = "organization_tag"
    private const val ARGUMENT_POSITION = "position"
    /**
     * Factory method for creating instances of this fragment.
     *
     * @param mainProducts                            an array of product tags rendered as main latest issues, must not be modified while the fragment is alive
     * @param secondaryProducts                       an array of product tags rendered as secondary latest issues, must not be modified while the fragment is alive
     * @param organizationTag                         an organization tag to sign into the backend, or `null`
     * @param publishDateAdditionalSecondaryProducts  an array of product tags rendered as secondary latest issues
     * because we're in tag config. All the catalog entries in these tags are loaded via
     * MultiProductLoader, this filters in those of them that match one of the [publishDateAdditionalSecondaryProducts]
     * or are published no later than today.
     * @param publishDateTimezone                     the timezone used for the publish date filtering, or `null`
     * @param position                                the position in the pager,
     * or `RecyclerView.NO_POSITION` if not in a pager
     *
     * @return the new instance of this fragment
     */
    @JvmStatic
    fun newInstance(
      mainProducts: Array<String>,
      secondaryProducts: Array<String>?,
      organizationTag: String?,
      publishDateAdditionalSecondaryProducts: Array<String>?,
      publishDateTimezone: String?,
      position: Int
    ): LatestIssuesFragment {
      // Settings travel in the arguments Bundle rather than in fields, because the framework
      // restores a fragment's arguments when it recreates the fragment.
      val instance = LatestIssuesFragment()
      val arguments = Bundle()
      arguments.putStringArray(ARGUMENT_MAIN_PRODUCT_IDS, mainProducts)
      arguments.putStringArray(ARGUMENT_SECONDARY_PRODUCT_IDS, secondaryProducts)
      arguments.putStringArray(ARGUMENT_PUBLISH_DATE_ADDITIONAL_SECONDARY_PRODUCT_TAGS,
        publishDateAdditionalSecondaryProducts)
      arguments.putString(ARGUMENT_ORGANIZATION_TAG, organizationTag)
      arguments.putString(ARGUMENT_PUBLISH_DATE_TIMEZONE, publishDateTimezone)
      // The position is stored exactly as given, and onCreate reads it back with the same
      // NO_POSITION default.
      arguments.putInt(ARGUMENT_POSITION, position)
      instance.setArguments(arguments)
      return instance
    }
  }
}
