/*
 * The result a tap handler returns, with one value for each way the tap was dealt with.
 */
package fi.selbenix.maggio.library.news

/**
 * What a tap on a list item led to: nothing, something shown over the list, a move to another
 * screen, or an interaction handled in place.
 */
enum class SelectionItemAction {
    NOT_HANDLED,
    PRESENTED,
    NAVIGATION_HANDLED,
    INTERACTION_HANDLED,
}
