/*
 * Hosts one tab's navigation stack in its own child fragment manager. The root fragment is placed
 * without a back-stack entry when the view is created, and later fragments replace it with
 * back-stack entries. The first such commit id is recorded so that popToRoot can unwind to it. The
 * tab id travels in the arguments bundle, while the root fragment is kept only in a field that is
 * cleared in onDestroy. A back press is offered first to visible nested TabFragments and then to
 * this fragment's own back stack.
 */
package fi.selbenix.common.ui.tabbar

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentTransaction
import androidx.lifecycle.viewmodel.CreationExtras
import fi.selbenix.common.Assertions
import fi.selbenix.common.R

open class TabFragment : Fragment(), TabVisibility {
    private var fragment: Fragment? = null
    /**
     * Holds the commit id of the first back-stack transaction since the last pop to root.
     */
    private var rootId: Int? = null
    var tabId: Int? = null
        private set

    override val defaultViewModelCreationExtras: CreationExtras
        get() = CreationExtras.Empty

    fun onBackPressed(): Boolean {
        val childFragmentManager = childFragmentManager
        // Nested TabFragments get the first chance. After that, one entry is popped only if this
        // fragment has the user-visible hint and entries exist.
        return handleBackPressed(childFragmentManager) ||
            if (userVisibleHint && childFragmentManager.backStackEntryCount > 0) {
                childFragmentManager.popBackStack()
                true
            } else {
                false
            }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // getInt returns 0 when the key is missing, so tabId is null only when there are no
        // arguments.
        tabId = arguments?.getInt(TABS_KEY)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val view = inflater.inflate(R.layout.richie_tab_fragment, container, false)
        val fragment: Fragment? = fragment
        if (fragment != null) {
            replaceFragment(fragment, addToBackStack = false)
        }
        return view
    }

    override fun onDestroy() {
        fragment = null
        super.onDestroy()
    }

    override fun onTabVisibilityChanged(visible: Boolean) {
        Assertions.assertMainThread()

        // childFragmentManager throws when the fragment is not attached, so the root fragment
        // field is used instead. The first child is treated as the one that is shown.
        val current: Fragment? = try {
            childFragmentManager.fragments.firstOrNull()
        } catch (e: Exception) {
            fragment
        }

        (current as? TabVisibility)?.onTabVisibilityChanged(visible)

        if (visible) {
            current?.onResume()
        }
    }

    fun popToRoot() {
        Assertions.assertMainThread()

        rootId?.let {
            // Example: the root is placed with commit() returning a negative id, then opening a
            // screen commits with id 5. Popping inclusively to 5 removes that screen and
            // everything above it, which leaves the root.
            childFragmentManager.popBackStackImmediate(it, FragmentManager.POP_BACK_STACK_INCLUSIVE)
            rootId = null
        }
    }

    fun replaceFragment(fragment: Fragment, addToBackStack: Boolean) {
        Assertions.assertMainThread()

        childFragmentManager.run {
            beginTransaction().apply {
                replace(R.id.tab_fragment_container, fragment)

                if (addToBackStack) {
                    setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN)
                    addToBackStack(null)
                }

                // commit returns a back-stack id only when addToBackStack was called and a
                // negative number otherwise, so placing the root never sets rootId.
                val current = commit()
                if (rootId == null && current >= 0) {
                    rootId = current
                }
            }
        }
    }

    companion object {

        private const val TABS_KEY = "tab"

        fun create(fragment: Fragment, tab: ITab): TabFragment {
            return TabFragment().apply {
                this.fragment = fragment
                this.arguments = Bundle().apply {
                    putInt(TABS_KEY, tab.id)
                }
            }
        }

        fun handleBackPressed(fragmentManager: FragmentManager): Boolean {
            Assertions.assertMainThread()
            // nothing to handle while the library isn't visible
            if (!LibraryVisibilityTracker.isLibraryVisible) {
                return false
            }

            // The first visible TabFragment that consumes the press ends the search. Its own
            // onBackPressed repeats this scan for deeper nested tabs.
            for (fragment in fragmentManager.fragments) {
                if (fragment.isVisible && fragment is TabFragment && fragment.onBackPressed()) {
                    return true
                }
            }
            return false
        }
    }
}
