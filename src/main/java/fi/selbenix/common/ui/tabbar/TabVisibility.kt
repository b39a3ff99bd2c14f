/*
 * A single callback, so the fragment learns of both transitions from the boolean alone.
 */
package fi.selbenix.common.ui.tabbar

/**
 * A fragment that wants to hear when its tab is shown or hidden (tabs are hidden and shown, not
 * replaced, so the fragment lifecycle does not tell).
 */
interface TabVisibility {
    fun onTabVisibilityChanged(visible: Boolean)
}
