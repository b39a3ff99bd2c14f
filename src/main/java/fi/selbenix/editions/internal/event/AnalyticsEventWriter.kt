/*
 * Queues analytics events in memory until a writer is configured, then passes each one straight
 * through. configure, write and logPendingEvents share the object's lock, so calls from different
 * threads don't interleave. configure() only installs the writer and settings, and the queue
 * reaches the writer only when logPendingEvents() runs afterwards.
 */
package fi.selbenix.editions.internal.event

import fi.selbenix.common.analytics.Event
import fi.selbenix.editions.internal.catalog.IssueCatalog

/**
 * Where the editions side writes its analytics events. Events written before configure() are kept
 * and handed on by logPendingEvents().
 */
object AnalyticsEventWriter {
    private var eventWriter: EventWriter? = null
    private val pendingEvents = ArrayList<Event>()

    var pageViewIncludesDuration: Boolean = false
        private set
    var issueCatalog: IssueCatalog? = null
        private set

    @Synchronized
    fun configure(pageViewIncludesDuration: Boolean, eventWriter: EventWriter, issueCatalog: IssueCatalog?) {
        this.pageViewIncludesDuration = pageViewIncludesDuration
        this.eventWriter = eventWriter
        this.issueCatalog = issueCatalog
    }

    @Synchronized
    fun write(event: Event) {
        val eventWriter = eventWriter
        if (eventWriter == null) {
            // Kept in call order until logPendingEvents() hands them on.
            pendingEvents += event
        } else {
            eventWriter.write(event)
        }
    }

    @Synchronized
    fun logPendingEvents() {
        // Before configure() this returns at once and the queue stays as it is.
        val eventWriter = eventWriter ?: return
        pendingEvents.forEach(eventWriter::write)
        pendingEvents.clear()
    }
}
