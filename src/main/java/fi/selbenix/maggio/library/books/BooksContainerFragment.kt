/*
 * Hosts the book library inside a tab, built through create, which stores tab identifiers in the
 * arguments; they are mapped lazily to tabs. onCreate builds the UserProfile and onCreateView
 * inflates the binding. onViewCreated then asks Provider for the library controller and, if
 * present, wires a BooksTopBarController whose book-button clicks are subscribed into disposeBag
 * before the library is shown in the binding's root. Tab visibility and view teardown are
 * forwarded to the controller, and onDestroy disposes the bag.
 */
package fi.selbenix.maggio.library.books

import android.app.Activity
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import androidx.lifecycle.viewmodel.CreationExtras
import fi.selbenix.booklibraryui.BookLibraryController
import fi.selbenix.common.Optional
import fi.selbenix.common.promise.ProviderSingleWrapper
import fi.selbenix.common.rx.disposeIn
import fi.selbenix.common.rx.subscribeBy
import fi.selbenix.common.ui.tabbar.TabVisibility
import fi.selbenix.maggio.library.Provider
import fi.selbenix.maggio.library.UserProfile
import fi.selbenix.maggio.library.standalone.databinding.MFragmentBooksBinding
import io.reactivex.disposables.CompositeDisposable

public class BooksContainerFragment : Fragment(), TabVisibility {
    private var binding: MFragmentBooksBinding? = null
    private var userProfile: UserProfile? = null

    /**
     * Identifiers for which tabFromIdentifier yields null are dropped; missing arguments or a
     * missing key give an empty list.
     */
    private val tabs by lazy {
        arguments
            ?.getStringArrayList(KEY_TABS)
            ?.mapNotNull { s -> BooksConfigKt.tabFromIdentifier(s) }
            .orEmpty()
    }
    private val bookLibraryController: ProviderSingleWrapper<Optional<BookLibraryController>> =
        Provider.bookLibraryController
    /**
     * Cleared per view in onDestroyView so it can take new subscriptions when the view is
     * recreated, and disposed only in onDestroy.
     */
    private val disposeBag = CompositeDisposable()

    /**
     * Replaces the fragment's default creation extras with empty ones.
     */
    override val defaultViewModelCreationExtras: CreationExtras get() = CreationExtras.Empty

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        userProfile = UserProfile.newInstance(requireContext())
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        binding = MFragmentBooksBinding.inflate(inflater, container, false)
        return binding!!.root
    }

    override fun onDestroy() {
        disposeBag.dispose()
        super.onDestroy()
    }

    override fun onDestroyView() {
        val act = context as? Activity ?: return
        bookLibraryController.get { (value) -> value?.onDestroyView(act) }
        // clear rather than dispose, because the fragment and its bag outlive this view.
        disposeBag.clear()
        super.onDestroyView()
    }

    override fun onTabVisibilityChanged(isVisible: Boolean) {
        bookLibraryController.get { (value) ->
            value?.setLibraryVisible(isVisible)
        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Any missing activity, binding or profile ends setup without showing the library.
        val act = context as? Activity ?: return
        val binding = binding ?: return
        val userProfile = userProfile ?: return

        bookLibraryController.get { (value) ->
            value?.let { bookLibraryController ->
                val actionBarProvider = BooksTopBarController(act, userProfile)
                // Only clicks passing isBookButtonClick reach the handler; handleButtonClick(act)
                // is evaluated once and its result receives every such click.
                actionBarProvider.onButtonClicked.filter { buttonClick ->
                    buttonClick.isBookButtonClick()
                }.subscribeBy(
                    onNext = handleButtonClick(act),
                ).disposeIn(disposeBag)
                // When no identifier mapped to a tab, the library is not shown.
                bookLibraryController.showLibraryInView(
                    activity = act,
                    libraryContainer = binding.root,
                    childFragmentManager = childFragmentManager,
                    preferredTabs = tabs,
                    preferredDefaultTab = tabs.firstOrNull() ?: return@let,
                    actionBarProvider = actionBarProvider,
                )
            }
        }
    }

    public companion object {
        private const val KEY_TABS = "tabs"

        fun create(tabs: List<String>): BooksContainerFragment {
            val fragment = BooksContainerFragment()

            val args = Bundle()
            // Bundle stores an ArrayList, so the list is copied; order is kept, making the first
            // mapped tab the default one.
            args.putStringArrayList(KEY_TABS, ArrayList(tabs))
            fragment.arguments = args

            return fragment
        }
    }
}
