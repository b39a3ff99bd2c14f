/*
 * Contract for opening the issue named by guid at a given page.
 */
package fi.selbenix.maggio.library.notifications

/**
 * Opens an issue at a bookmarked page. Implemented by IssueBookmarkOpener (Maggio) and
 * EditionBookmarkOpener (editions SDK).
 */
interface IIssueBookmarkOpener {
    fun openIssue(guid: String, page: Int)
}
