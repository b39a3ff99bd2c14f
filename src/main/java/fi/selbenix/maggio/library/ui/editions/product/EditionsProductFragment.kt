/*
 * Shows the editions for one set of product tags as a tab page and passes scroll requests on to a
 * controller. newInstance packs the tags and the tab position into the arguments, and onCreate
 * reads them back along with a new UserProfile. onCreateView inflates and keeps the binding.
 * onViewCreated then fetches the standalone editions value from Provider in a coroutine and builds
 * an EditionsProductController over that binding, but only when that value and the UI
 * configuration are both present. onDestroyView drops the binding and the controller, so scroll
 * requests that arrive before the controller exists or after the view is gone do nothing.
 */
package fi.selbenix.maggio.library.ui.editions.product

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import androidx.lifecycle.lifecycleScope
import androidx.lifecycle.viewmodel.CreationExtras
import fi.selbenix.common.rx.valueResult
import fi.selbenix.editions.internal.util.LocaleContext
import fi.selbenix.editions.internal.util.LocaleContextHolder
import fi.selbenix.maggio.library.Provider
import fi.selbenix.maggio.library.UserProfile
import fi.selbenix.maggio.library.model.TabConfiguration
import fi.selbenix.maggio.library.standalone.databinding.MFragmentEditionsProductBinding
import fi.selbenix.maggio.library.ui.IssueViewDisplayer
import fi.selbenix.maggio.library.ui.ScrollableFragment
import fi.selbenix.maggio.library.ui.TabConfigEquality
import fi.selbenix.maggio.library.util.scrollRecyclerViewToTopWithCollapsibleSections
import kotlinx.coroutines.launch

public class EditionsProductFragment : Fragment(),
    TabConfigEquality,
    IssueViewDisplayer,
    ScrollableFragment {
    private var binding: MFragmentEditionsProductBinding? = null
    private var userProfile: UserProfile? = null
    private val localeContext: LocaleContext = LocaleContextHolder.getLocaleContext()
    private var controller: EditionsProductController? = null
    /**
     * Stays -1 when there are no arguments; the setter is private, so only onCreate changes it.
     */
    override var position: Int = -1
        private set
    private var productTags: List<String> = listOf()

    /**
     * Returning empty extras means default ViewModel factories receive nothing from this fragment,
     * not even its arguments bundle.
     */
    override val defaultViewModelCreationExtras: CreationExtras
        get() = CreationExtras.Empty

    override fun matches(tabConfiguration: TabConfiguration): Boolean {
        // List equality depends on order: tags ["a","b"] match only ["a","b"], not ["b","a"]. A
        // configuration with null tags never matches.
        return tabConfiguration.productTags?.asList() == productTags
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // When the fragment is detached, userProfile stays null, so onViewCreated later returns
        // before it builds a controller.
        val context = context ?: return
        userProfile = UserProfile.newInstance(context)
        productTags = arguments?.getStringArray(KEY_PRODUCT_TAG)?.asList() ?: emptyList()
        // getInt yields 0, not -1, when the bundle exists but lacks the key; -1 comes only from a
        // missing bundle.
        position = arguments?.getInt(KEY_POSITION) ?: -1
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?,
    ): View? {
        val binding = MFragmentEditionsProductBinding.inflate(inflater, container, false)
        this.binding = binding
        return binding.root
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // The view dies before the fragment does, and the controller holds the binding, so both
        // are cleared here.
        binding = null
        controller = null
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        val context = this.context ?: return
        val binding = this.binding ?: return
        val uiConfiguration = userProfile?.uiConfiguration ?: return
        val editionsDisplayConfig = userProfile?.appConfig?.libraryEditionsDisplayConfig

        // The view's lifecycle scope cancels this coroutine when the view is destroyed.
        viewLifecycleOwner.lifecycleScope.launch {
            // A failed or empty result leaves controller null.
            Provider.editionsStandalone.single.valueResult().getOrNull()?.value?.let {
                controller = EditionsProductController(
                    context,
                    it,
                    viewLifecycleOwner.lifecycleScope,
                    productTags,
                    localeContext,
                    binding,
                    uiConfiguration,
                    editionsDisplayConfig,
                )
            }
        }
    }

    override fun resetScroll() {
        scrollRecyclerViewToTopWithCollapsibleSections(binding?.mRecyclerView)
    }

    override fun scrollToDisplayIssue(uuid: String, completion: () -> Unit) {
        // Until the controller exists, the completion callback is never invoked.
        controller?.let { it.scrollToId(uuid, completion) }
    }

    companion object {

        private const val KEY_PRODUCT_TAG: String = "productTag"
        private const val KEY_POSITION: String = "position"

        fun newInstance(productTags: Array<String>, position: Int): EditionsProductFragment {
            val arguments = Bundle()
            arguments.putStringArray(KEY_PRODUCT_TAG, productTags)
            arguments.putInt(KEY_POSITION, position)

            val fragment = EditionsProductFragment()
            fragment.setArguments(arguments)
            return fragment
        }
    }
}
