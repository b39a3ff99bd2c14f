/*
 * Adds a fresh random UUID each call, so even the same event decorated twice gets two different
 * ids.
 */
package fi.selbenix.maggio.library.analytics

import fi.selbenix.common.analytics.Event
import java.util.UUID

/** Gives each event a unique "EventId". */
object EventIdDecorator {
    fun decorate(event: Event): Event = event.withAttribute("EventId", UUID.randomUUID().toString())
}
