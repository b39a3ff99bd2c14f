/*
 * Lets callers get a child fragment manager without the exception childFragmentManager throws on a
 * fragment with no host, by checking isAdded first.
 */
package fi.selbenix.common.utils

import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager

object CompatUtils {
    /** The fragment's child fragment manager, or null while the fragment is not attached. */
    fun getCompatFragmentManager(fragment: Fragment): FragmentManager? =
        if (fragment.isAdded) fragment.childFragmentManager else null
}
