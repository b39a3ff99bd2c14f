/*
 * Builds the springboard list from the fragment arguments once the editions SDK instance is
 * available. onCreate unpacks the config, the tabs, the position and the optional editorial
 * section. onViewCreated waits for Provider.editionsStandalone, and setup then wires a grid to a
 * ConcatAdapter. Each emission of the content provider's flow rebuilds the child adapters: a
 * products adapter first, then an editorial one when present. Their tap flows go to the hosting
 * activity or to the SDK's tap handler, and all collection runs in the view lifecycle scope, which
 * is cancelled when the view is destroyed.
 */
package fi.selbenix.maggio.library.ui.editions.springboard

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import androidx.lifecycle.lifecycleScope
import androidx.lifecycle.viewmodel.CreationExtras
import androidx.recyclerview.widget.ConcatAdapter
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import fi.selbenix.common.appconfig.ColorGroup
import fi.selbenix.common.rx.valueResult
import fi.selbenix.maggio.library.Provider
import fi.selbenix.maggio.library.editions.EditionsStandalone
import fi.selbenix.maggio.library.model.SpringboardConfig
import fi.selbenix.maggio.library.model.TabConfiguration
import fi.selbenix.maggio.library.standalone.R
import fi.selbenix.maggio.library.standalone.databinding.FragmentEditionsSpringboardBinding
import fi.selbenix.maggio.library.ui.RefreshableEditionsContainerController
import fi.selbenix.maggio.library.ui.ScrollableFragment
import fi.selbenix.maggio.library.ui.SpringboardCallbacks
import fi.selbenix.maggio.library.ui.SpringboardTab
import fi.selbenix.maggio.library.ui.SpringboardTabsInfo
import fi.selbenix.maggio.library.ui.TabConfigEquality
import fi.selbenix.maggio.library.ui.config.SpringboardEditorialProductsConfig
import fi.selbenix.maggio.library.ui.editions.product.EditionsGridLayoutManager
import fi.selbenix.maggio.library.ui.editions.product.EditionsProductFragmentMarginDecoration
import fi.selbenix.maggio.library.util.scrollRecyclerViewToTop
import kotlinx.coroutines.flow.launchIn
import kotlinx.coroutines.flow.onEach
import kotlinx.coroutines.launch

/**
 * The springboard tab when the editions SDK is on: the latest edition of each product of the
 * springboard's tabs (a tap goes to the product's tab), then the configured editorial products
 * (a tap opens or downloads the edition). Columns are fixed per device size when the springboard
 * configures them, else they follow the width.
 */
class EditionsSpringboardFragment : Fragment(), ScrollableFragment, TabConfigEquality {
    /**
     * The position given to newInstance and read back from the arguments in onCreate; other code
     * can read it but not change it.
     */
    override var position: Int = 0
        private set

    /**
     * Both lateinit fields are set in onCreate, so matches and setup must not run before it or
     * they throw.
     */
    private lateinit var springboardConfig: SpringboardConfig
    private lateinit var springboardTabs: List<SpringboardTab>
    /**
     * Stays null unless the title, its colour and the product list were all in the arguments.
     */
    private var editorialProductsConfig: SpringboardEditorialProductsConfig? = null
    /**
     * Only non-null between onCreateView and onDestroyView, so the destroyed view hierarchy is not
     * kept alive by the fragment.
     */
    private var binding: FragmentEditionsSpringboardBinding? = null

    override val defaultViewModelCreationExtras: CreationExtras
        get() = CreationExtras.Empty

