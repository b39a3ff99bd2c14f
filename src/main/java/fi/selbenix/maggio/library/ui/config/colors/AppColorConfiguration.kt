/*
 * A plain holder of colour groups, a gradient array and two nested configurations, all fixed at
 * construction; it computes nothing. The two extra properties are read-only aliases that return
 * the same objects as issueListPrimaryButtonDisabledTextColor and
 * mainIssuesBackgroundGradientsColors. Callers using either name therefore see identical values,
 * including any change made to the shared IntArray.
 */
package fi.selbenix.maggio.library.ui.config.colors

import fi.selbenix.common.appconfig.ColorGroup

/**
 * The app config's root colours, as AppConfigParser reads them (each already falls back to the
 * app's resource colour or to transparent). ColorConfiguration hands them to the views.
 */
class AppColorConfiguration(
    val newsTitleColor: ColorGroup,
    val libraryTintColor: ColorGroup,
    val newsBackgroundColor: ColorGroup,
    val thumbnailTitleColor: ColorGroup,
    val libraryBackgroundColor: ColorGroup,
    val libraryProductBackgroundColor: ColorGroup,
    val primaryButtonTextColor: ColorGroup,
    val primaryButtonTintColor: ColorGroup,
    val purchaseButtonTextColor: ColorGroup,
    val purchaseButtonTintColor: ColorGroup,
    val mainIssuesBackgroundColor: ColorGroup,
    val secondaryIssuesTitleColor: ColorGroup,
    val issueDetailBackgroundColor: ColorGroup,
    val primaryButtonBackgroundColor: ColorGroup,
    val purchaseButtonBackgroundColor: ColorGroup,
    val secondaryIssuesBackgroundColor: ColorGroup,
    val issueListPrimaryButtonDisabledTextColor: ColorGroup,
    val issueListPurchaseButtonDisabledTextColor: ColorGroup,
    val librarySegmentedControlTintColor: ColorGroup,
    val issueListPrimaryButtonHighlightedTextColor: ColorGroup,
    val issueListPurchaseButtonHighlightedTextColor: ColorGroup,
    val mainIssuesBackgroundGradientsColors: IntArray,
    val tabBarColorConfiguration: TabBarColorConfiguration,
    val readerColorConfiguration: ReaderColorConfiguration,
) {
    /**
     * An alias with no logic; both names read the same field.
     */
    val primaryButtonDisabledTextColor: ColorGroup
        get() = issueListPrimaryButtonDisabledTextColor

    /** The colours of the main issues' background gradient, top to bottom. */
    val mainIssuesBackgroundGradientColorsArray: IntArray
        get() = mainIssuesBackgroundGradientsColors
}
