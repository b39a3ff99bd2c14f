/*
 * Drawer-based tab navigator: the top bar shows an app logo on page 0 or the current page's title
 * otherwise, and a menu button opens a side list of all tabs that pages a ViewPager when a row is
 * picked. Child views are looked up in onFinishInflate, so setTabTitleProvider and setTheme need
 * inflation done first. setViewPager should come before setTabTitleProvider, because the menu
 * button and the first title read the pager's current item and fall back to 0 when no pager is
 * set. Page selection on the pager drives showTitle, and taps on the title go to the scroll-to-top
 * listener.
 */
package fi.selbenix.maggio.library.ui.tabs

import android.content.Context
import android.graphics.drawable.Drawable
import android.util.AttributeSet
import android.util.TypedValue
import android.view.LayoutInflater
import android.view.View
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.TextView
import androidx.drawerlayout.widget.DrawerLayout
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager.widget.ViewPager
import fi.selbenix.maggio.library.standalone.R
import fi.selbenix.maggio.library.ui.view.TapToScrollToTopListener

class MenuTabNavigator @JvmOverloads constructor(
    context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0
) : DrawerLayout(context, attrs, defStyleAttr), TabNavigator {
    /**
     * Shown instead of a title on page 0; setAppLogo does not redraw, so a new logo appears at the
     * next showTitle call.
     */
    private var appLogo: Drawable? = null
    /**
     * When true, setTheme tints the logo with the title text color.
     */
    private var colorizeAppLogo = false
    private var viewPager: ViewPager? = null
    private var tabTitleProvider: TabTitleProvider? = null
    private var topScrollListener: TapToScrollToTopListener? = null

    private lateinit var toolbar: View
    private lateinit var tabTitleImageView: ImageView
    private lateinit var tabTitleView: TextView
    private lateinit var menuButton: ImageButton
    private lateinit var tabsListView: RecyclerView
    private lateinit var tabListManager: TabListManager

    override fun onFinishInflate() {
        super.onFinishInflate()
        toolbar = findViewById(R.id.library_top_bar)
        menuButton = findViewById(R.id.m_tabs_toc_button)
        tabsListView = findViewById(R.id.m_tabs_toc_list_view)
        tabTitleView = findViewById(R.id.m_tab_title_view)
        tabTitleImageView = findViewById(R.id.m_tab_title_image_view)

        // Both title views forward taps; with no listener set, a tap does nothing.
        tabTitleView.setOnClickListener { topScrollListener?.onTapToScrollToTop() }
        tabTitleImageView.setOnClickListener { topScrollListener?.onTapToScrollToTop() }

        val layoutManager = LinearLayoutManager(context)
        layoutManager.orientation = RecyclerView.VERTICAL
        tabsListView.layoutManager = layoutManager
    }

    override fun setOnPageChangeListener(onPageChangeListener: ViewPager.OnPageChangeListener) {
        // Has an effect only after setViewPager; with no pager the listener is not kept.
        viewPager?.addOnPageChangeListener(onPageChangeListener)
    }

    override fun setTabTitleProvider(tabTitleProvider: TabTitleProvider) {
        this.tabTitleProvider = tabTitleProvider
        val layoutInflater = LayoutInflater.from(context)
        // A new TabListManager is built on each call; picking a drawer row pages the pager with
        // smooth scrolling, and the manager then closes the drawer.
        tabListManager =
            TabListManager(tabsListView, this, tabTitleProvider, layoutInflater) { index ->
                viewPager?.setCurrentItem(
                    index, /* smoothScroll = */ true
                )
            }
        // The list is scrolled to the current page before opening, so the active tab is in view.
        menuButton.setOnClickListener { tabListManager.openDrawer(viewPager?.currentItem ?: 0) }
        showTitle(viewPager?.currentItem ?: 0)
    }

    override fun setTheme(theme: TabNavigatorTheme) {
        toolbar.setBackgroundColor(theme.backgroundColor)
        menuButton.setColorFilter(theme.selectedIndicatorColor)
        tabTitleView.setTextColor(theme.selectedItemTitleStyle.color.colorForCurrentTheme(context))
        tabTitleView.typeface = theme.selectedItemTitleStyle.typeface
        tabTitleView.setTextSize(
            TypedValue.COMPLEX_UNIT_SP, theme.selectedItemTitleStyle.textSizeSP
        )

        // colorizeAppLogo is read only here, so setAppLogo must run before setTheme for its flag
        // to apply.
        if (colorizeAppLogo) {
            tabTitleImageView.setColorFilter(theme.selectedItemTitleStyle.color.colorForCurrentTheme(context))
        } else {
            tabTitleImageView.clearColorFilter()
        }
    }

    fun setAppLogo(appLogo: Drawable, colorizeAppLogo: Boolean) {
        this.colorizeAppLogo = colorizeAppLogo
        this.appLogo = appLogo
    }

    override fun setViewPager(viewPager: ViewPager) {
        // The identity check keeps a repeated call with the same pager from adding a second
        // selection listener.
        if (viewPager !== this.viewPager) {
            viewPager.addOnPageChangeListener(object : ViewPager.OnPageChangeListener {
                override fun onPageScrolled(
                    position: Int, positionOffset: Float, positionOffsetPixels: Int
                ) = Unit

                override fun onPageSelected(position: Int) {
                    showTitle(position)
                }

                override fun onPageScrollStateChanged(state: Int) = Unit
            })
            this.viewPager = viewPager
        }
    }

    private fun showTitle(position: Int) {
        // Page 0 shows the logo alone; any other page hides the logo and shows the provider's
        // title for that position.
        if (position == 0) {
            tabTitleImageView.visibility = View.VISIBLE
            tabTitleView.visibility = View.GONE
            tabTitleImageView.setImageDrawable(appLogo)
        } else {
            // Without a provider, the title views are left as they were.
            val tabTitleProvider = tabTitleProvider ?: return
            tabTitleImageView.visibility = View.GONE
            tabTitleView.visibility = View.VISIBLE
            tabTitleView.text = tabTitleProvider.getTitle(position)
        }
    }

    override fun setTapToScrollToTopListener(listener: TapToScrollToTopListener) {
        this.topScrollListener = listener
    }
}
