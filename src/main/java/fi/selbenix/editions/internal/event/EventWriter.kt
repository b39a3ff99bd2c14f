/*
 * The sink that AnalyticsEventWriter hands events to once configure() has given it one.
 */
package fi.selbenix.editions.internal.event

import fi.selbenix.common.analytics.Event

interface EventWriter {
    fun write(event: Event)
}
