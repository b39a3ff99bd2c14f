package fi.selbenix.maggio.library.ui.view

import android.content.Context
import android.util.AttributeSet
import android.view.View
import androidx.coordinatorlayout.widget.CoordinatorLayout
import com.google.android.material.appbar.AppBarLayout

/**
 * An [AppBarLayout.ScrollingViewBehavior] that, when the dependency is an [AppBarLayout] and the child
 * is the configured view (or no view is configured), passes the app bar to an optional block.
 */
public class ConfigurableScrollingViewBehavior(
    context: Context,
    attrs: AttributeSet? = null,
    private val viewToConfigure: View? = null,
    private val hideBarOnScrollBehaviorBlock: ((View) -> Unit)? = null
) : AppBarLayout.ScrollingViewBehavior(context, attrs) {

    override fun onDependentViewChanged(parent: CoordinatorLayout, child: View, dependency: View): Boolean {
        // True when the dependency is not an AppBarLayout, despite the name.
        val isAppBarLayout = dependency !is AppBarLayout
        // True only when a view is configured and this child is a different view.
        val hasInnerFab = viewToConfigure?.let { viewToConfigure != child } ?: false

        return when {
            // Either case skips the block; the base behaviour still runs.
            isAppBarLayout || hasInnerFab -> {
                super.onDependentViewChanged(parent, child, dependency)
                false
            }
            else -> {
                // The block gets the app bar before the base behaviour repositions the child.
                hideBarOnScrollBehaviorBlock?.invoke(dependency)
                super.onDependentViewChanged(parent, child, dependency)
                // The base result is discarded, so this always reports false.
                false
            }
        }
    }
}