    /**
     * Matches when the configuration's springboard product tags equal the list of this fragment's
     * tab identifiers. With no springboard config the right side is null, so there is no match.
     */
    override fun matches(tabConfiguration: TabConfiguration): Boolean =
        springboardTabs.map { it.identifier } == tabConfiguration.springboardConfig?.productTags

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // This throws if the fragment was created without arguments, so instances must come from
        // newInstance.
        val arguments = requireArguments()
        // The untyped getter is deprecated on newer API levels; the cast fails if the key holds
        // anything other than what newInstance wrote.
        @Suppress("DEPRECATION")
        springboardConfig = arguments.getSerializable(KEY_CONFIG) as SpringboardConfig
        @Suppress("DEPRECATION")
        springboardTabs = (arguments.getSerializable(KEY_PRODUCTS) as SpringboardTabsInfo).productTags
        val editorialTitle = arguments.getString(KEY_EDITORIAL_TITLE)
        @Suppress("DEPRECATION")
        val editorialTitleColor = arguments.getParcelable<ColorGroup>(KEY_EDITORIAL_TITLE_COLOR)
        val editorialProducts = arguments.getStringArrayList(KEY_EDITORIAL_PRODUCTS)
        // newInstance writes these three together, so they are either all present or all absent.
        if (editorialTitle != null && editorialTitleColor != null && editorialProducts != null) {
            editorialProductsConfig = SpringboardEditorialProductsConfig(editorialTitle, editorialTitleColor, editorialProducts)
        }
        // An absent key reads as 0.
        position = arguments.getInt(KEY_POSITION)
    }

    /**
     * The view is inflated with attachToRoot false; the fragment manager attaches the returned
     * root.
     */
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View =
        FragmentEditionsSpringboardBinding.inflate(inflater, container, false).also { binding = it }.root

    override fun onDestroyView() {
        super.onDestroyView()
        binding = null
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        val binding = binding ?: return
        viewLifecycleOwner.lifecycleScope.launch {
            // If the provider's result is a failure or holds no value, setup never runs and the
            // tab stays empty.
            val editionsStandalone = Provider.editionsStandalone.single.valueResult().getOrNull()?.value ?: return@launch
            setup(binding, editionsStandalone)
        }
    }

    /**
     * Maps the device_size resource string to the springboard config's column count. Any other
     * value, or a null from the config, makes setup fall back to EditionsGridLayoutManager, whose
     * columns follow the width.
     */
    private fun fixedColumnCount(): Int? = when (getString(R.string.device_size)) {
        "compact" -> springboardConfig.columnsCompactPortrait
        "large_portrait" -> springboardConfig.columnsLargePortrait
        "large_landscape" -> springboardConfig.columnsLargeLandscape
        else -> null
    }

    private fun setup(binding: FragmentEditionsSpringboardBinding, editionsStandalone: EditionsStandalone) {
        val context = requireContext()
        val lifecycleScope = viewLifecycleOwner.lifecycleScope
        RefreshableEditionsContainerController(binding.editionsRefreshContainer, lifecycleScope)
        // Without isolated view types, the child adapters' own type numbers reach the layout
        // manager. The span lookup below relies on this when it compares them with
        // EDITORIAL_HEADER's ordinal, so the adapters must not use one number for different rows.
        val concatAdapter = ConcatAdapter(ConcatAdapter.Config.Builder().setIsolateViewTypes(false).build())
        // For example, on a "compact" device with columnsCompactPortrait 3, the grid is a plain
        // three-column GridLayoutManager.
        val layoutManager = fixedColumnCount()?.let { GridLayoutManager(context, it) } ?: EditionsGridLayoutManager(context)
        layoutManager.spanSizeLookup = object : GridLayoutManager.SpanSizeLookup() {
            override fun getSpanSize(position: Int): Int =
                if (concatAdapter.getItemViewType(position) == EditionsSpringboardFragmentViewType.EDITORIAL_HEADER.ordinal) layoutManager.spanCount else 1
        }
        layoutManager.orientation = RecyclerView.VERTICAL
        binding.recyclerView.layoutManager = layoutManager
        binding.recyclerView.addItemDecoration(EditionsProductFragmentMarginDecoration(layoutManager))
        binding.recyclerView.adapter = concatAdapter

        // Gets every product tag of every tab, in tab order, so a tab with several products
        // contributes all of them.
        val contentProvider = EditionsSpringboardContentProvider(
            springboardTabs.flatMap { it.productTags.asList() },
            editorialProductsConfig,
            editionsStandalone,
            lifecycleScope,
        )
        contentProvider.contentFlow.onEach { content ->
            concatAdapter.adapters.toList().forEach(concatAdapter::removeAdapter)
            val productsAdapter = EditionsSpringboardAdapter(
                context,
                editionsStandalone.editions.editionCoverProvider,
                content.latestEditions,
                springboardConfig,
            )
            productsAdapter.productTappedFlow.onEach { productTag ->
                // A tab names a product as the catalog filters it: "organization/product", or the
                // product alone; the edition's tag is the product alone.
                val tab = springboardTabs.firstOrNull { tab -> tab.productTags.any { it.substringAfterLast('/') == productTag } }
                    ?: return@onEach
                (activity as? SpringboardCallbacks)?.onSpringboardIssueSelected(tab.identifier)
            }.launchIn(lifecycleScope)
            // The products adapter is added before the editorial one, so the latest editions
            // always come first in the list.
            concatAdapter.addAdapter(productsAdapter)
            content.editorialProducts?.let { editorialProducts ->
                val editorialAdapter = EditionsEditorialProductsAdapter(
                    context,
                    editionsStandalone.editions.editionCoverProvider,
                    editorialProducts,
                    editionsStandalone.downloadCoordinator,
                    lifecycleScope,
                )
                // Editorial taps go to the SDK's tap handler, which opens or downloads the
                // edition, rather than switching tabs.
                editorialAdapter.editionTappedFlow.onEach { editionsStandalone.editionTapHandler.handleTap(it) }.launchIn(lifecycleScope)
                concatAdapter.addAdapter(editorialAdapter)
            }
        }.launchIn(lifecycleScope)
    }

    override fun resetScroll() {
        // When there is no view, null is passed.
        scrollRecyclerViewToTop(binding?.recyclerView)
    }

    companion object {
        private const val KEY_CONFIG = "config"
        private const val KEY_PRODUCTS = "products"
        private const val KEY_POSITION = "position"
        private const val KEY_EDITORIAL_TITLE = "editorial_title"
        private const val KEY_EDITORIAL_TITLE_COLOR = "editorial_title_color"
        private const val KEY_EDITORIAL_PRODUCTS = "editorial_products"

        /**
         * The editorial keys are written only when a config is given; onCreate treats their
         * absence as "no editorial section".
         */
        @JvmStatic
        fun newInstance(
            config: SpringboardConfig,
            products: List<SpringboardTab>,
            position: Int,
            editorialProductsConfig: SpringboardEditorialProductsConfig?,
        ): EditionsSpringboardFragment = EditionsSpringboardFragment().apply {
            arguments = Bundle().apply {
                putSerializable(KEY_CONFIG, config)
                putSerializable(KEY_PRODUCTS, SpringboardTabsInfo(products))
                putInt(KEY_POSITION, position)
                editorialProductsConfig?.let {
                    putString(KEY_EDITORIAL_TITLE, it.title)
                    putParcelable(KEY_EDITORIAL_TITLE_COLOR, it.titleColor)
                    // putStringArrayList takes an ArrayList, so the products are copied into one.
                    putStringArrayList(KEY_EDITORIAL_PRODUCTS, ArrayList(it.products))
                }
            }
        }
    }
}
