/*
 * Binds a RecyclerView of tab titles as the drawer of a DrawerLayout, passes a picked row's index
 * to the callback and then closes the drawer. The drawer starts locked closed, so it opens only
 * through openDrawer; the listener unlocks it while it is open so it can be swiped shut, and locks
 * it again once it is closed.
 */
package fi.selbenix.maggio.library.ui.tabs

import android.graphics.Rect
import android.view.LayoutInflater
import android.view.View
import androidx.drawerlayout.widget.DrawerLayout
import androidx.recyclerview.widget.RecyclerView
import fi.selbenix.maggio.library.standalone.R

class TabListManager(
    private val listView: RecyclerView,
    private val drawerLayout: DrawerLayout,
    private val tabTitleProvider: TabTitleProvider,
    layoutInflater: LayoutInflater,
    callback: (index: Int) -> Unit
) : DrawerLayout.DrawerListener {
    private val listAdapter: TabListAdapter

    init {
        // The adapter's index is cast to Int before it is passed on, and the drawer closes after
        // the callback returns.
        listAdapter = TabListAdapter(tabTitleProvider, layoutInflater) { index ->
            callback(index as Int)
            closeDrawer()
        }

        // Adds spacing below the last tab of each tab group
        if (listView.itemDecorationCount == 0) {
            // Added only when the list has no decoration yet, so building another manager on the
            // same list does not stack spacing.
            listView.addItemDecoration(object : RecyclerView.ItemDecoration() {
                override fun getItemOffsets(
                    outRect: Rect,
                    view: View,
                    parent: RecyclerView,
                    state: RecyclerView.State
                ) {
                    val adapterPosition = parent.getChildAdapterPosition(view)
                    if (adapterPosition < tabTitleProvider.count - 1) {
                        // Groups are compared by reference. For groups A, A, B, row 0 gets 0, row
                        // 1 gets the spacing, and the last row keeps its default offset.
                        if (tabTitleProvider.getTabGroup(adapterPosition) !== tabTitleProvider.getTabGroup(
                                adapterPosition + 1
                            )
                        ) {
                            outRect.bottom = parent.context.resources.getDimension(
                                R.dimen.m_list_news_toc_vertical_group_spacing_margin
                            ).toInt()
                        } else {
                            outRect.bottom = 0
                        }
                    }
                }
            })
        }

        listView.adapter = listAdapter
        drawerLayout.addDrawerListener(this)

        // Opening the drawer from code still works while it is locked closed.
        setAllowSwipe(false)
    }

    private fun closeDrawer() {
        if (drawerLayout.isDrawerOpen(listView)) {
            drawerLayout.closeDrawer(listView)
        }
    }

    private fun setAllowSwipe(allowSwipe: Boolean) {
        if (allowSwipe) {
            drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED)
        } else {
            // With no gravity given, the lock mode applies to every drawer in the layout.
            drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED)
        }
    }

    override fun onDrawerSlide(drawerView: View, slideOffset: Float) {
    }

    override fun onDrawerOpened(drawerView: View) {
        setAllowSwipe(true)
    }

    override fun onDrawerClosed(drawerView: View) {
        setAllowSwipe(false)
    }

    override fun onDrawerStateChanged(newState: Int) {
    }

    fun openDrawer(position: Int) {
        listView.scrollToPosition(position)
        if (!drawerLayout.isDrawerOpen(listView)) {
            drawerLayout.openDrawer(listView)
        }
    }
}
