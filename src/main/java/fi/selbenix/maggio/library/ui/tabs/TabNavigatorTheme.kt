/*
 * Holds the colors, indicator thickness, selected and unselected title styles and bar padding that
 * style a tab navigator; as a data class it compares and copies by value.
 */
package fi.selbenix.maggio.library.ui.tabs

import fi.selbenix.maggio.library.ui.view.styles.TextViewStyle

public data class TabNavigatorTheme(
    public val backgroundColor: Int,
    public val selectedIndicatorColor: Int,
    public val selectedIndicatorThickness: Float,
    public val selectionViewBackgroundColor: Int,
    public val selectedItemTitleStyle: TextViewStyle,
    public val unselectedItemTitleStyle: TextViewStyle,
    public val tabBarViewTopPadding: Int,
    public val tabBarViewBottomPadding: Int,
)
