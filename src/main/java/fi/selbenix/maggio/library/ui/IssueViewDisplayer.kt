/*
 * One-method contract taking an issue id string and a completion lambda.
 */
package fi.selbenix.maggio.library.ui

/**
 * A library page that can scroll its list to show the issue with the given id; completion runs
 * once the scroll is done.
 */
interface IssueViewDisplayer {
    fun scrollToDisplayIssue(uuid: String, completion: () -> Unit)
}
