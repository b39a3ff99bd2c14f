/*
 * Manages fragment navigation inside one container view and also shows consent views in that
 * container. A fragment can replace the current one with or without a back-stack entry, be added
 * on top with slide animations, be popped, or be removed explicitly with a one-shot close
 * callback. A back-stack listener registered at construction tells visible TabVisibility fragments
 * that they are visible again once the stack empties. invalidate unregisters that listener and
 * drops the manager, after which every navigation call does nothing.
 */
package fi.selbenix.maggio.library.ui

import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentTransaction
import fi.selbenix.common.Assertions
import fi.selbenix.common.privacypolicy.CmpPresentationHelper
import fi.selbenix.common.ui.tabbar.TabVisibility
import fi.selbenix.maggio.library.standalone.R

class FragmentPresenter(
    private val containerViewId: Int,
    private val containerView: ViewGroup,
    fragmentManager: FragmentManager
) : CmpPresentationHelper {
    private val onBackStackChangedListener: FragmentManager.OnBackStackChangedListener

    /**
     * Nulled by invalidate; every navigation method checks it, so they all become no-ops
     * afterwards.
     */
    private var fragmentManager: FragmentManager? = null
    /**
     * Invoked and then cleared by the next closeFragment, so each assignment fires at most once.
     */
    var closeCallback: (() -> Unit)? = null

    init {
        this.fragmentManager = fragmentManager

        onBackStackChangedListener = FragmentManager.OnBackStackChangedListener {
            // Refers to the constructor argument rather than the nullable field, so it does not
            // depend on invalidate having been called.
            if (fragmentManager.backStackEntryCount == 0) {
                fragmentManager.fragments.filter { it.isVisible }.forEach { fragment ->
                    if (fragment is TabVisibility) {
                        fragment.onTabVisibilityChanged(true)
                    }
                }
            }
        }

        fragmentManager.addOnBackStackChangedListener(onBackStackChangedListener)
    }

    fun invalidate() {
        fragmentManager?.removeOnBackStackChangedListener(onBackStackChangedListener)
        fragmentManager = null
    }

    fun popFragment() {
        Assertions.assertMainThread()

        fragmentManager?.let { fragmentManager ->
            fragmentManager.popBackStack()
        }
    }

    fun presentFragment(fragment: Fragment, tag: String) {
        Assertions.assertMainThread()

        fragmentManager?.let { fragmentManager ->
            val backStackRecord = fragmentManager.beginTransaction()
            backStackRecord.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN)
            backStackRecord.replace(containerViewId, fragment, tag)
            // Back navigation restores the replaced fragment.
            backStackRecord.addToBackStack(tag)
            backStackRecord.commit()
        }
    }

    fun presentModalFragment(fragment: Fragment, tag: String) {
        Assertions.assertMainThread()

        fragmentManager?.let { fragmentManager ->
            val backStackRecord = fragmentManager.beginTransaction()
            backStackRecord.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN)
            // There is no addToBackStack here, so popping cannot undo this replacement.
            backStackRecord.replace(containerViewId, fragment, tag)
            backStackRecord.commit()
        }
    }

    fun pushFragment(fragment: Fragment, tag: String) {
        Assertions.assertMainThread()

        fragmentManager?.let { fragmentManager ->
            val backStackRecord = fragmentManager.beginTransaction()
            backStackRecord.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN)
            // The arguments are enter, exit, pop-enter and pop-exit, so the new fragment slides in
            // upward and slides out downward when popped.
            backStackRecord.setCustomAnimations(
                R.anim.m_slide_fade_in_up,
                R.anim.m_fade_out,
                R.anim.m_fade_in,
                R.anim.m_slide_out_down
            )
            // Unlike replace, add keeps the fragment underneath in the container.
            backStackRecord.add(containerViewId, fragment, tag)
            backStackRecord.addToBackStack(tag)
            backStackRecord.commit()
        }
    }

    fun closeFragment(fragment: Fragment) {
        Assertions.assertMainThread()
        fragmentManager?.let { fragmentManager ->
            val backStackRecord = fragmentManager.beginTransaction()
            backStackRecord.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_CLOSE)
            backStackRecord.remove(fragment)
            // commitNow removes the fragment synchronously, so the callback runs only after it is
            // gone.
            backStackRecord.commitNow()
            closeCallback?.invoke()
            closeCallback = null
        }
    }

    fun isPresentingFragment(): Boolean {
        // Counts every child, including views added through showView, not just fragment views.
        return containerView.childCount > 0
    }

    // region CmpPresentationHelper
    /**
     * Add the given view to the container that displays the Fragments.
     *
     * @param view The view to add.
     */
    override fun showView(view: View) {
        Assertions.assertMainThread()
        // A view that already has a parent is left untouched, so repeated calls add it only once.
        if (view.parent == null) {
            // Fresh params are set because the view may have none yet; both dimensions are then
            // made to fill the container.
            view.layoutParams = ViewGroup.LayoutParams(0, 0)
            view.layoutParams.height = ViewGroup.LayoutParams.MATCH_PARENT
            view.layoutParams.width = ViewGroup.LayoutParams.MATCH_PARENT
            view.bringToFront()
            view.requestLayout()
            containerView.addView(view)
        }
    }

    /**
     * Remove the given view from the container that displays the Fragments.
     *
     * @param view The view that must be removed.
     */
    override fun removeView(view: View) {
        Assertions.assertMainThread()
        if (view.parent != null) {
            containerView.removeView(view)
        }
    }
    // endregion
}
