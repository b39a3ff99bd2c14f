/*
 * Lays out three strips inside a horizontal LinearLayout: the left and right groups wrap their
 * tabs, and the centre group sits in a HorizontalScrollView that takes the rest of the width.
 * setViewPager subscribes to the pager's page changes, setTabTitleProvider rebuilds every tab view
 * and files it under its group, and setTheme sets the colours. Each of these, and every page
 * selection, ends in updateTabs, which restyles all tabs from selectedPosition and the theme. The
 * pager, titles and theme may arrive in any order; until a theme is set, text tabs only get
 * default padding.
 */
package fi.selbenix.maggio.library.ui.tabs

import android.content.Context
import android.graphics.Canvas
import android.graphics.ColorFilter
import android.graphics.Paint
import android.graphics.PixelFormat
import android.graphics.drawable.Drawable
import android.util.AttributeSet
import android.util.TypedValue
import android.view.Gravity
import android.view.View
import android.widget.HorizontalScrollView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.viewpager.widget.ViewPager
import fi.selbenix.maggio.library.ui.view.TapToScrollToTopListener

/**
 * The horizontal tab strip of the section swiper: one title per page, the selected one marked by
 * an indicator bar. Tabs of the left and right groups stay pinned at the ends; the centre group
 * scrolls. A tap on a tab shows its page, a tap on the selected tab scrolls that page to the top.
 */
