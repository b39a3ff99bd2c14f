/*
 * Turns each IssueDownloader callback into one analytics event with a fixed name. write creates
 * the event and adds the issue's attributes from the download values. For the completed case it
 * also adds a FailedPages count, then hands the event to LibraryAnalytics.
 */
package fi.selbenix.maggio.library.analytics

import android.content.ContentValues
import fi.selbenix.common.analytics.Event
import fi.selbenix.editions.internal.service.IssueDownloader
import fi.selbenix.maggio.library.event.LibraryAnalytics

/** Writes an analytics event for each step of an issue download. */
class IssueDownloadEventListener : IssueDownloader.EventListener {
    private fun write(name: String, values: ContentValues, failedPages: Long? = null) {
        var event = IssueEventDecorator.decorate(Event.create(name), IssueAnalyticsInformation.fromDownloadValues(values))
        // Only onDownloadCompleted passes a count, so only that event carries FailedPages, even
        // when the count is 0.
        if (failedPages != null) event = event.withAttribute("FailedPages", failedPages)
        LibraryAnalytics.write(event)
    }

    override fun onDownloadBegan(issueValues: ContentValues) = write("Issue download began", issueValues)

    override fun onDownloadCancelled(issueValues: ContentValues) = write("Issue download cancelled", issueValues)

    override fun onDownloadCompleted(issueValues: ContentValues, failedPages: Long) =
        write("Issue download completed", issueValues, failedPages)

    override fun onDownloadFailed(issueValues: ContentValues) = write("Issue download failed", issueValues)

    override fun onDownloadResumed(issueValues: ContentValues) = write("Issue download resumed", issueValues)

    override fun onDownloadedIssueIsReadyToRead(issueValues: ContentValues) = write("Downloaded issue is ready to read", issueValues)

    override fun onProcessingCompleted(issueValues: ContentValues) = write("Issue processing completed", issueValues)

    override fun onProcessingResumed(issueValues: ContentValues) = write("Issue processing resumed", issueValues)

    override fun onProcessingStopped(issueValues: ContentValues) = write("Issue processing stopped", issueValues)
}
