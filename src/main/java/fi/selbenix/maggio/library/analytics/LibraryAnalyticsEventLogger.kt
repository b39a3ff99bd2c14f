/*
 * Adapts the editions reader's EventWriter interface to LibraryAnalytics, forwarding each event as
 * is with no filtering or decoration.
 */
package fi.selbenix.maggio.library.analytics

import fi.selbenix.common.analytics.Event
import fi.selbenix.editions.internal.event.EventWriter
import fi.selbenix.maggio.library.event.LibraryAnalytics

/** Hands the editions reader's events to the app's analytics. */
object LibraryAnalyticsEventLogger : EventWriter {
    override fun write(event: Event) = LibraryAnalytics.write(event)
}
