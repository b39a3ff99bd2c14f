/*
 * Creates an analytics event logger by reflection from the given class, then gives it the context
 * and the global attributes before returning it ready to use.
 */
package fi.selbenix.maggio.library.event

import android.content.Context
import fi.selbenix.common.analytics.LibraryEventLogger
import org.json.JSONObject

object LibraryEventLoggerCreator {
    @JvmStatic
    @Throws(InstantiationException::class, IllegalAccessException::class)
    fun initializeEventLogger(context: Context, eventLoggerClass: Class<*>, globalAttributes: JSONObject?): LibraryEventLogger {
        val appContext = context
        // The class needs an accessible no-argument constructor and must implement
        // LibraryEventLogger; otherwise reflection throws or the cast fails.
        val eventLogger = eventLoggerClass.getDeclaredConstructor().newInstance() as LibraryEventLogger
        eventLogger.onCreate(appContext)
        eventLogger.setGlobalAttributes(globalAttributes)

        return eventLogger
    }
}
