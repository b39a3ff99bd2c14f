/*
 * Shows one grid of catalog entries with one entry per springboard tab, plus an optional editorial
 * picks footer. newInstance packs the setup into the argument Bundle, and onCreate unpacks it,
 * builds the adapter and a MultiProductLoader over every tab's product tags, and registers itself
 * as the loader's listener. onCreateView builds the grid and footer and then starts a load. The
 * loader answers through onIssuesLoaded, which keeps the first entry per tab and hands the adapter
 * a single section. Clicks go to the hosting activity, which must implement SpringboardCallbacks,
 * and onResume refreshes both the issues and the picks.
 */
package fi.selbenix.maggio.library.ui

import android.content.Context
import android.os.Build
import android.os.Bundle
import android.os.Parcelable
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import androidx.lifecycle.viewmodel.CreationExtras
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import fi.selbenix.ads.interfaces.AppdataNetworking
import fi.selbenix.editions.internal.catalog.CatalogEntry
import fi.selbenix.maggio.library.Provider
import fi.selbenix.maggio.library.editorialpicks.EditorialPick
import fi.selbenix.maggio.library.editorialpicks.EditorialPicksConfiguration
import fi.selbenix.maggio.library.editorialpicks.EditorialPicksGroup
import fi.selbenix.maggio.library.editorialpicks.EditorialPicksProvider
import fi.selbenix.maggio.library.loader.IssueLoader
import fi.selbenix.maggio.library.loader.MultiProductLoader
import fi.selbenix.maggio.library.model.ProductAccessGroupDisplay
import fi.selbenix.maggio.library.model.SpringboardConfig
import fi.selbenix.maggio.library.model.TabConfiguration
import fi.selbenix.maggio.library.standalone.R
import fi.selbenix.maggio.library.ui.view.DynamicColumnsGridLayoutManager
import fi.selbenix.maggio.library.ui.view.EditorialPicksGroupView
import fi.selbenix.maggio.library.ui.view.SingleProductGridMarginDecoration
import fi.selbenix.maggio.library.util.scrollRecyclerViewToTop

/**
 * The position property exposes the tab index passed in the arguments, and matches compares tab
 * identifiers to decide whether an existing fragment already fits a tab configuration.
 */
