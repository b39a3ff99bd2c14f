package fi.selbenix.maggio.library.ui.view

/**
 * The buttons of the latest-issue card, in order.
 */
data class LatestIssueButtonsViewModel(val buttons: List<LatestIssueButtonViewModel>)

/**
 * One button of the latest-issue card: its title and what a tap does. style 0 is the card's
 * default button style.
 */
data class LatestIssueButtonViewModel(val title: String, val action: () -> Unit, val style: Int)
