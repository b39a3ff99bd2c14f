/*
 * Hosts the downloaded-editions screen. It inflates the view binding and then asynchronously
 * obtains the EditionsStandalone instance. With it, it builds a DownloadedEditionsController tied
 * to the view lifecycle scope. Binding and controller are cleared in onDestroyView, so both live
 * only while the view exists.
 */
package fi.selbenix.maggio.library.ui.editions.downloads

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
import fi.selbenix.maggio.library.standalone.databinding.FragmentDownloadedEditionsBinding
import fi.selbenix.maggio.library.ui.ScrollableFragment
import fi.selbenix.maggio.library.util.scrollRecyclerViewToTop
import kotlinx.coroutines.launch

class DownloadedEditionsFragment : Fragment(), ScrollableFragment {
    /**
     * Captured once from the holder when the fragment is constructed.
     */
    private var localeContext: LocaleContext = LocaleContextHolder.localeContext
    private var controller: DownloadedEditionsController? = null
    private var binding: FragmentDownloadedEditionsBinding? = null

    /**
     * Supplies empty creation extras instead of the fragment's default ones.
     */
    override val defaultViewModelCreationExtras: CreationExtras
        get() = CreationExtras.Empty

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?,
    ): View {
        binding = FragmentDownloadedEditionsBinding.inflate(inflater, container, false)
        return requireNotNull(binding).root
    }

    override fun onDestroyView() {
        super.onDestroyView()
        binding = null
        controller = null
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // Returns without building a controller if the fragment is detached or the binding is
        // missing.
        val context = context ?: return
        val binding = binding ?: return

        // Uses the view lifecycle scope, so the wait is cancelled if the view is destroyed first;
        // if the result holds no value, no controller is created.
        viewLifecycleOwner.lifecycleScope.launch {
            Provider.editionsStandalone.single.valueResult().getOrNull()?.value?.let { editionsStandalone ->
                controller = DownloadedEditionsController(context, binding, editionsStandalone, viewLifecycleOwner.lifecycleScope, localeContext)
            }
        }
    }

    override fun resetScroll() {
        // Passes null to the helper once the view has been destroyed.
        scrollRecyclerViewToTop(binding?.recyclerView)
    }
}
