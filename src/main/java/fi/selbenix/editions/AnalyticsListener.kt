/*
 * Receives every analytics event through one callback that takes the event.
 */
package fi.selbenix.editions

interface AnalyticsListener {
    fun onAnalyticsEvent(event: AnalyticsEvent)
}
