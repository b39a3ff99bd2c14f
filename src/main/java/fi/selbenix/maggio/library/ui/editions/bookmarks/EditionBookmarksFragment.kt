/*
 * Shows the user's bookmarked editions in a list. The view binding is inflated first. Once the
 * view exists, a coroutine tied to the view lifecycle fetches the bookmarks provider and builds an
 * EditionBookmarksController from it. After that, resume, configuration changes and scroll resets
 * are passed to the controller or the binding. Until that coroutine has created the controller,
 * every controller call is a no-op.
 */
package fi.selbenix.maggio.library.ui.editions.bookmarks

import android.content.res.Configuration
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
import fi.selbenix.maggio.library.editions.EditionsInteractiveOpener
import fi.selbenix.maggio.library.standalone.databinding.FragmentEditionBookmarksBinding
import fi.selbenix.maggio.library.ui.ScrollableFragment
import fi.selbenix.maggio.library.util.scrollRecyclerViewToTop
import kotlinx.coroutines.launch

internal class EditionBookmarksFragment : Fragment(), ScrollableFragment {

    /**
     * Read once from the shared holder when the fragment is constructed, then passed to the
     * controller.
     */
    private var localeContext: LocaleContext = LocaleContextHolder.INSTANCE.localeContext
    private var binding: FragmentEditionBookmarksBinding? = null
    private var controller: EditionBookmarksController? = null

    /**
     * View models requested from this fragment get no creation extras.
     */
    override val defaultViewModelCreationExtras: CreationExtras
        get() = CreationExtras.Empty

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?,
    ): View {
        // attachToRoot is false because the fragment manager attaches the returned root. The
        // binding is kept for the controller and for scrolling.
        return FragmentEditionBookmarksBinding.inflate(inflater, container, false)
            .also { binding = it }
            .root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // Stops when the fragment is detached or the view was never inflated. In that case no
        // controller is built.
        val context = context ?: return
        val binding = binding ?: return

        // Runs in the view lifecycle scope, so it is cancelled if the view is destroyed before the
        // provider arrives.
        viewLifecycleOwner.lifecycleScope.launch {
            // A failed or empty result leaves the controller null for this view.
            val bookmarksProvider = Provider.bookmarksProvider.single.valueResult().getOrNull()?.value
                ?: return@launch

            // The bookmarks provider fills two of the controller's roles.
            controller = EditionBookmarksController(
                context,
                binding,
                bookmarksProvider,
                bookmarksProvider,
                localeContext,
                EditionsInteractiveOpener(),
                viewLifecycleOwner.lifecycleScope,
            )
        }
    }

    override fun onResume() {
        super.onResume()
        // Does nothing until the coroutine in onViewCreated has created the controller.
        controller?.load()
    }

    override fun onDestroyView() {
        super.onDestroyView()

        // Releases the view-bound objects so that they do not outlive the destroyed view.
        binding = null
        controller = null
    }

    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
        controller?.onConfigurationChanged()
    }

    override fun resetScroll() {
        scrollRecyclerViewToTop(binding?.recyclerView)
    }
}