public class SpringboardFragment : Fragment(), IssueLoader.IssueLoaderListener, ScrollableFragment,
  TabConfigEquality {
  /**
   * Set in onAttach and cleared in onDetach, so click handlers deliver nothing while the fragment
   * is detached.
   */
  private var springboardCallbacks: SpringboardCallbacks? = null

  private lateinit var springboardConfig: SpringboardConfig
  private lateinit var springboardTabs: List<SpringboardTab>
  private var tabPosition: Int = 0
  private var editorialPicksConfiguration: EditorialPicksConfiguration? = null
  private var productAccessGroupDisplay: ProductAccessGroupDisplay? = null

  private var editorialPicksProvider: EditorialPicksProvider? = null
  private var editorialPicksGroupView: EditorialPicksGroupView? = null

  private var issues: List<CatalogEntry>? = null

  private lateinit var adapter: SpringboardAdapter

  private lateinit var gridView: RecyclerView
  private lateinit var layoutManager: GridLayoutManager
  private lateinit var issuesLoader: MultiProductLoader

  override val position: Int
    get() = tabPosition

  private fun getAppdataNetworking(): AppdataNetworking? {
    return Provider.appdataNetworking.get()
  }

  /**
   * Finds the first tab whose tags contain the entry's tag and reports that tab's identifier;
   * first throws NoSuchElementException if no tab holds the tag.
   */
  private fun onIssueClick(issue: CatalogEntry) {
    val tag = issue.productTag
    val tab = springboardTabs.first { it.productTags.contains(tag) }
    springboardCallbacks?.onSpringboardIssueSelected(tab.identifier)
  }

  private fun onEditorialClick(pick: EditorialPick) {
    springboardCallbacks?.onSpringboardEditorialPickSelected(pick)
  }

  /**
   * Flattens the tags of all tabs in tab order and keeps duplicates, so tabs ["a","b"] and ["c"]
   * give ["a","b","c"].
   */
  private fun allProductTagsFromSpringboardTabs(fromTabs: List<SpringboardTab>): Array<String> {
    return fromTabs.mapNotNull { it.productTags.asList() }.flatten().toTypedArray()
  }

  /**
   * The device_size string comes from resources, so it varies with the device configuration. A
   * null result means no fixed count, and onCreateView then uses DynamicColumnsGridLayoutManager.
   */
  private fun fixedColumnCountForCurrentOrientation(): Int? {
    return when (getString(R.string.device_size)) {
      "compact" -> springboardConfig.columnsCompactPortrait
      "large_portrait" -> springboardConfig.columnsLargePortrait
      "large_landscape" -> springboardConfig.columnsLargeLandscape
      else -> null
    }
  }

  /**
   * Both branches copy the entries unchanged; only the section name differs. With ACCESS grouping
   * it is accessibleGroupName, or "" if none is given. An empty list gives a null first group, and
   * the second group is always null.
   */
  private fun groupedIssues(issues: List<CatalogEntry>): GroupedIssues {
    val catalogEntries: MutableList<CatalogEntry> = ArrayList()

    if (springboardConfig.grouping == SpringboardConfig.Grouping.ACCESS) {
      for (issue in issues) {
        catalogEntries.add(issue)
      }
    } else {
      catalogEntries.addAll(issues)
    }

    var firstGroup: CatalogEntryGroup? = null
    if (!catalogEntries.isNullOrEmpty()) {
      val groupName = if (springboardConfig.grouping == SpringboardConfig.Grouping.ACCESS)
        productAccessGroupDisplay?.accessibleGroupName ?: ""
      else
        ""
      firstGroup = CatalogEntryGroup(groupName, catalogEntries)
    }

    return GroupedIssues(firstGroup, null)
  }

  override fun onAttach(context: Context) {
    super.onAttach(context)
    // Callbacks come from the activity, not a parent fragment; any other host throws here.
    if (activity is SpringboardCallbacks) {
      this.springboardCallbacks = activity as SpringboardCallbacks
    } else {
      throw IllegalStateException("$this.activity does not implement ${SpringboardCallbacks::class}")
    }
  }

  override fun onDetach() {
    super.onDetach()
    springboardCallbacks = null
  }

  override fun onCreate(savedInstanceState: Bundle?) {
    // The arguments are read before super.onCreate. A missing "config" or "products" value makes
    // the !! throw a NullPointerException.
    val arguments = requireArguments()
    springboardConfig = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
      arguments.getSerializable("config", SpringboardConfig::class.java)
    } else {
      @Suppress("DEPRECATION")
      arguments.getSerializable("config") as? SpringboardConfig
    }!!

    springboardTabs = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
      arguments.getSerializable("products", SpringboardTabsInfo::class.java)
    } else {
      @Suppress("DEPRECATION")
      arguments.getSerializable("products") as? SpringboardTabsInfo
    }!!.productTags

    tabPosition = arguments.getInt("position")

    editorialPicksConfiguration = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
      arguments.getParcelable(
        "editorial_picks",
        EditorialPicksConfiguration::class.java
      )
    } else {
      @Suppress("DEPRECATION")
      arguments.getParcelable<Parcelable>("editorial_picks") as? EditorialPicksConfiguration
    }

    productAccessGroupDisplay = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
      arguments.getParcelable(
        "product_access_group_display",
        ProductAccessGroupDisplay::class.java
      )
    } else {
      @Suppress("DEPRECATION")
      arguments.getParcelable<Parcelable>("product_access_group_display") as? ProductAccessGroupDisplay
    }
    // A provider exists only when the configuration has a URL, and the !! throws if Provider
    // returns no networking object.
    editorialPicksProvider = editorialPicksConfiguration?.url?.let {
      EditorialPicksProvider(it, getAppdataNetworking()!!)
    }

    val context = requireContext()

    adapter = SpringboardAdapter(
      context = context,
      issueTitle = springboardConfig.issueTitle ?: SpringboardConfig.IssueTitle.TITLE,
      columnCount = fixedColumnCountForCurrentOrientation(),
      onClickListener = ::onIssueClick
    )
    // Loads entries for the tags of all tabs together; onIssuesLoaded later narrows the result to
    // one entry per tab.
    issuesLoader = MultiProductLoader(allProductTagsFromSpringboardTabs(springboardTabs))
      .apply { setListener(this@SpringboardFragment) }
    super.onCreate(savedInstanceState)
  }

  /**
   * Returning empty extras means default view-model factories get nothing from this fragment, such
   * as its arguments.
   */
  override val defaultViewModelCreationExtras: CreationExtras
    get() = CreationExtras.Empty

  /**
   * The comparison is ordered and element-wise, and it is false when the configuration has no
   * springboard config.
   */
  override fun matches(tabConfiguration: TabConfiguration): Boolean {
    return springboardTabs.map { it.identifier } == tabConfiguration.springboardConfig?.productTags
  }

  override fun onCreateView(
    inflater: LayoutInflater,
    container: ViewGroup?,
    savedInstanceState: Bundle?
  ): View? {
    val root = inflater.inflate(
      /* resource = */ R.layout.m_fragment_springboard_tabs,
      /* root = */ container,
      /* attachToRoot = */ false
    ) ?: return null

    // The footer view is inflated only when a provider exists. It shows the provider's last group
    // at once, and updateEditorialPicksGroup replaces it with a fresh load.
    if (editorialPicksProvider != null) {
      editorialPicksGroupView =
        inflater.inflate(
          /* resource = */ R.layout.m_editorial_picks_group,
          /* root = */ container,
          /* attachToRoot = */ false
        ) as EditorialPicksGroupView

      val editorialPicksGroup = editorialPicksProvider?.getLastEditorialPicksGroup()
      if (editorialPicksGroup != null) {
        editorialPicksGroupView?.setEditorialPickGroup(editorialPicksGroup)
      }
      editorialPicksGroupView?.clickItemListener = ::onEditorialClick
    }

    // With no provider this passes null, so the adapter has no footer.
    adapter.setFooter(editorialPicksGroupView)

    val context = requireContext()

    gridView = root.findViewById<RecyclerView>(R.id.m_springboard_grid).apply {
      addItemDecoration(SingleProductGridMarginDecoration(context))
      adapter = this@SpringboardFragment.adapter
    }

    val fixedColumnCount = fixedColumnCountForCurrentOrientation()
    layoutManager = if (fixedColumnCount != null) {
      GridLayoutManager(context, fixedColumnCount)
    } else {
      DynamicColumnsGridLayoutManager(context)
    }
    // For example, with a fixed count of 3, a full-row item gets span 3 and an issue cell gets
    // span 1.
    layoutManager.setSpanSizeLookup(object : GridLayoutManager.SpanSizeLookup() {
      override fun getSpanSize(position: Int): Int {
        // Items of view types 2 and 0 take the full row.
        return if (adapter.getItemViewType(position) == 2 ||
          adapter.getItemViewType(position) == 0
        ) {
          // Reads spanCount on each call, so a count changed by the dynamic layout manager is
          // picked up.
          layoutManager.spanCount
        } else {
          1
        }
      }
    })
    gridView.layoutManager = layoutManager

    // The layout manager is assigned first because onIssuesLoaded reads it.
    issuesLoader.refresh()
    updateEditorialPicksGroup()

    return root
  }

  override fun onIssuesLoaded(loader: IssueLoader, issues: List<CatalogEntry>) {
    // Results that arrive after the fragment has detached are dropped.
    val ctx = context ?: return

    (layoutManager as? DynamicColumnsGridLayoutManager)?.also {
      // The column width is computed from all loaded entries, before they are narrowed per tab.
      val width = ProductsFragment.calculateMaximumColumnWidth(ctx, issues)
      it.maxColumnWidth = width
    }

    // This keeps tab order and takes the first matching entry per tab; tabs with none are skipped.
    // For tabs T1{a,b}, T2{c} and T3{d} with entries [c1, a1, a2], the result is [a1, c1].
    val arranged = springboardTabs
      .mapNotNull { tab ->
        issues.firstOrNull { it.productTag in tab.productTags }
      }
    val grouped = groupedIssues(arranged)
    adapter.setIssuesSections(
      issuesWithAccess = grouped.firstGroup,
      issuesWithNoAccess = grouped.secondGroup
    )
    this.issues = arranged
  }

  override fun onPause() {
    super.onPause()
    // Paused here and resumed in onResume, so the loader follows the fragment's visible lifecycle.
    issuesLoader.pause()
  }

  override fun onResume() {
    super.onResume()
    issuesLoader.resume()
    issuesLoader.refresh()
    updateEditorialPicksGroup()
  }

  private fun updateEditorialPicksGroup() {
    // A null or empty group removes the footer; otherwise the view is updated and re-set as the
    // footer.
    editorialPicksProvider?.load { loaded ->
      val group = loaded as EditorialPicksGroup?
      if (group != null && group.items.isNotEmpty()) {
        editorialPicksGroupView?.setEditorialPickGroup(group)
        adapter.setFooter(editorialPicksGroupView)
      } else {
        adapter.setFooter(null)
      }
    }
  }

  override fun resetScroll() {
    // gridView is lateinit, so this works only after onCreateView has run.
    scrollRecyclerViewToTop(gridView)
  }

  public companion object {
    /**
     * Arguments:
     * - "config" = config
     * - "products" = products
     * - "position" = Fragment position
     * - "editorial_picks" = editorial picks configuration
     * - "product_access_group_display" = product access group display
     */
    @JvmStatic
    public fun newInstance(
      config: SpringboardConfig,
      products: List<SpringboardTab>,
      position: Int,
      editorialPicksConfiguration: EditorialPicksConfiguration?,
      productAccessGroupDisplay: ProductAccessGroupDisplay?,
    ): SpringboardFragment {
      // The keys must match those read in onCreate. The tab list is wrapped in SpringboardTabsInfo
      // so it can be stored as a single Serializable, and null picks or group display values are
      // read back as null.
      val bundle = Bundle().apply {
        putSerializable("config", config)
        putSerializable("products", SpringboardTabsInfo(productTags = products))
        putInt("position", position)
        putParcelable("editorial_picks", editorialPicksConfiguration)
        putParcelable("product_access_group_display", productAccessGroupDisplay)
      }
      return SpringboardFragment()
        .apply {
          arguments = bundle
        }
    }
  }
}
