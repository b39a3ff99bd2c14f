/*
 * The contract for each analytics destination: it is set up once through onCreate and
 * setGlobalAttributes, then fed each event through logEvent; onSessionEnd does nothing unless a
 * logger overrides it.
 */
package fi.selbenix.common.analytics

import android.content.Context
import org.json.JSONObject

/**
 * One analytics destination. Loggers named in the app's resources are made with their no-argument
 * constructor, then given the context and the global attributes before the first event.
 */
interface LibraryEventLogger {
    fun onCreate(context: Context)

    /** Attributes that every event of this logger carries; null when none are configured. */
    fun setGlobalAttributes(globalAttributes: JSONObject?)

    fun logEvent(event: Event)

    /** The app went to the background: a logger that batches sends what it holds. */
    fun onSessionEnd() {}
}
