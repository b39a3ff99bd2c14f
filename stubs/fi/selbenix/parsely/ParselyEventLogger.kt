/*
 * Stand-in for the maker's Parse.ly analytics wrapper (fi.selbenix.parsely is not served here).
 * Not the real library: a small replacement with the members the app calls. It posts each
 * analytics event as JSON to {base_url}events, where base_url is the "parsely" entry's
 * "base_url" in the analytics configuration, else the setting R.string.parsely_base_url (this
 * machine's stand-in server). Body: {"idsite", "action" (event name), "url" (the article's URL
 * when the event has an article), "ts" (ms), "data" (global and event attributes)}.
 */
package fi.selbenix.parsely

import android.content.Context
import fi.selbenix.common.Log
import fi.selbenix.common.analytics.Event
import fi.selbenix.common.analytics.LibraryEventLogger
import fi.selbenix.common.analytics.http.AnalyticsJsonWrapper
import fi.selbenix.common.analytics.http.HttpAnalyticsConfiguration
import java.net.HttpURLConnection
import java.net.URL
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import org.json.JSONObject

class ParselyEventLogger private constructor(
    private val siteId: String,
    private val eventsUrl: URL,
) : LibraryEventLogger {
    private val executor: ExecutorService = Executors.newSingleThreadExecutor()
    private var globalAttributes: Map<String, Any?> = emptyMap()

    override fun onCreate(context: Context) = Unit

    override fun setGlobalAttributes(globalAttributes: JSONObject?) {
        globalAttributes ?: return
        this.globalAttributes = globalAttributes.keys().asSequence().associateWith { globalAttributes.opt(it) }
    }

    override fun logEvent(event: Event) {
        val attributes = LinkedHashMap(globalAttributes).apply { putAll(event.attributes) }
        val article = event.attributes["article"] as? Map<*, *>
        val url = (article?.get("share_link_url") ?: article?.get("url"))?.toString()
        val body = JSONObject()
            .put("idsite", siteId)
            .put("action", event.name)
            .put("url", url ?: JSONObject.NULL)
            .put("ts", System.currentTimeMillis())
            .put("data", AnalyticsJsonWrapper(attributes).toJSONObject())
            .toString()
        executor.execute { post(body) }
    }

    private fun post(body: String) {
        try {
            val connection = eventsUrl.openConnection() as HttpURLConnection
            connection.requestMethod = "POST"
            connection.doOutput = true
            connection.setRequestProperty("Content-Type", "application/json")
            connection.outputStream.use { it.write(body.toByteArray()) }
            val status = connection.responseCode
            connection.inputStream.use { it.readBytes() }
            connection.disconnect()
            if (status / 100 != 2) Log.warn("Parse.ly event answered $status")
        } catch (e: Exception) {
            Log.warn("Parse.ly event not sent: $e")
        }
    }

    companion object {
        /** Null without a "parsely" entry that names a "site_id". */
        fun create(context: Context, configuration: HttpAnalyticsConfiguration): ParselyEventLogger? {
            val settings = configuration.external?.get("parsely") ?: return null
            val siteId = settings["site_id"]?.toString() ?: return null
            val baseUrl = settings["base_url"]?.toString() ?: context.getString(fi.selbenix.maggio.library.standalone.R.string.parsely_base_url)
            return ParselyEventLogger(siteId, URL(if (baseUrl.endsWith("/")) "${baseUrl}events" else "$baseUrl/events"))
        }
    }
}
