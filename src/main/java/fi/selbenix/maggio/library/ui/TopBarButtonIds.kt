/*
 * String ids for the top bar buttons.
 */
package fi.selbenix.maggio.library.ui

class TopBarButtonIds {
    companion object {
        const val BOOKMARK = "Bookmark"
        const val DOWNLOADS = "Downloads"
        const val NOTIFICATIONS = "Notifications"
        const val SEARCH = "Search"
        const val SETTINGS = "Settings"
        const val SHARE = "Share"

        /**
         * Only the bookmark button toggles; the match is exact and case-sensitive.
         */
        fun isToggleButton(buttonId: String): Boolean {
            return BOOKMARK == buttonId
        }
    }
}
