/*
 * Function object that keeps only issues whose isOnDisk flag is true.
 */
package fi.selbenix.maggio.library.loader

import fi.selbenix.editions.internal.catalog.MaggioIssue

internal object OnDiskIssueFilter : (MaggioIssue) -> Boolean {
    override fun invoke(issue: MaggioIssue) = issue.isOnDisk
}
