/*
 * Lets callers such as the download listener tag any event with an issue's attributes; JvmStatic
 * makes decorate a static method for Java callers.
 */
package fi.selbenix.maggio.library.analytics

import fi.selbenix.common.analytics.Event

object IssueEventDecorator {
    /** Adds the issue's attributes; ones the event already has stay. */
    @JvmStatic
    fun decorate(event: Event, information: IssueAnalyticsInformation): Event =
        event.withAttributesIfAbsent(information.attributes)
}
