/*
 * Wraps another writer and passes every event on unchanged. Events whose name is in SCREEN_EVENTS
 * first call the shared screen tracker with that name, so that call always comes before the write.
 */
package fi.selbenix.maggio.library.analytics

import fi.selbenix.common.analytics.Event
import fi.selbenix.editions.AnalyticsEventId
import fi.selbenix.editions.internal.event.EventWriter
import fi.selbenix.maggio.library.ui.ScreenTrackerHolder

/**
 * The reader's screens are its pages, page grid and table of contents: each event that moves the
 * reader to another of them first tells the screen tracker, so that it gets a screen id of its
 * own, then goes on to the writer.
 */
class EditionsScreenIdUpdatingAnalytics(private val writer: EventWriter) : EventWriter {
    override fun write(event: Event) {
        if (event.name in SCREEN_EVENTS) {
            ScreenTrackerHolder.screenTracker.currentScreenChanged(event.name)
        }
        writer.write(event)
    }

    companion object {
        /**
         * Matched by the event's name string; any other name passes through without touching the
         * tracker.
         */
        private val SCREEN_EVENTS = setOf(
            AnalyticsEventId.EVENT_DID_BEGIN_READING.id,
            AnalyticsEventId.EVENT_DID_NAVIGATE_TO_PAGE.id,
            AnalyticsEventId.EVENT_DID_NAVIGATE_TO_PAGE_GRID_VIEW.id,
            AnalyticsEventId.EVENT_DID_OPEN_TOC_LIST.id,
            AnalyticsEventId.EVENT_DID_CLOSE_TOC_LIST.id,
        )
    }
}