class SlidingTabLayout @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) :
    LinearLayout(context, attrs), TabNavigator {

    private val leftGroup = LinearLayout(context)
    private val centerScroll = HorizontalScrollView(context)
    private val centerGroup = LinearLayout(context)
    private val rightGroup = LinearLayout(context)
    /**
     * Holds every tab in page order, whatever its group, so an index here is a pager position.
     */
    private val tabViews = mutableListOf<View>()

    private var viewPager: ViewPager? = null
    private var tabTitleProvider: TabTitleProvider? = null
    private var theme: TabNavigatorTheme? = null
    private var tapToScrollToTopListener: TapToScrollToTopListener? = null
    /**
     * Mirrors the pager's current page. It is updated on each page selection and whenever a pager
     * is set.
     */
    private var selectedPosition = 0

    /**
     * A single instance, so it can be removed from an earlier pager when a different one is set.
     */
    private val pageChangeListener = object : ViewPager.SimpleOnPageChangeListener() {
        override fun onPageSelected(position: Int) {
            selectedPosition = position
            updateTabs()
        }
    }

    init {
        orientation = HORIZONTAL
        gravity = Gravity.CENTER_VERTICAL
        centerScroll.isHorizontalScrollBarEnabled = false
        // When the centre tabs are narrower than the scroll view, the centre group is stretched to
        // fill it.
        centerScroll.isFillViewport = true
        centerScroll.addView(centerGroup, LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT))
        addView(leftGroup, LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT))
        // With zero width and weight 1, the centre takes whatever width the left and right groups
        // leave.
        addView(centerScroll, LayoutParams(0, LayoutParams.MATCH_PARENT, 1f))
        addView(rightGroup, LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT))
    }

    override fun setViewPager(viewPager: ViewPager) {
        // The identity check keeps the listener from being added twice to the same pager.
        if (viewPager !== this.viewPager) {
            this.viewPager?.removeOnPageChangeListener(pageChangeListener)
            viewPager.addOnPageChangeListener(pageChangeListener)
            this.viewPager = viewPager
        }
        // This is read even when the pager is the same one, because its current page may have
        // moved.
        selectedPosition = viewPager.currentItem
        // The pager is set again when its pages change, so the titles are read again.
        tabTitleProvider?.let { setTabTitleProvider(it) } ?: updateTabs()
    }

    /**
     * Like MenuTabNavigator, the listener goes to the pager already set; without one it is dropped.
     */
    override fun setOnPageChangeListener(onPageChangeListener: ViewPager.OnPageChangeListener) {
        // The listener stays on that pager if a different one is set later, and nothing here
        // removes it.
        viewPager?.addOnPageChangeListener(onPageChangeListener)
    }

    override fun setTabTitleProvider(tabTitleProvider: TabTitleProvider) {
        this.tabTitleProvider = tabTitleProvider
        // Every rebuild starts from empty groups, so tabs from a previous provider never linger.
        leftGroup.removeAllViews()
        centerGroup.removeAllViews()
        rightGroup.removeAllViews()
        tabViews.clear()
        for (position in 0 until tabTitleProvider.count) {
            val tabView: View = tabTitleProvider.getTitleView(position) ?: TextView(context)
            // A TextView supplied by the provider keeps its own text; only an empty one gets the
            // provider's title.
            if (tabView is TextView && tabView.text.isNullOrEmpty()) {
                tabView.text = tabTitleProvider.getTitle(position)
            }
            (tabView.parent as? LinearLayout)?.removeView(tabView)
            // The loop's position is captured, so each tab reports its own page.
            tabView.setOnClickListener { onTabTapped(position) }
            // TAB_GROUP_LEFT and TAB_GROUP_RIGHT are pinned at the ends; any other group,
            // including a null from a Java provider, goes to the scrolling centre.
            val group = when (tabTitleProvider.getTabGroup(position)) {
                TabGroup.TAB_GROUP_LEFT -> leftGroup
                TabGroup.TAB_GROUP_RIGHT -> rightGroup
                else -> centerGroup
            }
            group.addView(tabView, LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT))
            tabViews.add(tabView)
        }
        updateTabs()
    }

    override fun setTheme(theme: TabNavigatorTheme) {
        this.theme = theme
        setBackgroundColor(theme.backgroundColor)
        updateTabs()
    }

    override fun setTapToScrollToTopListener(listener: TapToScrollToTopListener) {
        tapToScrollToTopListener = listener
    }

    private fun onTabTapped(position: Int) {
        // Taps are ignored until a pager is set. A tap on the current page asks for scroll-to-top;
        // any other tap animates to that page.
        val pager = viewPager ?: return
        if (pager.currentItem == position) {
            tapToScrollToTopListener?.onTapToScrollToTop()
        } else {
            pager.setCurrentItem(position, true)
        }
    }

    /**
     * Converts dp to pixels and truncates. For example, 16dp at density 2.0 gives 32px.
     */
    private fun dp(value: Float): Int =
        TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, value, resources.displayMetrics).toInt()

    private fun updateTabs() {
        val theme = theme
        tabViews.forEachIndexed { position, tabView ->
            val selected = position == selectedPosition
            tabView.isSelected = selected
            if (theme != null) {
                // The bottom padding includes the indicator's thickness, so the bar sits below the
                // content. For example, a bottom padding of 8 and a thickness of 3 at density 2.0
                // give 16 + 6 = 22px.
                tabView.setPadding(dp(16f), dp(theme.tabBarViewTopPadding.toFloat()), dp(16f),
                    dp(theme.tabBarViewBottomPadding.toFloat()) + dp(theme.selectedIndicatorThickness))
                // Only the selected tab gets a background, a new IndicatorDrawable on each update;
                // the other tabs lose theirs.
                tabView.background = if (selected) {
                    IndicatorDrawable(theme.selectionViewBackgroundColor, theme.selectedIndicatorColor,
                        dp(theme.selectedIndicatorThickness))
                } else {
                    null
                }
                if (tabView is TextView) {
                    val style = if (selected) theme.selectedItemTitleStyle else theme.unselectedItemTitleStyle
                    tabView.typeface = style.typeface
                    tabView.setTextSize(TypedValue.COMPLEX_UNIT_SP, style.textSizeSP)
                    tabView.setTextColor(style.color(context))
                }
            } else if (tabView is TextView) {
                // Without a theme, only text tabs get a padding, 12dp vertically; other views keep
                // their own.
                tabView.setPadding(dp(16f), dp(12f), dp(16f), dp(12f))
            }
            if (tabView is TextView) {
                tabView.gravity = Gravity.CENTER
            }
        }
        // Keeps the selected tab of the scrolling group in view.
        tabViews.getOrNull(selectedPosition)?.takeIf { it.parent === centerGroup }?.let { tab ->
            centerScroll.post {
                // This centres the tab in the viewport. For example, a tab at left 500 with width
                // 100 in a 400-wide scroll view gives 500 - 150 = 350, so the tab's middle, 550,
                // lands at the viewport's middle. Targets past either end are clamped by the
                // scroll view.
                centerScroll.smoothScrollTo(tab.left - (centerScroll.width - tab.width) / 2, 0)
            }
        }
    }

    /**
     * The selected tab's background: its fill with the indicator bar along the bottom edge.
     */
    private class IndicatorDrawable(
        private val fillColor: Int,
        private val indicatorColor: Int,
        private val thickness: Int,
    ) : Drawable() {
        private val paint = Paint(Paint.ANTI_ALIAS_FLAG)

        override fun draw(canvas: Canvas) {
            // The whole bounds are filled first, then the bar is drawn over the bottom edge. With
            // a height of 48 and a thickness of 6, the bar covers y 42 to 48.
            val bounds = bounds
            paint.color = fillColor
            canvas.drawRect(bounds, paint)
            paint.color = indicatorColor
            canvas.drawRect(bounds.left.toFloat(), (bounds.bottom - thickness).toFloat(),
                bounds.right.toFloat(), bounds.bottom.toFloat(), paint)
        }

        override fun setAlpha(alpha: Int) {
            // Alpha and the colour filter act on the one shared paint, so they apply to both the
            // fill and the bar.
            paint.alpha = alpha
        }

        override fun setColorFilter(colorFilter: ColorFilter?) {
            paint.colorFilter = colorFilter
        }

        @Deprecated("Deprecated in Java")
        override fun getOpacity(): Int = PixelFormat.TRANSLUCENT
    }
}
