/*
 * Callers must handle a null map as well as null values inside it.
 */
package fi.selbenix.common.interfaces

/**
 * The analytics context that web content and feed scripts receive (device, app and session
 * values); null while none is known.
 */
interface AnalyticsContextProvider {
    fun analyticsContext(): Map<String, Any?>?
}
