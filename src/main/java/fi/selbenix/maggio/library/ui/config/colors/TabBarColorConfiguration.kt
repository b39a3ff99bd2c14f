package fi.selbenix.maggio.library.ui.config.colors

import fi.selbenix.common.appconfig.ColorGroup

/** The tab bar's colours from the app config's tab_bar_*_color keys. */
data class TabBarColorConfiguration(
    val tabBarBackgroundColor: ColorGroup,
    val tabBarTintColor: ColorGroup,
    val tabBarSelectionViewColor: ColorGroup,
    val tabBarSelectedItemTitleColor: ColorGroup,
    val tabBarSelectedItemTintColor: ColorGroup,
    val tabBarUnselectedItemTintColor: ColorGroup,
    val tabBarUnselectedItemTitleColor: ColorGroup,
    val tabBarSelectionViewBackgroundColor: ColorGroup,
)
