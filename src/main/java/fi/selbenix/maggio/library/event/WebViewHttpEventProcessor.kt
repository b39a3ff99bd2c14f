/*
 * Turns richie.triggerAnalyticsEvent calls from web content into analytics events and writes them
 * to LibraryAnalytics. processEvent filters on the function name, and eventFromParameters parses
 * the JSON parameter string with Jackson into an Event. When a URL is given, the event is enriched
 * with article parameters before it is written. Calls with other function names are ignored, and
 * calls with unusable data are logged and dropped.
 */
package fi.selbenix.maggio.library.event

import com.fasterxml.jackson.databind.ObjectMapper
import fi.selbenix.common.Log
import fi.selbenix.common.analytics.Event
import fi.selbenix.maggio.library.news.analytics.libraryEventWithArticleParameters

class WebViewHttpEventProcessor {

    private fun eventFromParameters(parameters: String?): Event? {
        // A null parameter string is dropped silently, unlike malformed data, which is logged
        // below.
        parameters ?: return null
        val mapper = ObjectMapper()
        // Parameters must be a JSON object like {"payload":{"name":"open","params":{"id":1}}}.
        // Malformed JSON makes Jackson throw; that counts as wrong data.
        val data = try {
            mapper.readValue(parameters, HashMap::class.java) as HashMap<*, *>
        } catch (e: Exception) {
            null
        }
        if (data == null || !data.containsKey("payload")) {
            Log.info("richie.triggerAnalyticsEvent invoked with wrong data: $parameters")
            return null
        }
        // These casts yield null if payload or params is not an object or is missing, or if name
        // is not a string.
        val payload = data["payload"] as? Map<*, *>
        val eventName = payload?.get("name") as? String
        val eventParams = payload?.get("params") as? Map<*, *>
        if (eventName == null || eventParams == null) {
            Log.info("richie.triggerAnalyticsEvent invoked with wrong data: $parameters")
            return null
        }
        var event = Event.create(eventName)
        // Non-string keys are skipped and values are kept as Jackson parsed them, so {"id":1} adds
        // the attribute id with the number 1.
        for ((key, value) in eventParams) {
            if (key is String) {
                event = event.withAttribute(key, value)
            }
        }
        return event
    }

    private fun shouldInterceptEvent(functionName: String): Boolean {
        return functionName == "richie.triggerAnalyticsEvent"
    }

    fun processEvent(functionName: String?, parameters: String?, eventUrl: String?, eventId: String?) {
        if (functionName == null) {
            return
        }
        if (!shouldInterceptEvent(functionName)) {
            return
        }
        if (functionName == "richie.triggerAnalyticsEvent") {
            val event = eventFromParameters(parameters)
            if (event != null) {
                // eventId may still be null here and is passed on unchanged.
                if (eventUrl != null) {
                    libraryEventWithArticleParameters(event, eventUrl, eventId).let { LibraryAnalytics.write(it) }
                } else {
                    LibraryAnalytics.write(event)
                }
            }
        } else {
            Log.info("Function not supported: $functionName")
        }
    }
}
