package fi.selbenix.maggio.library.ui.view

import android.content.Context
import android.util.AttributeSet
import androidx.core.widget.NestedScrollView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout

/**
 * Implements "chaining" support to make [SwipeRefreshLayout] works correctly when
 * it wraps "normal" scrollable view type. Note that this has to be used only if
 * there is no direct support for target view, such as [RecyclerView].
 *
 * Insert, for example, [NestedScrollView] to the wrapper (layout) and Android
 * automatically takes care of rendering proper progress indicator on pull.
 */
internal class SwipeRefreshLayoutScrollViewWrapper @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : SwipeRefreshLayout(context, attrs) {

    /**
     * Must be assigned. While it is null, the child always reports it can scroll up, so
     * pull-to-refresh never starts.
     */
    var scrollView: NestedScrollView? = null

    override fun canChildScrollUp(): Boolean {
        // Refresh is allowed only when the wrapped view is scrolled to the very top (scrollY 0).
        return !(scrollView?.let { scrollView -> scrollView.scrollY == 0 } ?: false)
    }

}
