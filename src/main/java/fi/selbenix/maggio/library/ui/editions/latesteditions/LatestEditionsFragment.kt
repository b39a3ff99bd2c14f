/*
 * Hosts the latest editions screen as a tab fragment that reads its configuration and tab position
 * from its arguments. onCreateView inflates the binding; onViewCreated then fetches the editions
 * component and the user's colour configuration in the view lifecycle scope and builds the
 * controller, which does all data loading and rendering. If any required piece is missing, no
 * controller is built. onDestroyView drops both the binding and the controller, since they refer
 * to the destroyed view.
 */
package fi.selbenix.maggio.library.ui.editions.latesteditions

import android.os.Build
import android.os.Bundle
import android.os.Parcelable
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
import fi.selbenix.maggio.library.model.TabConfiguration
import fi.selbenix.maggio.library.standalone.databinding.FragmentLatestEditionsBinding
import fi.selbenix.maggio.library.ui.ScrollableFragment
import fi.selbenix.maggio.library.ui.TabConfigEquality
import kotlinx.coroutines.launch

public class LatestEditionsFragment : Fragment(), ScrollableFragment, TabConfigEquality {
    /**
     * Stays -1 when the arguments lack a position.
     */
    override var position: Int = 0
        private set

    private var binding: FragmentLatestEditionsBinding? = null

    internal var controller: LatestEditionsController? = null
    private var config: LatestEditionsFragmentConfig? = null

    /**
     * Read when the controller is built in onViewCreated, so replacing it only takes effect if
     * done before then.
     */
    internal var localeContext: LocaleContext = LocaleContextHolder.getLocaleContext()

    override val defaultViewModelCreationExtras: CreationExtras
        get() = CreationExtras.Empty

    /**
     * A tab whose configuration names the same main and secondary product tags, in order, matches
     * this fragment.
     */
    public override fun matches(tabConfiguration: TabConfiguration): Boolean {
        // Gives false before onCreate has run or when the config argument was missing or of
        // another type.
        val config = config ?: return false
        return config.mainProducts == tabConfiguration.mainProductTags?.toList() &&
            config.secondaryProducts == tabConfiguration.secondaryProductTags?.toList()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val args = requireArguments()
        position = args.getInt(KEY_POSITION, -1)

        // From API 33 the typed lookup is used; older versions use the untyped call with a safe
        // cast, so a value of the wrong type leaves config null rather than throwing.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            config = args.getParcelable(KEY_CONFIG, LatestEditionsFragmentConfig::class.java)
        } else {
            @Suppress("DEPRECATION")
            config = args.getParcelable<Parcelable>(KEY_CONFIG) as? LatestEditionsFragmentConfig
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?,
    ): View {
        FragmentLatestEditionsBinding.inflate(inflater, container, false).also { binding ->
            this.binding = binding
        }

        // The binding was just assigned above, so the assertion cannot fail here.
        return binding!!.getRoot()
    }

    override fun onDestroyView() {
        super.onDestroyView()

        binding = null
        // The controller's collections were launched in the view lifecycle scope, which is
        // cancelled with the view, so clearing the reference is enough.
        controller = null
    }

    override fun onViewCreated(
        view: View,
        savedInstanceState: Bundle?,
    ) {
        super.onViewCreated(view, savedInstanceState)

        // Any missing piece leaves the view without a controller and without data.
        val context = this.context ?: return
        val config = this.config ?: return
        val binding = this.binding ?: return

        viewLifecycleOwner.lifecycleScope.launch {
            // If either lookup fails or gives no value, the coroutine ends and no controller is
            // made.
            val editionsStandalone = Provider.editionsStandalone.single.valueResult().getOrNull()?.value
                ?: return@launch
            val profile = Provider.userProfile.single.valueResult().getOrNull()
            val colorsConfiguration =
                profile?.uiConfiguration?.colorsConfiguration ?: return@launch
            // The controller's flows run as children of this coroutine and end when the fragment's
            // view lifecycle scope is cancelled.
            controller =
                LatestEditionsController(
                    context = context,
                    colorsConfig = colorsConfiguration,
                    binding = binding,
                    config = config,
                    editionsStandalone = editionsStandalone,
                    scope = this,
                    localeContext = localeContext,
                )
        }
    }

    override fun resetScroll() {
        val scrollView = binding?.mLatestIssuesScrollView
        // Scrolls by the negative of the current offset, back to the origin: at scrollX 0 and
        // scrollY 400 it calls smoothScrollBy(0, -400). Without a binding it does nothing.
        scrollView?.smoothScrollBy((0 - scrollView.scrollX), 0 - scrollView.scrollY)
    }

    public companion object {
        private const val KEY_CONFIG = "config"
        private const val KEY_POSITION = "position"

        /**
         * Stores the config and position in the arguments bundle so that onCreate can read them
         * back, including after the fragment is recreated.
         */
        @JvmStatic
        public fun newInstance(
            config: LatestEditionsFragmentConfig,
            position: Int,
        ): LatestEditionsFragment {
            return LatestEditionsFragment().also {
                it.arguments =
                    Bundle().also { args ->
                        args.putParcelable(KEY_CONFIG, config)
                        args.putInt(KEY_POSITION, position)
                    }
            }
        }
    }
}
