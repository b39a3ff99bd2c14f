/*
 * Defines the ways the top bar's title area can appear: an app logo at a position, a back control,
 * a text title or nothing.
 */
package fi.selbenix.maggio.library.ui

import fi.selbenix.maggio.library.ui.config.AppLogoPosition

sealed class TopBarTitleMode {
    data class Logo(
        val logoPosition: AppLogoPosition,
    ) : TopBarTitleMode()

    object Back : TopBarTitleMode()

    data class Title(
        val title: String,
    ) : TopBarTitleMode()

    object Hidden : TopBarTitleMode()
}
